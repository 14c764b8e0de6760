package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.AuthAttributesDecoder;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.RecipientInfoCodec;
import com.rsa.jsafe.cert.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an AuthEnvelopedData: recover the content-encryption key from your RecipientInfo, read
 * and close the content, then verify the authentication tag.
 */
public abstract class AuthEnvelopedDataDecoder extends Decoder {

    /** The recipient infos, the authenticated attributes and, once recovered, the key. */
    protected AuthAttributesDecoder envelopedData;

    protected Attribute[] unauthAttributes;

    protected AuthEnvelopedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
    }

    public RecipientInfo[] getRecipientInfos() {
        // This constructor does not set envelopedData; subclasses must set it before these methods
        // are called.
        return envelopedData.getRecipientInfos();
    }

    /**
     * Recovers the content-encryption key from the given recipient info with the recipient's key.
     */
    public void decryptContentEncryptionKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        // The cast holds only for recipient infos from this library's codec; any other kind throws
        // ClassCastException. The key goes to envelopedData and is not kept here.
        envelopedData.setSensitiveData(((RecipientInfoCodec) recipientInfo).decryptKey(key));
    }

    /**
     * Checks the authentication tag; the content stream must have been read and closed.
     */
    public abstract boolean verify() throws CMSException;
}
