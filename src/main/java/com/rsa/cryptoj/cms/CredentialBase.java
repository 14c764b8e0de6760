/*
 * Shared base for stored credentials: it keeps the alias, creation time, crypto configuration and
 * attribute list, and turns an X.509 certificate into a PKCS #15 certificate object.
 * buildPkcs15Object combines the three helpers (subject name, subject key identifier, authority
 * key identifier) with issuer, serial number, CA status and validity dates, so subclasses only
 * choose the label and the trusted flag.
 */
package com.rsa.cryptoj.cms;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public abstract class CredentialBase
{
   
    /**
     * Fixed when the object is constructed; getCreationDate hands out a clone so callers cannot
     * change the stored value.
     */
    private final Date creationDate;
    String alias;
    CryptoState config;
    final List<DeviceType> attributeList;
    
    public Date getCreationDate()
    {
        return (Date)creationDate.clone();
    }
    
    public String getAlias()
    {
        return this.alias;
    }
    
    DerValue subjectName(X509Certificate cert)
    {
        return Asn1Codec.decodeByNameAt("Name", cert.getSubjectX500Principal().getEncoded(), 0);
    }
    
    /**
     * Prefers the certificate's SubjectKeyIdentifier extension; without it the identifier is
     * computed from the public key with this credential's config and attribute list, and a missing
     * algorithm surfaces as an unchecked RuntimeException so callers need not declare it.
     */
    byte[] subjectKeyId(X509Certificate cert)
    {
        byte[] skidbytes = KeyEncryptionUtil.getExtensionValue(cert, Oid.subjectKeyId);
        byte[] keyidentifier;
        
        if (skidbytes != null)
        {
            DerValue skidvalue = Asn1Codec.decodeByName("SubjectKeyIdentifier", skidbytes);
            keyidentifier = (byte[])((Asn1Digest)skidvalue).getOctets();
        }
        else
        {
            try
            {
                keyidentifier = KeyEncryptionUtil.computeKeyId(cert.getPublicKey(), this.config, attributeList);
            }
            catch (NoSuchAlgorithmException nsaex)
            {
                throw new RuntimeException(nsaex);
            }
        }

        return keyidentifier;
    }
    
    /**
     * Returns only the keyIdentifier field of the AuthorityKeyIdentifier extension, or null when
     * the extension is absent or identifies the issuer without a key identifier.
     */
    byte[] authorityKeyId(X509Certificate cert)
    {
        byte[] akibytes = KeyEncryptionUtil.getExtensionValue(cert, Oid.authorityKeyId);
        byte[] authoritykeyids = null;
        if (akibytes != null)
        {
            DerValue akid = Asn1Codec.decodeByName("AuthorityKeyIdentifier", akibytes);
            akid = akid.getNamedElement("keyIdentifier");
            if (akid != null)
            {
                authoritykeyids = (byte[])((Asn1Digest)akid).getOctets();
            }
        }
        return authoritykeyids;
    }
    
    DerValue buildPkcs15Object(String label, X509Certificate cert, 
                               boolean trusted) throws CertificateEncodingException
    {
        byte[] keyidentifier = subjectKeyId(cert);
        DerValue subjectname = subjectName(cert);
        byte[] authoritykeyid = authorityKeyId(cert);
        boolean isCA = false;
        
        // getBasicConstraints returns -1 for a non-CA certificate and a path length or
        // Integer.MAX_VALUE for a CA, so any value from 0 up marks a CA.
        if (cert.getBasicConstraints() >= 0)
        {
            isCA = true;
        }
        
        DerValue issuername = Asn1Codec.decodeByNameAt("Name", cert.getIssuerX500Principal().getEncoded(), 0);
        DerValue issuerSerialValue = Asn1Codec.build("IssuerAndSerialNumber", new Object[]{issuername,
                                                                                       cert.getSerialNumber()});
        // Identifier type 1 refers to the certificate by issuer and serial number; type 2 below,
        // added only when a key identifier exists, refers to it by key identifier, and otherwise
        // null is passed in its slot.
        DerValue credIdValue = Asn1Codec.build("CredentialIdentifier", new Object[]{Integer.valueOf(1),
                                                                                issuerSerialValue});
        DerValue altCredValue = null;
        
        if (keyidentifier != null)
        {
            DerValue keyidValue = Asn1Codec.buildFrom("Identifier", keyidentifier);
            altCredValue = Asn1Codec.build("CredentialIdentifier", new Object[]{Integer.valueOf(2), keyidValue});
        }
        
        DerValue credIdSeq = Asn1Codec.build("CredentialIdentifierSequence",
                                         new Object[]{credIdValue, altCredValue});
        credIdSeq = credIdSeq.getChildByTag(Asn1Codec.contextTag(2));
        // The trusted flag comes from the caller: CertificateCredential passes true, while
        // PrivateKeyEntry passes false for each certificate of its chain.
        DerValue commonCertAttr = Asn1Codec.build("CommonCertificateAttributes",
                                              new Object[]{keyidentifier, Boolean.valueOf(isCA), 
                                                           null, null, null, credIdSeq,
                                                           Boolean.valueOf(trusted),
                                                           cert.getNotBefore(), cert.getNotAfter()});
        DerValue enccert = Asn1Codec.decodeByNameAt("Certificate", cert.getEncoded(), 0);
        enccert = enccert.getChildByTagIndex(Asn1Codec.contextTag(0));
        // The issuer name is decoded a second time because this copy is reshaped by
        // getChildByTagIndex for context tag [0] for the X.509 attributes, while the first copy
        // stays whole inside IssuerAndSerialNumber.
        DerValue issuername2 = Asn1Codec.decodeByNameAt("Name", cert.getIssuerX500Principal().getEncoded(), 0);
        issuername2 = issuername2.getChildByTagIndex(Asn1Codec.contextTag(0));
        DerValue commonObjAttr = Asn1Codec.build("CommonObjectAttributes",
                                             new Object[]{label, usageFlags, authoritykeyid, null, null});
        DerValue x509CertAttr = Asn1Codec.build("X509CertificateAttributes",
                                            new Object[]{enccert, subjectname, issuername2, cert.getSerialNumber()});
        x509CertAttr = x509CertAttr.getChildByTagIndex(Asn1Codec.contextTag(1));
        DerValue result = Asn1Codec.build("PKCS15Object", new Object[]{commonObjAttr, commonCertAttr, 
                                                                   null, x509CertAttr});
        return result;
    }
    
    /**
     * Shared by every certificate object built here, with both general object usage flags cleared;
     * it must not be modified.
     */
    private static final boolean[] usageFlags = {false, false};
    
    CredentialBase(String alias, CryptoState config, List<DeviceType> attributeList)
    {
        this.attributeList = attributeList;
        this.creationDate = new Date();
        this.alias = alias;
        this.config = config;
    }
    
}
