package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;

import java.security.MessageDigestSpi;
import java.util.List;

/**
 * MessageDigestSpi over a module message digest ("SHA256", "SHA512-224" ...), found through the
 * device list unless a module is given. The engine methods are public so the library's own code
 * can drive it without a java.security.MessageDigest.
 */
public class DigestEngine extends MessageDigestSpi {

    private final String algorithm;
    private final com.rsa.crypto.MessageDigest digest;
    private final int length;

    public DigestEngine(String algorithm, CryptoState state, List<DeviceType> devices,
            CryptoModule module) {
        this.algorithm = algorithm;
        // A given module takes precedence over the device list.
        this.digest = module != null ? module.newMessageDigest(algorithm)
                : ModuleFinder.findMessageDigest(algorithm, state, devices);
        // The module digest does not report its length: a digest of nothing gives it (and resets).
        this.length = digest.digest(new byte[64], 0);
    }

    @Override
    public void engineUpdate(byte input) {
        digest.update(new byte[] {input}, 0, 1);
    }

    @Override
    public void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    /** The digest; the engine is reset for the next message. */
    @Override
    public byte[] engineDigest() {
        // The buffer is sized from the length probed at construction.
        byte[] out = new byte[length];
        digest.digest(out, 0);
        return out;
    }

    @Override
    public void engineReset() {
        digest.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        return length;
    }

    public int getDigestLength() {
        return length;
    }

    /** The length of the DER DigestInfo that {@link #encode} writes. */
    public int getOutputLength() {
        return digestInfoPrefix().length + length;
    }

    /**
     * Writes the DER DigestInfo (RFC 8017) of a digest value of this algorithm, for PKCS#1 v1.5
     * signatures over a precomputed digest.
     *
     * @return the number of bytes written
     */
    public int encode(byte[] digestValue, int off, byte[] out, int outOff) {
        // Copies exactly length bytes from digestValue at off. out needs room for getOutputLength
        // bytes from outOff.
        byte[] prefix = digestInfoPrefix();
        System.arraycopy(prefix, 0, out, outOff, prefix.length);
        System.arraycopy(digestValue, off, out, outOff + prefix.length, length);
        return prefix.length + length;
    }

    /** SEQUENCE { AlgorithmIdentifier, OCTET STRING header }: all lengths are short-form. */
    private byte[] digestInfoPrefix() {
        byte[] algId;
        try {
            // 11 is the digest class of the OID table
            algId = AlgorithmID.derEncodeAlgID(algorithm, 11, null, 0, 0);
        } catch (ASN_Exception e) {
            throw new SecurityException("No DigestInfo for " + algorithm);
        }
        // Two bytes of SEQUENCE header, then the AlgorithmIdentifier, then two bytes of OCTET
        // STRING header. With a 15-byte AlgorithmIdentifier and a 32-byte digest, the prefix is 19
        // bytes and the SEQUENCE length is 15 + 2 + 32 = 49.
        byte[] prefix = new byte[2 + algId.length + 2];
        prefix[0] = 0x30;
        // There is a single length byte, so the body must stay below 128 bytes, as a short-form
        // DER length requires.
        prefix[1] = (byte) (algId.length + 2 + length);
        System.arraycopy(algId, 0, prefix, 2, algId.length);
        prefix[2 + algId.length] = 0x04;
        prefix[3 + algId.length] = (byte) length;
        return prefix;
    }
}
