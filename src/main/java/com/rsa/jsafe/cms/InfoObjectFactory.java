package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.KekRecipient;
import com.rsa.cryptoj.cms.KeyAgreeRecipient;
import com.rsa.cryptoj.cms.KeyTransRecipientInfoImpl;
import com.rsa.cryptoj.cms.PasswordKeyTransRecipient;
import com.rsa.cryptoj.cms.SignerInfoImpl;
import com.rsa.jsafe.cert.Attribute;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Makes the signer and recipient objects the encoders take.
 */
public final class InfoObjectFactory {

    /**
     * Only static factory methods; no instances.
     */
    private InfoObjectFactory() {
    }

    /**
     * A signer with its private key and certificate. Signed attributes null means the content
     * type, message digest and signing time; an empty array for DATA content means none.
     *
     * @param digestAlgorithm the digest, such as "SHA256", or "SHA256withRSAPSS" for RSA-PSS
     */
    public static SignerInfo newSignerInfo(PrivateKey privateKey, X509Certificate certificate, String digestAlgorithm,
        Attribute[] signedAttributes, Attribute[] unsignedAttributes) throws CMSException {
        // No argument is checked here; all are passed unchanged to SignerInfoImpl.
        return new SignerInfoImpl(privateKey, certificate, digestAlgorithm, signedAttributes, unsignedAttributes);
    }

    /**
     * A recipient that gets the content key encrypted with the RSA key of its certificate.
     */
    public static KeyTransRecipientInfo newKeyTransRecipientInfo(X509Certificate recipientCertificate)
        throws CMSException {
        // The certificate is passed unchanged; no null check is made here.
        return new KeyTransRecipientInfoImpl(recipientCertificate);
    }

    /**
     * A recipient that agrees the key-encryption key (ECDH or DH) between the originator's static
     * key, named by its certificate, and the key of the recipient's certificate.
     */
    public static KeyAgreeRecipientInfo newKeyAgreeRecipientInfo(X509Certificate originatorCertificate,
        PrivateKey originatorKey, X509Certificate recipientCertificate) throws CMSException {
        // The originator's key is static and identified by its certificate; this is not an
        // ephemeral key made per message.
        return new KeyAgreeRecipient(originatorCertificate, originatorKey, recipientCertificate);
    }

    /**
     * A recipient that shares the key-encryption key (AES, DESede or RC2) named by the key
     * identifier.
     */
    public static KekRecipientInfo newKekRecipientInfo(byte[] kekId, SecretKey keyEncryptionKey) throws CMSException {
        // The key identifier and key are passed as given. The recipient needs a key under the same
        // identifier to open the message.
        return new KekRecipient(kekId, keyEncryptionKey);
    }

    /**
     * A recipient that knows the password.
     *
     * @param keyDerivation "PBKDF2WithSHA1", "PBKDF2WithSHA224", "PBKDF2WithSHA256",
     *            "PBKDF2WithSHA384" or "PBKDF2WithSHA512"
     */
    public static PasswordRecipientInfo newPasswordRecipientInfo(char[] password, String keyDerivation, int iterations)
        throws CMSException {
        // The password array and iteration count are passed unchanged; the derivation name must be
        // one listed above.
        return new PasswordKeyTransRecipient(password, keyDerivation, iterations);
    }
}
