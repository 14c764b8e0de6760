package com.rsa.crypto;

/** A secret key that carries the values it was split or derived with (modulus, yData, ...). */
public interface SharedSecretKey extends SecretKey {
    /**
     * The values the key was split or derived with, such as its modulus.
     */
    AlgorithmParams getSharedParams();
}
