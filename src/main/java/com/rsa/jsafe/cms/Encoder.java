package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.BerStreamEncoder;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the streaming CMS encoders. The encoding is written to the CMS stream while the caller
 * writes the content to the stream getContentOutputStream returns; closing that stream finishes
 * the encoding. When a detached stream is given, the content goes there and not into the
 * encoding.
 */
public abstract class Encoder {

    /** The CMS output stream; the other names are the same stream. */
    protected final OutputStream output;
    /**
     * Aliases of output; all three names write to the same stream.
     */
    protected final OutputStream outputStream;
    protected final OutputStream cmsOutput;

    /** The stream for detached content, or null; the other names are the same stream. */
    protected final OutputStream contentOutputStream;
    /**
     * Aliases of contentOutputStream; all are null when content goes into the encoding itself.
     */
    protected final OutputStream detachedOutput;
    protected final OutputStream outerStream;

    /** The BER writer over the CMS output stream; the other names are the same writer. */
    protected final BerStreamEncoder writer;
    /**
     * One BerStreamEncoder over the CMS stream; all four names share it, so writes through any of
     * them interleave.
     */
    protected final BerStreamEncoder berOutput;
    protected final BerStreamEncoder berWriter;
    protected final BerStreamEncoder derOutput;

    /**
     * Held as given; not checked for null.
     */
    protected final CryptoState cryptoState;

    /**
     * A null CMS stream is rejected. A null detached stream means the content is written into the
     * encoding.
     */
    protected Encoder(OutputStream cms, OutputStream detached, CryptoState state) {
        if (cms == null) {
            throw new IllegalArgumentException("The CMS output stream cannot be null.");
        }
        output = outputStream = cmsOutput = cms;
        contentOutputStream = detachedOutput = outerStream = detached;
        writer = berOutput = berWriter = derOutput = new BerStreamEncoder(cms);
        cryptoState = state;
    }

    /**
     * Returns the CMS content type this encoder writes.
     */
    public abstract ContentType getType();

    /**
     * Returns the stream to write content of the given type to. Closing it finishes the
     * encoding.
     */
    public OutputStream getContentOutputStream(ContentType contentType) throws IOException {
        // Checked here so a null type fails before any header is written.
        if (contentType == null) {
            throw new IllegalArgumentException("Content type cannot be null.");
        }
        // Subclasses get the content type only as an ObjectIdentifier built from its identifier
        // string.
        return getContentStream(new ObjectIdentifier(contentType.getIdentifier()));
    }

    /**
     * Writes the header of the structure and opens the content stream.
     */
    protected abstract OutputStream getContentStream(ObjectIdentifier contentType) throws IOException;
}
