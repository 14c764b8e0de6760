/*
 * Turns a JCA private key into a password-encrypted PKCS #15 private-key attributes value, the
 * inverse of PrivateKeyBuilder. forAlgorithm returns one shared encoder per algorithm; encryptKey
 * gets the algorithm parameter from extractParam, serializes the key with encodeKey, encrypts the
 * bytes in encryptBytes as CMS enveloped data for a single password recipient, and places result
 * and parameter into the structure from wrapAttributes. reEncrypt converts a stored value whose
 * first field is not yet encrypted. Input key bytes are cleared after use.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.RecipientInfo;
import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

public abstract class PrivateKeyEncoder
{
    /**
     * Key size, cipher transformation and password key-derivation name shared by every encryption
     * in encryptBytes.
     */
    static final int keySizeBits = 256;
    
    static final String cipherTransformation = "AES/CBC/PKCS5Padding";
    static final String pbkdfAlgorithm = "PBKDF2WithSHA256";
    
    private static final PrivateKeyEncoder rsaCoder = new RsaKeyEncoder();
    private static final PrivateKeyEncoder ecCoder = new EcKeyEncoder();
    
    static PrivateKeyEncoder forAlgorithm(String algorithmName) throws NoSuchAlgorithmException
    {
       if ("dsa".equalsIgnoreCase(algorithmName))
          return dsaCoder;
       else if ("dh".equalsIgnoreCase(algorithmName) || "diffiehellman".equalsIgnoreCase(algorithmName))
          return dhCoder;
       else if ("rsa".equalsIgnoreCase(algorithmName))
          return rsaCoder;
       else if ("ec".equalsIgnoreCase(algorithmName))
          return ecCoder;
       else
          throw new NoSuchAlgorithmException("Unknown/unsupported algorithm name, " + algorithmName);
    }
    
    abstract byte[] encodeKey(Object key);
    abstract DerValue wrapAttributes(DerValue enckey, Object param);
    abstract Object extractParam(Object key);
    abstract String attributeName();
    
    
    /**
     * Decodes a stored attributes value by this encoder's schema name and returns it when its
     * first child already has implicit tag [2]; when the first child has explicit tag [0], that
     * child's encoding is encrypted and put first while the remaining children keep their order;
     * any other tag yields null.
     */
    DerValue reEncrypt(DerValue oldv, char[] password, CryptoState config) throws IOException
    {
       DerValue reobj = Asn1Codec.decodeByName(this.attributeName(),
                                    ((OctetStringValue)oldv).getEncoded());
       if (reobj.getChild(0).getType().getImplicitTag() == Asn1Codec.contextTag(2))
       {
          return reobj;
       }
       else if (reobj.getChild(0).getType().getExplicitTag() == Asn1Codec.contextTag(0))
       {
          List<DerValue> newvs = new ArrayList<DerValue>();
          newvs.add(this.encryptBytes(((OctetStringValue)reobj.getChild(0)).getEncoded(), password, config));
          for (int i=1;i<reobj.getChildCount();i++)
          {
             newvs.add(reobj.getChild(i));
          }
          return Asn1Codec.buildFromList(this.attributeName(), newvs);
       }
       else
       {
          return null;
       }
    }
    
    DerValue encryptKey(Object key, char[] password, CryptoState config) throws CMSException, IOException
    {
        // Anything that is not a java.security.Key returns null rather than failing.
        if (key instanceof Key)
        {
            Key ckey = (Key)key;
        
            // extractParam reads the key's encoding on its own, before encodeKey, whose generic
            // implementation clears the arrays it works on.
            Object param = this.extractParam(ckey);
        
            DerValue encKeyObj = this.wrapAttributes(this.encryptBytes(this.encodeKey(key), password, config), param);
            return encKeyObj.getChildByTagIndex(Asn1Codec.contextTag(1));
        }

        return null;
    }
    
    /**
     * keyData is cleared in the finally block whether encryption succeeds or not, so callers must
     * not use it afterwards.
     */
    DerValue encryptBytes(byte[] keyData, char[] password, CryptoState config) throws IOException
    {
       ByteArrayOutputStream bos = null;
       OutputStream eos = null;
        
       try
       {
          bos = new ByteArrayOutputStream();
          // One password recipient with the PBKDF2 name above and the iteration count from
          // Pkcs15KeyStore; the content cipher is AES/CBC with a 256-bit key size.
          PasswordKeyTransRecipient pskr = new PasswordKeyTransRecipient(password, 
                                                                         pbkdfAlgorithm, 
                                                                         Pkcs15KeyStore.iterationCount);
          EnvelopedParameters params = (EnvelopedParameters)ParameterFactory.newEnvelopedDataParameters(new RecipientInfo[]{pskr}, cipherTransformation, keySizeBits, null, null, null);
          eos = new EnvelopedDataEncoder(bos, null, params, config).getContentOutputStream(ContentType.DATA);
          eos.write(keyData);
          // Closed before toByteArray so all enveloped output has been written to bos; the second
          // close in finally matters when an earlier step threw.
          eos.close();

          byte[] result = bos.toByteArray();
          // replace the outer tag with a constructed context-specific [2] tag
          result[0] = -94;
          // The retagged encoding is what PrivateKeyBuilder.buildKeyFromProtected and reEncrypt
          // detect through their implicit [2] check.
          return new OctetStringValue(result);
       }
       finally
       {
           if (eos != null)
               try
               {
                   eos.close();
               }
               catch (IOException ioex)
               {
               }
          SensitiveData.clear(keyData);
       }
        
    }
    
    private static class RsaKeyEncoder extends PrivateKeyEncoder
    {
        
        byte[] encodeKey(Object key)
        {
            RSAPrivateKey rkey = (RSAPrivateKey)key;
            
            // A key without CRT components or with an empty encoding yields the short form with
            // only modulus and private exponent. PrivateKeyBuilder then builds a non-CRT key from it.
            if (!(key instanceof RSAPrivateCrtKey) || rkey.getEncoded().length == 0)
            {
                return Asn1Codec.encodeDer(Asn1Codec.build("RSAPrivateKeyObject",
                                               new Object[] {rkey.getModulus(), 
                                                             null,
                                                             rkey.getPrivateExponent(),
                                                             null, null, null, null, null}));
                
            }
            else
            {
                RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)key;
                // Eight integers in the order RsaKeyBuilder reads them back by position: modulus,
                // public exponent, private exponent, p, q, both CRT exponents, coefficient.
                return Asn1Codec.encodeDer(Asn1Codec.build("RSAPrivateKeyObject", 
                                               new Object[] {crtKey.getModulus(),
                                                             crtKey.getPublicExponent(),
                                                             crtKey.getPrivateExponent(),
                                                             crtKey.getPrimeP(),
                                                             crtKey.getPrimeQ(),
                                                             crtKey.getPrimeExponentP(),
                                                             crtKey.getPrimeExponentQ(),
                                                             crtKey.getCrtCoefficient()}));
            }
            
        }
        
        DerValue wrapAttributes(DerValue enckey, Object param)
        {
            return Asn1Codec.build("PrivateRSAKeyAttributes", new Object[]{enckey, param, null});
        }
        
        /**
         * The parameter stored beside an RSA key is its modulus size in bits, for example 2048 for
         * a 2048-bit modulus.
         */
        Object extractParam(Object key)
        {
            RSAPrivateKey rkey = (RSAPrivateKey)key;
            return Integer.valueOf(rkey.getModulus().bitLength());
        }
        
        String attributeName()
        {
            return "PrivateRSAKeyAttributes";
        }
        
    }
    
    private static class EcKeyEncoder extends GenericKeyEncoder
    {
        Object decodeKey(byte[] keyBytes)
        {
            // Field 1 of ECPrivateKey is the private scalar; reading it with signum 1 keeps a set
            // high bit positive, so octets FF 01 give 65281 rather than -255.
            DerValue keyObject = Asn1Codec.decodeByName("ECPrivateKey", keyBytes);
            return new BigInteger(1, ((Asn1Digest)keyObject.getChild(1)).getOctets());
        }
    }
    
    private static class DsaKeyEncoder extends GenericKeyEncoder
    {
        DerValue domainParams(DerValue dparams)
        {
            // Stored DSA parameters use the DomainParameters layout p, g, q, so children 0, 2, 1
            // of Dss-Parms (p, q, g) are taken in that order, with the two optional trailing
            // fields left empty.
            DerValue paramsValue = Asn1Codec.decodeByName("Dss-Parms", ((OctetStringValue)dparams).getEncoded());
            return Asn1Codec.build("DomainParameters", new Object[]{paramsValue.getChild(0),
                                                                paramsValue.getChild(2),
                                                                paramsValue.getChild(1),
                                                                null, null});
        }
    }
    
    private static class GenericKeyEncoder extends PrivateKeyEncoder
    {
        Object decodeKey(byte[] keyBytes)
        {
            return Asn1Codec.decode(IntegerType.INSTANCE, keyBytes);
        }
        
        /**
         * Takes the privateKey octet string, field 2 of the key's PKCS#8 PrivateKeyInfo, lets
         * decodeKey turn it into an integer (a DER integer for DH and DSA, the scalar from
         * ECPrivateKey for EC), and stores that as PrivateKeyObject; both intermediate arrays are
         * cleared on every exit.
         */
        byte[] encodeKey(Object key)
        {
            byte[] encKey = ((Key)key).getEncoded();
            byte[] keyData = null;
            
            try
            {
                DerValue dvalue = Asn1Codec.decodeByName("PrivateKeyInfo", encKey);
                keyData = (byte[])((Asn1Digest)dvalue.getChild(2)).getOctets();
                dvalue = Asn1Codec.buildFrom("PrivateKeyObject", decodeKey(keyData));
                return Asn1Codec.encodeDer(dvalue);
            }
            finally
            {
                SensitiveData.clear(keyData);
                SensitiveData.clear(encKey);
            }
        }
        
        DerValue domainParams(DerValue dparams)
        {
            return dparams;
        }
        
        DerValue wrapAttributes(DerValue enckey, Object param)
        {
            // The parameters go into ParamsAndOps with no operations field; PrivateKeyBuilder
            // later reads them back as the first element of this second field.
            DerValue dparams = (DerValue)param;
            DerValue parmaops = Asn1Codec.build("ParamsAndOps", new Object[]{dparams, null});
            return Asn1Codec.build("OtherPrivateKeyAttributes", new Object[]{enckey, parmaops});
        }
        
        Object extractParam(Object key)
        {
            // Field 1 of PrivateKeyInfo is the algorithm identifier and its field 1 the
            // parameters, which DSA reformats through domainParams.
            byte[] encKey = ((Key)key).getEncoded();
            
            DerValue dvalue = Asn1Codec.decodeByName("PrivateKeyInfo", encKey);
            dvalue = dvalue.getChild(1).getChild(1);
            return domainParams(dvalue);
        }
        
        String attributeName()
        {
            return "OtherPrivateKeyAttributes";
        }
        
    }
    
    /**
     * Assigned during class initialization with the other encoders despite their later position;
     * dh and diffiehellman both map to dhCoder.
     */
    private static final PrivateKeyEncoder dhCoder = new GenericKeyEncoder();
    private static final PrivateKeyEncoder dsaCoder = new DsaKeyEncoder();
    
}
