package com.rsa.cryptoj.cms;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * This class is responsible for performing the entire validation for various
 * profiles.
 * 
 * The term <em>intermediate certificate</em> is used and defined in this class
 * to mean any certificate except for the end entity and roots.
 */
public class CertProfileValidator
{

    /**
     * The date of November 1st, 2006.
     */
    private static final Date profileStartDate =
        new GregorianCalendar(2006, 10, 1).getTime();

    /**
     * The date of January 1st, 2011.
     */
    private static final Date profileCutoffDate =
        new GregorianCalendar(2011, 0, 1).getTime();

    /**
     * Accepted business category value, clause 5.(b).
     */
    private static final String clause5bText = "V1.0, Clause 5.(b)";

    /**
     * Accepted business category value, clause 5.(c).
     */
    private static final String clause5cText = "V1.0, Clause 5.(c)";

    /**
     * Accepted business category value, clause 5.(d).
     */
    private static final String clause5dText = "V1.0, Clause 5.(d)";

    /**
     * Accepted business category value, clause 5.(e).
     */
    private static final String clause5eText = "V1.0, Clause 5.(e)";

    /**
     * The smaller accepted minimum RSA modulus length in bits.
     */
    private static final int RSA_1024_BITS = 1024;

    /**
     * The larger accepted minimum RSA modulus length in bits.
     */
    private static final int RSA_2048_BITS = 2048;

    /**
     * 0. This is a self-signed certificate.
     */
    static final int MODE_ROOT = 0;

    /**
     * 1. This is an intermediate CA certificate.
     */
    private static final int MODE_INTERMEDIATE = 1;

    /**
     * 2. This is an end-entity certificate.
     */
    private static final int MODE_LEAF = 2;

    /**
     * Mappings of algorithm OIDs to digest algorithm names.
     */
    private static final Map<String, String> digestByOid =
        new HashMap<String, String>();

    /**
     * Digest names accepted for intermediate and end-entity certificates.
     */
    private static final List<String> sha2DigestNames =
        new ArrayList<String>();

    /**
     * Digest names accepted for self-signed root certificates.
     */
    private static final List<String> allowedDigestNames =
        new ArrayList<String>();

    static {
        // Keys are the dotted OID strings that getSigAlgOID returns. A signature OID missing from
        // this map gives a null digest, which isAllowedSignatureDigest rejects in every mode.
        // Several signature OIDs share one digest name, so the two lists below only need digest
        // names.
        digestByOid.put(Oid.md5WithRsa.toString(), "MD5");
        digestByOid.put(Oid.sha1WithRsa.toString(), "SHA1");
        digestByOid.put(Oid.sha1WithRsaOiw.toString(), "SHA1");
        digestByOid.put(Oid.sha256WithRsa.toString(), "SHA256");
        digestByOid.put(Oid.sha384WithRsa.toString(), "SHA384");
        digestByOid.put(Oid.sha512WithRsa.toString(), "SHA512");
        digestByOid.put(Oid.dsaSha1Sig.toString(), "SHA1");
        digestByOid.put(Oid.dsaSha1SigOiw.toString(), "SHA1");
        digestByOid.put(Oid.ecdsaSha1Alg.toString(), "SHA1");
        digestByOid.put(Oid.ecdsaSha256Sig.toString(), "SHA256");
        digestByOid.put(Oid.ecdsaSha384Sig.toString(), "SHA384");
        digestByOid.put(Oid.ecdsaSha512Sig.toString(), "SHA512");
        // The set accepted for intermediate and end-entity certificates: SHA1 plus the three SHA-2
        // sizes.
        sha2DigestNames.add("SHA1");
        sha2DigestNames.add("SHA256");
        sha2DigestNames.add("SHA384");
        sha2DigestNames.add("SHA512");
        // Roots accept everything the other modes accept, plus MD5. addAll keeps the two lists in
        // step, so a name added to the list above is accepted for roots too.
        allowedDigestNames.add("MD5");
        allowedDigestNames.addAll(sha2DigestNames);
    }


