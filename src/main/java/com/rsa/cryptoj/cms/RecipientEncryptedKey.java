package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * One RecipientEncryptedKey of a KeyAgreeRecipientInfo: who it is for and the wrapped content
 * key, which its KeyAgreeRecipient unwraps.
 */
public final class RecipientEncryptedKey {

    private final KeyAgreeRecipient recipient;

    private final byte[] encryptedKey;

    private final X500Principal issuer;

    private final BigInteger serialNumber;

    private final byte[] subjectKeyId;

    public RecipientEncryptedKey(KeyAgreeRecipient recipient, byte[] encryptedKey, X500Principal issuer,
        BigInteger serialNumber, byte[] subjectKeyId) {
        this.recipient = recipient;
        // The wrapped key array is held by reference, so the caller must not change it afterwards.
        this.encryptedKey = encryptedKey;
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.subjectKeyId = subjectKeyId;
    }

    /**
     * Unwraps with the originator's public key carried in the message.
     */
    public byte[] recoverKey(PrivateKey recipientKey) throws CMSException {
        return recipient.unwrapKey(recipientKey, encryptedKey);
    }

    /**
     * Unwraps with the originator's public key given by the caller.
     */
    public byte[] agreeKey(PublicKey originatorKey, PrivateKey recipientKey) throws CMSException {
        return recipient.unwrapWithPairwiseKey(originatorKey, recipientKey, encryptedKey);
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public byte[] getSubjectKeyId() {
        // A copy is returned, so the held identifier cannot be changed; null stays null.
        return subjectKeyId == null ? null : subjectKeyId.clone();
    }
}
