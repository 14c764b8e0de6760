package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;

import java.nio.charset.StandardCharsets;

/**
 * Reads the cipher of a PEM-encrypted key ("DEK-Info: DES-EDE3-CBC,&lt;hex IV&gt;"): the JSAFE
 * transformation of its password-based cipher (MD5, one iteration) and the salt, which is the
 * first bytes of the IV.
 */
public final class SaltUtil {
    private static final String[][] CIPHERS = {
        {"DES-CBC", "PBE/MD5/DES/CBC/SSLCPBE-1"},
        {"DES-EDE3-CBC", "PBE/MD5/3DES_EDE/CBC/SSLCPBE-1-3"},
        {"AES-128-CBC", "PBE/MD5/AES/CBC/SSLCPBE-1-128"},
        {"AES-192-CBC", "PBE/MD5/AES/CBC/SSLCPBE-1-192"},
        {"AES-256-CBC", "PBE/MD5/AES/CBC/SSLCPBE-1-256"},
    };

    private SaltUtil() {
    }

    /**
     * Fills salt from the IV and returns the transformation.
     */
    public static String extractAlgorithm(byte[] pem, byte[] salt)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        // Decoded as US-ASCII; non-ASCII bytes cannot match the header.
        String text = new String(pem, StandardCharsets.US_ASCII);
        int start = text.indexOf("DEK-Info:");
        if (start < 0) {
            throw new JSAFE_InvalidKeyException("No DEK-Info header in the data.");
        }
        int end = text.indexOf('\n', start);
        // 9 is the length of "DEK-Info:". The value ends at the next LF or at the end of the data.
        String[] info = text.substring(start + 9, end < 0 ? text.length() : end).trim().split(",");
        // Exactly two comma-separated parts are required: the cipher name and the hex IV.
        byte[] iv = info.length == 2 ? ByteArrays.hexToBytes(info[1].trim()) : null;
        // salt.length sets how many IV bytes are taken, so the IV must be at least that long.
        if (iv == null || iv.length < salt.length) {
            throw new JSAFE_InvalidParameterException("Invalid DEK-Info IV.");
        }
        // The salt is filled before the cipher name is checked, so an unsupported cipher still
        // overwrites it.
        System.arraycopy(iv, 0, salt, 0, salt.length);
        for (String[] cipher : CIPHERS) {
            // Cipher names match case-insensitively.
            if (cipher[0].equalsIgnoreCase(info[0].trim())) {
                return cipher[1];
            }
        }
        throw new JSAFE_InvalidParameterException("Unsupported PEM cipher: " + info[0]);
    }
}
