/*
 * Adapts a provider MAC object to the JCE MacSpi contract. The constructor picks the MAC by
 * algorithm name: from the given CryptoModule when one is passed, and otherwise through
 * ModuleFinder using the key source and device list. engineInit must run before any update. It
 * checks the key, converts it through KeyHolder and initialises the MAC. engineDoFinal writes the
 * tag and then resets the MAC. The nested classes only fix the algorithm name, and those without a
 * module argument always take the ModuleFinder path.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public class MacEngine extends MacSpi implements Cloneable
{
	// Algorithm name of the underlying MAC.
	private String algorithmName;	
	
	// Internal JSAFE mac.
	private com.rsa.crypto.MAC mac;
	
	/**
	 * The key source and device list are passed to ModuleFinder when locating the MAC and to
	 * KeyHolder when converting keys.
	 */
	CryptoState keySource = null;
	List<DeviceType> sources;
	private CryptoModule module;

	static final String invalidKeyMessage = "Invalid key"; 
	
	public MacEngine(String name, CryptoState st, List<DeviceType> src, CryptoModule m)
	{
		algorithmName = name;
		keySource = st;
		sources = src;
		module = m;
		
		if (m != null)
			mac = m.newMAC(name);
		else 
			mac = ModuleFinder.findMac(name, keySource, src);
	}
	
	@Override
	public int engineGetMacLength()
	{
		return mac.getMacLength();
	}

	@Override
	public Object clone()
	{
		try 
		{
			MacEngine engine;
			try
			{
				engine = (MacEngine) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new Error(e);
			}
			
			engine.algorithmName = this.algorithmName;
			engine.keySource = this.keySource;
			engine.sources = this.sources;						
			// The MAC is the only field cloned; the name, key source, device list and module stay
			// shared between the copy and the original.
			engine.mac = (com.rsa.crypto.MAC) this.mac.clone();
			
			return engine;
		}
		catch (Throwable e)
		{
			// Any Throwable is rethrown as is through sneakyThrow, which lets checked exceptions
			// leave a method that declares none.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// A ClearParameterSpec turns init into a wipe of the MAC's sensitive data; the key is then
		// ignored, even if it is null.
		if (params instanceof ClearParameterSpec)
		{
			clearSensitive();
			return;
		}
		
		if (key == null || !(key instanceof SecretKey))
			throw new InvalidKeyException(invalidKeyMessage);
		
		validateKey(key);
		
		AlgInputParams p = toInputParams(params);
		
		// The key is converted for HMAC before use, and clearIfOwned in the finally block runs
		// whether or not init succeeds; any other CryptoException is reported as
		// InvalidKeyException.
		KeyHolder keyh = KeyHolder.fromKeyWithAlgorithm(key, "HMAC", keySource, sources, module);
		
		try
		{
			mac.init(keyh.getSecretKey(), p);
		}
		catch (com.rsa.crypto.InvalidKeyException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
		catch (com.rsa.crypto.InvalidAlgorithmParameterException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		catch (CryptoException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
		finally
		{
			keyh.clearIfOwned();
		}
	}

	/**
	 * Accepts any key whose algorithm name contains MAC in any case: HmacSHA256 upper-cases to
	 * HMACSHA256 and passes, while AES or a null name is rejected.
	 */
	void validateKey(Key key) throws InvalidKeyException
	{
		String alg = key.getAlgorithm();
		if (alg == null || alg.toUpperCase().indexOf("MAC") < 0)
			throw new InvalidKeyException(invalidKeyMessage);		
	}
	
	/**
	 * Returns null here, so init passes no parameters unless a subclass overrides this to convert
	 * the spec.
	 */
	protected AlgInputParams toInputParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		return null;
	}
	
	@Override
	public void engineUpdate(byte[] input, int offset, int len)
	{
		// Rejects a null array or a range running past its end, for example an array of length 10
		// with offset 8 and len 4.
		if (input == null || input.length < offset + len)
			throw new IllegalArgumentException("Invalid input.");
		
		mac.update(input, offset, len);
	}

	@Override
	public void engineUpdate(byte input)
	{
		engineUpdate(new byte[] { input }, 0, 1);
	}

	@Override
	public byte[] engineDoFinal()
	{		
		// The buffer is sized to the full MAC length, and the count the MAC reports writing is
		// passed to ByteArrays.truncate; the reset runs before the result is returned.
		byte[] mac = new byte[this.mac.getMacLength()];
		int outLen = this.mac.mac(mac, 0);
		engineReset();
		return ByteArrays.truncate(outLen, mac);
	}

	@Override
	public void engineReset()
	{
		mac.reset(null);
	}
	
	public void clearSensitive()
	{
		mac.clearSensitiveData();
	}

	public void clear() { clearSensitive(); }

	public void reset() { engineReset(); }
	
	public static class HmacMd5 extends MacEngine
	{
		public HmacMd5(CryptoState state, List<DeviceType> sources, CryptoModule m)
		{ super("HMAC/MD5", state, sources, m); }
	}
	
	public static class HmacSha1 extends MacEngine
	{
		public HmacSha1(CryptoState state, List<DeviceType> sources, CryptoModule m)
		{ super("HMAC/SHA1", state, sources, m); }
	}

	public static class HmacRipemd160 extends MacEngine
	{
		public HmacRipemd160(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/RIPEMD160", state, sources, null); }
	}

	public static class HmacSha224 extends MacEngine
	{
		public HmacSha224(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA224", state, sources, null); }
	}

	public static class HmacSha256 extends MacEngine
	{
		public HmacSha256(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA256", state, sources, null); }
	}

	public static class HmacSha384 extends MacEngine
	{
		public HmacSha384(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA384", state, sources, null); }
	}

	public static class HmacSha512 extends MacEngine
	{
		public HmacSha512(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA512", state, sources, null); }
	}
	public static class HmacSha512_224 extends MacEngine
	{
		public HmacSha512_224(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA512-224", state, sources, null); }
	}

	public static class HmacSha512_256 extends MacEngine
	{
		public HmacSha512_256(CryptoState state, List<DeviceType> sources)
		{ super("HMAC/SHA512-256", state, sources, null); }
	}
	
	/**
	 * The cast to an unchecked type parameter lets a checked Throwable be thrown without a throws
	 * clause. It never returns normally; the return type only lets callers write throw.
	 */
	private static <T extends Throwable>
    RuntimeException sneakyThrow(Throwable t) throws T
	{ throw (T) t; }
}
