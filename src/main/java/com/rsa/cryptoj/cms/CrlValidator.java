package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.IssuingDistributionPoint;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Applies validation rules to a CRL.
 *
 */
public abstract class CrlValidator {

    /**
     * List of extension types that can be created via the API
     */
    private static final List<Oid> crlExtensionTypes =
        Collections.unmodifiableList(Arrays.asList(
        	Oid.authorityKeyId,
        	Oid.issuerAltName,
        	Oid.crlNumber,
        	Oid.deltaCrlIndicator,
        	Oid.issuingDistributionPoint,
        	Oid.freshestCrl,
        	Oid.authorityInfoAccess));

    /**
     * List of CRL entry extension types that can be created via the
     * API
     */
    private static final List<Oid> entryExtensionTypes =
        Collections.unmodifiableList(Arrays.asList(
        	Oid.reasonCode,
        	Oid.invalidityDate,
        	Oid.certificateIssuer));

    /** Validation Implementation */
    public abstract void validate(IssuerInformation issuerInfo, CRLCreationParameterSpec crlParams,
    		               DerValue derSpecifiedIdentifier)
                           throws CRLCreationException;
    
    /**
     * The validator's name, by which CRLGenerator picks it.
     */
    public abstract String getName();

    /**
     * Makes sure that a list of CRL or CRL Entry extensions are not of a type
     * that can be created via the API
     *
     * @param extensionsToValidate The extensions to be validated
     * @param category The category of extensions to be validated
     * @param cannotBePresent The kind of extensions that should not be present
     * in the extensionsToValidate list
     * @throws CRLCreationException if a prohibited OID is detected, or if an
     *             unknown extension is marked as critical
     */
    static void validateExtensions(List<byte[]> extensionsToValidate, int category,
                                           List<Oid> cannotBePresent)
            throws CRLCreationException {
        // Each entry is decoded independently, and an empty list passes without error. A decoding
        // failure in Asn1Codec propagates unchanged and is not wrapped in CRLCreationException.
        for (byte[] xt : extensionsToValidate) {
            DerValue dv = Asn1Codec.decode("Extension", xt, 0);
            Extension ext = new Extension(dv, category);
            Oid extId = ext.getOid();
            // A type that has a dedicated setter is rejected when it arrives as raw bytes, because
            // its contents could not be checked by the rules in validateCrl. Equality here depends
            // on Oid comparing by value.
            if (cannotBePresent.contains(extId)) {
                throw new CRLCreationException ("An extension that can be created via the API has been encoded," +
                        " hence validation is not possible: " + ext);
            }
            // Both flags must hold: the first marks an OID that OidRegistry does not know, the
            // second is the criticality bit of this encoded extension. So a non-critical unknown
            // extension, or a critical known one, passes through.
            if (extId.isUnknown() && ext.isCritical()) {
                throw new CRLCreationException ("Unknown extension is marked as critical: " + ext);
            }
        }
    }

