package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Static entry points for decoding X.509 certificates, with a cache of
 * already decoded certificates.
 *
 * @see DeviceCertificate
 */
public class CertDecoder {
    private static final int MAX_CACHEABLE_BYTES = 5 * 1024 * 1024; // 5 MB
    private static final SoftCache cache = new SoftCache(500);

    /**
     * Decodes an X.509 certificate, reusing a cached instance for an identical encoding.
     * @param factory the CryptoState instance that carries out the constructions
     * @param trustAnchors the list of trusted certificate authorities
     * @param encoded the DER encoding of the X509 certificate
     * @return An X509 certificate
     * @throws CertificateException If the encoding cannot be decoded.
     */
    public static DeviceCertificate parseCached(CryptoState factory, List<DeviceType> trustAnchors, ByteBuffer encoded)
            throws CertificateException {

        // Certificates already seen are kept in the cache, keyed by their encoding.
        byte[] bytes = new byte[encoded.remaining()];
        // Copying the remaining bytes moves the position to the limit; it is then set back to the
        // certificate start for the decoder below.
        encoded.get(bytes);
        encoded.position(encoded.position() - bytes.length);

        EncodedKey key = new EncodedKey(factory, bytes);
        // The lookup, the decode and the insert all run under this one lock, so racing callers
        // with the same encoding get one shared instance.
        synchronized (cache) {
            DeviceCertificate result = (DeviceCertificate) cache.get(key);
            if (result == null) {
                result = new DeviceCertificate(factory, trustAnchors, encoded, bytes);
                // Encodings of 5,242,880 bytes or more are decoded but never cached.
                if (bytes.length < MAX_CACHEABLE_BYTES) {
                    cache.put(key, result);
                }
            }
            return result;
        }
    }

    /**
     * See full version for definition of parameters. Uses defaults for the
     * other arguments.
     */
    public static DeviceCertificate parse(ByteBuffer encoded) throws CertificateException {

        return parseCached(CertContextFactory.getDefault(), DeviceLists.DEFAULT, encoded);
    }

}
