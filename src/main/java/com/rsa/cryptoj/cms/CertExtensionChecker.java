package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertComplianceAdjustment.ChangeItem;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class validates the extensions for certificate creation according to
 * the rules for the applicable compliance mode (given as parameters).
 */
public abstract class CertExtensionChecker {

	/**
	 * Extension OIDs of the extensions that can be created via the API.
	 */
	private static final List<Oid> knownExtensions = Collections
			.unmodifiableList(Arrays.asList(
					Oid.crlDistributionPoints, Oid.extKeyUsage,
					Oid.freshestCrl, Oid.inhibitAnyPolicy,
					Oid.issuerAltName, Oid.keyUsage,
					Oid.nameConstraints, Oid.policyConstraints,
					Oid.policyMappings,
					Oid.subjectAltName,
					Oid.subjectDirAttrs,
					Oid.subjectInfoAccess,
					Oid.subjectKeyId,
					Oid.authorityInfoAccess,
					Oid.authorityKeyId,
					Oid.basicConstraints,
					Oid.certificateIssuer,
					Oid.certificatePolicies));

	/**
	 * This constant defines the number of bits required for the reason bits
	 * field in a distribution point.
	 */
	public static final int REASON_BIT_COUNT = 9;

	/**
	 * Implementations apply the rules of one compliance mode; the adjustment says which deviations
	 * from the recommended profile are tolerated.
	 */
	public abstract void validate(IssuerInformation issuerInformation,
			CertCreationParameterSpec creationParameterSpec,
			CertComplianceAdjustment complianceAdjustment,
			DerValue extensions)
					throws CertCreationException;

	/**
	 * This method returns the “friendly name” of the extension checker.
	 * 
	 * @return An extension name.
	 */
	public abstract String getName();

