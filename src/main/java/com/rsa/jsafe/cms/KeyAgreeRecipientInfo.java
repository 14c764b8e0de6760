package com.rsa.jsafe.cms;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * A recipient whose key-encryption key is agreed (DH or ECDH) between the originator's and the
 * recipient's keys.
 */
public interface KeyAgreeRecipientInfo extends RecipientInfo {

    /**
     * RFC 5652 names the originator one way: by issuer and serial number, by subject key
     * identifier, or by public key.
     */
    X500Principal getOrigIssuer();

    BigInteger getOrigSerialNumber();

    byte[] getOrigSubjectKeyIdentifier();

    PublicKey getOrigPublicKey();

    X500Principal getRecipientIssuer();

    BigInteger getRecipientSerialNumber();

    byte[] getRecipientSubjectKeyIdentifier();
}
