package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

/**
 * Parameters for encoding an AuthenticatedData message.
 */
public class AuthenticatedDataParameters 
  implements CMSParameters
{
    private final RecipientInfo[]   recipientInfos;
    private final Attribute[]       authAttributes;
    private final Attribute[]       unauthAttributes;
    private final CertStore         certStore;
    private final String            macAlgorithm;
    private final int               keySizeBits;
    private final SecureRandom      random;

    /**
     * @param recipientInfos
     *                    the recipient infos, at least one
     * @param macAlgorithm
     *                    the MAC algorithm
     * @param keySizeBits
     *                    the key size in bits, 0 if the default key size for the algorithm should
     *                    be used
     * @param certStore
     *                    an optional CertStore which can be used to pick up certificates and CRLs
     * @param authAttributes
     *                    authentication attributes
     * @param unauthAttributes
     *                    non-authentication attributes
     * @param random
     *                    the random bytes object
     */
    public AuthenticatedDataParameters (RecipientInfo[] recipientInfos, String macAlgorithm,
            int keySizeBits, CertStore certStore, Attribute[] authAttributes,
            Attribute[] unauthAttributes, SecureRandom random)
    {
        // Only the recipients and algorithm are checked. Null attributes, cert store and random
        // are allowed.
        validateArguments(recipientInfos, macAlgorithm);
        this.recipientInfos = recipientInfos;
        this.macAlgorithm = macAlgorithm;
        // This value is in bits. The encoder divides by 8, and 0 selects its 16-byte default.
        this.keySizeBits = keySizeBits;
        this.certStore = certStore;
        this.authAttributes = authAttributes;
        this.unauthAttributes = unauthAttributes;
        // This may be null. The encoder passes it to CmsUtil.defaultRandom.
        this.random = random;
    }

    private void validateArguments(RecipientInfo[] recipientInfos, String macAlgorithm)
    {
        if ((recipientInfos == null) || (recipientInfos.length < 1)) {
            throw new IllegalArgumentException("At least one recipient info object expected.");
        }
        if (macAlgorithm == null) {
            throw new IllegalArgumentException("MAC algorithm cannot be null.");
        }
    }

    /**
     * returns an array containing the recipientInfos, one entry per each recipient
     */
    public RecipientInfo[] getRecipientInfos()
    {
        return recipientInfos;
    }

    /**
     * returns the mac algorithm
     */
    public String getMacAlgorithm()
    {
        return macAlgorithm;
    }

    /**
     * returns the user specified keysize or 0 in case no keysize is specified.
     * If the key size is not specified, then the default keysize for the mac algorithm will
     * be used.
     */
    public int getKeySize()
    {
        return keySizeBits;
    }

    /**
     * returns the unauthenticated attributes
     */
    public Attribute[] getUnauthAttributes()
    {
        return unauthAttributes;
    }

    /**
     * returns the auth attributes
     */
    public Attribute[] getAuthAttributes()
    {
        return authAttributes;
    }

    /**
     * returns the user specified certstore, from which certificates and CRLs can be picked up
     * and inserted in the certificates and revocationInfo authenticated data.
     */
    public CertStore getCertStore()
    {
        return certStore;
    }

    /**
     * returns the user specified random bytes generator
     */
    public SecureRandom getRandom()
    {
        return random;
    }

}