	/**
	 * This method validates the extensions for a certificate that will be
	 * created.
	 * 
	 * @param spec
	 *            The creation parameters.
	 * @param info
	 *            The issuer information.
	 * @param extensions
	 *            The encoded extensions checked for duplicates.
	 * @throws CertCreationException
	 *             If some part of the certificate is not compliant.
	 */
	static void checkExtensions(final CertCreationParameterSpec spec, final IssuerInformation info, DerValue extensions)
			throws CertCreationException {

		// The serial number is checked before anything else, so a bad serial is reported even when
		// the extensions are also wrong.
		checkSerialNumber(spec.getSerialNum());
		// CERT_EXTENSIONS is passed as the category to each extension; any repeated extension OID in
		// the encoded list fails creation.
		if (hasDuplicateExtension(extensions, OidRegistry.CERT_EXTENSIONS)) {
			throw new CertCreationException(
					"There can only be one extension of the same type");
		}

		X509ExtensionSpec extensionSpec = spec.getExtensions();
		// With no extensions, only a self-signed certificate with a non-empty subject is accepted;
		// the subject is compared to the issuer name to decide that.
		if (extensionSpec == null || extensionSpec.isEmpty()) {
			if (spec.getSubject() != null
					&& spec.getSubject().getName().length() != 0) {
				// Extensions must be present for non self-signed cert
				if (!spec.getSubject().equals(info.getIssuerName())) {
					throw new CertCreationException(
							"Extensions MUST be present except for self-signed certificates");
				}
			} else {
				throw new CertCreationException(
						"Subject name MUST not be empty when extensions are not specified");
			}
		} else {

			// Any extension at all requires version 3, whatever the content.
			if (spec.getVersion() != Version.V3) {
				throw new CertCreationException(
						"Version number MUST be V3 if extensions are present");
			}

			// Pre-encoded extensions are screened first so that API-creatable extensions cannot
			// bypass the checks below by being supplied as raw bytes.
			if (extensionSpec.getOtherExtensions() != null) {
				// Check the extensions that were passed already encoded
				checkEncodedExtensions(extensionSpec.getOtherExtensions());
			}

			// Subject is required in some cases
			boolean[] keyUsage = extensionSpec.getKeyUsage();
			Set critExtensions = extensionSpec.getCriticalExtOIDS();
			// An empty subject is allowed only for an end-entity, non-CRL-signing certificate with
			// a critical, non-empty subject alternative name.
			if (spec.getSubject() == null
					|| spec.getSubject().getName().length() == 0) {
				// A basic constraints value of -1 means the extension is absent; 0 or more marks a
				// CA certificate.
				if (extensionSpec.getBasicConstraints() > -1) {
					throw new CertCreationException(
							"Subject name MUST be present for CA certificates");
				} else if (keyUsage != null && keyUsage.length >= 7 && keyUsage[6]) {
					throw new CertCreationException(
							"Subject name MUST be present for CRL Issuers");
				} else if (extensionSpec.getSubjectAlternativeNames() == null
						|| extensionSpec.getSubjectAlternativeNames()
								.isEmpty()) {
					throw new CertCreationException(
							"Subject alternate name MUST be present if subject name field is empty");
				} else if (!critExtensions
						.contains(ObjectID.SUBJECT_ALT_NAME_EXTN)) {
					throw new CertCreationException(
							"Subject alternate name MUST be marked as critical if subject name is not specified");
				}
			}

			// Authority key identifier extension is required except for
			// self-signed
			if (extensionSpec.getAuthorityKeyIdentifier() == null) {
				// A null subject skips this requirement, so only a named subject that differs from
				// the issuer needs the authority key identifier.
				if (spec.getSubject() != null && !spec.getSubject()
						.equals(info.getIssuerName())) {
					throw new CertCreationException(
							"Authority key identifier extension MUST be present");
				}
			} else if (critExtensions.contains(ObjectID.AUTH_KEY_ID_EXTN)) {
				throw new CertCreationException(
						"Auth key ID MUST not be set as critical");
			} else {

				// Check issuer name
				if (!info.getIssuerName().equals(spec.getSubject())) {
					X509Certificate issuer = info.getIssuerCertificate();
					if (issuer == null) {
						throw new CertCreationException(
								"Issuer certificate is required to create all certificates except for self-signed certificate");
					} else {
						byte[] extension = issuer.getExtensionValue(
								ObjectID.SUBJECT_KEY_ID_EXTN.toString());
						// Check issuer key identifier
						if (extension != null) {
							// getExtensionValue returns the extension wrapped in an outer OCTET
							// STRING; two decodings are needed, first to unwrap that and then to
							// reach the key identifier bytes.
							byte[] octetString = ((Asn1Digest) Asn1Codec
									.decode(
											Asn1DigestType.OCTET_STRING,
											extension, 0)).getOctets();
							byte[] keyId = ((Asn1Digest) Asn1Codec.decode(
									Asn1DigestType.OCTET_STRING, octetString, 0))
											.getOctets();
							// The check runs only when the issuer certificate carries a subject
							// key identifier; otherwise any authority key identifier is accepted.
							if (!Arrays.equals(extensionSpec
									.getAuthorityKeyIdentifier()
									.getKeyIdentifier(),
									keyId)) {
								throw new CertCreationException(
										"Issuer key identifier for the subject and the Subject key identifier for the issuer must be the same");
							}
						}
						// Check issuer serial number
						BigInteger issuerSerialNumber = extensionSpec
								.getAuthorityKeyIdentifier().getIssuerSerialNum();
						// The serial number inside the authority key identifier is optional and
						// compared only when given.
						if (issuerSerialNumber != null) {
							if (!issuer.getSerialNumber().equals(
									issuerSerialNumber)) {
								throw new CertCreationException(
										"Mismatch in issuer certificate serial number and authority key identifier serial number");
							}
						}
					}
				}
			}

			// Subject key identifier is required for CA certificates
			if (extensionSpec.getSubjectKeyIdentifier() == null ||
					extensionSpec.getSubjectKeyIdentifier().length == 0) {
				// An empty subject key identifier array counts as absent.
				if (extensionSpec.getBasicConstraints() > -1) {
					throw new CertCreationException(
							"Subject key identifier extension MUST be present for CA certificates");
				}
			} else if (critExtensions.contains(ObjectID.SUBJECT_KEY_ID_EXTN)) {
				throw new CertCreationException(
						"Subject key ID MUST not be set as critical");
			}

			if (keyUsage != null) {
				// A key usage array with every bit false is rejected even though it is not null.
				if (!anyBitSet(keyUsage)) {
					throw new CertCreationException(
							"At least one bit in the key usage extension MUST be set");
				}
				// Index 5 is keyCertSign; it demands a critical basic constraints extension.
				if (keyUsage.length >= 6 && keyUsage[5]) {
					// Basic constraints must be set
					if (extensionSpec.getBasicConstraints() == -1) {
						throw new CertCreationException(
								"Basic constraints MUST be set if keyCertSign bit is set");
					} else if (!critExtensions.contains(ObjectID.BASIC_CONSTRAINTS_EXTN)) {
						throw new CertCreationException(
								"Basic constraint extension MUST be marked as critical if the keyCertSign bit is set");
					}
				}
			}

			// As with basic constraints, -1 means the inhibit anyPolicy extension is absent.
			if (extensionSpec.getInhibitAnyPolicy() > -1) {
				if (!critExtensions
						.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN)) {
					throw new CertCreationException(
							"Inhibit anyPolicy extension MUST be marked as critical");
				}
			}

			List dps = extensionSpec.getCrlDistributionPoint();
			if (dps != null) {
				checkDistributionPoints(dps);
			}

			dps = extensionSpec.getFreshestCRL();
			if (dps != null) {
				if (critExtensions.contains(ObjectID.FRESHEST_CRL_EXTN)) {
					throw new CertCreationException(
							"Freshest CRL extension MUST not be set as critical");
				}
				// The freshest CRL list follows the same distribution point rules as the CRL
				// distribution points, after its own criticality check.
				checkDistributionPoints(dps);
			}

			if (extensionSpec.getSubjectAccessInformation() != null) {
				if (critExtensions.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN)) {
					throw new CertCreationException(
							"Subject access info extension MUST not be set as critical");
				}
			}
			if (extensionSpec.getAuthorityAccessInformation() != null) {
				if (critExtensions.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
					throw new CertCreationException(
							"Authority access info extension MUST not be set as critical");
				}
			}

