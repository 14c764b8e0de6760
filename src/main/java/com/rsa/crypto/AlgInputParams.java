package com.rsa.crypto;

/** Named input values for an algorithm (iv, salt, iterCount, keyBits, ...). */
public interface AlgInputParams extends AlgorithmParams, JCMCloneable {
    Object get(String name);

    /**
     * Stores a value under a name, such as iv or salt, for the algorithm to read.
     */
    void set(String name, Object value);
}