    /**
     * Validate a CRL according to certain rules
     * @throws CRLCreationException if a rule is violated
     */
    static void validateCrl(IssuerInformation issuerInfo, CRLCreationParameterSpec crlParams,
    							    DerValue derSpecifiedIdentifier)
            throws CRLCreationException {
        // Both a missing name and an empty name string count as absent.
        if (issuerInfo.getIssuerName() == null ||
            issuerInfo.getIssuerName().getName().length() == 0) {
            // Check if issuer name is present
            throw new CRLCreationException("Issuer name MUST be present");
        }
        if (crlParams.getNextUpdate() == null) {
            // Check if nextUpdate is present
            throw new CRLCreationException("Next update date MUST be specified");
        }
        X509CRLExtensionSpec crlExtensions = crlParams.getExtensions();
        if (crlExtensions == null || crlExtensions.getAuthKeyId() == null ||
            crlExtensions.getCRLNumber() == null) {
            // Make sure at least CRL Number and AuthorityKeyIdentifier
            // extensions are present.
            throw new CRLCreationException("Authority Key Identifier and CRL " +
                                           "number extensions MUST be specified");
        }
        // This check runs only after extensions are known to be present, so a CRL that reaches
        // this point always needs V2.
        if (crlParams.getVersion() != Version.V2) {
            // Version MUST be v2 if extensions are present
            throw new CRLCreationException("Version MUST be V2 if extensions " +
                                           "are present");
        }
        Set criticalExts = crlExtensions.getCriticalExtOIDS();
        if (crlExtensions.getAuthKeyId().getKeyIdentifier() == null) {
            // Key identifier MUST be present
            throw new CRLCreationException("Key identifier MUST be specified");
        }
        // All later criticality checks rely on crlExtensions being non-null, which the check above
        // guarantees. The critical set is assumed to be non-null as well.
        if (criticalExts.contains(ObjectID.CRL_NUMBER_EXTN)) {
            // CRL number MUST NOT be critical
            throw new CRLCreationException(
                    "CRL number MUST not be critical");
        }
        if (criticalExts.contains(ObjectID.ISSUER_ALT_NAME_EXTN)) {
            // Issuer alternative name critical extension SHOULD not be flagged
            // critical.
            throw new CRLCreationException(
                    "Issuer Alt Name extension SHOULD not be critical");
        }
        // A delta CRL without the delta indicator in the critical set is rejected. A non-delta CRL
        // is not checked here for a stray critical indicator OID.
        if (crlExtensions.isDeltaCRL() &&
            !criticalExts.contains(ObjectID.DELTA_CRL_INDICATOR_EXTN)) {
            // Make sure the delta CRL indicator extension is always critical
            // in a delta CRL
            throw new CRLCreationException ("Delta CRL indicator MUST be " +
                                            "critical");
        }
        IssuingDistributionPoint issuingDistPoint =
            crlExtensions.getIssuingDistributionPoint();
        if (issuingDistPoint != null) {
            if (!criticalExts.contains(ObjectID.ISSUING_DIST_POINT_EXTN)) {
                // Issuing distribution point must be critical if it is present
                throw new CRLCreationException ("The issuing distribution point extension " +
                                                "MUST be critical");
            }
            if (issuingDistPoint.isOnlyContainsAttributeCerts()) {
                // MUST always be false
                throw new CRLCreationException ("CRL issuers MUST set the " +
                        "onlyContainAttributeCerts to FALSE");
            }
            // An issuing distribution point with every flag false and both optional fields absent
            // would encode as an empty SEQUENCE, so at least one of these five fields must be set.
            if (!issuingDistPoint.isIndirectCRL() &&
                    !issuingDistPoint.isOnlyContainsCACerts() &&
                    !issuingDistPoint.isOnlyContainsUserCerts() &&
                    issuingDistPoint.getDistributionPointName() == null &&
                    issuingDistPoint.getOnlySomeReasons() == null) {
                throw new CRLCreationException ("CRL issuers MUST not issue " +
                        "CRLs where the DER encoding of the issuing " +
                        "distribution point extension is an empty sequence");
            }
        }
        List freshestCRL = crlExtensions.getFreshestCRL();
        if (freshestCRL != null) {
            if (crlExtensions.isDeltaCRL()) {
                throw new CRLCreationException ("Freshest CRL extension MUST NOT " +
                        "appear in delta CRLs");
            }
            if (criticalExts.contains(ObjectID.FRESHEST_CRL_EXTN)) {
                throw new CRLCreationException ("Freshest CRL extension MUST NOT " +
                        "be critical");
            }
            for (Iterator it = freshestCRL.iterator(); it.hasNext(); ) {
                DistributionPoint dp = (DistributionPoint) it.next();
                // The rule is applied to each distribution point in the list. An empty non-null
                // list passes and is still subject to the delta and critical checks above.
                if (dp.getCrLIssuer() != null || dp.getReasonFlags() != null) {
                    throw new CRLCreationException ("Reasons and cRLIssuer " +
                            "MUST be omitted from this CRL extension");
                }
            }
        }
        List authAccessInfo = crlExtensions.getAuthorityAccessInformation();
        if (authAccessInfo != null) {
            if (criticalExts.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
                throw new CRLCreationException ("Authority access info extension " +
                        "MUST NOT be set as critical");
            }
            for (Iterator it = authAccessInfo.iterator(); it.hasNext(); ) {
                AccessDescription ad = (AccessDescription) it.next();
                // The constant is the receiver of equals, so a null access method fails this check
                // instead of throwing.
                if (!ObjectID.CA_ISSUERS_ACCESS_METHOD.equals(ad.getAccessMethod())) {
                    throw new CRLCreationException ("Access method types other than " +
                            "id-ad-caIssuers MUST NOT be included");
                }
            }
        }
        List revokedCerts = crlParams.getRevokedCertificates();
        if (revokedCerts != null) {
            for (Iterator it = revokedCerts.iterator(); it.hasNext(); ) {
                RevokedCertificate revCert = (RevokedCertificate) it.next();
                X509CRLEntryExtensionSpec certExtensions = revCert.getExtensions();
                if (certExtensions != null) {
                    Set entryCriticalExtsOIDs = certExtensions.getCriticalExtOIDS();
                    if (entryCriticalExtsOIDs.contains(ObjectID.REASON_EXTN)) {
                        throw new CRLCreationException("Reason code MUST NOT be critical");
                    }
                    if (entryCriticalExtsOIDs.contains(ObjectID.INVALIDITY_DATE_EXTN)) {
                        throw new CRLCreationException("Invalidity date MUST NOT be critical");
                    }
                    // CRLReason 0 is "unspecified", so it is refused and the extension is expected
                    // to be left off instead. This check only runs when the entry has an extension
                    // spec at all.
                    if (certExtensions.getCRLReason() == 0) {
                        throw new CRLCreationException("Reason code SHOULD be absent instead of using " +
                                                       "the unspecified(0) reasonCode value");
                    }
                    // Reason code 8, removeFromCRL, is accepted only when the CRL as a whole is a
                    // delta CRL, so the outer crlExtensions flag decides.
                    if (!crlExtensions.isDeltaCRL() &&
                        certExtensions.getCRLReason() == 8) {
                        throw new CRLCreationException("removeFromCRL may only appear in delta CRLs");
                    }
                    // Presence of certificate issuers is judged by a non-null list; an entry that
                    // sets the list but leaves its OID out of the entry critical set is rejected.
                    if ((certExtensions.getCertificateIssuers() != null) &&
                        (!entryCriticalExtsOIDs.contains(ObjectID.CERT_ISSUER_EXTN))) {
                        throw new CRLCreationException ("Certificate issuer extension MUST be critical");
                    }
                    if (certExtensions.getOtherExtensions() != null) {
                        // CRL_ENTRY_EXTENSIONS marks the bytes as CRL entry extensions for the Extension
                        // parser; the CRL-level call below passes CRL_EXTENSIONS.
                        validateExtensions(certExtensions.getOtherExtensions(), OidRegistry.CRL_ENTRY_EXTENSIONS,
                                           entryExtensionTypes);
                    }
                }
            }
        }
        // CRL-level raw extensions are checked last, after every structured rule has passed, so
        // the first violation found is reported and the others are not.
        if (crlExtensions.getOtherExtensions() != null) {
            // Make sure that the following types or extensions that can be
            // created via the API have not been encoded to the extension
            // lists.  The user must instead use the built-in mechanisms
            // to do this.
            validateExtensions(crlExtensions.getOtherExtensions(), OidRegistry.CRL_EXTENSIONS,
                               crlExtensionTypes);
        }
    }

