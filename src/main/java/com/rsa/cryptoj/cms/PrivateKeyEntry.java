/*
 * Represents a stored private key together with its certificate chain and alias. getPkcs15Object
 * builds the PKCS #15 private-key object on first use: buildEntry copies the key identifier,
 * usage, subject, authority key identifier and validity from the leaf certificate at index 0,
 * turns every chain certificate into a certificate object in certificateObjects, and selects the
 * alternative for the key algorithm. buildPrivateKey goes the other way, decrypting the stored key
 * object with a password through PrivateKeyBuilder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.InvalidEncodingException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivateKeyEntry extends CredentialBase
{

    private final String algorithm;
    private final DerValue keyObject;
    /**
     * Filled by buildEntry with one certificate object per chain entry; getCertificateObjects
     * returns this live list.
     */
    private final List<DerValue> certificateObjects = new ArrayList<DerValue>();

    /**
     * Starts as the identifier given to the constructor; buildEntry replaces it with the leaf
     * certificate's subject key identifier.
     */
    private byte[] keyIdentifier;
            
    private DerValue pkcs15Object;
    
    private Certificate[] certificateChain;

    PrivateKeyEntry(String algorithm, String alias, Certificate[] certificateChain,
            DerValue keyObject, byte[] keySubjectId, CryptoState config, List<DeviceType> attributeList)
    {

        super(alias, config, attributeList);

        if (certificateChain != null)
            this.certificateChain = certificateChain.clone();
        this.algorithm = algorithm;
        this.keyObject = keyObject;

        keyIdentifier = CopyUtil.copyBytes(keySubjectId);
    }

    byte[] getKeyIdentifier()
    {
        return keyIdentifier;
    }

    /**
     * Appends after the existing entries by copying into a longer array; certificates added after
     * getPkcs15Object has built the cached object are not reflected in it.
     */
    void addCertificate(Certificate cert)
    {
        if (certificateChain == null)
            certificateChain = new Certificate[0];
        Certificate[] chain = new Certificate[certificateChain.length + 1];
        System.arraycopy(certificateChain, 0, chain, 0, certificateChain.length);
        chain[certificateChain.length] = cert;
        certificateChain = chain;
    }

    Certificate getLeafCertificate()
    {
        if (certificateChain == null || certificateChain.length == 0)
            return null;
        return certificateChain[0];
    }

    Certificate[] getCertificateChain()
    {
        return (certificateChain == null) ? null : certificateChain.clone();
    }

    private void buildEntry() throws CertificateEncodingException, NoSuchAlgorithmException
    {
        if (this.keyObject == null)
            throw new InvalidEncodingException("No key present for creating key entry");
        int keyType = keyTypeCode(algorithm);
        
        boolean[] keyusage = {false, false, false, false, false, false, false, false, false, false};
        // Reset so that only an identifier taken from a leaf certificate lets the build continue;
        // without a chain the check below throws.
        keyIdentifier = null;
        byte[] authoritykeyids = null;
        DerValue subjectName = null;
        Date notbefore = new Date();
        Date notafter = null;
        
        if (this.certificateChain != null && this.certificateChain.length > 0)
        {
            for (int i=0;i<this.certificateChain.length;i++)
            {
                X509Certificate cert = (X509Certificate)this.certificateChain[i];

                if (i == 0) // take the leaf certificate as the template for the key
                {
                    keyIdentifier = this.subjectKeyId(cert);
                    keyusage = this.mapKeyUsage(cert.getKeyUsage());
                    subjectName = this.subjectName(cert);
                    authoritykeyids = this.authorityKeyId(cert);
                    notbefore = cert.getNotBefore();
                    notafter = cert.getNotAfter();
                }

                // Every chain entry, leaf included, becomes a certificate object with the trusted
                // flag cleared, labelled with this entry's alias.
                DerValue certObject = this.buildPkcs15Object(this.alias, cert, false);
                certificateObjects.add(certObject);
            }
        }

        if (keyIdentifier == null)
            throw new InvalidEncodingException("No certificates are associated with the private key");
        
        DerValue commonKeyAttributes = Asn1Codec.build("CommonKeyAttributes", new Object[]{keyIdentifier,
                                                                keyusage,
                                                                Boolean.valueOf(false),
                                                                null, null, notbefore, notafter});
        
        DerValue commonPrivKeyAttributes = null;
        
        if (subjectName != null)
        {
            commonPrivKeyAttributes = Asn1Codec.build("CommonPrivateKeyAttributes", new Object[]{subjectName,
                                                                  null});
            commonPrivKeyAttributes = commonPrivKeyAttributes.getChildByTagIndex(Asn1Codec.contextTag(0));
        }
        
        // General object usage here sets the first of the two flags, while certificate objects
        // from buildPkcs15Object leave both cleared.
        boolean[] generalObjUsage = new boolean[]{true, false};
        DerValue commonObjectAttributes =  Asn1Codec.build("CommonObjectAttributes", new Object[]{this.alias, generalObjUsage,
                                                                authoritykeyids, null, null});
        this.pkcs15Object =  Asn1Codec.build("PKCS15Object", new Object[]{commonObjectAttributes,
                                                       commonKeyAttributes, commonPrivKeyAttributes, this.keyObject});
        
        
        // Keeps only the choice alternative matching the key algorithm, as given by keyTypeCode.
        this.pkcs15Object = this.pkcs15Object.getChildByTag(keyType);
    }
    
    /**
     * Builds on the first call and returns the cached object afterwards.
     */
    DerValue getPkcs15Object() throws CertificateEncodingException, NoSuchAlgorithmException
    {
        if (this.pkcs15Object == null)
            this.buildEntry();
        return this.pkcs15Object;
    }
    
    List<DerValue> getCertificateObjects()
    {
        return this.certificateObjects;
    }
    
    /**
     * Names are matched exactly, unlike the case-insensitive PrivateKeyBuilder.forAlgorithm: RSA
     * maps to the fixed value 0x10, and EC, DH or DiffieHellman, and DSA to context tags [0], [1]
     * and [2].
     */
    private static int keyTypeCode(String algorithm) throws NoSuchAlgorithmException
    {
        if ("RSA".equals(algorithm))
            return 0x10;
        else if ("EC".equals(algorithm))
            return Asn1Codec.contextTag(0);
        else if ("DH".equals(algorithm) || "DiffieHellman".equals(algorithm))
            return Asn1Codec.contextTag(1);
        else if ("DSA".equals(algorithm))
            return Asn1Codec.contextTag(2);
        else
            throw new NoSuchAlgorithmException("Key type not supported: " + algorithm);
    }
    
    /**
     * Maps X.509 keyUsage bits (0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 3
     * dataEncipherment, 4 keyAgreement, 5 keyCertSign, 6 cRLSign) onto ten PKCS #15 private-key
     * flags: signing bits set sign and signRecover (2, 3), dataEncipherment sets decrypt (1),
     * keyAgreement derive (8), keyEncipherment unwrap (5), nonRepudiation nonRepudiation (9); for
     * example digitalSignature plus keyEncipherment gives flags 2, 3 and 5.
     */
    private boolean[] mapKeyUsage(boolean[] certkeyusage)
    {
        boolean[] keyUsage = new boolean[10];
        
        // certificates without a key usage extension map to no usage flags
        if (certkeyusage == null)
            return keyUsage;
        
        if (certkeyusage[0] || certkeyusage[5] || certkeyusage[6])
        {
            keyUsage[3] = true;
            keyUsage[2] = true;
        }
        
        if (certkeyusage[3])
            keyUsage[1] = true;
        
        if (certkeyusage[4])
            keyUsage[8] = true;
        
        if (certkeyusage[2])
            keyUsage[5] = true;
        
        if (certkeyusage[1])
            keyUsage[9] = true;
        
        return keyUsage;
    }
    
    /**
     * Delegates to the builder for this entry's algorithm, with the leaf certificate for parameter
     * lookup; returns null when the stored key is not in the encrypted [2] form.
     */
    PrivateKey buildPrivateKey(char[] password) throws IOException, InvalidKeyException,
                                     NoSuchAlgorithmException, InvalidKeySpecException
    {
        return PrivateKeyBuilder.forAlgorithm(this.algorithm)
                                .buildKeyFromProtected(this.algorithm, this.keyObject,
                                                       password, this.getLeafCertificate(),
                                                       this.config, this.attributeList);
    }

}
