package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CmsUtil;
import com.rsa.cryptoj.cms.CryptoState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a ContentInfo. The content is read as it stands, or through the decoder of its type.
 */
public abstract class ContentInfoDecoder extends Decoder {

    protected ContentInfoDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
    }

    /**
     * Returns the decoder of the content; not for DATA content, which is read directly.
     */
    public Decoder getContentDecoder() throws IOException {
        // Passes this decoder's crypto state on, so the inner decoder works with the same state.
        return CmsUtil.createDecoder(contentStream, getContentType(), null, cryptoState);
    }
}