    /**
     * Validate CRL Critical Extensions
     * @throws CRLCreationException if a rule is violated
     */
    static void validateCriticalExtensions(CRLCreationParameterSpec crlParams)
            throws CRLCreationException {
        // Unlike validateCrl, this method assumes that extensions and their critical OID set are
        // non-null. It only checks that every OID marked critical has a matching value that was
        // actually set.
        X509CRLExtensionSpec crlExtensions = crlParams.getExtensions();
        Set criticalExts = crlExtensions.getCriticalExtOIDS();
        if (criticalExts.contains(ObjectID.AUTH_KEY_ID_EXTN)) {
            if (crlExtensions.getAuthKeyId() == null) {
                throw new CRLCreationException("Authority key identifier " +
                        "extension OID was set as critical, but the extension was not set.");
            }
        }
        if (criticalExts.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
            if (crlExtensions.getAuthorityAccessInformation() == null) {
                throw new CRLCreationException("Authority information access " +
                        "extension OID was set as critical, but the extension was not set.");
            }
        }
        if (criticalExts.contains(ObjectID.FRESHEST_CRL_EXTN)) {
            if (crlExtensions.getFreshestCRL() == null) {
                throw new CRLCreationException("Freshest CRL extension " +
                        "OID was set as critical, but the extension was not set.");
            }
        }
        if (criticalExts.contains(ObjectID.ISSUER_ALT_NAME_EXTN)) {
            if (crlExtensions.getIssuerAlternativeNames() == null) {
                throw new CRLCreationException("Issuer alternative name " +
                        "extension OID was set as critical, but the extension was not set.");
            }
        }
        if (criticalExts.contains(ObjectID.ISSUING_DIST_POINT_EXTN)) {
            if (crlExtensions.getIssuingDistributionPoint() == null) {
                throw new CRLCreationException("Issuing distribution point " +
                        "extension OID was set as critical, but the extension was not set.");
            }
        }
    }
}
