package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-GCM parameters. The cipher takes them as one byte string (see {@link #convertToIV()}): a
 * control byte (the tag length: 0 for 128 bits, bytes when 16 or less, else bits), an 8-byte
 * invocation counter (-1 when an IV follows), then the IV. With a counter and no IV the cipher
 * uses the 12-byte IV of four zero bytes and the counter.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

    private final byte control;
    private final long counter;
    private final byte[] iv;
    private final int tagLength;

    /** A 128-bit tag and the IV built from the counter. */
    public GCMParameterSpec(long counter) {
        // Control 0 means a 128-bit tag. The empty IV makes convertToIV return 9 bytes: the
        // control byte and the counter.
        this((byte) 0, counter, new byte[0]);
    }

    public GCMParameterSpec(byte control, long invocationCounter, byte[] generalIv) {
        this.control = control;
        this.counter = invocationCounter;
        // The IV is copied. A null IV throws NullPointerException.
        this.iv = generalIv.clone();
        // The control byte as an unsigned value, in its own units. Control 16 gives 16 and (byte)
        // 0x80 gives 128. The one-argument constructor gives 0.
        this.tagLength = control & 0xFF;
    }

    /**
     * A tag length and an IV length, with no IV: {@link #convertToIV()} returns null and the
     * cipher makes the IV.
     */
    public GCMParameterSpec(int tagLen, int ivLen) {
        // A negative tag length is written as control 0, while getTagLength keeps the negative
        // value. Values above 255 keep only their low byte.
        this.control = (byte) (tagLen < 0 ? 0 : tagLen);
        this.counter = -1;
        // No IV here makes convertToIV return null, so the cipher must make the IV.
        this.iv = null;
        this.tagLength = tagLen;
    }

    /** A tag length (defaultTagLen when tagLen is -1) and the nonce. */
    public GCMParameterSpec(int tagLen, int defaultTagLen, byte[] nonce) {
        // Only -1 selects the default. Any other negative passes through, and the control byte
        // becomes 0.
        this.tagLength = tagLen != -1 ? tagLen : defaultTagLen;
        this.control = (byte) (tagLength < 0 ? 0 : tagLength);
        this.counter = -1;
        // Counter -1 marks that an IV follows. The nonce is copied, and a null nonce throws
        // NullPointerException.
        this.iv = nonce.clone();
    }

    public int getTagLength() {
        return tagLength;
    }

    public byte[] convertToIV() {
        if (iv == null) {
            return null;
        }
        // Control byte, 8-byte counter, then the IV. A 12-byte IV gives 21 bytes.
        byte[] out = new byte[9 + iv.length];
        out[0] = control;
        for (int i = 0; i < 8; i++) {
            // Big-endian: i = 0 takes bits 63..56. Counter -1 gives eight 0xFF bytes.
            out[1 + i] = (byte) (counter >>> (56 - 8 * i));
        }
        System.arraycopy(iv, 0, out, 9, iv.length);
        return out;
    }
}
