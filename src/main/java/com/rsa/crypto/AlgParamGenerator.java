/*
 * Declares generation of algorithm parameters, or their verification, after initGen or initVerify.
 */
package com.rsa.crypto;

public interface AlgParamGenerator {
    void initGen(AlgInputParams params, SecureRandom random);

    void initVerify(AlgorithmParams params, SecureRandom random);

    AlgorithmParams generate();

    boolean verify();
}
