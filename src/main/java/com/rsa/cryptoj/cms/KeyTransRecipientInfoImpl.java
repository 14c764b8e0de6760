/*
 * Builds and reads CMS KeyTransRecipientInfo structures. The certificate constructor collects the
 * RSA public key, issuer and serial number, and wrapKey encrypts the content key under that key
 * and encodes a version 0 structure that names the recipient by IssuerAndSerialNumber. The
 * DerValue constructor reads issuer, serial and encrypted key from an encoding and keeps its
 * CryptoState for decryptKey. Each constructor sets only its own fields: after parsing, publicKey
 * is null; after the certificate constructor, encryptedKey and context are null. Both directions
 * go through rsa, which fetches a new cipher on each call.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.KeyTransRecipientInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * A key-transport recipient: the content key is encrypted with the recipient's RSA public key
 * (PKCS #1 v1.5), the recipient named by the issuer and serial number of its certificate.
 */
public class KeyTransRecipientInfoImpl implements RecipientInfoCodec, KeyTransRecipientInfo {

    /** The provider's RSA cipher, PKCS #1 v1.5 padded. */
    private static final String TRANSFORMATION = "RSA";

    /**
     * Set only by the certificate constructor, and used only by wrapKey.
     */
    private PublicKey publicKey;

    private X500Principal issuer;

    private BigInteger serialNumber;

    /**
     * Set only when parsing; decryptKey decrypts this value.
     */
    private byte[] encryptedKey;

    /**
     * Kept from parsing for decryptKey; wrapKey uses the state passed to it instead.
     */
    private CryptoState context;

    public KeyTransRecipientInfoImpl(X509Certificate recipientCert) throws CMSException {
        publicKey = recipientCert.getPublicKey();
        // The comparison ignores case, so a key whose algorithm is "rsa" is also accepted.
        if (!"RSA".equalsIgnoreCase(publicKey.getAlgorithm())) {
            throw new CMSException("Key transport needs an RSA key, not " + publicKey.getAlgorithm());
        }
        issuer = recipientCert.getIssuerX500Principal();
        serialNumber = recipientCert.getSerialNumber();
    }

    public KeyTransRecipientInfoImpl(DerValue info, CryptoState state) throws CMSException {
        context = state;
        try {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(info.getNamedElement("keyEncryptionAlgorithm"));
            // Only rsaEncryption is accepted, and the match goes through Oid.equals on the wrapped
            // identifier.
            if (!Oid.rsaEncryption.equals(alg.getOid())) {
                throw new UnsupportedKeyManagementException("Unsupported key transport algorithm " + alg);
            }
            DerValue rid = info.getNamedElement("rid");
            // Tag 16 is SEQUENCE, the IssuerAndSerialNumber form. Any other recipient identifier,
            // such as a [0] subject key identifier, leaves issuer and serialNumber null.
            if (rid.getType().getTagNumber() == 16) {
                issuer = new X500Principal(Asn1Codec.toDistinguishedName(rid.getNamedElement("issuer")));
                serialNumber = ((IntegerValue) rid.getNamedElement("serialNumber")).toBigInteger();
            }
            encryptedKey = ((Asn1Digest) info.getNamedElement("encryptedKey")).getBytes();
        } catch (Asn1Exception e) {
            throw new CmsWrapperException("Invalid KeyTransRecipientInfo: " + e.getMessage());
        }
    }

    public DerValue wrapKey(SecretKey contentKey, String algorithm, int keySize, SecureRandom random, CryptoState state)
        throws IOException {
        // Copies the raw key bytes out of the key so they can be passed to the cipher and then
        // overwritten.
        byte[] cek = contentKey.getEncoded();
        byte[] wrapped;
        try {
            wrapped = rsa(Cipher.ENCRYPT_MODE, publicKey, cek, random, state);
        } finally {
            // The copy is wiped in finally, so it is cleared even when encryption throws.
            SensitiveDataWiper.clear(cek);
        }
        // The issuer's DER encoding is read back as a Name element, so the name is placed as it
        // came from the certificate.
        DerValue name = Asn1Codec.buildFromBytes("Name", issuer.getEncoded(), 0);
        DerValue rid = Asn1Codec.build("RecipientIdentifier",
            Asn1Codec.build("IssuerAndSerialNumber", new Object[] { name, serialNumber }));
        // The version is 0, matching the IssuerAndSerialNumber recipient identifier; the encrypted
        // key goes out as an OCTET STRING.
        return Asn1Codec.build("KeyTransRecipientInfo", new Object[] { Integer.valueOf(CmsVersion.V0.getValue()), rid,
            new AlgorithmIdentifier(Oid.rsaEncryption).toDer(), new Asn1Digest(wrapped) });
    }

    public byte[] decryptKey(KeyContainer key) throws CMSException {
        // A container that holds no private key is rejected before any cipher is fetched.
        if (key.getPrivateKey() == null) {
            throw new CMSException("Invalid decryption key for KeyTransRecipientInfo, expected PrivateKey.");
        }
        // The null random suits decryption; the CryptoState saved at parse time picks the
        // implementation.
        return rsa(Cipher.DECRYPT_MODE, key.getPrivateKey(), encryptedKey, null, context);
    }

    /**
     * A new cipher comes from AlgorithmFactory on every call. Any exception from lookup, init or
     * doFinal, including a padding failure on decryption, is rethrown as CMSException.
     */
    private static byte[] rsa(int mode, java.security.Key key, byte[] data, SecureRandom random, CryptoState state)
        throws CMSException {
        BaseCipher cipher = null;
        try {
            cipher = (BaseCipher) AlgorithmFactory.getCipher(TRANSFORMATION, state, DeviceLists.DEFAULT);
            cipher.engineInit(mode, key, random);
            return cipher.engineDoFinal(data, 0, data.length);
        } catch (Exception e) {
            throw new CMSException(e);
        } finally {
            if (cipher != null) {
                // The key is released in finally, on both success and failure; if the lookup
                // itself failed, there is nothing to release.
                cipher.releaseKeys();
            }
        }
    }
}
