package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidUseException;

/**
 * The PKCS #8 EncryptedPrivateKeyInfo that wraps a key encrypted by a JSAFE cipher:
 * SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData OCTET STRING }.
 */
public final class Pkcs8Codec {
    private static final int SEQUENCE = 0x30;
    private static final int OCTET_STRING = 0x04;

    private Pkcs8Codec() {
    }

    public static byte[] encodePkcs8(byte[] algId, int algIdOffset, int algIdLength,
            byte[] data, int dataOffset, int dataLength) {
        // algId must already be a complete DER AlgorithmIdentifier element; it is copied unchanged
        // in front of the OCTET STRING.
        byte[] octets = tlv(OCTET_STRING, data, dataOffset, dataLength);
        byte[] body = new byte[algIdLength + octets.length];
        System.arraycopy(algId, algIdOffset, body, 0, algIdLength);
        System.arraycopy(octets, 0, body, algIdLength, octets.length);
        return tlv(SEQUENCE, body, 0, body.length);
    }

    /**
     * The offset and length of the encrypted data inside the encoding that starts at offset.
     */
    public static int[] decodePkcs8(byte[] ber, int offset) throws JSAFE_InvalidUseException {
        try {
            int[] outer = header(ber, offset, SEQUENCE);
            int[] algId = header(ber, outer[0], SEQUENCE);
            int[] data = header(ber, algId[0] + algId[1], OCTET_STRING);
            // Each header checks its length only against the end of the array, so this check keeps
            // the data inside the outer SEQUENCE.
            if (data[0] + data[1] > outer[0] + outer[1]) {
                throw new JSAFE_InvalidUseException("Invalid EncryptedPrivateKeyInfo encoding.");
            }
            return data;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidUseException("Invalid EncryptedPrivateKeyInfo encoding.");
        }
    }

    /** The DER encoding of one element with the given tag and contents. */
    static byte[] tlv(int tag, byte[] contents, int offset, int length) {
        // Short form below 0x80, otherwise 1 to 4 length octets. For example, length 300 needs
        // two: 0x82 0x01 0x2C.
        int lengthBytes = length < 0x80 ? 0 : length < 0x100 ? 1 : length < 0x10000 ? 2 : length < 0x1000000 ? 3 : 4;
        byte[] out = new byte[2 + lengthBytes + length];
        out[0] = (byte) tag;
        if (lengthBytes == 0) {
            out[1] = (byte) length;
        } else {
            out[1] = (byte) (0x80 | lengthBytes);
            for (int i = 0; i < lengthBytes; i++) {
                out[2 + i] = (byte) (length >>> (8 * (lengthBytes - 1 - i)));
            }
        }
        // Contents go after the 2 + lengthBytes header octets.
        System.arraycopy(contents, offset, out, out.length - length, length);
        return out;
    }

    /**
     * Reads the header of the element at offset, which must carry the given tag: returns the
     * offset and length of its contents.
     */
    static int[] header(byte[] ber, int offset, int tag) throws JSAFE_InvalidUseException {
        if ((ber[offset] & 0xFF) != tag) {
            throw new JSAFE_InvalidUseException("Unexpected tag " + (ber[offset] & 0xFF) + ", expected " + tag + ".");
        }
        int length = ber[offset + 1] & 0xFF;
        int pos = offset + 2;
        // Accepts long forms with 1 to 4 length octets (0x81 to 0x84). The indefinite form 0x80
        // and longer forms are rejected.
        if (length > 0x80 && length <= 0x84) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (ber[pos++] & 0xFF);
            }
        } else if (length >= 0x80) {
            throw new JSAFE_InvalidUseException("Unsupported length encoding.");
        }
        // Four length octets with the top bit set overflow to a negative int, which is caught
        // here.
        if (length < 0 || length > ber.length - pos) {
            throw new JSAFE_InvalidUseException("Encoded length exceeds the data.");
        }
        return new int[] {pos, length};
    }
}
