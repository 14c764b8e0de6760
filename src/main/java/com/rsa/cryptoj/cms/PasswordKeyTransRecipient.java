/*
 * Encodes and decodes a CMS password recipient. The password constructor checks the PBKDF2 digest
 * name, and wrapKey then draws a random salt and IV, derives a 32-byte KEK, wraps the content key
 * in two CBC passes and builds the [3]-tagged PasswordRecipientInfo. The decoding constructor
 * parses a received structure into salt, iteration count, key length, digest, KEK cipher, IV and
 * wrapped key, and keeps the crypto state. decryptKey needs that decoded state and a container
 * password. It undoes both passes and checks the result. deriveKey reads the password field, so
 * decryptKey sets it before deriving.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.PasswordRecipientInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A password recipient (RFC 3211): the key-encryption key is derived from the password with
 * PBKDF2, and the content key is wrapped with id-alg-PWRI-KEK over AES-256-CBC.
 */
public class PasswordKeyTransRecipient implements RecipientInfoCodec, PasswordRecipientInfo {

    /**
     * Checked against the decoded key derivation algorithm and written into each encoding.
     */
    private static final ObjectIdentifier PBKDF2 = new ObjectIdentifier("1.2.840.113549.1.5.12");

    private static final ObjectIdentifier PWRI_KEK = new ObjectIdentifier("1.2.840.113549.1.9.16.3.9");

    private static final ObjectIdentifier AES256_CBC = new ObjectIdentifier("2.16.840.1.101.3.4.1.42");

    /** The PBKDF2 pseudo-random functions: factory digest name and the HMAC's OID (RFC 8018). */
    private static final String[][] PRFS = {
        { "SHA1", "1.2.840.113549.2.7" }, { "SHA224", "1.2.840.113549.2.8" },
        { "SHA256", "1.2.840.113549.2.9" }, { "SHA384", "1.2.840.113549.2.10" },
        { "SHA512", "1.2.840.113549.2.11" } };

    /**
     * Matched ignoring case, and the rest of the name is the digest: "pbkdf2withsha256" gives
     * "SHA256".
     */
    private static final String KDF_PREFIX = "PBKDF2With";

    /**
     * Length in bytes of the random salt that wrapKey draws.
     */
    private static final int SALT_LENGTH = 16;

    /**
     * Holds a copy made by the password constructor, or the container's array set by decryptKey,
     * and deriveKey reads it.
     */
    private char[] password;

    /**
     * Upper-case digest name as in the first column of PRFS; "SHA1" when a decoded prf is absent.
     */
    private String kdfDigest;

    private int iterations;

    /* decoded: the salt, the key length, the KEK cipher and IV, the wrapped key */
    private byte[] salt;

    /**
     * Holds 0 when the decoded parameters carry no keyLength; decryptKey then takes the KEK
     * cipher's key size.
     */
    private int keyLength;

    private CipherSpecs.CipherSpec kekSpec;

    private byte[] kekIv;

    private byte[] encryptedKey;

    /**
     * Set only by the decoding constructor; decryptKey uses it for derivation and every cipher
     * call.
     */
    private CryptoState context;

    /**
     * @param kdf "PBKDF2WithSHA1", "PBKDF2WithSHA224", "PBKDF2WithSHA256", "PBKDF2WithSHA384" or
     *            "PBKDF2WithSHA512"
     */
    public PasswordKeyTransRecipient(char[] password, String kdf, int iterations) throws CMSException {
        if (password == null || kdf == null || iterations < 1) {
            throw new IllegalArgumentException("Password, key derivation algorithm and iteration count are required.");
        }
        // The prefix must match and the remaining digest must be in PRFS, so "PBKDF2WithMD5"
        // throws here.
        if (!kdf.regionMatches(true, 0, KDF_PREFIX, 0, KDF_PREFIX.length())
            || prfOid(kdf.substring(KDF_PREFIX.length())) == null) {
            throw new CMSException("Unsupported key derivation algorithm: " + kdf);
        }
        // Copied, so later changes to the caller's array don't reach this object.
        this.password = password.clone();
        // Upper-cased so that the exact "SHA1" test in wrapKey and the factory name "PBKDF2With" +
        // digest both match.
        this.kdfDigest = kdf.substring(KDF_PREFIX.length()).toUpperCase();
        this.iterations = iterations;
    }

