package com.rsa.cryptoj.cms;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key store entry with an associated certificate.
 */
class CertificateEntry implements PbeKeyInfo
{
    /**
     * The alias and key ID may be null. The creation date is the time this object was built, not a
     * value read from the store.
     */
    private final X509Certificate certificate;
    private final String alias;
    private boolean loaded;
    private final Date creationDate;
    private EncodedAttribute keyId;
            
    /**
     * Builds an entry with an associated certificate.
     *
     * @param x509Cert  The certificate for the entry.
     * @param label     The alias or label for the entry; may be null.
     * @param bagKeyId  The bag identifier for the entry; may be null.
     */
    CertificateEntry
    (   X509Certificate x509Cert,
        String label,
        byte[] bagKeyId
    )
    {
        super();
        certificate = x509Cert;
        alias = label;
        if (bagKeyId != null)
        {
            // The key ID stays null when no bag key ID is given. The array is wrapped as given,
            // without a copy.
            keyId = new EncodedAttribute(bagKeyId);
        }
        creationDate = new Date();
    }

    /**
     * Returns a copy of the creation date of the certificate entry.
     *
     * @return A copy of the creation date of the certificate entry.
     */
    public Date getCreationDate()
    {
        // A copy is returned so that callers cannot change the stored date.
        Date temp = (Date) creationDate.clone();
        return (temp);
    }

    /**
     * Returns the key ID of the certificate entry or null if unknown.
     *
     * @return The key ID of the certificate entry or null if unknown.
     */
    public EncodedAttribute getKeyId()
    {
        return keyId;
    }

    /**
     * Returns the alias of the certificate entry or null if unknown.
     *
     * @return The alias of the certificate entry or null if unknown.
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Returns the certificate attached to this entry.
     *
     * @return The certificate attached to this entry.
     */
    X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Returns true if the entry has been marked as loaded.
     *
     * @return true if the entry has been marked as loaded.
     */
    boolean isLoaded()
    {
        return loaded;
    }

    /**
     * The loaded flag only goes from false to true; nothing here resets it.
     */
    void markLoaded()
    {
        loaded = true;
    }
}
