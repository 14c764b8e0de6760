package com.rsa.cryptoj.cms;

import java.io.Serializable;

/**
 * Sixteen notifications, one per kind of object created, each given the algorithm name.
 * Extending Serializable means every implementation, ModeProvider ones included, must be
 * serializable.
 */
public interface ObjectCreatedListener extends Serializable {

    public void notifyMac(String name);

    public void notifyMessageDigest(String name);

    public void notifySymmetricCipher(String name);

    public void notifyAsymmetricCipher(String name);

    public void notifyKeyWrapCipher(String name);

    public void notifySignature(String name);

    public void notifyKdf(String name);

    public void notifyKeyPairGenerator(String name);

    public void notifyKeyGenerator(String name);

    public void notifyRandom(String name);

    public void notifyKeyAgreement(String name);

    public void notifyParamGenerator(String name);

    public void notifyPublicKey(String name);

    public void notifyPrivateKey(String name);

    public void notifySecretKey(String name);

    public void notifyParameters(String name);
}
