package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.RevocationParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Checks a certificate's revocation status against CRLs from the CRLParameters store, one
 * distribution point at a time. It builds up which revocation reasons are covered until all nine
 * are, or until a CRL reports the certificate revoked.
 */
public class CrlRevocationChecker implements RevocationChecker {
    /**
     * Sentinel meaning no revocation was found. Callers compare against it, so it must differ from
     * every reason code a CRL entry can carry.
     */
    static final int NOT_REVOKED = -1;
    private static final int REASON_NONE = 0;
    /**
     * A CRL entry with this reason is treated as not revoked (see getRevocationReason).
     */
    private static final int REASON_REMOVE_FROM_CRL = 8;

    // Only the cRLSign key usage bit (6) is required.
    private static final boolean[] CRL_SIGN_KEY_USAGE = {false, false, false, false, false, false, true};
    private static final String SUITE_B_FAILURE_MESSAGE = "CRL was not SuiteB compliant.";
    private static final String PATH_VALIDATION_FAILED_MESSAGE = "CRL path validation failed.";
    private static final String CRL_OUTDATED_MESSAGE = "CRL was outdated.";
    static final String REVOKED_MESSAGE_PREFIX = "Certificate has been revoked: reason ";

    private final PKIXParameters pkixParameters;
    final RevocationParameters revocationParameters;
    final CryptoState cryptoState;
    private final CertPath certPath;
    private final X509CRL crl;
    /**
     * Last reason a candidate CRL was rejected, appended to the "status unknown" message. It is
     * cleared when a CRL is skipped only for being out of scope or adding no reasons.
     */
    private String failureReason = "";
    /**
     * Set by verifyCrlSignature to the key used for the current CRL. Subclasses read it in
     * isCrlSuiteBCompliant, so that check must run after signature verification.
     */
    PublicKey issuerKey;
    final List<DeviceType> deviceTypes;

    private void clearFailureReason() {
        failureReason = "";
    }

    /**
     * The trustAnchors argument is stored as deviceTypes. A non-null crl is accepted later without
     * signature verification.
     */
    CrlRevocationChecker(CryptoState context,
                         List<DeviceType> trustAnchors,
                         PKIXParameters parameters,
                         RevocationParameters revocationParameters,
                         CertPath certPath,
                         X509CRL crl) {
        this.pkixParameters = parameters;
        this.revocationParameters = revocationParameters;
        this.cryptoState = context;
        this.deviceTypes = trustAnchors;
        this.certPath = certPath;
        this.crl = crl;
    }

    /**
     * Result codes are 0 not revoked, 1 revoked, 2 unknown. coveredReasons is shared across all
     * distribution points, so a later point only counts for reasons still uncovered.
     */
    @Override
    public RevocationResult checkRevocationStatus(X509Certificate subjectCertificate,
                                                  IssuerInfo uCert,
                                                  Date date) throws InvalidAlgorithmParameterException {
        DerValue distributionPointsValue = KeyEncryptionUtil.getExtension(subjectCertificate,
                Oid.crlDistributionPoints);

        // A certificate without the extension gets zero distribution points rather than an error.
        int dpCount = distributionPointsValue == null ? 0 : distributionPointsValue.getChildCount();
        int reason;
        // Starts empty; reasons are added only from CRLs that passed every check.
        ReasonMask coveredReasons = new ReasonMask(new BitSet());

        // Try each crl distribution point.
        for (int dpNum = 0; dpNum < dpCount; dpNum++) {
            reason = checkCrlsForDistributionPoint(subjectCertificate,
                    coveredReasons,
                    distributionPointsValue.getChild(dpNum),
                    uCert.getPublicKey(),
                    uCert.getTrustAnchor(),
                    date);

            if (reason != NOT_REVOKED) {

                // The certificate has been revoked.
                return new RevocationResult(
                        1,
                        REVOKED_MESSAGE_PREFIX + CrlReasonNames.NAMES.get(reason)
                                + "." + subjectDescription(subjectCertificate),
                        Oid.crlDistributionPoints);
            }

            if (coveredReasons.isAllReasons()) {

                // The certificate is not revoked for any reason, so we are done.
                return new RevocationResult(
                        0, null, Oid.crlDistributionPoints);
            }
        }

        // Try each indirectCRL without a CRL distribution point.
        reason = checkCrlsForDistributionPoint(subjectCertificate,
                coveredReasons,
                null,
                uCert.getPublicKey(),
                uCert.getTrustAnchor(),
                date);

        // The pass with a null distribution point looks up CRLs named by the certificate issuer.
        // It runs even after distribution points were tried, to fill reasons they left uncovered.
        if (reason != NOT_REVOKED) {

            // The certificate has been revoked.
            return new RevocationResult(
                    1,
                    REVOKED_MESSAGE_PREFIX + CrlReasonNames.NAMES.get(reason)
                            + "." + subjectDescription(subjectCertificate),
                    Oid.crlDistributionPoints);
        }

        // Falling through with reasons still uncovered yields status 2, carrying failureReason
        // from the last rejected CRL, or an empty string if none was rejected.
        if (coveredReasons.isAllReasons()) {

            // The certificate is not revoked for any reason, so we are done.
            return new RevocationResult(
                    0, null, Oid.crlDistributionPoints);
        }

        // We could not determine the revocation status of each reason code.
        return new RevocationResult(
                2,
                "Certificate revocation status unknown: "
                        + failureReason + subjectDescription(subjectCertificate),
                Oid.crlDistributionPoints);
    }

