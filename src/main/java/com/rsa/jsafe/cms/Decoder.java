package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.BerInputStream;
import com.rsa.cryptoj.cms.CmsUtil;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.ObjectIdentifier;
import com.rsa.cryptoj.cms.OpenCheckInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the streaming CMS decoders. The constructor reads the header of the structure; the
 * content is then read from getContentInputStream, and closing that stream reads the rest of the
 * structure.
 */
public abstract class Decoder {

    /** The CMS input stream; the other names are the same stream. */
    protected final InputStream input;
    /**
     * Aliases of input, set once in the constructor; every name reads the same stream.
     */
    protected final InputStream inputStream;
    protected final InputStream cmsInput;

    /** The BER reader over the CMS input, on the first element; the other names are the same. */
    protected final BerInputStream parser;
    /**
     * Aliases of parser; all four names hold the one reader built over the CMS stream.
     */
    protected final BerInputStream reader;
    protected final BerInputStream berInput;
    protected final BerInputStream berDecoder;

    /** The stream of detached content, or null. */
    protected final InputStream detachedContent;

    /**
     * Both names hold the state given to the constructor, which is not checked for null.
     */
    protected final CryptoState cryptoState;
    protected final CryptoState state;

    /** The type of the content, set while the header is read. */
    protected ObjectIdentifier contentType;

    /** The decoded content stream. */
    protected OpenCheckInputStream contentStream;

    /**
     * A null CMS stream is rejected; a null detached stream is allowed and means no detached
     * content.
     */
    protected Decoder(InputStream cms, InputStream detached, CryptoState cryptoState) throws IOException {
        if (cms == null) {
            throw new IllegalArgumentException("The CMS input stream cannot be null.");
        }
        input = inputStream = cmsInput = cms;
        parser = reader = berInput = berDecoder = BerInputStream.fromStream(cms);
        detachedContent = detached;
        this.cryptoState = state = cryptoState;
        // Moving onto the first element here makes an empty CMS stream fail at construction,
        // before any content is asked for.
        if (!parser.advance()) {
            throw new CMSException("No CMS data to decode.");
        }
    }

    /**
     * Returns the type of the content.
     */
    public ContentType getContentType() {
        // Throws NullPointerException if the subclass has not set contentType while reading the
        // header.
        return ContentType.getContentType(contentType.toString());
    }

    /**
     * Returns the stream of the content. Closing it reads the rest of the structure.
     */
    public InputStream getContentInputStream() throws IOException {
        // Returns the same stream on every call, and null until a subclass sets it.
        return contentStream;
    }

    /**
     * Reads the whole content and closes the content stream.
     */
    public byte[] getContentBytes() throws IOException {
        InputStream in = getContentInputStream();
        try {
            return CmsUtil.readAll(in);
        } finally {
            // Closed even when reading fails, so the rest of the structure is still read.
            in.close();
        }
    }

    /**
     * For example, decodeError("signature") gives "Unable to decode: signature is missing or
     * invalid."
     */
    protected static String decodeError(String element) {
        return "Unable to decode: " + element + " is missing or invalid.";
    }

    /**
     * Gives the same message as decodeError.
     */
    protected static String errorMessage(String element) {
        return decodeError(element);
    }

    protected static String missingElementMessage(String element) {
        return decodeError(element);
    }
}