    /**
     * Returns whether a certificate is compliant to the profile.
     * 
     * @param cert
     *            A certificate.
     * @param certPolicies
     *            A list of allowable certificate policies.
     * @param validatorFlags
     *            Configuration mask for advanced users who want completely
     *            compliant certificates to verify.
     * @return true if the certificate is compliant to the profile.
     */
    public static boolean isCompliant(
        X509Certificate cert,
        List<String> certPolicies,
        int validatorFlags)
    {
        // Unsupported certificates fail before a mode is chosen. Order decides the mode:
        // self-issued and CA gives root, CA only gives intermediate, and anything else, including
        // a self-issued non-CA, goes to the leaf checks.
        if (!KeyEncryptionUtil.isSupportedCertificate(cert)) {
            return false;
        }

        /*
         * Determine what type of certificate this is. Checks are performed
         * differently depending on if the certificate if a self-signed root, an
         * intermediate CA certificate, or a server certificate.
         */
        if (cert.getIssuerX500Principal()
                    .equals(cert.getSubjectX500Principal()) &&
            KeyEncryptionUtil.isCa(cert)) {
            /*
             * The certificate is self-signed.
             */
            return checkSelfSignedRoot(cert, validatorFlags);
        } else if (KeyEncryptionUtil.isCa(cert)) {
            /*
             * The certificate is an intermediate certificate.
             */
            return checkIntermediate(cert, validatorFlags);
        } else {
            /*
             * The certificate should be an end-entity server certificate.
             */
            return checkLeaf(cert, certPolicies, validatorFlags);
        }
    }

    /**
     * Returns the version code of this validator.
     * 
     * @return the version code.
     */
    public static int getVersionCode()
    {
        return 31;
    }

    /**
     * Returns whether a self-signed certificate is compliant to the profile.
     * <p>
     * A return value of {@code false} has no impact on the signature validity
     * of the certificate. This method simply checks the profile attributes of
     * the certificate.
     * 
     * @param cert
     *            An X.509 certificate.
     * @param validatorFlags
     *            Configuration mask for advanced users who want completely
     *            compliant certificates to verify.
     * @return true if the certificate is compliant to the profile.
     */
    public static boolean isCompliantSelfSigned(
        X509Certificate cert,
        int validatorFlags)
    {
        /*
         * The certificate must be issued by the subject.
         */
        if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
            // Only issuer and subject equality is tested here; unlike isCompliant, no CA flag is
            // required before the root rules run. isPreCutoffCompliant still demands one for v3
            // certificates from the start date on.
            return false;
        }

