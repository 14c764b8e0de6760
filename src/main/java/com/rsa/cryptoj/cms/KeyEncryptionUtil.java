package com.rsa.cryptoj.cms;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Extension;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Readers of certificate extensions and names.
 */
public final class KeyEncryptionUtil {

    private KeyEncryptionUtil() {
    }

    /**
     * The DER of an extension's value (the content of its extnValue OCTET STRING), or null when
     * the extension is absent.
     */
    public static byte[] getExtensionValue(X509Extension holder, ObjectIdentifier2 oid) {
        byte[] wrapped = holder.getExtensionValue(oid.toString());
        if (wrapped == null) {
            return null;
        }
        return ((Asn1Digest) Asn1Codec.decode(Asn1DigestType.OCTET_STRING, wrapped)).getOctets();
    }

    /**
     * The key identifier of RFC 5280 4.2.1.2 method (1): the SHA-1 hash of the subjectPublicKey
     * BIT STRING value.
     */
    public static byte[] computeKeyId(PublicKey key, CryptoState state, List<DeviceType> devices)
            throws NoSuchAlgorithmException {
        return CertIdUtil.keyHash(key, false, state, devices);
    }

    /** The Name value of a principal. */
    public static DerValue fromPrincipal(X500Principal principal) {
        return Asn1Codec.decode("Name", principal.getEncoded(), 0);
    }
}
