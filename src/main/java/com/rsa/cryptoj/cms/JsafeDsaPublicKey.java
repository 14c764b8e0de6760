/*
 * Wraps a DSA public key object from the crypto module for the JSAFE key API and converts it to
 * and from several named data formats. Reads build arrays from the key's PQG parameters and public
 * value Y, or from a PKCS#11 key's manufacturer and key IDs. Writes go through inherited helpers,
 * or rebuild the key from a public value and parameters already held. The c() check, that a key
 * with parameters is present, decides whether the parameter-based forms return data or an empty
 * array.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.Pkcs11KeyBuilder;
import com.rsa.crypto.ncm.key.Pkcs11PublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class JsafeDsaPublicKey
	extends JSAFE_PublicKey
{
	static final String FORMAT_DSA_PUBLIC_KEY = "DSAPublicKey";
	static final String FORMAT_DSA_PUBLIC_KEY_EXTENDED = "DSAPublicKeyExtended";
	static final String FORMAT_DSA_PUBLIC_VALUE = "DSAPublicValue";
	static final String FORMAT_DSA_PUBLIC_KEY_BER = "DSAPublicKeyBER";
	static final String FORMAT_DSA_PUBLIC_KEY_X957_BER = "DSAPublicKeyX957BER";

	/**
	 * Adopts an existing key and takes the algorithm name from it.
	 */
	JsafeDsaPublicKey(CryptoModule cm, PublicKey b)
		{
		super(cm, b.getAlg());
		this.b = b;
		}
	
	JsafeDsaPublicKey(CryptoModule cm, String algorithm)
		{
		super(cm, algorithm);
		}
	
	/**
	 * True only when a key is held and it carries PQG parameters.
	 */
	protected boolean c()
		{
		return this.b != null && ((DSAPublicKey) this.b).getParams() != null;
		}
	
	protected PQGParams getPQGParams()
		{ return ((DSAPublicKey) this.b).getParams(); }
	
	/**
	 * The result is the encoded DSA parameters followed by Y as the last element; the outer array
	 * is empty when there is no key or no parameters.
	 */
	public byte[][] getKeyData()
		{
		if (this.b != null && c())
			return ByteArrays.concatArrays(
				DomainParamCodec.encodeParams("DSA", ((DSAPublicKey) this.b).getParams()),
				new byte[][]
					{
					this.e ()
					});
		else return new byte[0][];
		}
	
	public byte[][] getKeyData(String format)
		throws JSAFE_UnimplementedException
		{
		// BER calls encodeKeyData with no format name, and X9.57 BER calls it with "DSAX957".
		if (FORMAT_DSA_PUBLIC_KEY.equals(format)) return this.getKeyData();
		else if (FORMAT_DSA_PUBLIC_KEY_BER.equals(format)) return encodeKeyData(null);
		else if (FORMAT_DSA_PUBLIC_KEY_X957_BER.equals(format)) return encodeKeyData("DSAX957");
		else if (FORMAT_DSA_PUBLIC_KEY_EXTENDED.equals(format))
			{
			if (this.b != null && c())
				{
				byte[][] y = { e() };
				return ByteArrays.concatArrays(
					DomainParamCodec.encodeParams(
						"DSAParametersExtended",
						((DSAPublicKey) this.b).getParams()),
					y);
				}
			else return new byte[0][];
			}
		else if (FORMAT_DSA_PUBLIC_VALUE.equals(format))
			{
			// The bare Y value needs only a key, not parameters.
			if (this.b == null) return new byte[0][];
			else return new byte[][] { e() };
			}
		else if ("KeyToken".equals(format))
			{
			// KeyToken works only for PKCS#11 keys and returns the manufacturer ID, then the key
			// ID; setKeyData reads the key ID back from index 1.
			if (!(b instanceof Pkcs11PublicKey))
				throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
			Pkcs11PublicKey pb = (Pkcs11PublicKey) b;
			return new byte[][] {
				CopyUtil.copyBytes(pb.getManufacturerID()),
				CopyUtil.copyBytes(pb.getKeyID())
			};
			}
		else throw new JSAFE_UnimplementedException("Unsupported format: " + format);
		}
	
	/**
	 * With no format name and the flag k set, a() supplies the result directly. Otherwise the key
	 * is encoded; for the null format the encoding is also passed to a(keydata), and the caller
	 * gets a clone of it.
	 */
	public byte[][] encodeKeyData(String format)
		throws JSAFE_UnimplementedException
		{
		if (this.b == null) return new byte[0][];
		else if (format == null && k) return new byte[][] { a() };
		
		byte[] keydata = KeyEncoder.encodeDsaPublicKey(format, (DSAPublicKey) this.b);
		if (format == null)
			{
			a(keydata);
			return new byte[][] { keydata.clone() };
			}
		else return new byte[][] { keydata };
		}
	
	public int getMaximumKeyLength ()
		{ return 4096; }
	
	public int getMinimumKeyLength ()
		{ return 512; }
	
	/**
	 * Y as an octet string; needs a held key.
	 */
	protected byte[] e ()
		{ return ((DSAPublicKey) this.b).getY().toOctetString(); }
	
	public String[] getSupportedGetFormats()
		{
		if (this.b == null) return new String[0];
		else return new String[] { FORMAT_DSA_PUBLIC_KEY,
			FORMAT_DSA_PUBLIC_KEY_EXTENDED, FORMAT_DSA_PUBLIC_VALUE,
			FORMAT_DSA_PUBLIC_KEY_BER, FORMAT_DSA_PUBLIC_KEY_X957_BER, "KeyToken" };
		}
	
	public String[] getSupportedSetFormats()
		{ return new String[]
			{ FORMAT_DSA_PUBLIC_KEY,
			  FORMAT_DSA_PUBLIC_KEY_EXTENDED, FORMAT_DSA_PUBLIC_VALUE,
			  FORMAT_DSA_PUBLIC_KEY_BER, FORMAT_DSA_PUBLIC_KEY_X957_BER }; }
	
	public void setKeyData(byte[][] keydata)
		throws JSAFE_InvalidKeyException
		{
		a(4, keydata);
		a(keydata);
		}
	
	public void setKeyData(String format, byte[][] keydata)
		throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
		{
		b();
		if (FORMAT_DSA_PUBLIC_KEY.equals(format)) setKeyData(keydata);
		else if (FORMAT_DSA_PUBLIC_KEY_BER.equals(format)) b(keydata);
		else if (FORMAT_DSA_PUBLIC_KEY_X957_BER.equals(format)) b(keydata);
		else if (FORMAT_DSA_PUBLIC_KEY_EXTENDED.equals(format)) 
			{
			a(7, keydata);
			a(keydata);
			}
		else if (FORMAT_DSA_PUBLIC_VALUE.equals(format))
			{
			// When parameters are already held, the value is combined with them into a new key;
			// otherwise the data goes to a(keydata).
			a(1, keydata);
			if (c()) this.b = KeyDataBuilder.buildPublicKey(
				"DSA", 
				keydata, 
				((DSAPublicKey) this.b).getParams(), 
				this.c);
			else a(keydata);
			}
		else if ("KeyToken".equals(format))
			{
			// With a crypto module present, a logging wrapper is unwrapped and the key is loaded
			// by its key ID at index 1 through the module's key builder, which must be a
			// Pkcs11KeyBuilder. Without a module, only index 1 is stored in j.
			if (this.c != null)
				{
				CryptoModule m = this.c;
				if (m instanceof LoggingCryptoModule) m = ((LoggingCryptoModule) m).getUnderlyingModule();
				this.b = ((Pkcs11KeyBuilder) m.getKeyBuilder()).loadDsaPublicKey(keydata[1]);
				}
			else this.j = keydata[1];
			}
		else throw new JSAFE_UnimplementedException("Unsupported format: " + format);
		}
	
	/**
	 * Returns the PQG parameters of the held key.
	 */
	protected DomainParams d()
		{ return getPQGParams(); }
	}
