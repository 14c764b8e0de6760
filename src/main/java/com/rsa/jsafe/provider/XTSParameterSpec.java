package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** XTS-AES parameters: the 16-byte tweak and the data unit length (0 for one unit). */
public class XTSParameterSpec implements AlgorithmParameterSpec {

    private final byte[] tweak;
    private final int dataUnitLength;

    public XTSParameterSpec(byte[] tweak, int dataUnitLength) {
        // Copied; a null tweak throws NullPointerException.
        this.tweak = tweak.clone();
        this.dataUnitLength = dataUnitLength;
    }

    /** The tweak followed by the data unit length, 4 bytes big-endian. */
    public byte[] convertToIV() {
        // Example: a 16-byte tweak with dataUnitLength 512 gives 20 bytes ending in 00 00 02 00.
        byte[] out = new byte[tweak.length + 4];
        System.arraycopy(tweak, 0, out, 0, tweak.length);
        for (int i = 0; i < 4; i++) {
            out[tweak.length + i] = (byte) (dataUnitLength >>> (24 - 8 * i));
        }
        return out;
    }
}
