package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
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
    public static byte[] getExtensionValue(X509Extension holder, Oid oid) {
        // getExtensionValue returns the DER OCTET STRING that wraps extnValue, so one layer is
        // unwrapped here.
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
    /** The extension's value decoded as its ASN.1 type, or null when the extension is absent. */
    public static DerValue getExtension(X509Extension holder, Oid oid) {
        byte[] value = getExtensionValue(holder, oid);
        return value == null ? null : Asn1Codec.decode(AlgorithmRegistry.extensionNames.get(oid), value, 0);
    }

    public static boolean hasExtension(X509Certificate cert, Oid oid) {
        // Checks presence only. Criticality is not checked.
        return cert.getExtensionValue(oid.toString()) != null;
    }

    /** Whether the extension is present and critical. */
    public static boolean isCritical(X509Extension holder, Oid oid) {
        Set<String> critical = holder.getCriticalExtensionOIDs();
        // A null set, which the holder returns when it has no extensions, counts as not critical.
        return critical != null && critical.contains(oid.toString());
    }

    /** Whether the extension is present and not critical. */
    public static boolean isNonCritical(X509Extension holder, Oid oid) {
        Set<String> nonCritical = holder.getNonCriticalExtensionOIDs();
        return nonCritical != null && nonCritical.contains(oid.toString());
    }

    public static boolean isCa(X509Certificate cert) {
        // getBasicConstraints returns -1 for a non-CA or a certificate without basicConstraints.
        // Any other value is a path length, so a CA with path length 0 still counts.
        return cert.getBasicConstraints() != -1;
    }

    /** Whether every critical extension of the certificate is one this library processes. */
    public static boolean isSupportedCertificate(X509Certificate cert) {
        return !cert.hasUnsupportedCriticalExtension();
    }

    /**
     * The keyIdentifier of the authority key identifier as an OCTET STRING encoding (the form
     * X509CertSelector.setSubjectKeyIdentifier takes), or null.
     */
    public static byte[] getAuthorityKeyId(X509Extension holder) {
        DerValue aki = getExtension(holder, Oid.authorityKeyId);
        // keyIdentifier is optional, so an authority key identifier carrying only issuer and
        // serial gives null.
        DerValue keyId = aki == null ? null : aki.getNamedElement("keyIdentifier");
        return keyId == null ? null : Asn1Codec.encode(new Asn1Digest(((OctetString) keyId).getOctets()));
    }

    /** The first directory name among the GeneralNames, or null. */
    public static X500Principal toX500Principal(DerValue generalNames) {
        for (int i = 0; i < generalNames.getChildCount(); i++) {
            GeneralNameValue name = new GeneralNameValue(generalNames.getChild(i));
            // Only the first directoryName is returned, and later ones are skipped.
            if (name.getType() == GeneralNameValue.TYPE_DIRECTORY_NAME) {
                return name.getDirectoryName();
            }
        }
        return null;
    }

    /** The subject (subject true) or issuer alternative names of the certificate. */
    public static Set<GeneralNameValue> getAltNames(X509Certificate cert, boolean subject) {
        DerValue names = getExtension(cert, subject ? Oid.subjectAltName : Oid.issuerAltName);
        // The HashSet drops duplicate names. A missing extension gives an empty set, never null.
        Set<GeneralNameValue> result = new HashSet<GeneralNameValue>();
        for (int i = 0; names != null && i < names.getChildCount(); i++) {
            result.add(new GeneralNameValue(names.getChild(i)));
        }
        return result;
    }

    /** The name made of the issuer name and one more RDN (nameRelativeToCRLIssuer). */
    public static X500Principal resolveName(X500Principal issuer, DerValue rdn) {
        ByteBuffer name = ByteBuffer.wrap(issuer.getEncoded());
        // Skipping the SEQUENCE header leaves only the issuer's RDNs in the buffer.
        Asn1Codec.skipHeader(name);
        byte[] set = Asn1Codec.encode(rdn);
        // the [1] IMPLICIT RelativeDistinguishedName becomes a SET again
        set[0] = 0x31;
        int length = name.remaining() + set.length;
        // The 6 spare bytes leave room for the tag and a length of up to five bytes. Example: 180
        // bytes of RDNs plus a 20-byte SET give a length of 200, written as 30 81 C8, so the whole
        // name is 203 bytes.
        ByteBuffer out = ByteBuffer.allocate(length + 6);
        Asn1Codec.writeHeader(true, 16, length, out);
        out.put(name).put(set);
        // Only the bytes actually written are kept, not the spare room.
        return new X500Principal(Arrays.copyOf(out.array(), out.position()));
    }

    /** The value of the first attribute of the type in the name, or null. */
    public static OctetStringValue getAttribute(X500Principal principal, Oid type) {
        DerValue name = fromPrincipal(principal);
        for (int i = 0; i < name.getChildCount(); i++) {
            DerValue rdn = name.getChild(i);
            for (int j = 0; j < rdn.getChildCount(); j++) {
                DerValue ava = rdn.getChild(j);
                // Attributes are compared by OID value. Multi-valued RDNs are searched too, and
                // the first match in encoding order wins.
                if (type.getValue().equals(ava.getNamedElement("type"))) {
                    return (OctetStringValue) ava.getNamedElement("value");
                }
            }
        }
        return null;
    }

    /** The anchors whose name is the issuer name of the certificate. */
    public static Set<TrustAnchor> findTrustAnchors(X509Certificate cert, Set<TrustAnchor> anchors) {
        // LinkedHashSet keeps the anchors in the order they were given.
        Set<TrustAnchor> result = new LinkedHashSet<TrustAnchor>();
        for (TrustAnchor anchor : anchors) {
            // An anchor without a certificate is matched by its CA name. X500Principal.equals
            // compares canonical forms.
            X500Principal name = anchor.getTrustedCert() != null
                    ? anchor.getTrustedCert().getSubjectX500Principal() : anchor.getCA();
            if (cert.getIssuerX500Principal().equals(name)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /** Whether the name holds an attribute of the given type. */
    public static boolean hasAttribute(X500Principal name, Oid type) {
        return getAttribute(name, type) != null;
    }

    /** The name with a serialNumber attribute (a random hex number) added as its last RDN. */
    public static X500Principal withSerialNumber(X500Principal name) {
        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        String dn = name.getName(X500Principal.RFC2253);
        // An RFC 2253 string lists the most specific RDN first, so the prefix ends up as the last
        // RDN of the encoding. An empty name gives only SERIALNUMBER, with no trailing comma.
        return new X500Principal("SERIALNUMBER=" + ByteArrays.toHex(serial) + (dn.length() == 0 ? "" : "," + dn));
    }

    /** The crlEntryDetails Extensions of a revocation request, or null for none. */
    public static DerValue encodeCrlEntryDetails(X509CRLEntryExtensionSpec spec) {
        return spec == null ? null : ExtensionCodec.encodeCrlEntryExtensions(spec);
    }

    /** The certificate of a CMP encryptedCert (an EncryptedValue), decrypted with the key. */
    public static X509Certificate decryptCertificate(CryptoState state, PrivateKey key, DerValue encryptedCert)
            throws GeneralSecurityException {
        // The default device list is always used, not the caller's.
        return CertDecoder.parseCached(state, DeviceLists.DEFAULT,
                ByteBuffer.wrap(decryptEncryptedValue(state, key, encryptedCert)));
    }

    /** The private key of a CMP CertifiedKeyPair (an EncryptedValue holding PKCS #8), decrypted. */
    public static PrivateKey decryptPrivateKey(CryptoState state, PrivateKey key, DerValue encryptedKey,
            String keyAlgorithm) throws GeneralSecurityException {
        return AlgorithmFactory.getKeyFactory(keyAlgorithm, state, DeviceLists.DEFAULT, null)
                .engineGeneratePrivate(new PKCS8EncodedKeySpec(decryptEncryptedValue(state, key, encryptedKey)));
    }

    /**
     * EncryptedValue (RFC 4211): encSymmKey (child 2) is decrypted with the private key by keyAlg
     * (child 3), then encValue (child 5) with that key by symmAlg (child 1).
     */
    private static byte[] decryptEncryptedValue(CryptoState state, PrivateKey key, DerValue value)
            throws GeneralSecurityException {
        // Child indexes follow the EncryptedValue fields: intendedAlg 0, symmAlg 1, encSymmKey 2,
        // keyAlg 3, valueHint 4, encValue 5. Absent optional fields read as null.
        AlgorithmIdentifier symmAlg = value.getChild(1) == null ? null : new AlgorithmIdentifier(value.getChild(1));
        AlgorithmIdentifier keyAlg = value.getChild(3) == null ? null : new AlgorithmIdentifier(value.getChild(3));
        AlgorithmSpecs.CipherInfo info = symmAlg == null ? null
                : AlgorithmSpecs.applyCfbParameters(symmAlg.getOid(), symmAlg.getParameterBytes());
        String asymName = keyAlg == null ? null
                : AlgorithmSpecs.getRsaAlgorithmName(keyAlg.getOid(), keyAlg.getParameterBytes());
        // All three must be present. A missing or unrecognised algorithm is reported as
        // NoSuchAlgorithmException before anything is decrypted.
        if (info == null || asymName == null || value.getChild(2) == null) {
            throw new NoSuchAlgorithmException("EncryptedValue algorithms not supported.");
        }
        BaseCipher unwrap = (BaseCipher) AlgorithmFactory.getCipher(asymName, state, DeviceLists.DEFAULT);
        // Decryption takes no randomness, so null is passed.
        unwrap.engineInit(Cipher.DECRYPT_MODE, key, (SecureRandom) null);
        byte[] wrapped = ((BitStringValue) value.getChild(2)).getOctets();
        byte[] symmKey = unwrap.engineDoFinal(wrapped, 0, wrapped.length);

        String[] names = info.getNames();
        CipherEngine cipher = (CipherEngine) AlgorithmFactory.getCipher(names[0], state, DeviceLists.DEFAULT);
        // A single name means the cipher's default mode and padding are used. Otherwise names
        // holds the algorithm, mode and padding.
        if (names.length > 1) {
            cipher.engineSetMode(names[1]);
            cipher.engineSetPadding(names[2]);
        }
        cipher.engineInit(Cipher.DECRYPT_MODE, new SecretKeySpec(symmKey, names[0]),
                AlgorithmSpecs.getParameterSpec(symmAlg.getOid(), symmAlg.getParameterBytes()), null);
        // encValue is the one required field after the optional ones, so it is read without a null
        // check.
        byte[] encrypted = ((BitStringValue) value.getChild(5)).getOctets();
        return cipher.engineDoFinal(encrypted, 0, encrypted.length);
    }
}
