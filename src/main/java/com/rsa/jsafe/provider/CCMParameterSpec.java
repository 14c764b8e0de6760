package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-CCM parameters: the tag (MAC) length in bytes and the nonce. The cipher takes them as the
 * tag length byte followed by the nonce.
 */
public class CCMParameterSpec implements AlgorithmParameterSpec {

    private final int tagLength;
    private final int ivLength;
    private final int dataLength;
    private final byte[] nonce;

    public CCMParameterSpec(int tagLen, int ivLen, int dataLen, byte[] nonce) {
        this.tagLength = tagLen;
        this.ivLength = ivLen;
        this.dataLength = dataLen;
        // The nonce is copied in, and copied again in getNonce. A null nonce throws
        // NullPointerException.
        this.nonce = nonce.clone();
    }

    public byte[] getNonce() {
        return nonce.clone();
    }

    public int getMacLength() {
        return tagLength;
    }

    /** An unset (negative) tag length gives 16 bytes. */
    public byte[] convertToIV() {
        byte[] out = new byte[1 + nonce.length];
        // A tag length of 0 also gives 16, since the test is "> 0". Values above 255 keep only
        // their low byte. For example, tag 8 with a 13-byte nonce gives 14 bytes starting 0x08.
        out[0] = (byte) (tagLength > 0 ? tagLength : 16);
        System.arraycopy(nonce, 0, out, 1, nonce.length);
        return out;
    }
}
