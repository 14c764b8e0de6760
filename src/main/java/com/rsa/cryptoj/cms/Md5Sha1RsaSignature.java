/*
 * Signs and verifies with RSA over a 36-byte value made of an MD5 digest followed by a SHA-1
 * digest of the message. Initialising for signing or verifying resets both digests and then
 * initialises the inner RSA engine. Every update goes to both digests. On sign or verify, both
 * digests are written into one buffer, which is passed to the RSA engine for it to sign or check.
 * The string-based parameter methods always throw.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.MessageDigest;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.List;

public class Md5Sha1RsaSignature extends SignatureSpi {

    private static final String DEPRECATED_MESSAGE = "JSAFE provider does not support deprecated methods.";

    /**
     * All three collaborators are created once in the constructor and reused for every operation.
     * The two digests are looked up by name through ModuleFinder, using the given state and
     * devices.
     */
    private final MessageDigest sha1;
    private final MessageDigest md5;
    private final RsaSignatures rsa;

    public Md5Sha1RsaSignature(final CryptoState state,
                               final List<DeviceType> devices) {

        sha1 = ModuleFinder.findMessageDigest("SHA1", state, devices);
        md5 = ModuleFinder.findMessageDigest("MD5", state, devices);
        // NoDigestRsa is used because the combined MD5 and SHA-1 value is already a digest, so the
        // RSA engine must sign those bytes as they are.
        rsa = new RsaSignatures.NoDigestRsa(state, devices, null);
    }

    @Override
    public void engineInitSign(final PrivateKey privateKey, final SecureRandom secureRandom)
            throws InvalidKeyException {

        // Resetting first drops data left over from an unfinished earlier operation, so the
        // signature covers only bytes supplied after this init.
        sha1.reset();
        md5.reset();
        rsa.engineInitSign(privateKey, secureRandom);
    }

    @Override
    public void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {

        engineInitSign(privateKey, null);
    }

    @Override
    public void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {

        sha1.reset();
        md5.reset();
        rsa.engineInitVerify(publicKey);
    }

    @Override
    public void engineUpdate(final byte b) throws SignatureException {

        // Wrapping the byte and sending it through the array path means both digests see exactly
        // the same input as a bulk update would give them.
        engineUpdate(new byte[]{b}, 0, 1);
    }

    @Override
    public void engineUpdate(final byte[] bytes, final int start, final int len) {
        // Both digests must receive identical bytes, or the combined value will not match the one
        // computed on the other side.
        md5.update(bytes, start, len);
        sha1.update(bytes, start, len);
    }

    @Override
    public byte[] engineSign() throws SignatureException {

        final byte[] digest = combinedDigest();

        rsa.engineUpdate(digest, 0, digest.length);

        return rsa.engineSign();
    }

    @Override
    public boolean engineVerify(final byte[] sig) throws SignatureException {

        final byte[] digest = combinedDigest();

        rsa.engineUpdate(digest, 0, digest.length);

        return rsa.engineVerify(sig);
    }

    // MD5 digest (16 bytes) followed by the SHA-1 digest (20 bytes).
    private byte[] combinedDigest() {

        // MD5 fills indices 0 to 15 and SHA-1 fills 16 to 35, so the two digests neither overlap
        // nor leave a gap.
        final byte[] digest = new byte[36];

        md5.digest(digest, 0);
        sha1.digest(digest, 16);

        return digest;
    }

    @Override
    protected Object engineGetParameter(final String s) throws InvalidParameterException {

        // Throws whatever parameter name is given; parameters cannot be read or set this way.
        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }

    @Override
    protected void engineSetParameter(final String s, final Object obj)
            throws InvalidParameterException {

        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }
}
