package com.rsa.jsafe.cms;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * The key a recipient opens its RecipientInfo with: a private key (key transport, or key
 * agreement with the originator's public key when the message does not carry it), a secret
 * key-encryption key, or a password.
 */
public final class KeyContainer {

    /**
     * Each constructor sets one kind of key and leaves the others null.
     */
    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    private final SecretKey secretKey;

    private final char[] password;

    public KeyContainer(PrivateKey privateKey) {
        // With no originator key, key agreement needs the originator's public key to be in the
        // message.
        this(privateKey, null);
    }

    public KeyContainer(PrivateKey privateKey, PublicKey originatorKey) {
        this.privateKey = privateKey;
        this.publicKey = originatorKey;
        this.secretKey = null;
        this.password = null;
    }

    public KeyContainer(SecretKey secretKey) {
        this.privateKey = null;
        this.publicKey = null;
        this.secretKey = secretKey;
        this.password = null;
    }

    public KeyContainer(char[] password) {
        this.privateKey = null;
        this.publicKey = null;
        this.secretKey = null;
        // A copy is stored, so the caller can clear its own array afterwards.
        this.password = password == null ? null : password.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public char[] getPassword() {
        // A fresh copy on each call; clearing it leaves the stored password intact.
        return password == null ? null : password.clone();
    }
}
