package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.interfaces.ECPublicKey;

/**
 * This class encapsulates a set of utility methods that can be used in
 * conjunction with the other Suite B classes in the package to perform Suite B
 * certificate chain validation.
 */
public class SuiteBValidator
{
    /**
     * Determines whether a Suite B key pair is valid by checking that both
     * key parameters are ECPublicKey instances and that the Base Point Order
     * of the other key is not less than that of the first key.
     * 
     * @param singedWith
     *            the private key's corresponding public key
     * @param other
     *            the other party's public key
     * @return {@code true} if the key pair is valid for a Suite B key agreement
     *         scheme; {@code false} otherwise
     * @throws InvalidKeyException
     *             if the supplied public keys are not EC public key instances
     */
    public static boolean isSuiteBKeyPairValid(
        PublicKey singedWith,
        PublicKey other)
        throws InvalidKeyException
    {
        // No other key means nothing to compare, so the pair is accepted.
        if (other == null) {
            return true;
        }

        if ((singedWith instanceof ECPublicKey) &&
                (other instanceof ECPublicKey)) {
            // BigInteger.compareTo returns -1, 0 or 1, so this tests that the other key's order is
            // not smaller. A P-384 key against a P-256 signer passes; the reverse fails.
            return !(((ECPublicKey) other).getParams().getOrder()
                .compareTo(((ECPublicKey) singedWith).getParams().getOrder()) == -1);
        } else {
            // A non-EC key on either side throws rather than returning false.
            throw new InvalidKeyException("Unsupported Public Key for Suite B");
        }
    }

    /**
     * Determines whether or not the specified certificate is signed with a
     * Suite B algorithm.
     * 
     * @param singedWith
     *            the private key's corresponding public key
     * @param cert
     *            a device signature certificate to be tested for Suite B
     *            validity
     * @return {@code true} if the certificate is signed with a Suite B
     *         algorithm; {@code false} otherwise
     * @throws InvalidKeyException
     *             declared for callers
     */
    public static boolean isSuiteBSignedBy(
        DeviceCertificate cert,
        PublicKey singedWith)
        throws InvalidKeyException
    {
        // The signature OID of the certificate is resolved through the registry, then judged by
        // the same curve and algorithm pairing as isSuiteBKeyAlgorithm.
        return isSuiteBKeyAlgorithm(
            OidRegistry.lookup(
                OidRegistry.ALGORITHMS,
                cert.getSigAlgOID()), singedWith);
    }

    /**
     * Determines whether or not the specified CRL is signed with a Suite B
     * algorithm.
     * 
     * @param crl
     *            a CRL to be tested for Suite B validity
     * @param singedWith
     *            the private key's corresponding public key
     * @return {@code true} if the CRL is signed with a Suite B algorithm;
     *         {@code false} otherwise
     */
    public static boolean isSuiteBCrlSignedBy(
        X509CRL crl,
        PublicKey singedWith)
    {
        return isSuiteBKeyAlgorithm(
            OidRegistry.lookup(
                OidRegistry.ALGORITHMS,
                crl.getSigAlgOID()), singedWith);
    }

