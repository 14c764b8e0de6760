/*
 * Extends the raw IV parameters so an XTS spec is stored as one iv byte array: 16 tweak bytes
 * followed by a 4-byte data unit length. engineInit stores the spec's convertToIV result, and
 * engineGetParameterSpec splits the array back into tweak and length; every other spec class goes
 * to the RawParameters handling.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class XtsParameters extends RawParameters {

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        if (specClass == XTSParameterSpec.class) {
            byte[] tweak;
            int dataUnitLength;

            tweak = new byte[16];
            // Bytes 0 to 15 become the tweak and bytes 16 to 19 the data unit length, so the
            // stored iv must be at least 20 bytes.
            System.arraycopy(iv, 0, tweak, 0, tweak.length);
            dataUnitLength = ByteConversions.bytesToIntRange(iv, 16, 4);

            return new XTSParameterSpec(tweak, dataUnitLength);
        }
        return super.engineGetParameterSpec(specClass);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof XTSParameterSpec) {
            // The packed array is stored in the inherited iv field, which engineGetParameterSpec
            // reads back with the 16-plus-4 layout.
            iv = ((XTSParameterSpec) spec).convertToIV();
        } else {
            super.engineInit(spec);
        }
    }

    @Override
    protected String engineToString() {
        return "XTSParameters";
    }
}
