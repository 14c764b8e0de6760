package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** BPS format-preserving encryption parameters: the alphabet cardinality (2 to 127) and tweak. */
public class BPSParameterSpec implements AlgorithmParameterSpec {

    private final int cardinality;
    private final byte[] tweak;

    public BPSParameterSpec(int cardinality, byte[] tweak) {
        this.cardinality = cardinality;
        // The tweak is copied, so later caller changes do not reach the IV. A null tweak throws
        // NullPointerException.
        this.tweak = tweak.clone();
    }

    /** The cardinality, 4 bytes big-endian, followed by the tweak. */
    public byte[] convertToIV() {
        byte[] out = new byte[4 + tweak.length];
        for (int i = 0; i < 4; i++) {
            // Big-endian: i = 0 takes bits 31..24. For example, cardinality 10 gives 00 00 00 0A.
            // The 2..127 range is not checked here.
            out[i] = (byte) (cardinality >>> (24 - 8 * i));
        }
        System.arraycopy(tweak, 0, out, 4, tweak.length);
        return out;
    }
}
