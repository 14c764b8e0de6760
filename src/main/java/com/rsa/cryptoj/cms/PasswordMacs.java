package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-based MACs: HMAC under a key derived from a password, a salt and an iteration
 * count (from a PBEParameterSpec, or from the PBEKey). The derivation runs on the module's
 * digests; the HMAC is the module's.
 */
public final class PasswordMacs {

    private PasswordMacs() {
    }

    abstract static class PasswordMac extends MacEngine {
        final String digest;

        PasswordMac(String digest, CryptoState state, List<DeviceType> devices) {
            super("HMAC/" + digest, state, devices, null);
            this.digest = digest;
        }

        abstract byte[] deriveKey(char[] password, byte[] salt, int iterations);

        @Override
        public void engineInit(Key key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // ClearParameterSpec goes straight to the engine, with no key derivation.
            if (params instanceof ClearParameterSpec) {
                super.engineInit(key, params);
                return;
            }
            if (key == null) {
                throw new InvalidKeyException(invalidKeyMessage);
            }
            byte[] salt;
            int iterations;
            if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) params).getSalt();
                iterations = ((PBEParameterSpec) params).getIterationCount();
            } else if (params == null && key instanceof PBEKey
                    && ((PBEKey) key).getSalt() != null) {
                salt = ((PBEKey) key).getSalt();
                iterations = ((PBEKey) key).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException("A PBEParameterSpec is required.");
            }
            char[] password;
            if (key instanceof PBEKey) {
                password = ((PBEKey) key).getPassword();
            } else {
                // For any other key, the encoding is taken as the password's chars and is cleared
                // once converted.
                byte[] encoded = key.getEncoded();
                if (encoded == null) {
                    throw new InvalidKeyException(invalidKeyMessage);
                }
                password = ByteConversions.bytesToChars(encoded);
                SensitiveDataWiper.clear(encoded);
            }
            byte[] macKey = deriveKey(password, salt, iterations);
            // The password is cleared as soon as the MAC key is derived.
            SensitiveDataWiper.clear(password);
            try {
                // macKey is cleared even if the HMAC init fails.
                super.engineInit(new SecretKeySpec(macKey, "HMAC"), null);
            } finally {
                SensitiveDataWiper.clear(macKey);
            }
        }

        DigestEngine newDigest() {
            return new DigestEngine(digest, keySource, sources, null);
        }
    }

    /**
     * The PKCS#12 MAC (RFC 7292 B.2 and B.4): the HMAC key is the digest-length key of the
     * PKCS#12 key derivation with ID 3, over the password as a BMPString with a two-byte zero
     * terminator.
     */
    public static class Pkcs12 extends PasswordMac {

        public Pkcs12(String digest, CryptoState state, List<DeviceType> devices) {
            super(digest, state, devices);
        }

        @Override
        byte[] deriveKey(char[] password, byte[] salt, int iterations) {
            DigestEngine md = newDigest();
            int u = md.getDigestLength();
            // the digest's block size
            int v = (digest.equals("SHA384") || digest.startsWith("SHA512")) ? 128 : 64;
            // Big-endian BMPString with a 00 00 terminator: "ab" becomes 00 61 00 62 00 00, six
            // bytes. An empty password gives no bytes at all.
            byte[] pw = new byte[password.length == 0 ? 0 : (password.length + 1) * 2];
            for (int i = 0; i < password.length; i++) {
                pw[2 * i] = (byte) (password[i] >>> 8);
                pw[2 * i + 1] = (byte) password[i];
            }
            // D is v copies of the ID 3, which marks MAC-key derivation.
            byte[] d = new byte[v];
            java.util.Arrays.fill(d, (byte) 3);
            // An 8-byte salt with v = 64 fills one 64-byte block.
            byte[] s = fill(salt, v);
            byte[] p = fill(pw, v);
            byte[] in = new byte[s.length + p.length];
            System.arraycopy(s, 0, in, 0, s.length);
            System.arraycopy(p, 0, in, s.length, p.length);
            SensitiveDataWiper.clear(pw);
            SensitiveDataWiper.clear(p);
            // One block of output suffices: the key is one digest long.
            md.engineUpdate(d, 0, d.length);
            md.engineUpdate(in, 0, in.length);
            byte[] a = md.engineDigest();
            // An iteration count of 0 or less still digests once.
            for (int i = 1; i < iterations; i++) {
                md.engineUpdate(a, 0, a.length);
                a = md.engineDigest();
            }
            SensitiveDataWiper.clear(in);
            return java.util.Arrays.copyOf(a, u);
        }

        /** The value repeated to a whole number of v-byte blocks (nothing for nothing). */
        private static byte[] fill(byte[] value, int v) {
            if (value.length == 0) {
                return value;
            }
            // A 70-byte value with v = 64 becomes 128 bytes, the value repeated and then cut.
            byte[] out = new byte[v * ((value.length + v - 1) / v)];
            for (int i = 0; i < out.length; i++) {
                out[i] = value[i % value.length];
            }
            return out;
        }
    }

    /**
     * The password-based MAC of RFC 4211 (4.4) with the digest as one-way function: the HMAC key
     * is the digest of password and salt, digested again iterations - 1 times. The password's
     * chars are taken as bytes, as the PBM key factory gives them.
     */
    public static class Pbm extends PasswordMac {

        public Pbm(String digest, CryptoState state, List<DeviceType> devices) {
            super(digest, state, devices);
        }

        @Override
        byte[] deriveKey(char[] password, byte[] salt, int iterations) {
            DigestEngine md = newDigest();
            // The same chars-to-bytes conversion is used when the key is built, so both sides
            // agree on the password bytes.
            byte[] pw = ByteConversions.charsToBytes(password);
            md.engineUpdate(pw, 0, pw.length);
            md.engineUpdate(salt, 0, salt.length);
            SensitiveDataWiper.clear(pw);
            byte[] k = md.engineDigest();
            // An iteration count below one still yields the single first digest.
            for (int i = 1; i < iterations; i++) {
                md.engineUpdate(k, 0, k.length);
                k = md.engineDigest();
            }
            return k;
        }
    }
}
