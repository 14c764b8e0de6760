/*
 * Turns an issuer, a creation spec and a compliance adjustment into a signed certificate in one
 * call to create. The checker sees the request first, with the extensions already in DER, so
 * nothing is encoded or signed for a rejected request. The TBS structure is then built and fixed
 * to DER bytes. Those bytes are signed with the issuer's private key through a Signature from the
 * stored provider, then wrapped with the same algorithm identifier and the signature. The stored
 * random feeds both the default serial and the signer.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Builds, checks, signs and encodes a certificate, then parses the result back into a
 * DeviceCertificate. The checker decides which profile rules apply.
 */
public final class X509CertBuilder {
    private final CryptoState provider;
    private final CertExtensionChecker checker;
    private final SecureRandom random;

    public X509CertBuilder(CryptoState provider, CertExtensionChecker checker, SecureRandom random) {
        this.provider = provider;
        this.checker = checker;
        this.random = random;
    }

    public String getName() {
        return checker.getName();
    }

    public X509Certificate create(IssuerInformation issuer, CertCreationParameterSpec spec,
            CertComplianceAdjustment adjustment) throws CertCreationException {
        // Null inputs fail with an unchecked IllegalArgumentException rather than a
        // CertCreationException.
        if (issuer == null || spec == null || adjustment == null) {
            throw new IllegalArgumentException("Issuer information, parameters and adjustment are required");
        }
        X509ExtensionSpec extensionSpec = spec.getExtensions();
        DerValue extensions = null;
        // A null or empty spec leaves extensions null, so the checker gets null and the TBS
        // carries no extensions field.
        if (extensionSpec != null && !extensionSpec.isEmpty()) {
            // The checker is given the DER form, in which it looks for repeated extensions.
            extensions = ExtensionCodec.encodeCertificateExtensions(extensionSpec);
        }
        checker.validate(issuer, spec, adjustment, extensions);

        Oid oid = AlgorithmRegistry.getSignatureOid(issuer.getSignatureAlgorithm());
        if (oid == null) {
            throw new CertCreationException("Unsupported signing algorithm.");
        }
        // The same identifier goes into the TBS and the outer structure; DeviceCertificate
        // rejects a certificate whose two identifiers differ.
        DerValue algorithmIdentifier = new AlgorithmIdentifier(oid).toDer();
        BigInteger serial = spec.getSerialNum();
        // Without a given serial, new BigInteger(64, random) yields a non-negative value from 0 to
        // 2^64 - 1.
        if (serial == null) {
            serial = new BigInteger(64, random);
        }
        // Only notBefore defaults, to the current time; notAfter goes in as given.
        Date notBefore = spec.getNotBefore() == null ? new Date() : spec.getNotBefore();
        DerValue tbs;
        try {
            // The arguments follow the TBSCertificate field order; the two nulls leave out the
            // issuer and subject unique IDs.
            tbs = Asn1Codec.build("TBSCertificate",
                    spec.getVersion().getIntValue(),
                    serial,
                    algorithmIdentifier,
                    Asn1Codec.decode("Name", issuer.getIssuerName().getEncoded(), 0),
                    Asn1Codec.build("Validity", new TimeValue(notBefore),
                            new TimeValue(spec.getNotAfter())),
                    Asn1Codec.decode("Name", spec.getSubject().getEncoded(), 0),
                    Asn1Codec.decode("SubjectPublicKeyInfo", spec.getSubjectPublicKey().getEncoded(), 0),
                    null,
                    null,
                    extensions);
        } catch (Asn1Exception e) {
            throw new CertCreationException("Could not encode certificate: " + e.getMessage(), e);
        }
        // These exact bytes are signed, and the same tbs value is embedded below, so the signature
        // covers what is encoded.
        byte[] tbsBytes = Asn1Codec.encode(tbs);
        byte[] signatureBytes;
        try {
            Signature signature = AlgorithmFactory.getSignature(issuer.getSignatureAlgorithm(),
                    provider, DeviceLists.DEFAULT);
            // The builder's random goes to initSign; a wrong key type or an unknown algorithm
            // surfaces as a GeneralSecurityException and is rewrapped below.
            signature.initSign(issuer.getIssuerPrivateKey(), random);
            signature.update(tbsBytes);
            signatureBytes = signature.sign();
        } catch (GeneralSecurityException e) {
            throw new CertCreationException("Could not sign certificate with given private key.", e);
        }
        byte[] encoded = Asn1Codec.encode(Asn1Codec.build("Certificate", tbs, algorithmIdentifier,
                Asn1Codec.createValue(BitStringType.DISALLOW_EMPTY, signatureBytes)));
        try {
            // Reparsing the fresh encoding means a structure the decoder rejects fails here as a
            // CertCreationException instead of reaching the caller.
            return CertDecoder.parseCached(provider, DeviceLists.DEFAULT,
                    ByteBuffer.wrap(encoded));
        } catch (CertificateException e) {
            throw new CertCreationException("Created certificate does not parse.", e);
        }
    }
}