    String subjectDescription(X509Certificate certificate) {
        return " Subject of Certificate: "
                + certificate.getSubjectX500Principal().getName();
    }

    /**
     * Works out the issuer name the CRLs must carry and whether an indirect CRL is required, then
     * checks every matching CRL. A null dpValue means the certificate issuer is used.
     */
    int checkCrlsForDistributionPoint(X509Certificate certificate,
                                       ReasonMask mask,
                                       DerValue dpValue,
                                       PublicKey certificateKey,
                                       TrustAnchor trustAnchor,
                                       Date date)
            throws InvalidAlgorithmParameterException {
        boolean isIndirectCrl;
        X500Principal crlIssuer;

        // Get the CRL issuer name and if it is an indirect CRL.
        if (dpValue == null) {

            // If the distribution point is null, get the certificate issuer name.
            crlIssuer = certificate.getIssuerX500Principal();
            isIndirectCrl = false;

        } else {

            // We have a distribution point, does it have a CRL issuer?
            DerValue cRLIssuerValue = dpValue.getNamedElement("cRLIssuer");

            if (cRLIssuerValue == null) {

                // The distribution point does not have a CRL issuer, so the issuer name must be derived
                // from the certificate.
                crlIssuer = certificate.getIssuerX500Principal();
                isIndirectCrl = false;

            } else {

                // The distribution point has a CRL issuer name. Unwrap it.
                isIndirectCrl = true;
                // Any cRLIssuer field makes an indirect CRL required, even when it names the
                // certificate's own issuer.
                crlIssuer = KeyEncryptionUtil.toX500Principal(cRLIssuerValue);

                if (crlIssuer == null) {
                    failureReason = "CRLDistributionPoints extension does not contain a CRLIssuer";
                    // This leaves the mask unchanged, so the point adds no coverage, and the
                    // result is unknown unless other CRLs cover all reasons.
                    return NOT_REVOKED;
                }
            }
        }

        X509CRLSelector selector = new X509CRLSelector();

        try {
            selector.addIssuerName(crlIssuer.getEncoded());
        } catch (IOException e) {
            throw new Error();
        }

        return checkCrlSet(certificate,
                mask,
                dpValue,
                certificateKey,
                trustAnchor,
                isIndirectCrl,
                crlIssuer,
                getCrls(selector),
                date);
    }

