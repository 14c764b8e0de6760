package com.rsa.cryptoj.cms;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * Moves module keys between modules and into JSAFE key objects, and builds device key IDs.
 * The ENCODING_n markers are 4-byte PKCS#11 numbers (object class 2 public, 3 private, 4 secret;
 * key type 0 RSA, 1 DSA, 0x10 generic secret or EC, 0x1F AES). Callers compare them by
 * reference, so every alias is the same array.
 */
public final class KeyConverter {
    public static final byte[] ENCODING_0 = {0, 0, 0, 0};
    public static final byte[] ENCODING_1 = {0, 0, 0, 1};
    public static final byte[] ENCODING_2 = {0, 0, 0, 2};
    public static final byte[] ENCODING_3 = {0, 0, 0, 3};
    public static final byte[] ENCODING_4 = {0, 0, 0, 4};
    public static final byte[] ENCODING_16 = {0, 0, 0, 0x10};
    public static final byte[] ENCODING_31 = {0, 0, 0, 0x1F};
    public static final byte[] PUBLIC_KEY = ENCODING_2;
    public static final byte[] KEY_TYPE_PUBLIC = ENCODING_2;
    public static final byte[] PRIVATE_KEY = ENCODING_3;
    public static final byte[] KEY_TYPE_PRIVATE = ENCODING_3;
    public static final byte[] PKCS11_KEY = ENCODING_0;
    public static final byte[] RSA_KEY_TYPE = ENCODING_0;
    public static final byte[] DSA_KEY_TYPE = ENCODING_1;
    public static final byte[] KEY_ALG_DSA = ENCODING_1;
    public static final byte[] KEY_ALG_EC = ENCODING_16;

    private KeyConverter() {
    }

    /** A device key ID: object class, key type, then the key's own ID. */
    public static byte[] concat(byte[] id, byte[] keyClass, byte[] keyType) {
        // The order is class, type, id, which differs from the parameter order. Example: id {9,9},
        // class ENCODING_3 and type ENCODING_16 give {0,0,0,3, 0,0,0,0x10, 9,9}.
        return ByteArrays.joinArrays(new byte[][] {keyClass, keyType, id});
    }

    /**
     * The same key built by the given module, or null for a key whose values cannot be read
     * (a device key).
     */
    public static Key convertKey(Key key, CryptoModule module) {
        KeyBuilder builder = module.getKeyBuilder();
        if (key instanceof RSAPrivateKey) {
            RSAPrivateKey k = (RSAPrivateKey) key;
            // Without CRT values only N and D are carried over, and E is dropped as well.
            if (!k.hasCRTInfo()) {
                return builder.newRSAPrivateKey(bytes(k.getN()), bytes(k.getD()));
            }
            // other stays null unless the key is multiprime.
            byte[][] other = null;
            if (k.isMultiprime()) {
                BigNum[] info = k.getOtherMultiPrimeInfo();
                other = new byte[info.length][];
                for (int i = 0; i < info.length; i++) {
                    // Each extra-prime BigNum becomes one octet string, in the same order.
                    other[i] = bytes(info[i]);
                }
            }
            return builder.newRSAPrivateKey(bytes(k.getN()), bytes(k.getE()), bytes(k.getD()),
                    bytes(k.getP()), bytes(k.getQ()), bytes(k.getExpP()), bytes(k.getExpQ()),
                    bytes(k.getCoeff()), other);
        } else if (key instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) key;
            return builder.newRSAPublicKey(bytes(k.getN()), bytes(k.getE()));
        } else if (key instanceof DSAPrivateKey) {
            DSAPrivateKey k = (DSAPrivateKey) key;
            // Domain parameter objects are passed on as they are, not rebuilt by the target
            // module.
            return builder.newDSAPrivateKey(bytes(k.getX()), k.getParams());
        } else if (key instanceof DSAPublicKey) {
            DSAPublicKey k = (DSAPublicKey) key;
            return builder.newDSAPublicKey(bytes(k.getY()), k.getParams());
        } else if (key instanceof DHPrivateKey) {
            DHPrivateKey k = (DHPrivateKey) key;
            return builder.newDHPrivateKey(bytes(k.getX()), k.getParams());
        } else if (key instanceof DHPublicKey) {
            DHPublicKey k = (DHPublicKey) key;
            return builder.newDHPublicKey(bytes(k.getY()), k.getParams());
        } else if (key instanceof ECPrivateKey) {
            ECPrivateKey k = (ECPrivateKey) key;
            return builder.newECPrivateKey(bytes(k.getD()), k.getParams());
        } else if (key instanceof ECPublicKey) {
            ECPublicKey k = (ECPublicKey) key;
            return builder.newECPublicKey(k.getPublicPoint().getX(), k.getPublicPoint().getY(),
                    k.getParams());
        }
        // Any other key type, including keys whose values cannot be read, yields null, so callers
        // must check for it.
        return null;
    }

    private static byte[] bytes(BigNum value) {
        // An absent component stays null instead of failing here.
        return value == null ? null : value.toOctetString();
    }

    /** The JSAFE object for a module private key. */
    public static JSAFE_PrivateKey toPrivateKey(PrivateKey key, CryptoModule module) {
        // RSA and EC keys get their own JSAFE classes, and every other type uses the generic one.
        if (key instanceof RSAPrivateKey) {
            return new RSAPrivateKeyImpl(module, key);
        } else if (key instanceof ECPrivateKey) {
            return new JsafeEcPrivateKey(module, key);
        }
        return new AsymmetricPrivateKey(module, key);
    }

    /** The JSAFE object for a module public key. */
    public static JSAFE_PublicKey toPublicKey(PublicKey key, CryptoModule module) {
        // Only DSA has its own public class. Every other type uses the generic one.
        if (key instanceof DSAPublicKey) {
            return new JsafeDsaPublicKey(module, key);
        }
        return new AsymmetricPublicKey(module, key);
    }
}