    public PasswordKeyTransRecipient(DerValue info, CryptoState state) throws CMSException {
        this.context = state;
        try {
            DerValue kdf = info.getNamedElement("keyDerivationAlgorithm");
            if (kdf == null || !PBKDF2.equals(kdf.getNamedElement("algorithm"))) {
                throw new CmsWrapperException("Password recipient info: only PBKDF2 key derivation is supported.");
            }
            // The key derivation parameters arrive as an encoded element and are decoded again as
            // PBKDF2-Params.
            DerValue params = Asn1Codec.decode("PBKDF2-Params", ((OctetStringValue) kdf.getNamedElement("parameters")).getEncoded());
            DerValue saltChoice = params.getNamedElement("salt");
            if (!(saltChoice instanceof Asn1Digest)) {
                throw new CmsWrapperException("Password recipient info: only a specified salt is supported.");
            }
            salt = ((Asn1Digest) saltChoice).getBytes();
            iterations = ((IntegerValue) params.getNamedElement("iterationCount")).toInt();
            IntegerValue length = (IntegerValue) params.getNamedElement("keyLength");
            keyLength = length == null ? 0 : length.toInt();
            DerValue prf = params.getNamedElement("prf");
            // An absent prf means SHA1, the PBKDF2 default; an OID not listed in PRFS gives null
            // and is rejected next.
            kdfDigest = prf == null ? "SHA1" : prfDigest(prf.getNamedElement("algorithm").toString());
            if (kdfDigest == null) {
                throw new CmsWrapperException("Password recipient info: unsupported PBKDF2 function.");
            }

            DerValue kea = info.getNamedElement("keyEncryptionAlgorithm");
            if (!PWRI_KEK.equals(kea.getNamedElement("algorithm"))) {
                throw new CmsWrapperException("Password recipient info: only the PWRI-KEK key wrap is supported.");
            }
            // The KEK cipher's AlgorithmIdentifier sits encoded inside the PWRI-KEK parameters.
            AlgorithmIdentifier kekAlg = new AlgorithmIdentifier(Asn1Codec.decode("AlgorithmIdentifier",
                ((OctetStringValue) kea.getNamedElement("parameters")).getEncoded()));
            kekSpec = CipherSpecs.findAlgorithm(kekAlg.getOid());
            if (kekSpec == null) {
                throw new CmsWrapperException("Password recipient info: unsupported key-encryption cipher " + kekAlg);
            }
            // The IV is the octet string carried as that identifier's parameters.
            kekIv = ((Asn1Digest) Asn1Codec.decode(Asn1DigestType.INSTANCE, kekAlg.getParameterBytes())).getBytes();
            encryptedKey = ((Asn1Digest) info.getNamedElement("encryptedKey")).getBytes();
        } catch (Asn1Exception e) {
            throw new CmsWrapperException("Invalid PasswordRecipientInfo: " + e.getMessage());
        } catch (RuntimeException e) {
            // Missing elements or unexpected types surface as runtime exceptions and become a
            // CmsWrapperException here.
            throw new CmsWrapperException("Invalid PasswordRecipientInfo: " + e);
        }
    }

    /**
     * The content algorithm and key size are not used: the KEK is always AES-256-CBC.
     */
    public DerValue wrapKey(SecretKey contentKey, String algorithm, int keySize, SecureRandom random, CryptoState state)
        throws IOException {
        byte[] saltBytes = new byte[SALT_LENGTH];
        random.nextBytes(saltBytes);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // 32 bytes suit AES-256. keyLength is not encoded below, so a decoder falls back on the
        // cipher's key size, which is again 32.
        byte[] kek = deriveKey(saltBytes, 32, state);
        byte[] cek = contentKey.getEncoded();
        byte[] wrapped;
        try {
            // length, check value (the first three key octets complemented), key, random padding
            int blocks = Math.max(2, (cek.length + 4 + 15) / 16);
            byte[] block = new byte[blocks * 16];
            // The random fill becomes the padding after the key; the header and key bytes
            // overwrite the start.
            random.nextBytes(block);
            block[0] = (byte) cek.length;
            for (int i = 0; i < 3; i++) {
                // The modulo keeps the index inside the key if it is shorter than three bytes.
                block[1 + i] = (byte) ~cek[i % cek.length];
            }
            System.arraycopy(cek, 0, block, 4, cek.length);
            byte[] first = KeyWrap.cbc("AES", Cipher.ENCRYPT_MODE, kek, 0, iv, block, state);
            // The second pass runs over the whole first-pass output, and its IV is that output's
            // last block.
            wrapped = KeyWrap.cbc("AES", Cipher.ENCRYPT_MODE, kek, 0,
                Arrays.copyOfRange(first, first.length - 16, first.length), first, state);
        } finally {
            // Clearing in finally wipes the KEK and the key copy even if encryption throws.
            SensitiveDataWiper.clear(kek);
            SensitiveDataWiper.clear(cek);
        }

        // SHA1 is the default PRF, so its identifier is omitted; other digests get their HMAC OID
        // with NULL parameters.
        DerValue prfId = kdfDigest.equals("SHA1") ? null
            : Asn1Codec.build("AlgorithmIdentifier", new Object[] { new ObjectIdentifier(prfOid(kdfDigest)), new NullValue() });
        DerValue pbkdf2Params = Asn1Codec.build("PBKDF2-Params",
            new Object[] { new Asn1Digest(saltBytes), Integer.valueOf(iterations), null, prfId });
        DerValue kdf = Asn1Codec.build("AlgorithmIdentifier", new Object[] { PBKDF2, pbkdf2Params });
        DerValue kekAlg = Asn1Codec.build("AlgorithmIdentifier", new Object[] { AES256_CBC, new Asn1Digest(iv) });
        DerValue kea = Asn1Codec.build("AlgorithmIdentifier", new Object[] { PWRI_KEK, kekAlg });
        DerValue pwri = Asn1Codec.build("PasswordRecipientInfo",
            new Object[] { Integer.valueOf(CmsVersion.V0.getValue()), kdf, kea,
                new Asn1Digest(wrapped) });
        // The [3] context tag marks this as the pwri choice of RecipientInfo.
        return pwri.withType(Asn1Codec.contextTag(3));
    }

