package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.AuthEnvelopedParameters;
import com.rsa.cryptoj.cms.AuthenticatedDataParameters;
import com.rsa.cryptoj.cms.DigestParameters;
import com.rsa.cryptoj.cms.EncryptionParameters;
import com.rsa.cryptoj.cms.EnvelopedParameters;
import com.rsa.cryptoj.cms.SigningParameters;
import com.rsa.cryptoj.o.TimeStampParameters;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * Makes the parameters of the encoders, one kind per content type.
 */
public final class ParameterFactory {

    /**
     * Only static factory methods; no instances.
     */
    private ParameterFactory() {
    }

    /**
     * For SignedData: the signers, and a store whose certificates and CRLs go into the message.
     */
    public static CMSParameters newSigningParameters(SignerInfo[] signerInfos, CertStore certStore, SecureRandom random) {
        // No argument is checked here; all are passed unchanged to SigningParameters.
        return new SigningParameters(signerInfos, certStore, random);
    }

    /**
     * For EnvelopedData: the recipients and the content cipher, such as "AES/CBC/PKCS5Padding"
     * with key size 128.
     */
    public static CMSParameters newEnvelopedDataParameters(RecipientInfo[] recipients, String algorithm, int keySize,
        CertStore certStore, Attribute[] unprotectedAttributes, SecureRandom random) {
        // The key size is in bits, for example 128 for AES-128. It must be one the cipher accepts.
        return new EnvelopedParameters(recipients, algorithm, keySize, certStore, unprotectedAttributes, random);
    }

    /**
     * For EncryptedData: the content cipher and its key.
     */
    public static CMSParameters newEncryptionParameters(String algorithm, SecretKey key, Attribute[] unprotectedAttributes,
        SecureRandom random) {
        // The key is passed as given, so its length sets the cipher strength. No key size is given
        // separately.
        return new EncryptionParameters(algorithm, key, unprotectedAttributes, random);
    }

    /**
     * For DigestedData: the digest, such as "SHA256".
     */
    public static CMSParameters newDigestParameters(String digestAlgorithm) {
        // The digest name is passed unchanged; it is not checked here.
        return new DigestParameters(digestAlgorithm);
    }

    /**
     * For AuthenticatedData: the recipients and the MAC, such as "HmacSHA256".
     */
    public static CMSParameters newAuthenticatedDataParameters(RecipientInfo[] recipients, String macAlgorithm) {
        // Short form: key size 0, which the long form documents as 128 bits. The cert store,
        // attributes and random are all null.
        return newAuthenticatedDataParameters(recipients, macAlgorithm, 0, null, null, null, null);
    }

    /**
     * For AuthenticatedData: the recipients, the MAC, its key size in bits (0 for 128), and the
     * authenticated and unauthenticated attributes.
     */
    public static CMSParameters newAuthenticatedDataParameters(RecipientInfo[] recipients, String macAlgorithm,
        int keySize, CertStore certStore, Attribute[] authAttributes, Attribute[] unauthAttributes, SecureRandom random) {
        // A key size of 0 selects 128 bits. Null attribute arrays mean none; null random and
        // certStore are passed on as null.
        return new AuthenticatedDataParameters(recipients, macAlgorithm, keySize, certStore, authAttributes,
            unauthAttributes, random);
    }

    /**
     * For AuthEnvelopedData: the recipients and the content cipher, "AES/GCM/NoPadding" or
     * "AES/CCM/NoPadding", with its key size.
     */
    public static CMSParameters newAuthEnvelopedDataParameters(RecipientInfo[] recipients, String algorithm, int keySize,
        CertStore certStore, Attribute[] authAttributes, Attribute[] unauthAttributes, SecureRandom random) {
        // Only the GCM and CCM modes named above fit this content type. The key size is in bits.
        return new AuthEnvelopedParameters(recipients, algorithm, keySize, certStore, authAttributes, unauthAttributes,
            random);
    }

    /**
     * For a time-stamp token's TSTInfo (RFC 3161).
     */
    public static CMSParameters newTimeStampParameters(String policyId, String digestAlgorithm, byte[] digestValue,
        BigInteger serialNumber, Date generationTime, Accuracy accuracy, boolean ordering, BigInteger nonce,
        GeneralName authorityName, X509ExtensionSpec extensions) {
        // Nonce and accuracy are optional in TSTInfo. A nonce, when used, must repeat the one in
        // the request.
        return new TimeStampParameters(policyId, digestAlgorithm, digestValue, serialNumber, generationTime, accuracy, ordering, nonce,
            authorityName, extensions);
    }
}