    /**
     * Stops when a CRL reports revocation, all reasons are covered, or the set runs out. The
     * checks run in this order: outdated, out of scope, no new reasons, signature, Suite B. As a
     * result, signature verification and path building happen only for CRLs that could add
     * coverage.
     */
    int checkCrlSet(X509Certificate certificate,
                     ReasonMask mask,
                     DerValue dpValue,
                     PublicKey certificateKey,
                     TrustAnchor trustAnchor,
                     boolean isIndirectCrl,
                     X500Principal crlIssuer,
                     Set<X509CRL> crlSet,
                     Date date) {
        int reasonCode = NOT_REVOKED;

        // An empty set covers nothing and leaves the mask unchanged.
        if (crlSet.isEmpty()) {
            return reasonCode;
        }

        Iterator<X509CRL> iter = crlSet.iterator();

        while (iter.hasNext()
                && !mask.isAllReasons()
                && reasonCode == NOT_REVOKED) {
            X509CRL currentCrl = iter.next();

            Date nextUpdateDate = currentCrl.getNextUpdate();

            // A CRL without nextUpdate is never outdated. One whose nextUpdate equals the date
            // still counts as current.
            if (nextUpdateDate != null && nextUpdateDate.before(date)) {

                // The CRL is an outdated one. Save the error message.
                failureReason = CRL_OUTDATED_MESSAGE;
                continue;
            }

            // Check if the CRL is in scope.
            DerValue currentCrlDpValue = KeyEncryptionUtil.getExtension(currentCrl,
                    Oid.issuingDistributionPoint);

            if (!isCrlInScope(crlIssuer,
                    currentCrlDpValue,
                    isIndirectCrl,
                    certificate,
                    dpValue)) {
                // Being out of scope is not a failure for this certificate, so any earlier message
                // is dropped.
                clearFailureReason();
                continue;
            }

            // Check if the CRL covers any interesting reasons.
            ReasonMask currentMask = buildReasonMask(currentCrlDpValue, dpValue);
            // A CRL whose reasons are all covered already is skipped without reading its entries.
            if (!mask.addsNewReasons(currentMask)) {
                clearFailureReason();
                continue;
            }

            // Verify the CRL signature and signing certificate.
            if (!verifyCrlSignature(currentCrl,
                    isIndirectCrl,
                    certificateKey,
                    getIssuerInPath(certificate),
                    trustAnchor)) {
                failureReason = PATH_VALIDATION_FAILED_MESSAGE;
                continue;
            }

            // Must follow verifyCrlSignature, because subclasses check compliance against
            // issuerKey, which that call sets.
            if (!isCrlSuiteBCompliant(currentCrl)) {
                failureReason = SUITE_B_FAILURE_MESSAGE;
                continue;
            }

            reasonCode = getRevocationReason(currentCrl,
                    certificate,
                    isIndirectCrl);

            // This CRL is no longer interesting if it marks the certificate as revoked.
            // If not, make sure it does not contain a critical extension that we do not understand.
            // If there are unsupported critical extensions, this CRL cannot be processed, so we have to try another.
            if (reasonCode != NOT_REVOKED ||
                    !currentCrl.hasUnsupportedCriticalExtension()) {
                // A CRL with unsupported critical extensions adds no coverage. If it lists the
                // certificate, though, that revocation is still returned.
                mask.unionWith(currentMask);
            }
        }

        return reasonCode;
    }

    /**
     * Hook for subclasses; this base version accepts every CRL.
     */
    boolean isCrlSuiteBCompliant(X509CRL crl) {
        return true;
    }

    /**
     * An indirect CRL can list certificates of several issuers, so its entry is looked up by
     * certificate; a direct CRL is searched by serial number alone. An entry without a reason code
     * gives 0, and an entry with reason 8 gives NOT_REVOKED.
     */
    private int getRevocationReason(X509CRL crl,
                                     X509Certificate certificate,
                                     boolean isIndirectCrl) {
        X509CRLEntry crlCertEntry;

        if (isIndirectCrl) {
            crlCertEntry = crl.getRevokedCertificate(certificate);
        } else {
            crlCertEntry = crl.getRevokedCertificate(certificate.getSerialNumber());
        }

        int reasonCode;

        if (crlCertEntry == null) {
            reasonCode = NOT_REVOKED;
        } else {
            TaggedIntegerValue crlReasonCode =
                (TaggedIntegerValue) KeyEncryptionUtil.getExtension(crlCertEntry,
                    Oid.reasonCode);

            // If we find a crlEntryExtension, use that value. Otherwise, default to REASON_NONE.
            if (crlReasonCode == null) {
                reasonCode = REASON_NONE;
            } else {
                reasonCode = crlReasonCode.toInt();
            }

            // Map REASON_REMOVE_FROM_CRL to NOT_REVOKED.
            if (reasonCode == REASON_REMOVE_FROM_CRL) {
                reasonCode = NOT_REVOKED;
            }
        }

        return reasonCode;
    }

    /**
     * Returns the certificate after this one in the path, taken as its issuer, or null when it is
     * last. This assumes the path runs from the target toward the trust anchor.
     */
    private X509Certificate getIssuerInPath(X509Certificate certificate) {
        List certPathList = certPath.getCertificates();
        int index = certPathList.indexOf(certificate);

        if (index == certPathList.size() - 1)
            return null;
        return (X509Certificate) certPathList.get(index + 1);
    }