    /**
     * Determines whether a key meets the requirements of Suite B for the given
     * signing algorithm: ECDSA with SHA-256 requires the P-256 curve and ECDSA
     * with SHA-384 requires the P-384 curve.
     * 
     * @param sigAlg
     *            the signing algorithm's object identifier
     * @param key
     *            the public key; if {@code null}, only the signing algorithm
     *            is checked
     * @return {@code true} if the key's named curve matches {@code sigAlg};
     *         {@code false} otherwise
     */
    public static boolean isSuiteBKeyAlgorithm(
        Oid sigAlg,
        PublicKey key)
    {
        // Without a key only the algorithm matters: ECDSA with SHA-256 or with SHA-384.
        if (key == null) {
            return Oid.ecdsaSha256Sig.equals(sigAlg) ||
                   Oid.ecdsaSha384Sig.equals(sigAlg);
        }

        try {
            // The encoded public key is parsed as SubjectPublicKeyInfo so the named-curve
            // parameter can be read.
            byte[] pubKey = key.getEncoded();
            DerValue pk =
                Asn1Codec.decode("SubjectPublicKeyInfo", pubKey, 0);

            DerValue algId = pk.get("algorithm");
            OctetStringValue algParams = (OctetStringValue) algId.get("parameters");

            // tag 5 is an ASN.1 NULL, i.e. no named curve
            if (algParams != null && algParams.getType().getTag() != 5) {
                // Only the named-curve form is accepted: the parameters must decode as an object
                // identifier.
                byte[] namedCurveBytes = algParams.getEncoded();
                ObjectIdentifier namedCurve =
                    (ObjectIdentifier) Asn1Codec.decode(
                        Asn1OidType.OBJECT_IDENTIFIER, namedCurveBytes, 0);

                // ECDSA with SHA-256 requires P-256 and ECDSA with SHA-384 requires P-384. A
                // mismatched pair, such as SHA-384 with a P-256 key, fails, and so does any other
                // algorithm.
                if (Oid.ecdsaSha256Sig.equals(sigAlg)) {
                    return namedCurve.equals(Oid.prime256v1Curve.getValue());
                } else if (Oid.ecdsaSha384Sig.equals(sigAlg)) {
                    return namedCurve.equals(Oid.curveP384.getValue());
                } else {
                    return false;
                }
            } else {
                // Absent or NULL parameters, as with a non-EC key, never match a curve.
                return false;
            }
        } catch (Asn1Exception e) {
            // A decoding failure counts as not Suite B rather than propagating.
            return false;
        }

    }

