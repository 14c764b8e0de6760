/*
 * Rebuilds a JCA PrivateKey from a password-protected PKCS #15 private-key attributes value.
 * forAlgorithm returns one shared builder per algorithm; buildKeyFromProtected decodes the
 * attributes, decrypts the [2]-tagged key with the inherited decryptEnvelope, and passes the
 * plaintext and any domain parameters to the subclass's buildKey. The RSA builder fills an RSA key
 * spec from the stored integers, while the DH, DSA and EC builders wrap the bytes in a PKCS#8
 * PrivateKeyInfo, with EC rewrapping the key and DSA reordering parameters on the way. The
 * decrypted bytes are cleared in a finally block.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.List;

public abstract class PrivateKeyBuilder extends EnvelopedDataReader
{

    private static final PrivateKeyBuilder rsaBuilder = new RsaKeyBuilder();
    private static final PrivateKeyBuilder ecBuilder = new EcKeyBuilder();
    
    PrivateKey buildKeyFromProtected(String algName, DerValue keyValue, char[] password,
                                     Certificate leafCert, CryptoState config,
                                     List<DeviceType> attributeList) 
                                     throws IOException, NoSuchAlgorithmException,
                                            InvalidKeySpecException, InvalidKeyException
    {
        // The subclass decides the schema type: PrivateRSAKeyAttributes for RSA,
        // OtherPrivateKeyAttributes for the other algorithms.
        Asn1Type attrType = attributeType();
        DerValue attributeObject;
        
        // A stored value may still be an encoded octet string, which is decoded here, or an
        // already decoded sequence used as is; any other shape is rejected.
        if (keyValue instanceof OctetStringValue)
            attributeObject = Asn1Codec.decode(attrType, ((OctetStringValue)keyValue).getEncoded());
        else if (keyValue instanceof BerSequence)
            attributeObject = keyValue;
        else
            throw new IOException("Type attribute is not of correct type");
        
        byte[] extraKeyBytes = null;
        
        try
        {
            DerValue encryptedObject = attributeObject.getChild(0);
            // Only a first child with implicit context tag [2], the tag
            // PrivateKeyEncoder.encryptBytes writes, is decrypted with the password; otherwise
            // extraKeyBytes stays null and both builders return null instead of a key.
            if (encryptedObject.getType().getImplicitTag() == Asn1Codec.contextTag(2))
                extraKeyBytes = this.decryptEnvelope(password, config, encryptedObject);
            DerValue paramObject = attributeObject.getChild(1);
            DerValue object = null;
            // A sequence in the second position, like the ParamsAndOps value written for non-RSA
            // keys, carries the domain parameters as its first element; otherwise, as with the RSA
            // modulus size, params stays null.
            if (paramObject instanceof BerSequence)
                object = paramObject.getChild(0);
            return buildKey(extraKeyBytes, algName, object, leafCert, config, attributeList);
        }
        finally
        {
            // Runs even when buildKey throws, so the decrypted key bytes reach SensitiveData.clear
            // on every exit.
            SensitiveData.clear(extraKeyBytes);
        }
    }
    
    /**
     * Names are matched ignoring case, with dh and diffiehellman sharing one builder; every call
     * returns the same shared instance, and the shown builders keep no fields.
     */
    static PrivateKeyBuilder forAlgorithm(String algorithmName) throws NoSuchAlgorithmException
    {
       if ("dsa".equalsIgnoreCase(algorithmName))
          return dsaBuilder;
       else if ("dh".equalsIgnoreCase(algorithmName) || "diffiehellman".equalsIgnoreCase(algorithmName))
          return dhBuilder;
       else if ("rsa".equalsIgnoreCase(algorithmName))
          return rsaBuilder;
       else if ("ec".equalsIgnoreCase(algorithmName))
          return ecBuilder;
       else
          throw new NoSuchAlgorithmException("The given key algorithm not supported, " + algorithmName);
    }
    
    /**
     * Receives the decrypted key encoding or null, the algorithm name, optional parameters and the
     * leaf certificate for parameter lookup; both implementations return null when keyBytes is
     * null.
     */
    abstract PrivateKey buildKey(byte[] keyBytes, String algorithm, DerValue params,
                                 Certificate leaf, CryptoState config, 
                                 List<DeviceType> attributeList) throws NoSuchAlgorithmException, 
                                                           InvalidKeySpecException,
                                                           InvalidKeyException;
    abstract Asn1Type attributeType();
    
    private static class RsaKeyBuilder extends PrivateKeyBuilder
    {
        PrivateKey buildKey(byte[] keyBytes, String algorithm, DerValue params,
                            Certificate leaf, CryptoState config, 
                            List<DeviceType> attributeList) throws NoSuchAlgorithmException, 
                                                                   InvalidKeySpecException,
                                                                   InvalidKeyException
        {
            if (keyBytes == null)
                return null;
            else
            {
                try
                {
                    DerValue keyObject = Asn1Codec.decodeByNameAt("RSAPrivateKeyObject", keyBytes, 0);
                    
                    // The position order (modulus, public exponent, private exponent, p, q, the
                    // two CRT exponents, coefficient) matches what PrivateKeyEncoder's RSA encoder
                    // writes.
                    IntegerValue modulus = (IntegerValue)keyObject.getChild(0);
                    IntegerValue pubExp = (IntegerValue)keyObject.getChild(1);
                    IntegerValue priveExp = (IntegerValue)keyObject.getChild(2);
                    IntegerValue prime1 = (IntegerValue)keyObject.getChild(3);
                    IntegerValue prime2 = (IntegerValue)keyObject.getChild(4);
                    IntegerValue exp1 = (IntegerValue)keyObject.getChild(5);
                    IntegerValue exp2 = (IntegerValue)keyObject.getChild(6);
                    IntegerValue coefficient = (IntegerValue)keyObject.getChild(7);
                    
                    if (modulus == null || priveExp == null)
                        throw new InvalidKeySpecException("Could not construct RSA key from data.");
                    
                    RSAPrivateKeySpec keySpec;
                    
                    // Every CRT field must be present to build a CRT key; if even one is missing,
                    // for example q, only modulus and private exponent are used and the other
                    // fields are ignored.
                    if (pubExp == null || prime1 == null || prime2 == null || exp1 == null 
                        || exp2 == null || coefficient == null)
                    {
                        keySpec = new RSAPrivateKeySpec(modulus.toBigInteger(), priveExp.toBigInteger());
                    }
                    else
                    {
                        keySpec = new RSAPrivateCrtKeySpec(modulus.toBigInteger(),
                                                           pubExp.toBigInteger(),
                                                           priveExp.toBigInteger(),
                                                           prime1.toBigInteger(),
                                                           prime2.toBigInteger(),
                                                           exp1.toBigInteger(),
                                                           exp2.toBigInteger(),
                                                           coefficient.toBigInteger());
                    }
                    
                    // The key factory is looked up for the given algorithm name with this
                    // credential's config and attribute list.
                    return AlgorithmFactory.getKeyFactory(algorithm, config, attributeList, null)
                                                     .engineGeneratePrivate(keySpec);
                }
                catch (Asn1Exception ex)
                {
                    throw new InvalidKeyException("Invalid key data.");
                }
            }
        }
        
        Asn1Type attributeType()
        {
            return Asn1Schema.DEFAULT.getType("PrivateRSAKeyAttributes");
        }
        
    }
    
    private static class EcKeyBuilder extends GenericKeyBuilder
    {
        /**
         * EC key bytes are stored as a bare DER integer, but PKCS#8 for EC carries an ECPrivateKey
         * structure, so the integer is rewrapped as version 1 with its value as unsigned bytes and
         * no parameters or public key.
         */
        byte[] wrapKeyBytes(byte[] keyBytes)
        {
            DerValue baseValue = Asn1Codec.decode(IntegerType.INSTANCE, keyBytes);
            BigInteger intVal = ((IntegerValue)baseValue).toBigInteger();
            DerValue privateKey = Asn1Codec.build("ECPrivateKey", new Object[]{Integer.valueOf(1),
                                                                           ByteConversions.toUnsignedBytes(intVal),
                                                                           null, null});
            return Asn1Codec.encode(privateKey);
        }
    }
    
    private static class DsaKeyBuilder extends GenericKeyBuilder
    {
        /**
         * Rebuilds Dss-Parms by looking up p, q and g by name, so the stored DomainParameters
         * field order does not matter; without stored parameters it falls back to the leaf
         * certificate like the generic builder.
         */
        DerValue encodeParams(DerValue params, Certificate leaf)
        {
            if (params == null)
                return super.encodeParams(params, leaf);
            
            DerValue parms = params;
            
            // Only an encoded octet string is decoded first; an already decoded value must itself
            // expose p, q and g by name.
            if (params instanceof OctetStringValue)
                parms = Asn1Codec.decodeByName("DomainParameters", ((OctetStringValue)params).getEncoded());
            
            return Asn1Codec.build("Dss-Parms", new Object[]{parms.getNamedElement("p"), 
                                                         parms.getNamedElement("q"),
                                                         parms.getNamedElement("g")});
        }
        
    }
    
    private static class GenericKeyBuilder extends PrivateKeyBuilder
    {

        PrivateKey buildKey(byte[] keyBytes, String algorithm, DerValue params,
                                   Certificate leaf, CryptoState config, 
                                   List<DeviceType> attributeList) throws NoSuchAlgorithmException,
                                                            InvalidKeySpecException,
                                                            InvalidKeyException
        {
            if (keyBytes == null)
                return null;
            
            try
            {
                // Builds a PKCS#8 PrivateKeyInfo with version 0, the registry's OID for the
                // algorithm, the encoded parameters and the possibly rewrapped key bytes, then DER
                // encodes it for the key factory.
                ObjectIdentifier oid = AlgorithmRegistry.getKeyFactoryOid(algorithm).getOid();
                DerValue keyAlgId = Asn1Codec.build("PrivateKeyAlgorithmIdentifier",
                                                new Object[] {oid, encodeParams(params, leaf)});
                byte[] keyBytesWrapped = wrapKeyBytes(keyBytes);
                DerValue keyInfo = Asn1Codec.build("PrivateKeyInfo",
                                               new Object[]{Integer.valueOf(0),
                                                            keyAlgId, keyBytesWrapped, null});
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Asn1Codec.encodeDer(keyInfo));
                return AlgorithmFactory.getKeyFactory(algorithm, config, attributeList, null)
                                       .engineGeneratePrivate(keySpec);
            }
            catch (Asn1Exception ex)
            {
                throw new InvalidKeyException("Invalid key data.");
            }
        }
        
        /**
         * DH and DSA keys go into PrivateKeyInfo unchanged as their DER integer; only the EC
         * builder overrides this.
         */
        byte[] wrapKeyBytes(byte[] keyBytes)
        {
            return keyBytes;
        }
        
        /**
         * Without stored parameters the leaf certificate's public key supplies them: child 0 of
         * its SubjectPublicKeyInfo is the algorithm identifier and child 1 of that is its
         * parameters, so a leaf certificate is then required.
         */
        DerValue encodeParams(DerValue params, Certificate leaf)
        {
            if (params == null)
            {
                PublicKey pkey = leaf.getPublicKey();
                DerValue result = Asn1Codec.decodeByName("SubjectPublicKeyInfo", pkey.getEncoded());
                return result.getChild(0).getChild(1);
            }
            else
                return params;
        }
        
        Asn1Type attributeType()
        {
            return Asn1Schema.DEFAULT.getType("OtherPrivateKeyAttributes");
        }
        
    }
    
    /**
     * Declared after the nested classes but assigned during class initialization with the other
     * builders, before forAlgorithm can be reached from outside.
     */
    private static final PrivateKeyBuilder dhBuilder = new GenericKeyBuilder();
    private static final PrivateKeyBuilder dsaBuilder = new DsaKeyBuilder();
}