        return checkSelfSignedRoot(cert, validatorFlags);
    }

    /**
     * Checks a standard root certificate.
     * 
     * @param cert
     *            This is a self-signed certificate.
     * @param validatorFlags
     * @return true if this is an acceptable root.
     */
    private static boolean checkSelfSignedRoot(
        X509Certificate cert,
        int validatorFlags)
    {
        // The && short-circuits, so isKeySizeCompliant, which casts the certificate to
        // DeviceCertificate, is reached only after the profile and digest checks pass.
        return isSelfSignedRootProfile(cert) &&
               isAllowedSignatureDigest(cert, MODE_ROOT) &&
               isKeySizeCompliant(cert, MODE_ROOT, validatorFlags);
    }

    /**
     * Checks a CA certificate that is not self-signed.
     * 
     * @param cert
     *            An intermediate CA certificate.
     * @param validatorFlags
     * @return true if this is an acceptable intermediate certificate.
     */
    static boolean checkIntermediate(
        X509Certificate cert,
        int validatorFlags)
    {
        // The CA extensions come first. Their key usage rule depends on validator flag 2, and they
        // reuse the Basic Constraints rule applied to roots.
        return checkCaExtensions(cert, validatorFlags) &&
            isAllowedSignatureDigest(cert, MODE_INTERMEDIATE) &&
            isKeySizeCompliant(cert, MODE_INTERMEDIATE, validatorFlags);
    }

    /**
     * Checks an end-entity certificate.
     * 
     * @param cert
     *            An end-entity certificate.
     * @param certPolicies
     *            A list of allowable certificate policies.
     * @param validatorFlags
     * @return true if this is an acceptable end-entity certificate.
     */
    static boolean checkLeaf(
        X509Certificate cert,
        List<String> certPolicies,
        int validatorFlags)
    {
        // certPolicies must be non-null once the certificate carries a policies extension with
        // entries, because hasAllowedPolicy calls contains on it.
        return checkSubjectName(cert, validatorFlags) &&
               checkPolicies(cert, certPolicies) &&
               isAllowedSignatureDigest(cert, MODE_LEAF) &&
               isKeySizeCompliant(cert, MODE_LEAF, validatorFlags);
    }

    /**
     * Verifies the subject name format and attributes of the certificate.
     * 
     * This method ensures that the subject name of the certificate has an
     * Organization component and a Common Name or a Subject Alt Name, along
     * with the other required name attributes, and that the validity period
     * is not too long.
     * 
     * @param cert
     *            The certificate that we are validating.
     * @param validatorFlags
     *            Advanced configuration flags for fine grained control.
     * @return true if the subject name has all of the required attributes and
     *         is in the correct format.
     */
    static boolean checkSubjectName(
        X509Certificate cert,
        int validatorFlags)
    {
        // Every listed attribute is required. Either a Common Name or a Subject Alt Name extension
        // meets the name requirement. Business Category may be absent only under validator flag 1,
        // and the 27-month validity check runs last.
        X500Principal sub = cert.getSubjectX500Principal();
        return KeyEncryptionUtil.hasAttribute(sub, Oid.organizationNameAlt) &&
               (KeyEncryptionUtil.hasAttribute(sub, Oid.commonNameAlt) ||
                KeyEncryptionUtil.hasExtension(cert, Oid.subjectAltName))&&
               checkDirectoryString(sub, validatorFlags) &&
               hasRequiredNameAttributes(sub) &&
               KeyEncryptionUtil.hasAttribute(sub, Oid.serialNumberAlt) &&
               KeyEncryptionUtil.hasAttribute(sub, Oid.localityNameAlt) &&
               KeyEncryptionUtil.hasAttribute(sub, Oid.stateNameAlt) &&
               KeyEncryptionUtil.hasAttribute(sub, Oid.countryNameAlt) &&
               isShortValidityPeriod(cert);
    }

    /**
     * Verifies that the Certificate Policies extension of the certificate has
     * at least one allowable CA policy.
     * 
     * @param cert
     *            The certificate that we are validating.
     * @param certPolicies
     *            A list of allowable certificate policies.
     * @return true if the certificate asserts a policy that is listed as an
     *         allowed policy.
     */
    static boolean checkPolicies(
        X509Certificate cert,
        List<String> certPolicies)
    {
        /*
         * The certificate does not have a certificates policies extension.
         */
        if (!KeyEncryptionUtil.hasExtension(cert, Oid.certificatePolicies)) {
            // This presence check must stay ahead of hasAllowedPolicy, which calls size() on the
            // decoded extension without a null check.
            return false;
        }

        /*
         * The certificates policies extension does not assert an allowable
         * policy.
         */
        if (!hasAllowedPolicy(cert, certPolicies)) {
            return false;
        }

        /*
         * The certificate does not have a non-critical CRL distribution
         * points or OCSP access extension, or one of them is critical.
         */
        if (!hasCaPolicyExtension(cert)) {
            return false;
        }

        return true;
    }

    /**
     * Determines if a CA cert is CA compliant.
     * 
     * @param cert
     * @return true if this CA cert has the required extensions.
     */
    static boolean checkCaExtensions(
        X509Certificate cert,
        int validatorFlags)
    {
        // CRL Distribution Points must satisfy isNonCritical, while for OCSP only a critical
        // extension is ruled out. checkPolicyConstraintFlag returns true on every path, so it
        // never decides the result.
        return checkPolicyConstraintFlag(cert, validatorFlags) &&
               KeyEncryptionUtil.isNonCritical(cert, Oid.crlDistributionPoints) &&
               !KeyEncryptionUtil.isCritical(cert, Oid.authorityInfoAccess) &&
               isPreCutoffCompliant(cert) &&
               checkPolicyMappingFlag(cert, validatorFlags) &&
               checkKeyUsageMode(cert, validatorFlags);
    }

    /**
     * Returns whether a self-signed certificate matches the profile of a
     * self-signed root.
     * <p>
     * A return value of {@code false} flags the root as a non-standard root. It
     * does not have any effect on the signature of the certificate.
     * 
     * @param cert
     *            A self-signed X.509 certificate.
     * @return {@code true} if the certificate was created according to the
     *         profile or if it was created before the profile start date.
     */
    static boolean isSelfSignedRootProfile(X509Certificate cert)
    {
        // Both rules are waived for certificates that are not v3 or whose notBefore precedes the
        // profile start date.
        return isPreCutoffCompliant(cert) && hasSigningKeyUsage(cert);
    }

    /**
     * Returns whether a certificate's Key Usage allows only certificate
     * signing and CRL signing. What differentiates this method from
     * {@link CertProfileValidator#hasSigningKeyUsage(X509Certificate)} is that
     * all other Key Usage bits must be clear.
     * 
     * @param cert
     *            An X509 Certificate.
     * @return true if the Key Usage Flags meet root certificate requirements;
     *         false otherwise.
     */
    static boolean hasRootKeyUsage(X509Certificate cert)
    {
        boolean[] k = cert.getKeyUsage();
        if (k != null) {
            // Indices follow the KeyUsage bit order: 5 is keyCertSign and 6 is cRLSign, and bits
            // 0-4, 7 and 8 must all be clear. Reading k[8] assumes the array has at least nine
            // entries. A certificate without Key Usage fails.
            return (!k[0] && !k[1] && !k[2] && !k[3] && !k[4] && k[5] && k[6] &&
                    !k[7] && !k[8]);
        } else {
            return false;
        }
    }

    /**
     * Returns whether a certificate can act as a signing certificate (i.e., can
     * sign both other certificates and CRLs).
     * <p>
     * Check the certificate version and the certificate creation date. If this
     * is a version 3 certificate created on or after the profile start date,
     * the Key Usage extension must contain the KeyCert and CRLSign flags.
     * 
     * @param cert
     *            An X509 Certificate.
     * @return true if the Key Usage Flags meet root certificate requirements;
     *         false otherwise.
     */
    private static boolean hasSigningKeyUsage(X509Certificate cert)
    {
        /*
         * Certificates that are not version 3 or were created before the
         * profile start date are not checked.
         */
        if (cert.getVersion() != 3 ||
            profileStartDate.compareTo(cert.getNotBefore()) > 0) {
            // The calendar month is zero-based, so the start date is November 1, 2006, in the
            // default time zone. A notBefore of October 31, 2006 is exempt; one at midnight on
            // November 1 is checked.
            return true;
        }

        boolean[] k = cert.getKeyUsage();
        if (k != null) {
            // Only keyCertSign (5) and cRLSign (6) are required here; other bits may also be set,
            // unlike in hasRootKeyUsage. A checked certificate without Key Usage fails.
            return (k[5] && k[6]);
        } else {
            return false;
        }
    }

    /**
     * Returns whether a certificate meets the Basic Constraints requirements,
     * which apply only to version 3 certificates created on or after the
     * profile start date.
     * 
     * @param cert
     *            An X509 Certificate.
     * @return true if the certificate is exempt or is a CA with a critical
     *         Basic Constraints extension; false otherwise.
     */
    static boolean isPreCutoffCompliant(X509Certificate cert)
    {
        /*
         * Certificates that are not version 3 or were created before the
         * November 1st, 2006 start date are not checked.
         */
        if (cert.getVersion() != 3 ||
            profileStartDate.compareTo(cert.getNotBefore()) > 0) {
            // Same exemption as hasSigningKeyUsage. A notBefore exactly on the start date is
            // checked, not exempt.
            return true;
        }

        /*
         * The certificate must be a CA with a critical Basic Constraints
         * extension.
         */
        return KeyEncryptionUtil.isCa(cert) &&
               KeyEncryptionUtil.isCritical(cert, Oid.basicConstraints);
    }

    /**
     * Returns whether a certificate has an allowed policy.
     * 
     * @param cert
     *            An X509 Certificate.
     * @param certPolicies
     *            A list of allowable certificate policies.
     * @return true if this certificate policies extension with an allowed
     *         policy.
     */
    static boolean hasAllowedPolicy(
        X509Certificate cert,
        List<String> certPolicies)
    {
        /*
         * Decode the certificate policies extension.
         */
        DerValue certPoliciesValue = KeyEncryptionUtil.getExtension(
            cert, Oid.certificatePolicies);

        // Each entry is a PolicyInformation, and the first whose policyIdentifier string is in
        // certPolicies wins. Entries in certPolicies must use the same string form as toString()
        // here. An empty extension or an empty list gives false.
        for (int i = 0; i < certPoliciesValue.size(); i++) {
            if (certPolicies.contains(certPoliciesValue.get(i)
                .get("policyIdentifier").toString())) {

                /*
                 * At least one of the policies listed in the certificate policy
                 * extension matches the list of allowable policies.
                 */
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the certificate has a non-critical CRL Distribution Points
     * or OCSP access extension, and that neither of them is critical.
     * 
     * @param cert
     *            An X509 Certificate.
     * @return true if the CRL Distribution Points and OCSP extensions meet
     *         these requirements.
     */
    static boolean hasCaPolicyExtension(X509Certificate cert)
    {
        // At least one of the two must be present and non-critical, and neither may be critical.
        // For example, a non-critical CRL DP paired with a critical OCSP extension fails.
        return (KeyEncryptionUtil.isNonCritical(cert, Oid.crlDistributionPoints) ||
                KeyEncryptionUtil.isNonCritical(cert, Oid.authorityInfoAccess)) &&
               !KeyEncryptionUtil.isCritical(cert, Oid.crlDistributionPoints) &&
               !KeyEncryptionUtil.isCritical(cert, Oid.authorityInfoAccess);
    }

    /**
     * Verifies that a certificate has a 27 month maximum validity period. In
     * other words, the end of the validity period must not be later than 27
     * months after its beginning.
     * 
     * @param cert
     *            An X509 Certificate.
     * @return true if the validity period is at most 27 months.
     */
    static boolean isShortValidityPeriod(X509Certificate cert)
    {
        // Month arithmetic clamps the day. A notBefore of January 31, 2010 gives a limit of April
        // 30, 2012. A notAfter exactly equal to the limit passes, since only after() fails.
        Calendar cal = new GregorianCalendar();
        cal.setTime(cert.getNotBefore());
        cal.add(Calendar.MONTH, 27); // add 27 months (27 months max)
        Date maxDate = cal.getTime();
        Date exprDate = cert.getNotAfter();
        if (exprDate.after(maxDate)) {
            return false;
        }

        return true;
    }

    /**
     * Accepts only certificates with a digest algorithm in the set {SHA1,
     * SHA256, SHA384, SHA512} for intermediate and server certificates, and
     * additionally accepts MD5 for the root certificate.
     * 
     * @param cert
     *            X509 Certificate
     * @param mode
     * @return true if the certificate has a acceptable signature digest,
     *         otherwise return false.
     */
    static boolean isAllowedSignatureDigest(X509Certificate cert, int mode)
    {
        // An unknown signature OID leaves digest null and the result false in every mode.
        boolean found = false;
        String sigOid = cert.getSigAlgOID();
        String digest = digestByOid.get(sigOid);

        if (digest != null) {
            // Any mode other than MODE_ROOT, including an unrecognized value, gets the narrower
            // list without MD5.
            switch (mode) {
                case MODE_ROOT:
                    found = allowedDigestNames.contains(digest);
                    break;
                default:
                    found = sha2DigestNames.contains(digest);
                    break;
            }
        }

        return found;
    }

    /**
     * Returns whether a certificate is key compliant by examining the algorithm
     * and checking the key size.
     * 
     * @param cert
     *            A classical X509 Certificate.
     * @param mode
     *            Certificate signature mode.
     * @param validatorFlags
     * @return true if the certificate is key compliant with respect to
     *         algorithm type, key size, and activation date.
     */
    static boolean isKeySizeCompliant(
        X509Certificate cert,
        int mode,
        int validatorFlags)
    {
        // Every certificate reaching here must be a DeviceCertificate, or the cast throws
        // ClassCastException. Key algorithms other than EC and RSA are never compliant.
        DeviceCertificate deviceCert = (DeviceCertificate) cert;
        boolean compliant = false;

        String algName = DeviceCertificate.CertificateAccessor.getAlgorithmName(deviceCert);
        if (algName.equals("EC")) {
            compliant = isEcKeyCompliant(deviceCert);
        } else if (algName.equals("RSA")) {
            compliant = checkRsaKeySize(cert, mode, validatorFlags);
        }

        return compliant;
    }

    /**
     * Returns whether a certificate has the required name attributes. If the
     * subject of the certificate contains a Country of Citizenship component,
     * then that component must be accompanied by Jurisdiction of StateOrProvince
     * and Jurisdiction of Country components. Otherwise a Jurisdiction of
     * CountryName component is required.
     * 
     * @param subject
     * @return true if all required name attributes exist.
     */
    private static boolean hasRequiredNameAttributes(X500Principal subject)
    {
        // Net rule: Jurisdiction of Country is always required, and Jurisdiction of
        // StateOrProvince is required only when Country of Citizenship is present.
        if (KeyEncryptionUtil.hasAttribute(
            subject, Oid.countryOfCitizenshipAlt)) {
            return KeyEncryptionUtil.hasAttribute(
                subject, Oid.jurisdictionStateAlt) &&
                KeyEncryptionUtil.hasAttribute(
                    subject, Oid.jurisdictionCountryAlt);
        } else if (KeyEncryptionUtil.hasAttribute(
            subject, Oid.jurisdictionStateAlt)) {
            return KeyEncryptionUtil.hasAttribute(
                subject, Oid.jurisdictionCountryAlt);
        } else {
            return KeyEncryptionUtil.hasAttribute(
                subject, Oid.jurisdictionCountryAlt);
        }
    }

    /**
     * Returns whether an EC certificate uses one of the accepted named curves.
     * 
     * @param cert
     *            A classical X509 Certificate.
     * @return true if the certificate's key is on an accepted named curve.
     */
    private static boolean isEcKeyCompliant(DeviceCertificate cert)
    {
        boolean keyCompliant = false;

        /* First get the EC algorithm parameters, if they exist */
        byte[] algParams = DeviceCertificate.CertificateAccessor.getAlgorithmParameters(
            cert);

        // Absent parameters fail. Three named curves pass here: prime256v1 (P-256), P-521 and
        // P-384; P-521 is one more than SuiteBValidator.isEcKeyCertificate accepts.
        if (algParams != null) {
            try {
                ObjectIdentifier namedCurveFromCert =
                    (ObjectIdentifier) Asn1Codec.decode(
                        Asn1OidType.OBJECT_IDENTIFIER, algParams, 0);

                if (namedCurveFromCert.equals(
                    Oid.prime256v1Curve.getValue()) ||
                    namedCurveFromCert.equals(
                        Oid.curveP521.getValue()) ||
                        namedCurveFromCert.equals(
                            Oid.curveP384.getValue())) {
                    keyCompliant = true;
                }
            }
            catch (Asn1Exception e) {
                /* An undecodable curve identifier is not compliant. */
                keyCompliant = false;
            }
        }

        return keyCompliant;
    }

    /**
     * Returns whether an RSA certificate is compliant based on key size and
     * activation date.
     * 
     * @param cert
     *            A classical X509 Certificate.
     * @param mode
     *            Certificate signature mode.
     * @param validatorFlags
     * @return true if the certificate is key compliant with respect to
     *         algorithm type, key size, and activation date.
     */
    private static boolean checkRsaKeySize(
        X509Certificate cert,
        int mode,
        int validatorFlags)
    {
        // The caller has already matched the algorithm name "RSA". Thresholds compare the modulus
        // bit length, so a 2047-bit modulus fails a 2048 minimum.
        RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();

        boolean compliant = true;
        switch (mode) {
            case MODE_ROOT:
                /*
                 * Root certificates must have a 2048-bit moduli or greater,
                 * or 1024-bit if validator flag 8 is set.
                 */
                if ((validatorFlags & 8) != 0) {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_1024_BITS);

                } else {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_2048_BITS);
                }
                break;
            case MODE_INTERMEDIATE:
                /*
                 * Intermediate certificates must have a 1024-bit moduli or
                 * greater if the certificate is from before the cutoff, and
                 * 2048-bit otherwise.
                 */
                if (profileCutoffDate.compareTo(cert.getNotBefore()) <= 0) {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_2048_BITS);
                } else {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_1024_BITS);
                }
                break;
            case MODE_LEAF:
                /*
                 * Server certificates must have a 2048-bit moduli or greater
                 * unless they were created before the cutoff and expire no
                 * later than the cutoff; those need a 1024-bit moduli.
                 */
                if (profileCutoffDate.compareTo(cert.getNotBefore()) <= 0) {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_2048_BITS);
                } else if (profileCutoffDate.compareTo(cert.getNotAfter()) >= 0) {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_1024_BITS);
                } else {
                    compliant = (publicKey.getModulus()
                                          .bitLength() >= RSA_2048_BITS);
                }
                break;
        }
        return compliant;
    }

    /**
     * Returns whether a certificates Key Usage bits match the required mode.
     * 
     * @param cert
     *            The certificate to perform checks on.
     * @param validatorFlags
     *            The flags used to configure the validator.
     * @return If validator flag 2 is set, whether the certificate has the
     *         signing Key Usage bits; otherwise whether it has the root Key
     *         Usage bits.
     */
    private static boolean checkKeyUsageMode(
        X509Certificate cert,
        int validatorFlags)
    {
        // Flag 2 relaxes the rule to keyCertSign plus cRLSign, with the old and non-v3 exemption.
        // Otherwise exactly those two bits must be set and all others clear.
        if ((validatorFlags & 2) != 0) {
            return hasSigningKeyUsage(cert);
        }
        return hasRootKeyUsage(cert);
    }

    /**
     * Checks the BusinessCategory attribute, decoded as a DirectoryString,
     * against the accepted values.
     * 
     * @param subject
     *            The principal to check for attributes.
     * @param validatorFlags
     *            The flags used to configure the validator.
     * @return If the BusinessCategory has an accepted value. Without a
     *         BusinessCategory, returns true only if validator flag 1 is set.
     */
    private static boolean checkDirectoryString(
        X500Principal subject,
        int validatorFlags)
    {
        if (KeyEncryptionUtil.hasAttribute(
            subject, Oid.businessCategoryAlt)) {
            // The decoded string must equal one of the four accepted values exactly, with case and
            // spacing significant.
            DerValue der =
                Asn1Codec.decode(
                    "DirectoryString",
                    KeyEncryptionUtil.getAttribute(
                        subject, Oid.businessCategoryAlt).getEncoded(), 0);
            String category = der.toString();
            if (category.equals(clause5bText) ||
                category.equals(clause5cText) ||
                category.equals(clause5dText) ||
                category.equals(clause5eText)) {
                return true;
            }
            return false;
        } else {
            if ((validatorFlags & 1) != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * If validator flag 4 is set, a non-critical Key Usage extension is
     * accepted; otherwise the Key Usage extension must be critical.
     * 
     * @param cert
     *            The certificate to check.
     * @param validatorFlags
     *            The flags used to configure the validator.
     * @return If the Key Usage extension meets these requirements.
     */
    private static boolean checkPolicyMappingFlag(
        X509Certificate cert,
        int validatorFlags)
    {
        // Without flag 4, or with flag 4 and a Key Usage that is not non-critical, only a critical
        // Key Usage passes.
        if ((validatorFlags & 4) != 0 &&
            KeyEncryptionUtil.isNonCritical(cert, Oid.keyUsage)) {
            return true;
        } else {
            if (KeyEncryptionUtil.isCritical(cert, Oid.keyUsage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If validator flag 0x10 is set, looks up the <em>Certificate
     * Policies</em> extension; the result does not affect the outcome.
     * 
     * @param cert
     *            The certificate to check for Policy Constraints.
     * @param validatorFlags
     *            The flags used to configure the validator.
     * @return Always true.
     */
    private static boolean checkPolicyConstraintFlag(
        X509Certificate cert,
        int validatorFlags)
    {
        if ((validatorFlags & 0x10) != 0) {
            if (KeyEncryptionUtil.hasExtension(
                cert, Oid.certificatePolicies)) {
                return true;
            }
        } else {
            return true;
        }
        return true;
    }
}