    /**
     * Determines if a device certificate has an Elliptic Curve key on a Suite
     * B curve.
     * 
     * @param cert
     *            the certificate to test
     * @return {@code true} if the certificate contains such an Elliptic Curve
     *         key; {@code false} otherwise
     */
    public static boolean isEcKeyCertificate(DeviceCertificate cert)
    {
        // Only P-256 and P-384 count here; P-521, which CertProfileValidator accepts, does not.
        String algName = DeviceCertificate.CertificateAccessor.getAlgorithmName(cert);
        byte[] algParams = DeviceCertificate.CertificateAccessor.getAlgorithmParameters(cert);

        if ("EC".equals(algName) && algParams != null) {
            try {
                ObjectIdentifier namedCurveFromCert =
                        (ObjectIdentifier) Asn1Codec.decode(
                            Asn1OidType.OBJECT_IDENTIFIER, algParams, 0);

                return (namedCurveFromCert.equals(
                    Oid.prime256v1Curve.getValue()) || namedCurveFromCert.equals(
                    Oid.curveP384.getValue()));
            }
            catch (Asn1Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Determines whether a certificate has Unique ID fields.
     * 
     * @param cert
     *            the certificate to test
     * @return {@code true} if both Unique ID fields are {@code null};
     *         {@code false} otherwise.
     */
    public static boolean hasNoUniqueIds(DeviceCertificate cert)
    {
        return (cert.getIssuerUniqueID() == null && cert.getSubjectUniqueID() == null);
    }

    /**
     * Ensures that a certificate is in X.509 v3 format.
     * 
     * @param cert
     *            the certificate to test
     * @return {@code true} if the certificate is in X.509 v3 format;
     *         {@code false} otherwise
     */
    public static boolean isVersion3Certificate(DeviceCertificate cert)
    {
        return (cert.getVersion() == 3);
    }

    /**
     * Ensures that a CRL is in X.509 v1 format.
     * 
     * @param crl
     *            the CRL to test
     * @return {@code true} if the CRL is in X.509 v1 format;
     *         {@code false} otherwise
     */
    public static boolean isVersion1Crl(X509CRL crl)
    {
        return (crl.getVersion() == 1);
    }

    /**
     * Determines whether the specified certificate is valid with respect to the
     * Suite B standard. Self-signed CA certificates, other CA certificates and
     * non-CA certificates are each checked against their own profile.
     * 
     * @param cert
     *            The certificate to check for Suite B compliance.
     * @return Whether the certificate should be considered Suite B.
     */
    public static boolean isSuiteBCertificate(X509Certificate cert)
    {
        // Routing goes by the checks each method performs, not by its name. A self-signed CA needs
        // no path length limit, another CA gets the CA checks, and a non-CA gets the end-entity
        // checks. isSuiteBRootProfile is not reached from here.
        if (!KeyEncryptionUtil.isSupportedCertificate(cert)) {
            return false;
        }

        /*
         * Pick the profile by the kind of certificate.
         */
        if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) &&
            KeyEncryptionUtil.isCa(cert)) {
            return isSuiteBLeafProfile(cert);
        } else if (KeyEncryptionUtil.isCa(cert)) {
            return isSuiteBCaProfile(cert);
        } else {
            return isSuiteBIntermediateProfile(cert);
        }
    }

    /**
     * Determines whether the specified CRL contains the minimal CRL extensions.
     * 
     * @param crl
     *            the CRL to check for Suite B compliance
     * @return {@code true} if the CRL contains Suite B extensions; {@code false}
     *         otherwise
     */
    public static boolean isSuiteBCrl(X509CRL crl)
    {
        // All three must hold, and hasKeyIdentifier additionally needs a key identifier inside the
        // Authority Key Identifier.
        return (KeyEncryptionUtil.isNonCritical(crl, Oid.authorityKeyId) &&
                hasKeyIdentifier(crl) &&
                KeyEncryptionUtil.isNonCritical(crl, Oid.crlNumber));
    }

    /**
     * Checks the profile used for self-signed CA certificates:
     * <p>
     * <li>Subject Key Identifier extension is non-critical
     * <li>Key Usage extension is critical
     * <li>The Certificate Signing and CRL Signing usage flags are set
     * <li>Basic Constraints extension is critical
     * <li>Cert is marked as a CA
     * <li>The Basic Constraints path length equals Integer.MAX_VALUE
     * 
     * @param cert
     *            The certificate in question.
     * @return {@code true} if the certificate meets these requirements.
     */
    static boolean isSuiteBLeafProfile(X509Certificate cert)
    {
        // getBasicConstraints returns Integer.MAX_VALUE for a CA with no path length constraint,
        // so any explicit pathLenConstraint fails this profile.
        return (KeyEncryptionUtil.isNonCritical(cert, Oid.subjectKeyId) &&
                KeyEncryptionUtil.isCritical(cert, Oid.keyUsage) &&
                hasCertSignAndCrlSign(cert) &&
                KeyEncryptionUtil.isCritical(cert, Oid.basicConstraints) &&
                KeyEncryptionUtil.isCa(cert) && cert.getBasicConstraints() == Integer.MAX_VALUE);

    }

    /**
     * Tests for certificate validity as a Suite B Certification Authority (CA)
     * certificate that is not self-signed. This method checks the following
     * criteria:
     * <p>
     * <li>Authority Key Identifier extension is non-critical
     * <li>Authority Key Identifier extension includes a key identifier
     * <li>Subject Key Identifier extension is non-critical
     * <li>Key Usage extension is critical
     * <li>The Certificate Signing and CRL Signing usage flags are set
     * <li>Basic Constraints extension is critical
     * <li>Cert is marked as a CA through the Basic Constraints extension
     * <li>The Certificate Policies extension is non-critical and all of its
     * policies are valid.
     * 
     * @param cert
     *            The certificate to check for Suite B compliance
     * @return {@code true} if the certificate meets these requirements;
     *         {@code false} otherwise
     */
    static boolean isSuiteBCaProfile(X509Certificate cert)
    {
        // Unlike the self-signed profile, this one needs an Authority Key Identifier and valid
        // policies but sets no path length requirement.
        return KeyEncryptionUtil.isNonCritical(cert, Oid.authorityKeyId) &&
               hasKeyIdentifier(cert) && KeyEncryptionUtil.isNonCritical(cert, Oid.subjectKeyId) &&
               KeyEncryptionUtil.isCritical(cert, Oid.keyUsage) &&
               hasCertSignAndCrlSign(cert) &&
               KeyEncryptionUtil.isCritical(cert, Oid.basicConstraints) &&
               KeyEncryptionUtil.isCa(cert) &&
               KeyEncryptionUtil.isNonCritical(cert, Oid.certificatePolicies) &&
               hasValidPolicies(cert);
    }

    /**
     * Tests for certificate validity as a Suite B Certification Authority (CA)
     * certificate. This method checks the following criteria:
     * <p>
     * <li>Authority Key Identifier extension is non-critical
     * <li>Authority Key Identifier extension includes a key identifier
     * <li>Subject Key Identifier extension is non-critical
     * <li>Key Usage extension is critical
     * <li>The Certificate Signing and CRL Signing usage flags are set
     * <li>Basic Constraints extension is critical
     * <li>Cert is marked as a CA through the Basic Constraints extension
     * <li>The Basic Constraints path length equals Integer.MAX_VALUE
     * <li>The Certificate Policies extension is non-critical and all of its
     * policies are valid.
     * 
     * @param cert
     *            The certificate to check for Suite B compliance
     * @return {@code true} if the certificate meets these requirements.
     */
    static boolean isSuiteBRootProfile(X509Certificate cert)
    {

        // Same checks as isSuiteBCaProfile, plus the unlimited path length of the self-signed
        // profile.
        return (KeyEncryptionUtil.isNonCritical(cert, Oid.authorityKeyId) &&
                hasKeyIdentifier(cert) &&
                KeyEncryptionUtil.isNonCritical(cert, Oid.subjectKeyId) &&
                KeyEncryptionUtil.isCritical(cert, Oid.keyUsage) &&
                hasCertSignAndCrlSign(cert) &&
                KeyEncryptionUtil.isCritical(cert, Oid.basicConstraints) &&
                KeyEncryptionUtil.isCa(cert) && cert.getBasicConstraints() == Integer.MAX_VALUE &&
                KeyEncryptionUtil.isNonCritical(cert, Oid.certificatePolicies) && hasValidPolicies(cert));
    }

    /**
     * Tests for certificate validity as a Suite B certificate that is not a
     * CA. This method checks the following criteria:
     * <p>
     * <li>Authority Key Identifier extension is non-critical
     * <li>Authority Key Identifier extension includes a key identifier
     * <li>Key Usage extension is critical
     * <li>Digital Signature or Key Agreement usage flags are set
     * <li>Certificate Policies extension is non-critical
     * <li>All Certificate Policies are valid
     * <li>The subject X.500 name is empty and the Subject Alternative Name
     * extension is critical, OR the subject is not empty and a present Subject
     * Alternative Name extension is non-critical.
     * 
     * @param cert
     *            The certificate to check for Suite B Profile compliance.
     * @return {@code true} if the certificate meets these requirements.
     */
    static boolean isSuiteBIntermediateProfile(X509Certificate cert)
    {
        // No CA flag or Basic Constraints check here; key usage needs Digital Signature or Key
        // Agreement instead of the signing bits.
        return (KeyEncryptionUtil.isNonCritical(cert, Oid.authorityKeyId) &&
                hasKeyIdentifier(cert) &&
                KeyEncryptionUtil.isCritical(cert, Oid.keyUsage) &&
                hasDigitalSignatureOrKeyAgreement(cert) &&
                KeyEncryptionUtil.isNonCritical(cert, Oid.certificatePolicies) && hasValidPolicies(cert) &&
                hasConsistentSubject(cert));
    }

    /**
     * Tests whether a certificate has an Authority Key Identifier extension
     * that contains a key identifier.
     * 
     * @param ext
     *            The certificate to test for a non-null Authority Key
     *            Identifier extension with a non-null key identifier field
     * @return {@code true} if the certificate has an Authority Key Identifier
     *         extension that includes a key identifier
     */
    static boolean hasKeyIdentifier(X509Extension ext)
    {
        DerValue akiDer = KeyEncryptionUtil.getExtension(ext, Oid.authorityKeyId);
        if (akiDer != null) {
            // An absent extension, or one without a keyIdentifier, fails.
            return (OctetString) akiDer.get("keyIdentifier") != null;
        }
        return false;
    }

    /**
     * Tests whether all entries of a certificate's Certificate Policies
     * extension are valid. A valid policy has a policy identifier and no
     * Policy Qualifiers field.
     * 
     * @param cert
     *            The certificate to test for valid policies. If it contains
     *            an invalid policy, or if its Certificate Policies extension
     *            is not present, this method returns {@code false}
     * @return {@code true} if all policies of the certificate are valid
     */
    static boolean hasValidPolicies(X509Certificate cert)
    {
        DerValue certPolicies =
            KeyEncryptionUtil.getExtension(cert, Oid.certificatePolicies);
        // An absent extension fails. A present but empty one passes, since the loop never runs.
        // Any entry with qualifiers fails.
        if (certPolicies != null) {
            for (int i = 0; i < certPolicies.size(); i++) {
                DerValue policyInfo = certPolicies.get(i);
                String id = policyInfo.get("policyIdentifier").toString();
                DerValue qualifiers = policyInfo.get("policyQualifiers");
                if (id == null || qualifiers != null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Tests whether the certificate is marked with the <em>Certificate
     * Signing</em> and <em>CRL Signing</em> usage flags.
     * 
     * @param cert
     *            The certificate to check for legitimate key usage extension
     *            containing the <em>Certificate Signing</em> and <em>CRL
     *            Signing</em> flags
     * @return {@code true} if the Certificate Signing and CRL Signing flags are
     *         set in the certificate's Key Usage extension
     */
    static boolean hasCertSignAndCrlSign(X509Certificate cert)
    {
        boolean[] k = cert.getKeyUsage();
        if (k != null) {
            // The length guard keeps index 6 within the array; bit 5 is keyCertSign and bit 6 is
            // cRLSign.
            return (k.length >= 7 && k[5] && k[6]);
        }
        return false;
    }

    /**
     * Tests whether the certificate is marked with the <em>Digital
     * Signature</em> or <em>Key Agreement</em> usage flags.
     * 
     * @param cert
     *            The certificate to check for legitimate key usage extension
     *            containing the <em>Digital Signature</em> or <em>Key
     *            Agreement</em> flags
     * @return {@code true} if the Digital Signature or Key Agreement flags are
     *         set in the certificate's Key Usage extension
     */
    static boolean hasDigitalSignatureOrKeyAgreement(X509Certificate cert)
    {
        boolean[] k = cert.getKeyUsage();
        if (k != null) {
            // Bit 0 is digitalSignature and bit 4 is keyAgreement; the length guard covers index
            // 4.
            return (k.length >= 5 && (k[0] || k[4]));
        }

        return false;
    }

    /**
     * Tests whether a certificate has a consistent subject.
     * <p>
     * If the subject is empty, the Subject Alternative Name extension must be
     * critical. Otherwise, if the Subject Alternative Name extension is
     * present, it must be non-critical; if it is absent, this method returns
     * {@code true}.
     * 
     * @param cert
     *            The certificate to test for a consistent subject name
     * @return {@code true} if the subject name and Subject Alternative Name
     *         extension meet these requirements
     */
    static boolean hasConsistentSubject(X509Certificate cert)
    {
        // An empty subject name renders as the empty string. The subject alternative name then
        // carries the identity and must be critical.
        if (cert.getSubjectX500Principal().getName().equals("")) {
            return KeyEncryptionUtil.isCritical(cert, Oid.subjectAltName);
        } else {
            if (cert.getExtensionValue(
                Oid.subjectAltName.toString()) != null) {
                return KeyEncryptionUtil.isNonCritical(cert, Oid.subjectAltName);
            }
        }
        return true;
    }

}
