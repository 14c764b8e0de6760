/*
 * Holds an ECIESParameterSpec in memory only. Both encoding and decoding throw IOException, so
 * these parameters can be set and read as a spec but not exchanged as bytes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.ECIESParameterSpec;

import java.io.IOException;

/** AlgorithmParameters for ECIES: the ECIESParameterSpec; there is no encoded form. */
public class EciesParameters extends SpecParameters<ECIESParameterSpec> {

    public EciesParameters() {
        super(ECIESParameterSpec.class);
    }

    @Override
    protected String algorithmName() {
        return "ECIES";
    }

    @Override
    byte[] encodeParams() throws IOException {
        throw new IOException("Not supported.");
    }

    @Override
    void decodeParams(byte[] encoded) throws IOException {
        throw new IOException("Not supported.");
    }
}