    /**
     * Store failures keep only their message. The cast requires revocationParameters to be a
     * CRLParameters.
     */
    private Set<X509CRL> getCrls(X509CRLSelector selector) throws InvalidAlgorithmParameterException {
        try {
            return (Set<X509CRL>)
                ((CRLParameters)revocationParameters).getCRLs(selector);
        } catch (CertStoreException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    /**
     * The CRL's onlySomeReasons is intersected with the point's reasons; if only one is present,
     * that one is used; if neither is, all nine reasons are used. Example: CRL {1,3} and point
     * {3,5} give {3}.
     */
    private ReasonMask buildReasonMask(DerValue crlDp,
                                       DerValue cerDp) {
        BitStringValue reasonsFromCrl = crlDp == null
                        ? null
                        : (BitStringValue)crlDp.getNamedElement("onlySomeReasons");

        BitStringValue reasonsFromCert = cerDp == null
                        ? null
                        : (BitStringValue)cerDp.getNamedElement("reasons");

        ReasonMask mask;

        if (reasonsFromCrl == null || reasonsFromCert == null) {
            if (reasonsFromCrl != null) {
                mask = new ReasonMask(reasonsFromCrl.toBitSet());
            } else if (reasonsFromCert != null) {
                mask = new ReasonMask(reasonsFromCert.toBitSet());
            } else {

                // Both reasonsFromCrl and reasonsFromCert were null.
                mask = new ReasonMask();
            }
        } else {

            // Both reasonsFromCrl and reasonsFromCert were set.
            mask = new ReasonMask(reasonsFromCrl.toBitSet());
            mask.intersectWith(new ReasonMask(reasonsFromCert.toBitSet()));
        }

        return mask;
    }

    /**
     * crlHdp true means an indirect CRL. A direct CRL whose authority key id matches the issuer's
     * subject key id is verified with the certificate key. Any other CRL needs a path built to its
     * issuer, and that path's key is used. Any security or I/O failure returns false.
     */
    private boolean verifyCrlSignature(X509CRL crl,
                                        boolean crlHdp,
                                        PublicKey publicKey,
                                        X509Certificate prevCert,
                                        TrustAnchor trustAnchor) {
        // If the CRL that has been loaded here is the one we were originally asked to validate,
        // we can skip all checking and consider the signature valid.
        if (crl.equals(this.crl)) {
            return true;
        }

        // Determine whether we can assume that the certificate key can be used to verify
        // the CRL signature.
        try {
            // Assigned before any check, so issuerKey is set for the Suite B check on the direct
            // path too.
            this.issuerKey = publicKey;

            if (!crlHdp && (prevCert != null) && matchesAuthorityKeyId(crl, prevCert)) {
                // An issuer with no keyUsage extension may sign CRLs.
                boolean[] keyUsage = prevCert.getKeyUsage();

                // Bit 6 is the cRLSign key usage.
                if (keyUsage != null && !keyUsage[6]) {
                    return false;
                }
            } else {
                PKIXCertPathBuilderResult buildResult =
                        buildCrlIssuerPath(crl, trustAnchor);

                this.issuerKey = buildResult.getPublicKey();
            }

            // Uses the signature provider from the PKIX parameters when one is set.
            if (pkixParameters.getSigProvider() != null) {
                crl.verify(issuerKey, pkixParameters.getSigProvider());
            } else {
                crl.verify(issuerKey);
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a path from the single trust anchor to a certificate whose subject is the CRL issuer.
     * That certificate must carry cRLSign and have the CRL's authority key id as its subject key
     * id. Candidates come from the PKIX cert stores plus the certificates of the path under
     * validation.
     */
    private PKIXCertPathBuilderResult buildCrlIssuerPath(
            X509CRL crl, TrustAnchor trustAnchor)
            throws IOException,
                InvalidAlgorithmParameterException,
                CertPathBuilderException,
                NoSuchAlgorithmException {
        X509CertSelector selector = new X509CertSelector();

        selector.setSubject(crl.getIssuerX500Principal().getEncoded());
        // X509CertSelector requires at least the usages set here, so only cRLSign is demanded.
        selector.setKeyUsage(CRL_SIGN_KEY_USAGE);
        selector.setSubjectKeyIdentifier(KeyEncryptionUtil.getAuthorityKeyId(crl));

        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

        trustAnchors.add(trustAnchor);

        PKIXBuilderParameters params = new PKIXBuilderParameters(
                trustAnchors, selector);

        params.setTargetCertConstraints(selector);
        // setCertStores replaces the list, so it must come before addCertStore or the collection
        // store would be lost.
        params.setCertStores(pkixParameters.getCertStores());
        params.addCertStore(CertStore.getInstance(
            "Collection", new CollectionCertStoreParameters(certPath.getCertificates()),
            com.rsa.jsafe.provider.ProviderCache.get(cryptoState,
                    DeviceLists.DEFAULT)));

        return (PKIXCertPathBuilderResult) new CertPathBuilderHelper(cryptoState, deviceTypes, crl)
                .engineBuild(params);
    }

    /**
     * Does the CRL cover the certificate?
     * @param certificate Certificate to check
     * @return true if the CRL covers the certificate and false if it does not.
     */
    private boolean isCrlInScope(X500Principal distributionPointCrlIssuer,
                                 DerValue crlDp,
                                 boolean requiresIndirectCrl,
                                 X509Certificate certificate,
                                 DerValue certDp) {
        // An indirect CRL requires the CRL's distribution point extension
        // with the indirectCRL flag set.
        if (requiresIndirectCrl) {
            if (crlDp == null) {
                return false;
            }

            BooleanValue indirectCrl =
                    (BooleanValue)crlDp.getNamedElement("indirectCRL");

            if (indirectCrl == null || !indirectCrl.booleanValue()) {
                return false;
            }
        }

        if (crlDp != null) {
            // If the CRL names a distribution point, it must match the certificate's
            // distribution point name, or else the certificate issuer.
            DerValue idpDp =
                    crlDp.getNamedElement("distributionPoint");

            if (idpDp != null) {
                // With no certificate distribution point, the CRL's point name must match the
                // certificate issuer instead.
                if (certDp == null) {
                    if (!matchesIssuerName(distributionPointCrlIssuer,
                                           idpDp,
                                           certificate)) {
                        return false;
                    }
                } else {
                    DerValue certDpDp = certDp.getNamedElement("distributionPoint");

                    if (certDpDp != null) {
                        if (!matchesDistributionPointNames(distributionPointCrlIssuer, idpDp, certDpDp)) {
                            return false;
                        }
                    } else if (!matchesIssuerName(distributionPointCrlIssuer,
                                                  idpDp,
                                                  certificate)) {
                        return false;
                    }
                }
            }

            // A CRL limited to end entity certificates does not cover CA certificates.
            BooleanValue onlyUserCerts = (BooleanValue)crlDp.getNamedElement("onlyContainsUserCerts");
            // getBasicConstraints is -1 for a certificate that is not a CA.
            if (onlyUserCerts != null && onlyUserCerts.booleanValue()
                    && certificate.getBasicConstraints() != -1) {
                return false;
            }

            // A CRL limited to CA certificates does not cover end entity certificates.
            BooleanValue onlyCaCerts = (BooleanValue)crlDp.getNamedElement("onlyContainsCACerts");
            if (onlyCaCerts != null && onlyCaCerts.booleanValue()
                    && certificate.getBasicConstraints() == -1) {
                return false;
            }

            // A CRL limited to attribute certificates never covers a public key certificate.
            BooleanValue onlyAttrCerts = (BooleanValue)crlDp.getNamedElement("onlyContainsAttributeCerts");
            if (onlyAttrCerts != null && onlyAttrCerts.booleanValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Choice 0 is a list of names. It matches when one is a directory name equal to the
     * certificate issuer, or appears among the names from getAltNames. Any other choice is
     * resolved against the CRL issuer and compared with the certificate issuer.
     */
    private boolean matchesIssuerName(X500Principal distributionPointCrlIssuer,
                                      DerValue idpDp,
                                      X509Certificate certificate) {
        int choice = Asn1Codec.tagNumber(idpDp.getType().getEffectiveTag());

        if (choice == 0) {
            for (int i = 0; i < idpDp.getChildCount(); i++) {
                GeneralNameValue idpName =
                        new GeneralNameValue(idpDp.getChild(i));

                // Type 4 is a directory name.
                if (idpName.getType() == 4
                        && certificate.getIssuerX500Principal().equals(
                            idpName.getDirectoryName())) {
                    return true;
                }

                if (KeyEncryptionUtil.getAltNames(certificate, false).contains(idpName)) {
                    return true;
                }
            }
            return false;
        } else {
            X500Principal crlIssuer =
                    KeyEncryptionUtil.resolveName(
                            distributionPointCrlIssuer, idpDp);

            return crlIssuer.equals(certificate.getIssuerX500Principal());
        }
    }

    /**
     * A null certificate counts as a match. Two missing key ids also match, since Arrays.equals
     * treats two nulls as equal.
     */
    private boolean matchesAuthorityKeyId(
            X509CRL crl, X509Certificate certificate) {
        if (certificate == null) {
            return true;
        }

        byte[] akiExt = KeyEncryptionUtil.getAuthorityKeyId(crl);
        byte[] skiExt = KeyEncryptionUtil.getExtensionValue(
                certificate, Oid.subjectKeyId);

        return Arrays.equals(akiExt, skiExt);
    }

    /**
     * Choice 0 is a list of general names; choice 1 is resolved against the CRL issuer. Two lists
     * match if they share any name. A resolved name must equal a directory name in the other list.
     * Two choice 1 values must be equal. Any other combination fails.
     */
    private boolean matchesDistributionPointNames(
            X500Principal distributionPointCrlIssuerName,
            DerValue idpDp,
            DerValue certDp) {
        int idpDpChoice = Asn1Codec.tagNumber(idpDp.getType().getImplicitTag());
        int certDpChoice = Asn1Codec.tagNumber(certDp.getType().getImplicitTag());

        if (idpDpChoice == 0 && certDpChoice == 0) {
            for (int i = 0; i < idpDp.getChildCount(); i++) {
                GeneralNameValue idpName =
                        new GeneralNameValue(idpDp.getChild(i));

                for (int j = 0; j < certDp.getChildCount(); j++) {
                    GeneralNameValue certName =
                            new GeneralNameValue(certDp.getChild(j));

                    if (idpName.equals(certName)) {
                        return true;
                    }
                }
            }
        } else if (idpDpChoice == 1 && certDpChoice == 0) {
            X500Principal crlIssuer =
                    KeyEncryptionUtil.resolveName(
                            distributionPointCrlIssuerName, idpDp);

            for (int i = 0; i < certDp.getChildCount(); i++) {
                GeneralNameValue certName =
                        new GeneralNameValue(certDp.getChild(i));

                // Type 4 is a directory name.
                if (certName.getType() == 4
                        && certName.getDirectoryName().equals(crlIssuer)) {
                    return true;
                }
            }
        } else if (idpDpChoice == 0 && certDpChoice == 1) {
            X500Principal crlIssuer =
                    KeyEncryptionUtil.resolveName(
                            distributionPointCrlIssuerName, certDp);

            for (int i = 0; i < idpDp.getChildCount(); i++) {
                GeneralNameValue idpName =
                        new GeneralNameValue(idpDp.getChild(i));

                // Type 4 is a directory name.
                if (idpName.getType() == 4
                        && idpName.getDirectoryName().equals(crlIssuer)) {
                    return true;
                }
            }
        } else if (idpDpChoice == 1 && certDpChoice == 1) {
            return idpDp.equals(certDp);
        }

        return false;
    }

    /** Inner class that represents a revocation reason mask. */
    class ReasonMask {
        /**
         * Nine reason bits, 0 through 8.
         */
        private static final int REASON_COUNT = 9;
        private final BitSet reasons;

        /** Constructor to create a mask covering all reasons. */
        ReasonMask() {
            reasons = new BitSet(REASON_COUNT);
            reasons.set(0, REASON_COUNT);
        }

        /** Constructor to clone a mask. */
        ReasonMask(BitSet existing) {
            // Copies the bit set, so later changes to the caller's BitSet do not reach this mask.
            reasons = (BitSet)existing.clone();
        }

        /**
         * Takes the intersection of this mask and another mask.
         * @param otherReasons The mask to intersect with this mask.
         */
        void intersectWith(ReasonMask otherReasons) {
            reasons.and(otherReasons.reasons);
        }

        /**
         * Takes the union of this mask and another mask.
         * @param otherReasons The mask to union with this mask.
         */
        void unionWith(ReasonMask otherReasons) {
            reasons.or(otherReasons.reasons);
        }

        /**
         * Returns true if the input mask contains any new reasons
         * to the mask.
         * @param bitMask The input mask.
         * @return True if the input mask adds new reasons and false if it doesn't.
         */
        boolean addsNewReasons(ReasonMask bitMask) {
            // Works on a copy so the check leaves this mask unchanged.
            BitSet copy = (BitSet)reasons.clone();

            copy.or(bitMask.reasons);
            return !copy.equals(reasons);
        }

        /** @return True if the mask contains all reasons and false if it doesn't. */
        boolean isAllReasons() {
            // Checking length as well as cardinality rules out bits above 8. Example: bits 0 to 8
            // give length 9 and cardinality 9, while bits 0 to 7 plus 9 give length 10.
            return reasons.length() == REASON_COUNT
                    && reasons.cardinality() == REASON_COUNT;
        }
    }
}
