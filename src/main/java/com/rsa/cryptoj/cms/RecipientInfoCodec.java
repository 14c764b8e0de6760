package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * What every kind of recipient does: wrap the content key into its RecipientInfo when encoding,
 * and recover it with the recipient's key when decoding.
 */
public interface RecipientInfoCodec {

    /**
     * Returns the RecipientInfo CHOICE carrying the content key for this recipient. The algorithm
     * name and key size of the content are passed for information.
     */
    DerValue wrapKey(SecretKey contentKey, String algorithm, int keySize, SecureRandom random, CryptoState state)
        throws IOException;

    /**
     * Returns the content key, recovered with the key in the container.
     */
    byte[] decryptKey(KeyContainer key) throws CMSException;
}