			List<GeneralSubtree> excludedTree = extensionSpec
					.getNameConstraintsExcluded();
			List<GeneralSubtree> permittedTree = extensionSpec
					.getNameConstraintsPermitted();
			// Both trees are checked separately, so either one alone triggers the critical and CA
			// requirements.
			checkNameConstraints(extensionSpec, excludedTree);
			checkNameConstraints(extensionSpec, permittedTree);

			// Policy constraints are present if either field differs from -1.
			if (extensionSpec.getInhibitPolicyMapping() != -1
					|| extensionSpec.getRequireExplicitPolicy() != -1) {
				if (!critExtensions.contains(ObjectID.POLICY_CONSTRAINTS_EXTN)) {
					throw new CertCreationException(
							"Policy constraints extension MUST be set as critical");
				}
			}

			// A non-null but empty subject alternative name list is rejected, whereas null means
			// absent.
			if (extensionSpec.getSubjectAlternativeNames() != null
					&& extensionSpec.getSubjectAlternativeNames()
							.isEmpty()) {
				throw new CertCreationException(
						"SubjectAltName MUST contain at least one entry");
			}

			List< List<ObjectID>> policyMappings = extensionSpec
					.getPolicyMappings();

			if (policyMappings != null) {
				for (int i = 0; i < policyMappings.size(); i++) {
					// anyPolicy may appear on neither side of a mapping pair.
					if (policyMappings.get(i).contains(ObjectID.ANY_POLICY)) {
						throw new CertCreationException(
								"Policies MUST NOT be mapped to or from the special value anyPolicy");
					}
				}
			}
		}
	}

	/**
	 * This method validates the subject public key, the issuer name and the
	 * validity, which are not part of the extensions.
	 * 
	 * @param spec
	 *            The creation parameters.
	 * @throws CertCreationException
	 */
	static void checkSubjectAndValidity(CertCreationParameterSpec spec,
			IssuerInformation info) throws CertCreationException {
		// Check subject public key
		if (spec.getSubjectPublicKey() == null) {
			throw new CertCreationException("Subject public key MUST be present");
		}

		// Issuer name is required
		if (info.getIssuerName() == null
				|| info.getIssuerName().getName().length() == 0) {
			throw new CertCreationException("Issuer name MUST be present");
		}

		// Check validity dates
		if (spec.getNotAfter() != null) {
			// Without a notBefore the current time is used, so a notAfter in the past is rejected.
			Date notBefore = spec.getNotBefore() == null ? new Date()
					: spec.getNotBefore();
			// Must be later than notBefore, or than now if notBefore is absent
			if (!spec.getNotAfter().after(notBefore)) {
				throw new CertCreationException(
						"notAfter date is before notBefore date");
			}
		}
	}

	/**
	 * This method validates the extensions against the certificate compliance
	 * mode.
	 * 
	 * @param extensionSpec
	 *            The extension specification.
	 * @param adjustment
	 *            Compliance mode adjustments.
	 * @throws CertCreationException
	 */
	static void checkComplianceExtensions(final CertCreationParameterSpec spec,
			X509ExtensionSpec extensionSpec,
			Set<CertComplianceAdjustment.ChangeItem> adjustment)
					throws CertCreationException {

		if (extensionSpec == null || extensionSpec.isEmpty()) {
			// Each SHOULD rule is enforced unless its change item is in the adjustment set.
			if (!adjustment.contains(ChangeItem.VERSION_NUMBER)
					&& spec.getVersion() != Version.V1) {
				throw new CertCreationException(
						"Version number should be V1 if no extensions are present");
			} else if (!adjustment.contains(ChangeItem.NO_SUBJECT_KEY_ID)) {
				throw new CertCreationException(
						"The subject key identifier extension SHOULD be present for all certificates");
			}
		} else {

			if (extensionSpec.getSubjectKeyIdentifier() == null ||
					extensionSpec.getSubjectKeyIdentifier().length == 0) {
				if (!adjustment
						.contains(ChangeItem.NO_SUBJECT_KEY_ID)) {
					throw new CertCreationException(
							"The subject key identifier extension SHOULD be present for all certificates");
				}
			}

			if (extensionSpec.getKeyUsage() != null
					&& !extensionSpec.getCriticalExtOIDS().contains(
							ObjectID.KEY_USAGE_EXTN)) {
				if (!adjustment.contains(ChangeItem.NON_CRITICAL_KEY_USAGE)) {
					throw new CertCreationException(
							"The key usage extension SHOULD be marked as critical");
				}
			}

			if (extensionSpec.getIssuerAlternativeNames() != null &&
					extensionSpec.getCriticalExtOIDS().contains(ObjectID.ISSUER_ALT_NAME_EXTN)) {
				if (!adjustment.contains(ChangeItem.CRITICAL_ISSUER_ALT_NAME)) {
					throw new CertCreationException(
							"The issuer alternative name extension SHOULD be marked as non-critical");
				}
			}

			if (extensionSpec.getSubjectDirectoryAttributes() != null &&
					extensionSpec.getCriticalExtOIDS().contains(ObjectID.SUBJECT_DIR_ATTR_EXTN)) {
				if (!adjustment.contains(ChangeItem.CRITICAL_SUBJECT_DIR_ATTRIBUTE)) {
					throw new CertCreationException(
							"The subject directory attribute extension SHOULD be marked as non-critical");
				}
			}

			if (extensionSpec.getCrlDistributionPoint() != null &&
					extensionSpec.getCriticalExtOIDS().contains(ObjectID.CRL_DIST_POINTS_EXTN)) {
				if (!adjustment.contains(ChangeItem.CRITICAL_CRL_DISTRIBUTION_POINT)) {
					throw new CertCreationException(
							"The cRLDistributionPoint extension SHOULD be marked as non-critical");
				}
			}

			List<GeneralSubtree> excludedTree = extensionSpec
					.getNameConstraintsExcluded();
			List<GeneralSubtree> permittedTree = extensionSpec
					.getNameConstraintsPermitted();

			if (hasRestrictedNameForm(excludedTree)
					|| hasRestrictedNameForm(permittedTree)) {
				if (!adjustment.contains(ChangeItem.ALL_NAME_FORM_CONSTRAINTS)) {
					throw new CertCreationException(
							"Named constraint extension SHOULD not impose restrictions on "
									+ "x400Address, ediPartyName or registeredID name forms");
				}
			}

			// Critical subject alternative names are only discouraged when a subject name exists;
			// without one the strict checker requires criticality.
			if (spec.getSubject() != null &&
					spec.getSubject().getName().length() > 0 &&
					extensionSpec.getSubjectAlternativeNames() != null &&
					extensionSpec.getCriticalExtOIDS().contains(ObjectID.SUBJECT_ALT_NAME_EXTN)) {
				if (!adjustment.contains(ChangeItem.CRITICAL_SUBJECT_ALT_NAME)) {
					throw new CertCreationException(
							"SubjectAltName extension SHOULD not be marked as critical when subject name is present");
				}
			}

			List< List<ObjectID> > policyMappings = extensionSpec
					.getPolicyMappings();

			if (policyMappings != null) {
				if (!extensionSpec.getCriticalExtOIDS().contains(
						ObjectID.POLICY_MAPPINGS_EXTN)) {
					if (!adjustment
							.contains(ChangeItem.NON_CRITICAL_POLICY_MAPPING)) {
						throw new CertCreationException(
								"Policy mapping extension SHOULD be marked as critical");
					}
				}

				// Every mapping's first element, the issuer domain policy, must be a key of the
				// certificate policies map.
				if (!policyMappingsAsserted(extensionSpec, policyMappings)) {
					if (!adjustment
							.contains(ChangeItem.MISSING_CERT_POLICY_EXTN)) {
						throw new CertCreationException(
								"Each issuerDomainPolicy named in the policy mappings extension "
										+ "SHOULD also be asserted in a certificate policies extension");
					}
				}

			}
		}
	}

	/**
	 * This method checks that every extension OID marked as critical has the
	 * corresponding extension set.
	 * 
	 * @param spec
	 *            The creation parameters.
	 * @throws CertCreationException
	 */
	static void checkCriticalExtensionsPresent(CertCreationParameterSpec spec)
			throws CertCreationException {
		X509ExtensionSpec extensionSpec = spec.getExtensions();
		// With no extension spec there is nothing that could be marked critical.
		if (extensionSpec == null) {
			return;
		}
		Set<ObjectID> criticalOIDs = extensionSpec.getCriticalExtOIDS();

		if (criticalOIDs.contains(ObjectID.AUTH_KEY_ID_EXTN)
				&& extensionSpec.getAuthorityKeyIdentifier() == null) {
			throw new CertCreationException(
					"Authority key identifier extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)
				&& extensionSpec.getAuthorityAccessInformation() == null) {
			throw new CertCreationException(
					"Authority information access extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.BASIC_CONSTRAINTS_EXTN)
				&& extensionSpec.getBasicConstraints() == -1) {
			throw new CertCreationException(
					"Basic constraints extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.CRL_DIST_POINTS_EXTN)
				&& extensionSpec.getCrlDistributionPoint() == null) {
			throw new CertCreationException(
					"CRL distribution point extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.EXTENDED_KEY_USAGE_EXTN)
				&& extensionSpec.getExtendedKeyUsage() == null) {
			throw new CertCreationException(
					"Extended key usage extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.FRESHEST_CRL_EXTN)
				&& extensionSpec.getFreshestCRL() == null) {
			throw new CertCreationException(
					"Freshest CRL extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN)
				&& extensionSpec.getInhibitAnyPolicy() == -1) {
			throw new CertCreationException(
					"Inhibit any policy extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.ISSUER_ALT_NAME_EXTN)
				&& extensionSpec.getIssuerAlternativeNames() == null) {
			throw new CertCreationException(
					"Issuer alternative names extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN)
				&& extensionSpec.getSubjectAccessInformation() == null) {
			throw new CertCreationException(
					"Subject access information extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.SUBJECT_KEY_ID_EXTN)
				&& extensionSpec.getSubjectKeyIdentifier() == null) {
			throw new CertCreationException(
					"Subject key identifier extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.CERT_POLICIES_EXTN)
				&& extensionSpec.getCertificatePolicies() == null) {
			throw new CertCreationException(
					"Certificate policies extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.KEY_USAGE_EXTN)
				&& extensionSpec.getKeyUsage() == null) {
			throw new CertCreationException(
					"Key usage extension OID was set as critical, but the extension was not set.");
		}

		// Name constraints count as present if either subtree list is non-null.
		if (criticalOIDs.contains(ObjectID.NAME_CONSTRAINTS_EXTN)
				&& extensionSpec.getNameConstraintsExcluded() == null
				&& extensionSpec.getNameConstraintsPermitted() == null) {
			throw new CertCreationException(
					"Name constraints extension OID was set as critical, but the extension was not set.");
		}

		// Policy constraints count as present if either field is not -1.
		if (criticalOIDs.contains(ObjectID.POLICY_CONSTRAINTS_EXTN)
				&& extensionSpec.getInhibitPolicyMapping() == -1
				&& extensionSpec.getRequireExplicitPolicy() == -1) {
			throw new CertCreationException(
					"Policy constraints extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.POLICY_MAPPINGS_EXTN)
				&& extensionSpec.getPolicyMappings() == null) {
			throw new CertCreationException(
					"Policy mappings extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.SUBJECT_ALT_NAME_EXTN)
				&& extensionSpec.getSubjectAlternativeNames() == null) {
			throw new CertCreationException(
					"Subject alternative names extension OID was set as critical, but the extension was not set.");
		}

		if (criticalOIDs.contains(ObjectID.SUBJECT_DIR_ATTR_EXTN)
				&& extensionSpec.getSubjectDirectoryAttributes() == null) {
			throw new CertCreationException(
					"Subject directory attributes extension OID was set as critical, but the extension was not set.");
		}
	}

	/**
	 * This method validates a name constraint.
	 * 
	 * @param spec
	 *            The extension specification.
	 * @param nameConstraint
	 *            The name constraint specification.
	 * @throws CertCreationException
	 */
	private static void checkNameConstraints(X509ExtensionSpec spec,
			List<GeneralSubtree> nameConstraint) throws CertCreationException {
		if (nameConstraint != null) {
			// Must be set as critical
			if (!spec.getCriticalExtOIDS()
					.contains(ObjectID.NAME_CONSTRAINTS_EXTN)) {
				throw new CertCreationException(
						"Named constraint extension MUST be set as critical");
			}
			if (spec.getBasicConstraints() == -1) {
				throw new CertCreationException(
						"Named constraints MUST only be applied to CA certificates");
			}
			for (int i = 0; i < nameConstraint.size(); i++) {
				// Each subtree must have minimum 0 and no maximum, which -1 represents.
				if (nameConstraint.get(i).getMaximum() != -1
						|| nameConstraint.get(i).getMinimum() != 0) {
					throw new CertCreationException(
							"Named constraints minimum field MUST be 0 and the maximum field MUST be absent");
				}
			}
		}
	}

	/**
	 * This method checks a cRL distribution point specification.
	 * 
	 * @param distributionPoint
	 *            The distribution point specification.
	 * @throws CertCreationException
	 */
	private static void checkDistributionPoints(
			List<DistributionPoint> distributionPoint)
					throws CertCreationException {
		// A null list reaches this method only after callers check for null; a list where no point
		// covers all reasons fails.
		if (!anyPointCoversAllReasons(distributionPoint)) {
			throw new CertCreationException(
					"At least one Distribution Point must cover all reasons");
		} else {
			for (int i = 0; i < distributionPoint.size(); i++) {
				List<GeneralName> crlIssuer = distributionPoint
						.get(i)
						.getCrLIssuer();
				if (crlIssuer != null) {// optional
					// When present, the CRL issuer must be exactly one directory name.
					if (crlIssuer.size() != 1 ||
							crlIssuer.get(0).getType() != GeneralName.Type.DIRECTORY_NAME) {
						throw new CertCreationException(
								"The cRLIssuer MUST only contain the distinguished name from "
										+ "the issuer field of the CRL");
					}
				}

			}
		}
	}

	/**
	 * This method returns <code>true</code> if the same extension type occurs
	 * more than once.
	 * 
	 * @param extensions
	 *            The extensions to check.
	 * @param category
	 *            OidRegistry category passed on to each parsed extension.
	 * @return
	 *         <code>true</code> if an extension type has duplicates or
	 *         <code>false</code> otherwise.
	 */
	static boolean hasDuplicateExtension(DerValue extensions, int category) {
		if (extensions != null) {
			Set<Oid> oids = new HashSet<Oid>();
			// The first repeated OID ends the scan with true.
			for (int i = 0; i < extensions.getChildCount(); i++) {
				Extension extn =
						new Extension(extensions.getChild(i),
								category);
				if (!oids.contains(extn.getOid())) {
					oids.add(extn.getOid());
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method validates a serial number.
	 * 
	 * @param serialNumber
	 *            The serial number to check.
	 * @throws CertCreationException
	 *             If the serial number is not valid.
	 */
	static void checkSerialNumber(BigInteger serialNumber)
			throws CertCreationException {

		if (serialNumber != null) {
			// serial number must not be negative
			if (serialNumber.signum() == -1) {
				throw new CertCreationException(
						"Serial number cannot be negative");
			}
			// length is required to be no more than 20 octets.
			if (serialNumber.bitLength() > 160) {
				throw new CertCreationException(
						"Serial number cannot be have more than 20 bytes");
			}
		}
	}

	/**
	 * This method returns <code>true</code> if any of the bits in the key usage
	 * are set.
	 * 
	 * @param keyUsage
	 *            The key bits to use for checking.
	 * @return
	 *         <code>true</code> if any bit is set or <code>false</code>
	 *         otherwise.
	 */
	private static boolean anyBitSet(boolean[] keyUsage) {
		if (keyUsage == null || keyUsage.length == 0) {
			return false;
		} else {
			for (int i = 0; i < keyUsage.length; i++) {
				if (keyUsage[i]) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * This method checks for a restricted form of a name.
	 * 
	 * @param nameConstraint
	 *            The name constraint specification.
	 * @return
	 *         <code>true</code> if any subtree base is a registeredID,
	 *         x400Address or ediPartyName.
	 */
	private static boolean hasRestrictedNameForm(
			List<GeneralSubtree> nameConstraint) {
		if (nameConstraint != null) {
			for (int i = 0; i < nameConstraint.size(); i++) {
				if (nameConstraint.get(i).getBase()
						.getType() == GeneralName.Type.REGISTERED_ID
						|| nameConstraint.get(i).getBase()
								.getType() == GeneralName.Type.X400_ADDRESS
						|| nameConstraint.get(i).getBase()
								.getType() == GeneralName.Type.EDI_PARTY_NAME) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method returns <code>true</code> if the policy mappings that are
	 * asserted are included in the certificate policy extension.
	 * 
	 * @param spec
	 *            The extension specification.
	 * @param policyMappings
	 *            The policy mappings to check.
	 * @return
	 *         <code>true</code> if they are included or
	 *         <code>false</code> if they are not included.
	 */
	private static boolean policyMappingsAsserted(X509ExtensionSpec spec,
			List< List<ObjectID>> policyMappings) {
		Map<?, ?> certificatePolicies = spec
				.getCertificatePolicies();
		if (certificatePolicies == null || certificatePolicies.isEmpty()) {
			return false;
		} else {
			Set<?> cp = certificatePolicies.keySet();
			for (int i = 0; i < policyMappings.size(); i++) {
				// Only the first entry of each mapping pair is looked up.
				if (!cp.contains(policyMappings.get(i).get(0))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method checks the already encoded extensions: none of them may be
	 * an extension that can be created via the API, and an unknown extension
	 * may not be marked as critical.
	 * 
	 * @param extensions
	 *            The extension to check.
	 * @throws CertCreationException
	 *             If an encoded extension cannot be validated or is an
	 *             unknown critical extension.
	 */
	private static void checkEncodedExtensions(List< byte[]> extensions)
			throws CertCreationException {
		Extension extn;

		for (byte[] e : extensions) {
			extn = new Extension(
					Asn1Codec.decode("Extension", e, 0),
					OidRegistry.CERT_EXTENSIONS);
			Oid id = extn.getOid();
			// Known extensions cannot be validated once encoded, so they are refused outright.
			if (knownExtensions.contains(id)) {
				throw new CertCreationException(
						"An extension that can be created via the API has been encoded, "
								+ "hence validation is not possible: " + extn);
			}
			// An OID not recognised that is marked critical is rejected.
			if (id.isUnknown()
					&& extn.isCritical()) {
				throw new CertCreationException(
						"Unknown extension is marked as critical: " + extn);
			}
		}
	}

	/**
	 * This method checks to ensure that at least one of the distribution points
	 * cover all reasons for issuing a certificate revocation.
	 * 
	 * @param points
	 *            The points to check for covering all reasons.
	 * @return
	 *         <code>true</code> if any of the points cover all reasons or
	 *         <code>false</code> if not.
	 */
	static boolean anyPointCoversAllReasons(List<DistributionPoint> points) {
		if (points == null) {
			return false;
		}

		boolean hasCompletePoint = false;

		for (DistributionPoint point : points) {
			if (coversAllReasons(point)) {
				hasCompletePoint = true;
				break;
			}
		}

		return hasCompletePoint;
	}

	/**
	 * This method returns <code>true</code> if the distribution point covers
	 * all reasons for revocation.
	 * 
	 * @param point
	 *            The point to verify.
	 * @return
	 *         <code>true</code> if the point covers all reasons or
	 *         <code>false</code> otherwise.
	 */
	static boolean coversAllReasons(DistributionPoint point) {
		boolean[] reasons = point.getReasonFlags();

		// Absent reason flags mean the point covers every reason.
		if (reasons == null) {
			return true;
		} else {
			// Only a flag array of exactly nine bits, all set, counts as covering all reasons; a
			// shorter array fails even if all its bits are true.
			if (reasons.length != REASON_BIT_COUNT) {
				return false;
			}

			for (int i = 0; i < reasons.length; i++) {
				if (!reasons[i]) {
					return false;
				}
			}
		}

		return true;
	}
}
