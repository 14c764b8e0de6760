/*
 * Wraps an EC private key object from the crypto module for the JSAFE key API and converts it to
 * and from named formats: encoded curve parameters plus the private value D, the bare value, BER
 * encodings and PKCS#11 key tokens. Setting a bare private value needs a key already held, whose
 * curve parameters are reused to build the new key. Java serialization replaces the object with
 * its BER encoding.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.Pkcs11KeyBuilder;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;

public final class JsafeEcPrivateKey
	extends JSAFE_PrivateKey
	{
	private static final long serialVersionUID = -7116977194629107548L;
	
	private static final String ALG_NAME = "EC";
	private static final String FORMAT_EC_PRIVATE_KEY = "ECPrivateKey";
	private static final String FORMAT_EC_PRIVATE_KEY_BER = "ECPrivateKeyBER";
	private static final String FORMAT_EC_PRIVATE_KEY_BER_RSA = "ECPrivateKeyBERRSA";
	private static final String FORMAT_EC_PRIVATE_VALUE = "ECPrivateValue";
	
	/**
	 * Adopts an existing key and takes the algorithm name from it.
	 */
	JsafeEcPrivateKey(CryptoModule cm, PrivateKey b)
		{
		super(cm, b.getAlg());
		this.b = b;
		}
	
	JsafeEcPrivateKey(CryptoModule cm, String alg)
		{
		super(cm, alg);
		}
	
	/**
	 * True only when a key is held and it carries curve parameters.
	 */
	protected boolean c()
		{ return this.b != null && ((ECPrivateKey) this.b).getParams() != null; }
	
	protected DomainParams f()
		{ return ((ECPrivateKey) this.b).getParams(); }
	
	public byte[][] getKeyData()
		{
		// Only the presence of a key is checked here; the result is the encoded EC parameters with
		// D appended as the last element.
		if (this.b == null) return new byte[0][];
        return ByteArrays.concatArrays(DomainParamCodec.encodeParams(
                ALG_NAME,
                ((ECPrivateKey) this.b).getParams()),
		        new byte[][] { this.e() });
		}

	public byte[][] getKeyData(String format)
		throws JSAFE_UnimplementedException
		{
		// BER calls encodeKeyData with no format name, while ECPrivateKeyBERRSA passes its own
		// format name to the encoder.
		if (FORMAT_EC_PRIVATE_KEY.equals(format)) return this.getKeyData();
		else if (FORMAT_EC_PRIVATE_KEY_BER.equals(format)) return encodeKeyData(null);
		else if (FORMAT_EC_PRIVATE_KEY_BER_RSA.equals(format)) return encodeKeyData(FORMAT_EC_PRIVATE_KEY_BER_RSA);
		else if (FORMAT_EC_PRIVATE_VALUE.equals(format))
			{
			if (this.b == null) return new byte[0][];
			else return new byte[][] { e() };
			}
		else if ("KeyToken".equals(format))
			{
			// KeyToken works only for PKCS#11 keys and returns the manufacturer ID, then the key
			// ID; setKeyData reads the key ID back from index 1.
			if (!(b instanceof Pkcs11PrivateKey))
				throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
			Pkcs11PrivateKey pb = (Pkcs11PrivateKey) b;
			return new byte[][] {
				CopyUtil.copyBytes(pb.getManufacturerID()),
				CopyUtil.copyBytes(pb.getKeyID())
			};
			}
		else throw new JSAFE_UnimplementedException("Unsupported format: " + format);
		}
	
	/**
	 * With no format name and the flag k set, b() supplies the result. Otherwise the key is
	 * encoded; for the null format the encoding is also given to a(keydata), and the caller
	 * receives a clone.
	 */
	private byte[][] encodeKeyData(String format)
		throws JSAFE_UnimplementedException
		{
		if (this.b == null) return new byte[0][];
		else if (format == null && k) return new byte[][] { b() };
		
		byte[] keydata = KeyEncoder.encodeEcPrivateKey(format, (ECPrivateKey) this.b);
		if (format == null)
			{
			a(keydata);
			return new byte[][] { keydata.clone() };
			}
		else return new byte[][] { keydata };		}
	
	public int getMaximumKeyLength ()
		{ return 571; }
	
	public int getMinimumKeyLength ()
		{ return 64; }
	
	/**
	 * D as an octet string; needs a held key.
	 */
	public byte[] e ()
		{ return ((ECPrivateKey) this.b).getD().toOctetString(); }
	
	public String[] getSupportedGetFormats()
		{
		if (this.b == null) return new String[0];
		else return new String[] { FORMAT_EC_PRIVATE_KEY, FORMAT_EC_PRIVATE_VALUE,
			FORMAT_EC_PRIVATE_KEY_BER, FORMAT_EC_PRIVATE_KEY_BER_RSA, "KeyToken" };
		}
	
	/**
	 * Includes KeyToken, which setKeyData handles.
	 */
	public String[] getSupportedSetFormats()
		{ return new String[]
			{ FORMAT_EC_PRIVATE_KEY, FORMAT_EC_PRIVATE_VALUE, FORMAT_EC_PRIVATE_KEY_BER,
			   FORMAT_EC_PRIVATE_KEY_BER_RSA, "KeyToken" }; }
	
	public void setKeyData(byte[][] keydata)
		throws JSAFE_InvalidKeyException
		{
		a(10, keydata);
		a(keydata);
		}
	public void setKeyData(String format, byte[][] keydata)
		throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
		{
		a();
		if (FORMAT_EC_PRIVATE_KEY.equals(format)) setKeyData(keydata);
		else if (FORMAT_EC_PRIVATE_KEY_BER.equals(format)) b(keydata);
		else if (FORMAT_EC_PRIVATE_KEY_BER_RSA.equals(format)) b(keydata);
		else if (FORMAT_EC_PRIVATE_VALUE.equals(format))
			{
			// A bare value carries no curve, so the held key's parameters are reused; without a
			// held key the value is refused.
			if (this.b == null) throw new JSAFE_InvalidKeyException("Parameters for the key have not been set.");
			a(1, keydata);
			this.b = KeyDataBuilder.buildPrivateKey(ALG_NAME, keydata, ((ECPrivateKey) this.b).getParams(), this.c);
			}
		else if ("KeyToken".equals(format))
			{
			// Loads through the underlying module's key builder after unwrapping a logging module;
			// that builder must be a Pkcs11KeyBuilder. Without a module, only index 1 is kept in
			// j.
			if (this.c != null)
				{
				CryptoModule m = this.c;
				if (m instanceof LoggingCryptoModule) m = ((LoggingCryptoModule) m).getUnderlyingModule();
				this.b = ((Pkcs11KeyBuilder) m.getKeyBuilder()).loadEcPrivateKey(keydata[1]);
				}
			else this.j = keydata[1];
			}
		else throw new JSAFE_UnimplementedException("Unsupported format: " + format);
		}

	/**
	 * Serialization substitutes a JSAFE_SerializedPrivateKey built from the first BER element, so
	 * a key must be held. An unsupported encoding becomes NotSerializableException, with this.d in
	 * the message.
	 */
	Object writeReplace () throws ObjectStreamException
		{
		try { return new JSAFE_SerializedPrivateKey(this.getKeyData(FORMAT_EC_PRIVATE_KEY_BER)[0]); }
		catch (JSAFE_UnimplementedException e) { throw new NotSerializableException(
				  "Cannot serialize key type " + this.d); }
		}
	
}