    public byte[] decryptKey(KeyContainer key) throws CMSException {
        char[] pw = key.getPassword();
        if (pw == null) {
            throw new CMSException("Invalid decryption key for PasswordRecipientInfo, expected a password.");
        }
        int blockSize = kekSpec.getBlockSize();
        int n = encryptedKey.length;
        // Whole blocks, at least two: for AES's 16-byte block, 32 or 48 pass and 40 fails, because
        // the undo reads the last two blocks.
        if (n < 2 * blockSize || n % blockSize != 0) {
            throw new CMSException("Invalid wrapped key length.");
        }
        // The container's array replaces the field for deriveKey and is wiped in the finally
        // block.
        password = pw;
        // The explicit key length, or the cipher's key size in bits divided by 8, e.g. 256 gives
        // 32.
        byte[] kek = deriveKey(salt, keyLength != 0 ? keyLength : kekSpec.getKeySize() / 8, context);
        String alg = kekSpec.getAlgName();
        try {
            // The last block, decrypted under the block before it, is the IV that undoes the second
            // pass over the other blocks; then the first pass is undone under the given IV.
            byte[] last = KeyWrap.cbc(alg, Cipher.DECRYPT_MODE, kek, 0,
                Arrays.copyOfRange(encryptedKey, n - 2 * blockSize, n - blockSize),
                Arrays.copyOfRange(encryptedKey, n - blockSize, n), context);
            // Rebuilds the first-pass output: the other blocks, decrypted under the recovered last
            // block, come first, and that last block itself goes at the end.
            byte[] first = new byte[n];
            System.arraycopy(KeyWrap.cbc(alg, Cipher.DECRYPT_MODE, kek, 0, last,
                Arrays.copyOf(encryptedKey, n - blockSize), context), 0, first, 0, n - blockSize);
            System.arraycopy(last, 0, first, n - blockSize, blockSize);
            byte[] block = KeyWrap.cbc(alg, Cipher.DECRYPT_MODE, kek, 0, kekIv, first, context);
            int length = block[0] & 0xff;
            // Accepts only a length from 3 up to what fits after the 4-byte header, with bytes 1
            // to 3 being the complements of key bytes 4 to 6. A wrong password yields a different
            // KEK, so these checks fail except by chance.
            if (length < 3 || length > block.length - 4 || (byte) ~block[1] != block[4] || (byte) ~block[2] != block[5]
                || (byte) ~block[3] != block[6]) {
                throw new CMSException("Wrong password or corrupted key.");
            }
            // Keeps only the key bytes and drops the random padding.
            return Arrays.copyOfRange(block, 4, 4 + length);
        } finally {
            SensitiveDataWiper.clear(kek);
            SensitiveDataWiper.clear(pw);
        }
    }

    /**
     * Asks the "PBKDF2With" + digest factory for length bytes (length * 8 bits) from the password
     * field; any failure becomes a CMSException.
     */
    private byte[] deriveKey(byte[] saltBytes, int length, CryptoState state) throws CMSException {
        try {
            SecretKey key = AlgorithmFactory.getSecretKeyFactory(KDF_PREFIX + kdfDigest, state, DeviceLists.DEFAULT, null)
                .engineGenerateSecret(new PBEKeySpec(password, saltBytes, iterations, length * 8));
            return key.getEncoded();
        } catch (Exception e) {
            throw new CMSException(e);
        }
    }

    /**
     * Case-insensitive lookup of a digest's HMAC OID; null marks it unsupported.
     */
    private static String prfOid(String digest) {
        for (String[] prf : PRFS) {
            if (prf[0].equalsIgnoreCase(digest)) {
                return prf[1];
            }
        }
        return null;
    }

    /**
     * The reverse lookup, by exact OID string.
     */
    private static String prfDigest(String oid) {
        for (String[] prf : PRFS) {
            if (prf[1].equals(oid)) {
                return prf[0];
            }
        }
        return null;
    }
}
