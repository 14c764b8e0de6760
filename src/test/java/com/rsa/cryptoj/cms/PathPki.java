/*
 * Builds PKI material for the path and revocation tests. Three RSA key pairs are made once when
 * the class loads. Certificates and CRLs are built with BouncyCastle, signed with SHA256withRSA
 * through the BC instance, and then read back from DER by a JsafeJCE CertificateFactory, so tests
 * hold the library's own objects. path, store and params wrap these into a CertPath, a Collection
 * CertStore and PKIXParameters. A shared counter gives each certificate a new serial, and all
 * validity times are offsets from the current clock.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: key pairs, certificates and CRLs made with BouncyCastle (unregistered), read back
 * through the provider's CertificateFactory, for the path validation and revocation tests.
 */
final class PathPki {

    static final Provider BC = new BouncyCastleProvider();
    /**
     * Milliseconds per day, 86,400,000; as a long it makes day offsets such as 365 * DAY =
     * 31,536,000,000 long arithmetic rather than overflowing int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Starts at the clock's milliseconds for each run and is advanced with incrementAndGet, so
     * serials stay unique and increasing within a run, even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private PathPki() {
    }

    /** Root, CA and end-entity key pairs, made once for all the path tests. */
    static final KeyPair ROOT_KEYS;
    static final KeyPair CA_KEYS;
    static final KeyPair EE_KEYS;

    static {
        // Key generation throws a checked exception, which a static initializer cannot declare, so
        // it is wrapped and loading PathPki fails.
        try {
            ROOT_KEYS = StandInPki.rsaKeyPair();
            CA_KEYS = StandInPki.rsaKeyPair();
            EE_KEYS = StandInPki.rsaKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A certificate (self-signed when issuer is null) valid over the days given relative to now,
     * with key identifiers, a critical key usage (keyCertSign and cRLSign for a CA,
     * digitalSignature otherwise), critical basic constraints for a CA, the extra extensions and,
     * unless they hold one, a non-critical anyPolicy certificatePolicies.
     */
    static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            boolean ca, int fromDays, int toDays, Extension... extra) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name(subject);
        // The issuer name is copied from the issuer certificate's encoded subject, so its bytes
        // match the name the issuer carries. A self-signed certificate uses its own subject, and
        // then issuerKey has to be the private half of key for the signature to verify.
        X500Name issuerName = issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        // With fromDays -1 and toDays 365, notBefore is now minus 86,400,000 ms and notAfter is
        // now plus 31,536,000,000 ms.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now + fromDays * DAY), new Date(now + toDays * DAY), name,
                SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        // Only issued certificates get an authority key identifier. It is computed from the
        // issuer's public key, so it matches the subject key identifier this method gave the
        // issuer, when the issuer was made here.
        if (issuer != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(issuer.getPublicKey()));
        }
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        }
        boolean policies = false;
        for (Extension e : extra) {
            b.addExtension(e);
            // Any extra extension with the certificatePolicies OID turns off the default policy
            // added below.
            policies |= e.getExtnId().equals(Extension.certificatePolicies);
        }
        if (!policies) {
            // Branch "0" of the certificatePolicies OID is anyPolicy.
            b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
                    new PolicyInformation(Extension.certificatePolicies.branch("0"))));
        }
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuerKey))
                .getEncoded();
        // Reading the DER back through factory() gives the JsafeJCE certificate class, not the
        // BouncyCastle one.
        return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(der));
    }

    /** A CA or end-entity certificate valid from yesterday for a year. */
    static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            boolean ca, Extension... extra) throws Exception {
        return cert(subject, key, issuer, issuerKey, ca, -1, 365, extra);
    }

    /** A CRL of the issuer, current for a day, revoking the serials for keyCompromise. */
    static X509CRL crl(X509Certificate issuer, PrivateKey key, BigInteger... revoked) throws Exception {
        long now = System.currentTimeMillis();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                new Date(now - 60000));
        b.setNextUpdate(new Date(now + DAY));
        // With no serials given, the CRL is still issued but lists no entries.
        for (BigInteger serial : revoked) {
            b.addCRLEntry(serial, new Date(now - 60000), CRLReason.keyCompromise);
        }
        b.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.getPublicKey()));
        // Every CRL made here carries CRL number 1.
        b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.ONE));
        X509CRLHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(key));
        return (X509CRL) factory().generateCRL(new ByteArrayInputStream(holder.getEncoded()));
    }

    static CertificateFactory factory() throws Exception {
        // A new JsafeJCE provider instance is made on each call.
        return CertificateFactory.getInstance("X.509", new JsafeJCE());
    }

    /** The path, target first. */
    static CertPath path(X509Certificate... certs) throws Exception {
        return factory().generateCertPath(Arrays.asList(certs));
    }

    static CertStore store(Object... certsAndCrls) throws Exception {
        // Certificates and CRLs can share one collection; the Collection CertStore returns
        // certificates for certificate selectors and CRLs for CRL selectors.
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(certsAndCrls)),
                new JsafeJCE());
    }

    /** PKIX parameters trusting the root, revocation off. */
    static PKIXParameters params(X509Certificate root) throws Exception {
        // The anchor carries no name constraints. Revocation is turned off, so a test that checks
        // CRLs has to turn it back on.
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
        params.setRevocationEnabled(false);
        return params;
    }
}
