package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.AuthenticatedDataAttributes;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.OpenCheckInputStream;
import com.rsa.cryptoj.cms.RecipientInfoCodec;
import com.rsa.jsafe.cert.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an AuthenticatedData: recover the MAC key from your RecipientInfo, read and close the
 * content, then verify the MAC.
 */
public abstract class AuthenticatedDataDecoder extends Decoder {

    /** The stream of detached content, or null. */
    protected final InputStream outerStream;

    /** The decoded content stream. */
    protected OpenCheckInputStream contentInputStream;

    /** The recipient infos, the authenticated attributes and, once recovered, the MAC key. */
    protected AuthenticatedDataAttributes authData;

    /**
     * The recovered MAC key; null until decryptAuthenticationKey is called.
     */
    protected byte[] keyMaterial;

    protected Attribute[] unauthAttributes;

    protected AuthenticatedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
        // Kept here as well so subclasses can reach the detached content; it is null when the
        // content is carried inside.
        outerStream = detached;
    }

    public RecipientInfo[] getRecipientInfos() {
        return authData.getRecipientInfos();
    }

    /**
     * Recovers the MAC key from the given recipient info with the recipient's key.
     */
    public void decryptAuthenticationKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        // Stored here as well as handed to authData, so subclasses can use the raw key; the cast
        // throws for recipient infos not made by this library's codec.
        keyMaterial = ((RecipientInfoCodec) recipientInfo).decryptKey(key);
        authData.setSensitiveData(keyMaterial);
    }

    /**
     * Checks the MAC; the content stream must have been read and closed.
     */
    public abstract boolean verify() throws CMSException;
}
