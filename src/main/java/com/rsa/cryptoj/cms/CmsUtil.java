/*
 * Shared CMS helpers: content-type identifier constants built from ContentType values, a factory
 * that picks a streaming decoder for each content type, and stream helpers that copy, buffer or
 * discard input in 4096-byte chunks while wiping the working buffer. createContext obtains a
 * CryptoState from a FIPS140Context after a user-role check. That state is then handed to
 * createDecoder, and to defaultRandom when no random source is supplied.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Decoder;
import com.rsa.jsafe.FIPS140Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Utility class.
 */
public class CmsUtil
{
    /**
     * Each identifier constant wraps the matching ContentType's identifier, so comparisons against
     * parsed OIDs use the same values the ContentType enumeration reports.
     */
    public static final ObjectIdentifier CONTENT_INFO_OID =
        new ObjectIdentifier(ContentType.CONTENT_INFO.getIdentifier());

    public static final ObjectIdentifier DATA_OID =
        new ObjectIdentifier(ContentType.DATA.getIdentifier());

    public static final ObjectIdentifier SIGNED_DATA_OID =
        new ObjectIdentifier(ContentType.SIGNED_DATA.getIdentifier());

    public static final ObjectIdentifier ENVELOPED_DATA_OID =
        new ObjectIdentifier(ContentType.ENVELOPED_DATA.getIdentifier());

    public static final ObjectIdentifier DIGESTED_DATA_OID =
        new ObjectIdentifier(ContentType.DIGESTED_DATA.getIdentifier());

    public static final ObjectIdentifier ENCRYPTED_DATA_OID =
        new ObjectIdentifier(ContentType.ENCRYPTED_DATA.getIdentifier());

    public static final ObjectIdentifier AUTHENTICATED_DATA_OID =
        new ObjectIdentifier(ContentType.AUTHENTICATED_DATA.getIdentifier());

    public static final String CONTENT_TYPE_ATTR_OID = "1.2.840.113549.1.9.3";

    public static final String MESSAGE_DIGEST_ATTR_OID = "1.2.840.113549.1.9.4";

    public static final String SIGNING_TIME_ATTR_OID = "1.2.840.113549.1.9.5";

    public static final String COUNTER_SIGNATURE_ATTR_OID = "1.2.840.113549.1.9.6";

    /**
     * Reads the stream to its end and discards everything; ContentInputStream.close relies on this
     * to consume content the caller never read.
     */
    static void drainStream(InputStream src)
        throws IOException
    {
        byte[] buf = new byte[4096];

        while (src.read(buf) != -1)
        {
            // Zeroes the buffer after every chunk so discarded content does not linger in memory
            // between reads or after return.
            Arrays.fill(buf, (byte)0);
        }
    }

    public static Decoder createDecoder(InputStream encoding, ContentType type, InputStream content, CryptoState cryptoState)
        throws IOException
    {
        // Dispatch uses identity comparison on the ContentType constants; each branch passes the
        // same encoding, content stream and crypto state to its decoder.
        if (type == ContentType.CONTENT_INFO)
        {
            return new ContentInfoStreamDecoder(encoding, content, cryptoState);
        }
        else if (type == ContentType.SIGNED_DATA)
        {
            return new SignedDataVerifier(encoding, content, cryptoState);
        }
        else if (type == ContentType.ENVELOPED_DATA)
        {
            return new EnvelopedDataParser(encoding, content, cryptoState);
        }
        else if (type == ContentType.DIGESTED_DATA)
        {
            return new DigestedDataStreamDecoder(encoding, content, cryptoState);
        }
        else if (type == ContentType.ENCRYPTED_DATA)
        {
            return new EncryptedDataParser(encoding, content, cryptoState);
        }
        else if (type == ContentType.AUTHENTICATED_DATA)
        {
            return new MacAuthenticatedDataDecoder(encoding, content, cryptoState);
        }
        else if (type == ContentType.TIMESTAMP_INFO)
        {
            return new com.rsa.cryptoj.o.TimeStampTokenDecoderImpl(encoding, content, cryptoState);
        }
        else if (type == ContentType.AUTH_ENVELOPED_DATA)
        {
            return new AuthEnvelopedDataDecoderImpl(encoding, content, cryptoState);
        }
        else if (type == ContentType.DATA)
        {
            // Plain DATA has no structure to decode, so requesting a decoder for it is treated as
            // a caller error rather than returning a pass-through.
            throw new CMSException("No decoder required for ContentType.DATA. Data content can be read directly from the " +
                    "content stream.");
        }
        else
        {
            throw new CMSException("Unsupported content type: " + type);
        }
    }

    public static void copyStream(InputStream src, OutputStream dst)
        throws IOException
    {
        int read;

        byte[] buf = new byte[4096];

        while ((read = src.read(buf)) != -1)
        {
            // Only the first read bytes are written; a short read such as 100 bytes writes exactly
            // 100, never the stale tail of the 4096-byte buffer.
            dst.write(buf, 0, read);

            // The wipe comes after the write and before the next read, so sensitive bytes stay in
            // the buffer only while they are being forwarded.
            SensitiveWipeable.WIPER.clear(buf);
        }
    }

    /**
     * Holds the entire remaining stream in memory, so large inputs cost memory equal to their full
     * length.
     */
    public static byte[] readAll(InputStream source)
        throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        copyStream(source, bOut);

        return bOut.toByteArray();
    }

    public static SecureRandom defaultRandom(SecureRandom rand, CryptoState cryptoState)
    {
        // A null source falls back to the default random for the given crypto state; a non-null
        // source is returned unchanged.
        if (rand == null)
        {
            return AlgorithmFactory.getDefaultRandom(cryptoState);
        }
        else
        {
            return rand;
        }
    }

    public static CryptoState createContext(FIPS140Context context)
    {
        CryptoState cryptoState = context.getCryptoState();

        // The role check runs before the state is returned, so callers never receive a state that
        // skipped it.
        cryptoState.checkUserRole();

        return cryptoState;
    }
}
