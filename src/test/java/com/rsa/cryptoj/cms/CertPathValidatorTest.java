/*
 * Validates and builds certificate paths with the provider's PKIX CertPathValidator and
 * CertPathBuilder over a root, CA and end-entity chain made once in chain(). Each negative case
 * makes a variant certificate with PathPki.cert and checks the provider's exact failure message,
 * so these tests depend on that wording. The variants reuse the fixed key pairs, so each differs
 * from the good chain only in the validity, signature, policy or name constraint under test.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.provider.JsafeJCE;

import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKIX path validation and building through CertPathValidator/CertPathBuilder "PKIX". */
public class CertPathValidatorTest {

    /**
     * The key pairs are fixed and shared with PathPki, so a certificate remade in a test keeps the
     * public key of the one it replaces.
     */
    static final KeyPair rootKeys = PathPki.ROOT_KEYS;
    static final KeyPair caKeys = PathPki.CA_KEYS;
    static final KeyPair eeKeys = PathPki.EE_KEYS;
    static X509Certificate root;
    static X509Certificate ca;
    static X509Certificate ee;

    @BeforeClass
    public static void chain() throws Exception {
        // The fifth argument marks a CA certificate. The root gets no issuer certificate and is
        // signed with its own private key.
        root = PathPki.cert("CN=Root,O=Test", rootKeys.getPublic(), null, rootKeys.getPrivate(), true);
        ca = PathPki.cert("CN=CA,O=Test", caKeys.getPublic(), root, rootKeys.getPrivate(), true);
        // The order matters, because each call needs the issuer certificate made before it.
        ee = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), ca, caKeys.getPrivate(), false);
    }

    /**
     * Each call makes a new validator from a new JsafeJCE instance.
     */
    static CertPathValidator pkix() throws Exception {
        return CertPathValidator.getInstance("PKIX", new JsafeJCE());
    }

    /** The validation failure message. */
    static String failure(CertPathValidator validator, CertPath path, PKIXParameters params) throws Exception {
        try {
            validator.validate(path, params);
        } catch (CertPathValidatorException e) {
            return e.getMessage();
        }
        // fail throws, so the return null after it is never reached.
        fail("validated");
        return null;
    }

    @Test
    public void goodChainValidates() throws Exception {
        // The path lists the end entity first and leaves the root out; the root comes in only as
        // the trust anchor through params.
        PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) pkix().validate(
                PathPki.path(ee, ca), PathPki.params(root));
        assertEquals(eeKeys.getPublic(), result.getPublicKey());
        assertEquals(root, result.getTrustAnchor().getTrustedCert());
    }

    @Test
    public void expiredCertificateFails() throws Exception {
        // Both trailing offsets are negative, so the validity window has already ended when the
        // check runs.
        X509Certificate expired = PathPki.cert("CN=Expired,O=Test", eeKeys.getPublic(), ca, caKeys.getPrivate(),
                false, -10, -1);
        String message = failure(pkix(), PathPki.path(expired, ca), PathPki.params(root));
        assertTrue(message, message.contains("is after Certificate notAfter date"));
    }

    @Test
    public void wronglySignedCertificateFails() throws Exception {
        // issued in the CA's name, signed with another key
        X509Certificate forged = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), ca,
                StandInPki.rsaKeyPair().getPrivate(), false);
        String message = failure(pkix(), PathPki.path(forged, ca), PathPki.params(root));
        assertEquals("Certificate verify failed!", message);
    }

    @Test
    public void builderFindsChainInCertStore() throws Exception {
        // A second certificate from the root is placed in the store; the builder must pass it over
        // because its subject does not match the selector.
        X509Certificate other = PathPki.cert("CN=Other,O=Test", eeKeys.getPublic(), root, rootKeys.getPrivate(),
                false);
        X509CertSelector target = new X509CertSelector();
        target.setSubject(ee.getSubjectX500Principal());
        PKIXBuilderParameters params = new PKIXBuilderParameters(
                Collections.singleton(new TrustAnchor(root, null)), target);
        // The store holds no CRLs, so revocation checking is turned off for the build.
        params.setRevocationEnabled(false);
        params.addCertStore(PathPki.store(other, ca, ee));
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX",
                new JsafeJCE()).build(params);
        // The built path runs from the target up to the anchor, without including the anchor.
        assertEquals(java.util.Arrays.asList(ee, ca), result.getCertPath().getCertificates());
        assertEquals(eeKeys.getPublic(), result.getPublicKey());
    }

    @Test
    public void initialPoliciesCutThePolicyTree() throws Exception {
        PKIXParameters params = PathPki.params(root);
        // With explicit policy required, an empty valid-policy tree becomes a failure rather than
        // a pass with no policies.
        params.setExplicitPolicyRequired(true);
        params.setInitialPolicies(Collections.singleton("1.2.3.4"));
        // anyPolicy all along: the anyPolicy leaf stands for the user's policy
        PolicyNode tree = ((PKIXCertPathValidatorResult) pkix().validate(PathPki.path(ee, ca), params))
                .getPolicyTree();
        // From the tree's root, the first child is the CA's node at depth 1 and its first child is
        // the end entity's node at depth 2.
        PolicyNode leaf = tree.getChildren().next().getChildren().next();
        assertEquals("1.2.3.4", leaf.getValidPolicy());
        assertEquals(2, leaf.getDepth());
        // a certificate policy outside the user's set leaves no policy
        X509Certificate other = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), ca, caKeys.getPrivate(), false,
                new Extension(Extension.certificatePolicies, false, new CertificatePolicies(
                        new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.5"))).getEncoded()));
        assertEquals("Policy processing failed.", failure(pkix(), PathPki.path(other, ca), params));
    }

    @Test
    public void nameConstraintsOfTheCaBindItsSubjects() throws Exception {
        // Same name and key as ca, now with a critical name-constraints extension that permits
        // only the example.com DNS subtree.
        X509Certificate constrained = PathPki.cert("CN=CA,O=Test", caKeys.getPublic(), root, rootKeys.getPrivate(),
                true, new Extension(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
                    new GeneralSubtree(new GeneralName(GeneralName.dNSName, "example.com"))}, null).getEncoded()));
        X509Certificate inside = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), constrained, caKeys.getPrivate(),
                false, dns("host.example.com"));
        X509Certificate outside = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), constrained, caKeys.getPrivate(),
                false, dns("host.example.org"));
        // No exception here means the name inside the permitted subtree passed.
        pkix().validate(PathPki.path(inside, constrained), PathPki.params(root));
        assertEquals("Certificate subject alternative name did not satisfy name constraints.",
                failure(pkix(), PathPki.path(outside, constrained), PathPki.params(root)));
    }

    @Test
    public void ipNameConstraintsPermitAddressesInTheSubnet() throws Exception {
        X509Certificate constrained = PathPki.cert("CN=CA,O=Test", caKeys.getPublic(), root, rootKeys.getPrivate(),
                true, new Extension(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
                    new GeneralSubtree(new GeneralName(GeneralName.iPAddress, "10.0.0.0/255.0.0.0"))}, null)
                        .getEncoded()));
        X509Certificate inside = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), constrained, caKeys.getPrivate(),
                false, ip("10.1.2.3"));
        X509Certificate outside = PathPki.cert("CN=EE,O=Test", eeKeys.getPublic(), constrained, caKeys.getPrivate(),
                false, ip("11.1.2.3"));
        pkix().validate(PathPki.path(inside, constrained), PathPki.params(root));
        assertEquals("Certificate subject alternative name did not satisfy name constraints.",
                failure(pkix(), PathPki.path(outside, constrained), PathPki.params(root)));
    }

    /**
     * Wraps one iPAddress name in a non-critical subject alternative name extension, ready to pass
     * to PathPki.cert.
     */
    static Extension ip(String address) throws Exception {
        return new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, address)).getEncoded());
    }

    static Extension dns(String name) throws Exception {
        return new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, name)).getEncoded());
    }

    @Test(expected = CertPathBuilderException.class)
    public void builderFailsWithoutTheIssuer() throws Exception {
        X509CertSelector target = new X509CertSelector();
        target.setSubject(ee.getSubjectX500Principal());
        PKIXBuilderParameters params = new PKIXBuilderParameters(
                Collections.singleton(new TrustAnchor(root, null)), target);
        params.setRevocationEnabled(false);
        // The store holds only the target, so there is no issuer to chain it to the root and build
        // throws.
        params.addCertStore(PathPki.store(ee));
        CertPathBuilder.getInstance("PKIX", new JsafeJCE()).build(params);
    }

    @Test
    public void suiteBValidatorsRefuseRsaChain() throws Exception {
        // The validator name is passed as the assertion message, so a failure shows which of the
        // two variants accepted the chain.
        for (String name : new String[] {"PKIXSuiteB", "PKIXSuiteBTLS"}) {
            assertEquals(name, "SuiteB compliance checks failed.", failure(
                    CertPathValidator.getInstance(name, new JsafeJCE()), PathPki.path(ee, ca), PathPki.params(root)));
        }
    }
}
