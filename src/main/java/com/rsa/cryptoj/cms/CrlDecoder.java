/*
 * Parses DER-encoded CRLs into CRLImpl objects and reuses earlier results for the same provider
 * and bytes through a shared cache; lookup, parsing and insertion all happen under one lock on
 * that cache.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.util.List;

public class CrlDecoder {

    private static final int MAX_CACHEABLE_SIZE = 1024 * 1024 * 5;
    private static final SoftCache CACHE = new SoftCache(500);

    public static CRLImpl parseCached(CryptoState provider,
                                      List<DeviceType> certificates,
                                      ByteBuffer bb) throws CRLException {
        // The bytes are copied out to build the cache key; rewind then sets the position to zero
        // for CRLImpl, which receives this same array and does not copy again.
        byte[] encoded = new byte[bb.remaining()];
        bb.get(encoded);
        bb.rewind();
        EncodedKey key = new EncodedKey(provider, encoded);
        synchronized (CACHE) {
            CRLImpl crl = (CRLImpl) CACHE.get(key);
            if (crl == null) {
                crl = new CRLImpl(provider, certificates, bb, encoded);
                // Only CRLs under 5,242,880 bytes (5 MiB) are cached; larger ones are parsed again
                // on each call.
                if (encoded.length < MAX_CACHEABLE_SIZE) {
                    CACHE.put(key, crl);
                }
            }
            return crl;
        }
    }

    /**
     * Uses the default provider state and device list.
     */
    public static CRLImpl parse(ByteBuffer bb) throws CRLException {
        return parseCached(CertContextFactory.getDefault(), DeviceLists.DEFAULT, bb);
    }

}
