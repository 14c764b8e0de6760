/*
 * Encodes and decodes JSAFE secret keys as a SEQUENCE holding the algorithm name and the key
 * bytes. encode builds nested TLVs with Pkcs8Codec and zeroes its intermediate copies of the key.
 * decode walks the same headers from an offset, creates a key for the named algorithm through
 * KeyResolver, and loads the key bytes into it.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_SecretKey;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The SecretKeyBER format of JSAFE secret keys: SEQUENCE { algorithm UTF8String, key OCTET
 * STRING }.
 */
public final class SecretKeyDecoder {
    private static final int SEQUENCE = 0x30;
    private static final int UTF8_STRING = 0x0C;
    private static final int OCTET_STRING = 0x04;

    private SecretKeyDecoder() {
    }

    public static byte[] encode(String algorithm, byte[] keyData) {
        byte[] name = algorithm.getBytes(StandardCharsets.UTF_8);
        byte[] nameTlv = Pkcs8Codec.tlv(UTF8_STRING, name, 0, name.length);
        byte[] keyTlv = Pkcs8Codec.tlv(OCTET_STRING, keyData, 0, keyData.length);
        byte[] body = ByteArrays.joinArrays(new byte[][] {nameTlv, keyTlv});
        try {
            return Pkcs8Codec.tlv(SEQUENCE, body, 0, body.length);
        } finally {
            // Only the intermediate copies holding key bytes are wiped; the returned encoding and
            // the caller's keyData are left intact.
            Arrays.fill(keyTlv, (byte) 0);
            Arrays.fill(body, (byte) 0);
        }
    }

    public static JSAFE_SecretKey decode(CryptoModule module, byte[] ber, int offset) throws JSAFE_Exception {
        try {
            // Each header gives a content offset and a length; the name starts at the outer
            // content offset, and the key follows right after the name's content.
            int[] outer = Pkcs8Codec.header(ber, offset, SEQUENCE);
            int[] name = Pkcs8Codec.header(ber, outer[0], UTF8_STRING);
            int[] key = Pkcs8Codec.header(ber, name[0] + name[1], OCTET_STRING);
            JSAFE_SecretKey secretKey = KeyResolver.create(
                    new String(ber, name[0], name[1], StandardCharsets.UTF_8), module);
            secretKey.setSecretKeyData(ber, key[0], key[1]);
            return secretKey;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidKeyException("Invalid secret key encoding.");
        }
    }
}
