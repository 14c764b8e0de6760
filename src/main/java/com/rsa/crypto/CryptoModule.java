/*
 * Declares a module's factories: each new* method takes an algorithm name and returns an engine of
 * the matching interface, while getKeyBuilder, newAlgInputParams and getModuleOperations supply
 * keys, input parameters and extra operations.
 */
package com.rsa.crypto;

/** A crypto module: makes the engines for algorithm names, and keys through its KeyBuilder. */
public interface CryptoModule {
    String getDeviceType();

    MessageDigest newMessageDigest(String alg);

    MAC newMAC(String alg);

    KDF newKDF(String alg);

    Cipher newAsymmetricCipher(String alg);

    SymmCipher newSymmetricCipher(String alg);

    Signature newSignature(String alg);

    KeyAgreement newKeyAgreement(String alg);

    SecureRandom newSecureRandom(String alg);

    KeyPairGenerator newKeyPairGenerator(String alg);

    KeyGenerator newKeyGenerator(String alg);

    AlgParamGenerator newAlgParamGenerator(String alg);

    Cipher newKeyWrapCipher(String alg);

    KeyBuilder getKeyBuilder();

    AlgInputParams newAlgInputParams();

    ModuleOperations getModuleOperations();
}
