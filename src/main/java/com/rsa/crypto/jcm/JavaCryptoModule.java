package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

/** The Java module: engines over the JDK providers and BouncyCastle. */
final class JavaCryptoModule implements CryptoModule {

    private final FIPS140Context context;
    private final EntropySource entropySource;

    JavaCryptoModule(FIPS140Context context, EntropySource entropySource) {
        this.context = context;
        this.entropySource = entropySource;
    }

    public String getDeviceType() {
        return "Java";
    }

    private static NoSuchAlgorithmException unknown(String alg) {
        return new NoSuchAlgorithmException("Algorithm not available: " + alg);
    }

    public MessageDigest newMessageDigest(String alg) {
        throw unknown(alg);
    }

    public MAC newMAC(String alg) {
        throw unknown(alg);
    }

    public KDF newKDF(String alg) {
        throw unknown(alg);
    }

    public Cipher newAsymmetricCipher(String alg) {
        throw unknown(alg);
    }

    public SymmCipher newSymmetricCipher(String alg) {
        throw unknown(alg);
    }

    public Signature newSignature(String alg) {
        throw unknown(alg);
    }

    public KeyAgreement newKeyAgreement(String alg) {
        throw unknown(alg);
    }

    public SecureRandom newSecureRandom(String alg) {
        throw unknown(alg);
    }

    public KeyPairGenerator newKeyPairGenerator(String alg) {
        throw unknown(alg);
    }

    public KeyGenerator newKeyGenerator(String alg) {
        throw unknown(alg);
    }

    public AlgParamGenerator newAlgParamGenerator(String alg) {
        throw unknown(alg);
    }

    public Cipher newKeyWrapCipher(String alg) {
        throw unknown(alg);
    }

    public KeyBuilder getKeyBuilder() {
        throw new UnsupportedOperationException();
    }

    public AlgInputParams newAlgInputParams() {
        throw new UnsupportedOperationException();
    }

    public ModuleOperations getModuleOperations() {
        throw new UnsupportedOperationException();
    }
}
