// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;
import com.rsa.crypto.ncm.key.AttributeKeyPairGenerator;
import com.rsa.crypto.ncm.key.Pkcs11DeviceKey;

import java.util.HashMap;
import java.util.Map;

/**
 * A session with an in-memory token (device type "PKCS11"). The Java module does the
 * cryptography: engines that take keys get the Java module's key behind a token key; key pairs
 * and secret keys made here are token keys.
 */
final class MemP11Module implements b {

    /** CKA_TOKEN: new keys are token objects, stored when made. */
    private static final int CKA_TOKEN = 1;

    private final MemToken token;
    private final CryptoModule jcm;
    private final MemP11KeyBuilder builder;

    MemP11Module(MemToken token, CryptoModule jcm) {
        this.token = token;
        this.jcm = jcm;
        this.builder = new MemP11KeyBuilder(token, jcm.getKeyBuilder());
    }

    public String getDeviceType() {
        return "PKCS11";
    }

    /** The token's objects outlive the session; there is nothing to close. */
    public void closeSession() {
    }

    public MessageDigest newMessageDigest(String alg) {
        return jcm.newMessageDigest(alg);
    }

    public MAC newMAC(String alg) {
        return jcm.newMAC(alg);
    }

    public KDF newKDF(String alg) {
        return jcm.newKDF(alg);
    }

    public Cipher newAsymmetricCipher(String alg) {
        return new Ciph(jcm.newAsymmetricCipher(alg));
    }

    public SymmCipher newSymmetricCipher(String alg) {
        return jcm.newSymmetricCipher(alg);
    }

    public Signature newSignature(String alg) {
        return new Sig(jcm.newSignature(alg));
    }

    public KeyAgreement newKeyAgreement(String alg) {
        return new Agree(jcm.newKeyAgreement(alg));
    }

    public SecureRandom newSecureRandom(String alg) {
        return jcm.newSecureRandom(alg);
    }

    public KeyPairGenerator newKeyPairGenerator(String alg) {
        return new Pairs(token, jcm.newKeyPairGenerator(alg));
    }

    public KeyGenerator newKeyGenerator(String alg) {
        final KeyGenerator g = jcm.newKeyGenerator(alg);
        return new KeyGenerator() {
            public void initialize(AlgInputParams params) {
                g.initialize(params);
            }

            public SecretKey generate(int keyBits, SecureRandom random) {
                return MemKeys.secret(token, g.generate(keyBits, random));
            }
        };
    }

    public AlgParamGenerator newAlgParamGenerator(String alg) {
        return jcm.newAlgParamGenerator(alg);
    }

    public Cipher newKeyWrapCipher(String alg) {
        return new Ciph(jcm.newKeyWrapCipher(alg));
    }

    public KeyBuilder getKeyBuilder() {
        return builder;
    }

    public AlgInputParams newAlgInputParams() {
        return jcm.newAlgInputParams();
    }

    public ModuleOperations getModuleOperations() {
        return jcm.getModuleOperations();
    }

    /** Makes key pairs as token keys; with CKA_TOKEN set true they are stored at once. */
    static final class Pairs implements KeyPairGenerator, AttributeKeyPairGenerator {
        private final MemToken token;
        private final KeyPairGenerator jcm;
        private final Map<Integer, Boolean> attributes = new HashMap<Integer, Boolean>();

        Pairs(MemToken token, KeyPairGenerator jcm) {
            this.token = token;
            this.jcm = jcm;
        }

        public void setAttribute(int attribute, boolean value) {
            attributes.put(attribute, value);
        }

        public void initialize(AlgorithmParams params, SecureRandom random) {
            jcm.initialize(params, random);
        }

        public KeyPair generate() {
            KeyPair kp = jcm.generate();
            final PrivateKey priv = (PrivateKey) MemKeys.wrap(token, kp.getPrivate());
            final PublicKey pub = (PublicKey) MemKeys.wrap(token, kp.getPublic());
            if (Boolean.TRUE.equals(attributes.get(CKA_TOKEN)) && priv instanceof Pkcs11DeviceKey) {
                ((Pkcs11DeviceKey) priv).store();
                ((Pkcs11DeviceKey) pub).store();
            }
            return new KeyPair() {
                public PrivateKey getPrivate() {
                    return priv;
                }

                public PublicKey getPublic() {
                    return pub;
                }
            };
        }

        public void clearSensitiveData() {
            jcm.clearSensitiveData();
        }

        public Object clone() {
            Pairs p = new Pairs(token, (KeyPairGenerator) jcm.clone());
            p.attributes.putAll(attributes);
            return p;
        }
    }

    /** A signature of the Java module, given the Java module's keys behind token keys. */
    static final class Sig implements Signature {
        private final Signature s;

        Sig(Signature s) {
            this.s = s;
        }

        public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) {
            s.initSign((PrivateKey) MemKeys.plain(key), params, random);
        }

        public void initVerify(PublicKey key, AlgorithmParams params) {
            s.initVerify((PublicKey) MemKeys.plain(key), params);
        }

        public void reInit(AlgorithmParams params) {
            s.reInit(params);
        }

        public void update(byte[] in, int off, int len) {
            s.update(in, off, len);
        }

        public byte[] sign() {
            return s.sign();
        }

        public int sign(byte[] out, int off) {
            return s.sign(out, off);
        }

        public boolean verify(byte[] signature) {
            return s.verify(signature);
        }

        public boolean verify(byte[] signature, int off, int len) {
            return s.verify(signature, off, len);
        }

        public int getSignatureSize() {
            return s.getSignatureSize();
        }

        public Object clone() {
            return new Sig((Signature) s.clone());
        }
    }

    /** An asymmetric or key-wrap cipher of the Java module, given the Java module's keys. */
    static final class Ciph implements Cipher {
        private final Cipher c;

        Ciph(Cipher c) {
            this.c = c;
        }

        public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
            c.init(mode, MemKeys.plain(key), params, random);
        }

        public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return c.update(in, inOff, inLen, out, outOff);
        }

        public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return c.doFinal(in, inOff, inLen, out, outOff);
        }

        public int getOutputSize(int inputLen) {
            return c.getOutputSize(inputLen);
        }

        public int getBlockSize() {
            return c.getBlockSize();
        }

        public AlgorithmParams getAlgorithmParams() {
            return c.getAlgorithmParams();
        }
    }

    /** A key agreement of the Java module, given the Java module's keys. */
    static final class Agree implements KeyAgreement {
        private final KeyAgreement a;

        Agree(KeyAgreement a) {
            this.a = a;
        }

        public String getAlg() {
            return a.getAlg();
        }

        public void init(PrivateKey key) {
            a.init((PrivateKey) MemKeys.plain(key));
        }

        public void doPhase(PublicKey key, boolean lastPhase) {
            a.doPhase((PublicKey) MemKeys.plain(key), lastPhase);
        }

        public byte[] getSecret() {
            return a.getSecret();
        }

        public Object clone() {
            return new Agree((KeyAgreement) a.clone());
        }
    }
}
