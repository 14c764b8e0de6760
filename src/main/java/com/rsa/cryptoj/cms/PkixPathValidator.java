package com.rsa.cryptoj.cms;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.PKIXWithRevocationParameters;
import com.rsa.jsafe.provider.RevocationParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * The fields below hold the state of the validation in progress and are overwritten on each
 * validate call and for each anchor tried, so an instance carries the state of one validation at a
 * time.
 */
class PkixPathValidator extends CertPathValidatorBase {
	private static final String paramsErrorMessage = "Parameters must be PKIXParameters or be CertPathWithOCSPParameters containing PKIXParameters";
	static final String certStoreError = "Error accessing CertStore.";
	private static final String criticalExtensionsMessage = "Certificate contains critical extensions that could not be processed.";
	private static final String pathLengthMessage = "Path length constraint was violated.";
	private static final String expectedCaMessage = "Expected a CA certificate.";
	private static final String policyMappingsMessage = "Policy Mappings Certificate extension cannot contain anyPolicy.";
	private static final String policyProcessingFailedMessage = "Policy processing failed.";
	public static final String revocationStatusUnknownMessage = "Certificate revocation status unknown: ";
	/**
	 * Valid policy tree, recreated for each anchor with the path length as its depth; nodes at
	 * depth i-1 are the parents for the policies of certificate i, and its root is returned in the
	 * result.
	 */
	private PolicyTree policyTree;
	/**
	 * Permitted name subtrees grouped by general-name type; a type with no entry is unrestricted,
	 * while an entry holding an empty set lets no name of that type through.
	 */
	private Map<Integer, Set<GeneralNameValue>> permittedSubtrees;
	/**
	 * Excluded name subtrees grouped by general-name type; initializeForAnchor puts an empty set
	 * for each constrainable type, and the sets only ever grow.
	 */
	private Map<Integer, Set<GeneralNameValue>> excludedSubtrees;
	/**
	 * Policy counters: 0 means the restriction (explicit policy required, anyPolicy inhibited,
	 * mapping inhibited) is in force; otherwise they start at depth + 1, drop by one for each
	 * non-self-issued certificate and can be lowered further by certificate extensions, never
	 * raised.
	 */
	private int explicitPolicyCounter;
	private int inhibitAnyPolicyCounter;
	private int policyMappingCounter;
	/**
	 * Key that verifies the next certificate: it starts as the anchor's key, is replaced after
	 * each certificate, and the target's key ends up in the result.
	 */
	PublicKey workingPublicKey;
	/**
	 * Name that the next certificate's issuer must equal; it starts as the anchor's name and then
	 * becomes each processed certificate's subject.
	 */
	private X500Principal workingIssuerName;
	/**
	 * Number of non-self-issued intermediates still allowed; starts at the path length and is
	 * tightened by pathLen constraints.
	 */
	private int maxPathLength;
	PKIXParameters pkixParameters;
	/**
	 * Order matters: checkers are built in this order and asked in turn until one gives a definite
	 * answer.
	 */
	private List<RevocationParameters> revocationParams;
	private Set<ObjectIdentifier> userInitialPolicies;
	/**
	 * previousCert is null while the first certificate, the one issued by the anchor, is
	 * processed.
	 */
	X509Certificate currentCert;
	private X509Certificate previousCert;
	/**
	 * Extension OIDs of the current certificate not yet handled; these are copies, so removing
	 * entries leaves the certificate untouched.
	 */
	private Set<String> criticalExtensionOids;
	private Set<String> nonCriticalExtensionOids;
	/**
	 * Extra CRL handed to every CRL-based checker this instance creates.
	 */
	final X509CRL crl;
	private final DebugLog logger;

	PkixPathValidator(CryptoState state, List<DeviceType> certstores, X509CRL crl) {
		super(state, certstores);
		this.crl = crl;
		logger = new DebugLog();
	}

	/**
	 * Accepts three parameter shapes and rejects any other with InvalidAlgorithmParameterException
	 * before any certificate is examined.
	 */
	@Override
	public CertPathValidatorResult validate(CertPath certPath, CertPathParameters params) throws CertPathValidatorException, InvalidAlgorithmParameterException {
		if (DebugLog.isDebug()) {
			logger.log("_______________________________________________");
		}

		// class assumes certPath contains X509 certificates
		if (!"X.509".equals(certPath.getType())) {
			throw new CertPathValidatorException("Cert path must be a X.509 cert path");
		}

		// Tested first because this type is also a PKIXParameters (it is assigned to
		// pkixParameters); tested later it would fall into the plain branch, and its explicit
		// revocation list would be replaced by derived settings.
		if (params instanceof PKIXWithRevocationParameters) {
			PKIXWithRevocationParameters pkixParams = (PKIXWithRevocationParameters)params; 
			this.pkixParameters = pkixParams;
			this.revocationParams = pkixParams.getRevocationParams();
		} else if (params instanceof PKIXParameters) {
			this.pkixParameters = (PKIXParameters) params;
			// Plain PKIX parameters: the revocation settings come only from the parameters
			// themselves, with no caller-supplied OCSP settings.
			this.revocationParams = buildRevocationParams(pkixParameters, null);
		} else if(params instanceof CertPathWithOCSPParameters) {
			CertPathWithOCSPParameters combinedParams = (CertPathWithOCSPParameters) params;
			if(combinedParams.getCertPathParameters() instanceof PKIXParameters) {
				this.pkixParameters = (PKIXParameters) combinedParams.getCertPathParameters();
				// Only a wrapped PKIXParameters is accepted; its OCSP settings are merged with
				// those the PKIX parameters imply.
				this.revocationParams = buildRevocationParams(pkixParameters, combinedParams.getOCSPParameters());
			} else {
				throw new InvalidAlgorithmParameterException(paramsErrorMessage);
			}
		} else {
			throw new InvalidAlgorithmParameterException(paramsErrorMessage);
		}

		// Checkers are built once and shared by every anchor attempt.
		List<RevocationChecker> revocationCheckers = createRevocationCheckers(revocationParams, certPath);

		return validatePath(certPath, revocationCheckers);
	}

	/**
	 * Builds the ordered settings: OCSP first, then CRLs from the CertStores, then CRL
	 * distribution points. When revocation is disabled the list stays empty, and verifyCertificate
	 * skips the revocation step anyway.
	 */
	private static List<RevocationParameters> buildRevocationParams(PKIXParameters pkixParams, OCSPParameters ocspParams) throws InvalidAlgorithmParameterException {
		List<RevocationParameters> revocationParams = new ArrayList<>();

		if (!pkixParams.isRevocationEnabled()) {
			return revocationParams;
		}

		ocspParams = RevocationUtils.resolveOcspParameters(pkixParams, ocspParams);

		List<CertStore> certStores = pkixParams.getCertStores();
		CRLDPParameters crlDpParams = RevocationUtils.getCrlDpParameters();

		if (ocspParams != null) {
			revocationParams.add(ocspParams);
		}

		// A CRL entry is added when CertStores exist, or as the fallback when neither OCSP nor
		// distribution-point settings are available, so enabled revocation always gets an entry.
		// Example: no stores, OCSP set and no CRLDP gives [OCSP]; no stores and neither gives [CRL
		// with an empty store list].
		if (!certStores.isEmpty() || (ocspParams == null && crlDpParams == null)) {
			revocationParams.add(new CRLParameters(certStores));
		}

		if (crlDpParams != null) {
			revocationParams.add(crlDpParams);
		}

		return revocationParams;
	}
	
	/**
	 * Maps each setting to its checker and keeps the list order; settings of any other type are
	 * skipped without error.
	 */
	private List<RevocationChecker> createRevocationCheckers(List<RevocationParameters> revocationParams, CertPath certPath) {
		List<RevocationChecker> revocationCheckers = new ArrayList<>();
		RevocationChecker checker;

		for(RevocationParameters params : revocationParams) {
			if(params instanceof OCSPWithRespondersParameters) {
				checker = new OcspRevocationChecker(provider, certificates, pkixParameters, (OCSPWithRespondersParameters)params);
			} else if(params instanceof OCSPWithResponseParameters) {
				checker = new OcspResponseChecker(provider, certificates, (OCSPWithResponseParameters)params);
			} else if(params instanceof CRLParameters) {
				checker = createCrlChecker(certPath, (CRLParameters) params);
			} else if(params instanceof CRLDPParameters) {
				checker = createCrlDpChecker(certPath, (CRLDPParameters) params);
			} else {
				continue;
			}
			revocationCheckers.add(checker);
		}

		return revocationCheckers;
	}

	/**
	 * Package-private so a subclass can supply a different checker; both factories pass the extra
	 * crl field along.
	 */
	CrlRevocationChecker createCrlChecker(CertPath path, CRLParameters params) {
		return new CrlRevocationChecker(provider, certificates, pkixParameters, params, path, crl);
	}

	RevocationChecker createCrlDpChecker(CertPath path, CRLDPParameters params) {
		return new CrlDpRevocationChecker(provider, certificates, pkixParameters, params, path, crl);
	}

	/**
	 * Runs the full per-certificate pass once per candidate anchor and returns the result of the
	 * first pass that succeeds.
	 */
	@SuppressWarnings("unchecked")
	private CertPathValidatorResult validatePath(CertPath certPath, List<RevocationChecker> revocationCheckers) throws CertPathValidatorException, InvalidAlgorithmParameterException {
		List<X509Certificate> unsortedCertificates = (List<X509Certificate>) certPath.getCertificates();

		// The certificates arrive with the target certificate first;
		// reverse them so processing starts next to the trust anchor.
		List<X509Certificate> sortedCertificates = new ArrayList<>(unsortedCertificates);

		if (DebugLog.isDebug()) {
			logger.log("reversing entries in the cert path");
		}

		Collections.reverse(sortedCertificates);

		Set<TrustAnchor> anchors;
		// depth is the number of certificates; later, i == depth marks the target certificate.
		this.depth = unsortedCertificates.size();
		if (depth == 0) {
			// Special case: no certs in chain, try every trust anchor.
			anchors = pkixParameters.getTrustAnchors();
		} else {
			// Only the trust anchors that may have issued the first
			// certificate of the sorted path.
			anchors = KeyEncryptionUtil.findTrustAnchors(sortedCertificates.get(0), pkixParameters.getTrustAnchors());
		}

		if (DebugLog.isDebug()) {
			logger.log("getting the set of trust anchors and attempting to validate the path");
			logger.log("Number of trust anchors: " + anchors.size());
		}

		// Anchors are tried in set iteration order. A failing anchor only leaves its message in
		// description and the next one is tried, but an exception, such as the MD2 rejection, ends
		// the whole validation.
		for (TrustAnchor anchor : anchors) {
			if (!initializeForAnchor(anchor))
				continue;

			if (DebugLog.isDebug()) {
				logger.log("basic certificate processing");
			}

			// Path ends at the target certificate
			// so no preparation for next certificate will be performed
			List<X509Certificate> path = sortedCertificates;
			int pathLength = path.size();
			// validPath starts true, so with an empty path the first anchor that initializes is
			// returned together with its own key.
			boolean validPath = true;
			// i counts from 1 so that it lines up with depth: i == pathLength is the target, and
			// every smaller i is an issuing certificate.
			for (int i = 1; i <= pathLength; i++) {
				// For the first certificate previousCert keeps the null set by
				// initializeForAnchor.
				if (i != 1)
					previousCert = currentCert;
				currentCert = path.get(i - 1);

				if (DebugLog.isDebug()) {
					logger.log("-----------------------------------------------");
					logger.log("verifying current certificate, SubjectX500Principal: " + currentCert.getSubjectX500Principal());
				}
				// MD2 with RSA
				if ("1.2.840.113549.1.1.2".equalsIgnoreCase(currentCert.getSigAlgOID())) {
					throw new CertPathValidatorException("MD2 signature only allowed for a Trust Anchor");
				}
				// The pending extension sets are reloaded for each certificate before any check
				// removes entries from them.
				loadCriticalExtensions();

				// The order is fixed: verifyCertificate uses the working key and issuer name left
				// by the previous certificate's prepareForNextCert, so preparation must follow
				// verification and come before the next certificate.
				if (verifyCertificate(i, anchor, revocationCheckers)) {
					if (i != pathLength) {
						if (DebugLog.isDebug()) {
							logger.log("Preparing for next certificate..");
						}
						if (!prepareForNextCert(i)) {
							validPath = false;
							break;
						}
					} else {
						if (DebugLog.isDebug()) {
							logger.log("Wrapping up..");
						}
						if (!wrapUpCertificate()) {
							validPath = false;
							break;
						}
					}
				} else {
					validPath = false;
					break;
				}
			}

			if (validPath) {
				if (DebugLog.isDebug()) {
					logger.log("Validation passed for trust anchor");
					logger.log("_______________________________________________");
				}
				// The working key here is the target's, set by wrapUpCertificate.
				return new PKIXCertPathValidatorResult(anchor, policyTree.getRootNode(true), workingPublicKey);
			}
		}

		// description holds the message of the most recent failure, which comes from the last
		// anchor tried; the generic text is used only when no step set one.
		if (this.description == null) {
			this.description = "Could not validate path.";
		}

		throw new CertPathValidatorException(this.description);
	}

	/**
	 * getCriticalExtensionOIDs returns null only when the certificate has no extensions at all,
	 * and then both sets start empty; otherwise, by the X509Extension contract, the non-critical
	 * set is non-null, possibly empty.
	 */
	private void loadCriticalExtensions() {
		Set<String> criticalExtensionOIDs = currentCert.getCriticalExtensionOIDs();
		if (criticalExtensionOIDs != null) {
			criticalExtensionOids = new HashSet<>(criticalExtensionOIDs);
			nonCriticalExtensionOids = new HashSet<>(currentCert.getNonCriticalExtensionOIDs());
			if (DebugLog.isDebug()) {
				logger.log("critical extns: " + criticalExtensionOIDs);
			}
		} else {
			criticalExtensionOids = new HashSet<>();
			nonCriticalExtensionOids = new HashSet<>();
		}
	}

	/**
	 * Resets all per-anchor state so that nothing from an earlier anchor attempt carries over; a
	 * false return makes the caller skip this anchor.
	 */
	private boolean initializeForAnchor(TrustAnchor anchor) {
		if (DebugLog.isDebug()) {
			logger.log("Validating path for trust anchor: " + anchor);
			logger.log("initializing trust anchor");
		}

		// Starting at depth, this value never limits the path by itself; only pathLen constraints
		// tighten it.
		this.maxPathLength = depth;
		// the first certificate is issued by the anchor, not by one of an earlier attempt
		this.previousCert = null;

		// The same date is used both for validity checks and for revocation queries.
		this.validationDate = pkixParameters.getDate();
		if (this.validationDate == null) {
			this.validationDate = new Date();
		}

		// The initial policies are used only in wrapUpCertificate, where the final tree is
		// intersected with them.
		this.userInitialPolicies = new HashSet<>();
		for (String oid : pkixParameters.getInitialPolicies()) {
			userInitialPolicies.add(new ObjectIdentifier(oid));
		}
		this.policyTree = new PolicyTree(depth);
		this.permittedSubtrees = new HashMap<>();
		this.excludedSubtrees = new HashMap<>();
		// Only the excluded side gets an empty set per type; permitted stays empty, so every type
		// starts unrestricted.
		for (int i = 0; i < GeneralNameValue.CONSTRAINABLE_TYPES.size(); i++) {
			excludedSubtrees.put(GeneralNameValue.CONSTRAINABLE_TYPES.get(i), new HashSet<GeneralNameValue>());
		}

		// Example: depth 3 with explicit policy not required gives 4; the two intermediates and
		// wrapUpCertificate decrement it at most three times, down to 1, so only a
		// policyConstraints extension can bring it to 0.
		this.explicitPolicyCounter = pkixParameters.isExplicitPolicyRequired() ? 0 : this.depth + 1;
		this.inhibitAnyPolicyCounter = pkixParameters.isAnyPolicyInhibited() ? 0 : this.depth + 1;
		this.policyMappingCounter = pkixParameters.isPolicyMappingInhibited() ? 0 : this.depth + 1;

		if (DebugLog.isDebug()) {
			logger.log("initializing policy variables");
			logger.log("explicitPolicy " + this.explicitPolicyCounter);
			logger.log("inhibitAnyPolicy " + this.inhibitAnyPolicyCounter);
			logger.log("policyMapping " + this.policyMappingCounter);
		}

		DerValue nameConstraints = null;
		// An anchor given as a certificate seeds the state from that certificate's key, subject
		// and nameConstraints extension; otherwise the TrustAnchor's CA key, CA name and encoded
		// constraints are used.
		X509Certificate trustedCert = anchor.getTrustedCert();
		if (trustedCert != null) {
			if (DebugLog.isDebug()) {
				logger.log("trustedCert is not null");
			}

			this.workingPublicKey = trustedCert.getPublicKey();
			this.workingIssuerName = trustedCert.getSubjectX500Principal();
			if (DebugLog.isDebug()) {
				logger.log("trustedCert SubjectX500Principal " + this.workingIssuerName);
			}

			nameConstraints = KeyEncryptionUtil.getExtension(trustedCert, Oid.nameConstraints);
		} else {
			if (DebugLog.isDebug()) {
				logger.log("trustedCert is null");
			}

			workingPublicKey = anchor.getCAPublicKey();
			workingIssuerName = anchor.getCA();
			if (anchor.getNameConstraints() != null)
				nameConstraints = Asn1Codec.decode("NameConstraints", anchor.getNameConstraints(), 0);
		}

		if (nameConstraints != null) {
			try {
				if (DebugLog.isDebug()) {
					logger.log("checking name constraints");
				}

				// Anchor constraints seed the permitted and excluded subtrees exactly as an
				// intermediate's extension would.
				applyNameConstraints(nameConstraints);

				if (DebugLog.isDebug()) {
					logger.log("name constraints verified");
				}
			} catch (NameConstraintsException nce) {
				// An unsupported name type rejects only this anchor; the caller moves on to the
				// next one.
				this.description = "TrustAnchor contained unsupported name constraints encountered";
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs the checks in a fixed order; each failure sets description and returns false, while
	 * exceptions come only from steps that throw them.
	 */
	private boolean verifyCertificate(int i, TrustAnchor anchor, List<RevocationChecker> revocationCheckers) throws InvalidAlgorithmParameterException, CertPathValidatorException {
		// The argument is the number of certificates after this one: with depth 3, i = 1 passes 2
		// and the target passes 0.
		if (!checkSuiteB(depth - i)) {
			this.description = "SuiteB compliance checks failed.";
			return false;
		}
		
		try {
			if (DebugLog.isDebug()) {
				logger.log("verifying signature");
			}

			// Wrong key, unknown algorithm or missing provider all surface as
			// GeneralSecurityException and become the failure message.
			String sigProvider = pkixParameters.getSigProvider();
			if (sigProvider != null) {
				currentCert.verify(workingPublicKey, pkixParameters.getSigProvider());
			} else {
				currentCert.verify(workingPublicKey);
			}

			if (DebugLog.isDebug()) {
				logger.log("signature verified");
			}
		} catch (GeneralSecurityException e) {
			this.description = e.getMessage();
			return false;
		}

		try {
			if (DebugLog.isDebug()) {
				logger.log("checking validity, current time " + validationDate);
			}

			// Validity is judged at validationDate, which is the current clock only when the
			// parameters give no date.
			currentCert.checkValidity(validationDate);

			if (DebugLog.isDebug()) {
				logger.log("time verified");
			}
		} catch (GeneralSecurityException e) {
			this.description = e.getMessage();
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log("checking name chaining");
		}

		// Chaining requires exact X500Principal equality with the previous subject or the anchor
		// name.
		if (!currentCert.getIssuerX500Principal().equals(workingIssuerName)) {
			this.description = "Name chaining failed";
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log("name chaining verified");
		}

		if (pkixParameters.isRevocationEnabled()) {
			if (DebugLog.isDebug()) {
				logger.log("checking revocation status");
			}

			// Checkers are asked in turn until one gives a definitive answer:
			// 0 means good, 1 means revoked, anything else is unknown.
			int status = 2;
			for (RevocationChecker checker : revocationCheckers) {

				// Built from the current working key and previousCert, which is null for the first
				// certificate, so the issuer is then the anchor.
				IssuerInfo issuerInfo = new IssuerInfo(anchor, previousCert, workingPublicKey);
				RevocationResult result = checker.checkRevocationStatus(currentCert, issuerInfo, validationDate);

				// Each checker overwrites description, so if every checker answers unknown, the
				// last checker's message is the one reported.
				this.description = result.message;

				// A checker may report an extension it processed; removing it keeps that extension
				// from counting as an unhandled critical one.
				if(result.checkedExtension != null) {
					removeExtension(result.checkedExtension);
				}

				status = result.status;
				if (status == 0) {
					break;
				} else if (status == 1) {
					if (DebugLog.isDebug()) {
						logger.log("revocation check failed, certificate revoked");
					}
					
					return false;
				}
				// status unknown: try the next checker
			}

			// This also fails when the checker list is empty, because status then stays at 2.
			if (status != 0) {
				return false;
			}

			if (DebugLog.isDebug()) {
				logger.log("revocation status verified");
			}
		}

		// True only for the target certificate.
		boolean finalCert = i == depth;

		// Self-issued intermediates skip the name-constraint checks; the target is always checked,
		// even when it is self-issued.
		if (!isSelfIssued(currentCert) || finalCert) {
			if (DebugLog.isDebug()) {
				logger.log("checking subject name is within permitted subtrees and not within excluded subtrees.");
			}

			if (!checkSubjectNames()) {
				this.description = "Certificate subject alternative name did not satisfy name constraints.";
				return false;
			}

			if (DebugLog.isDebug()) {
				logger.log("subject name verified");
			}
		}

		// Reading the extension also marks it handled. A certificate without certificatePolicies
		// empties the whole tree, so no later certificate can bring policies back.
		DerValue certificatePolicies = getExtension(Oid.certificatePolicies);
		if (certificatePolicies == null) {
			policyTree.clear();
		} else {
			// An already empty tree stays empty, and the qualifier and anyPolicy rules are not
			// evaluated at all.
			if (!policyTree.isEmpty()) {
				if (DebugLog.isDebug()) {
					logger.log("checking certificate policies extension");
				}

				// The critical flag decides whether qualifiers may be rejected and is stored on
				// each new node.
				if (!processCertificatePolicies(certificatePolicies, i, currentCert.getCriticalExtensionOIDs().contains(Oid.certificatePolicies.toString()))) {
					return false;
				}
				if (DebugLog.isDebug()) {
					logger.log("certificate policies extension verified");
				}
			}
		}

		if (DebugLog.isDebug()) {
			logger.log("checking policy state");
		}

		// With explicit policy in force and no valid policy left, the path fails at this
		// certificate rather than at the end.
		if ((explicitPolicyCounter == 0) && policyTree.isEmpty()) {
			this.description = policyProcessingFailedMessage;
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log("policy state verified");
		}

		if (finalCert) {
			CertSelector certSelector = pkixParameters.getTargetCertConstraints();

			// A target-constraint mismatch sets no message, so description keeps whatever an
			// earlier step left.
			if (certSelector != null && !certSelector.match(currentCert)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This implementation performs no Suite B checks.
	 *
	 * @param maxPathLength
	 *            number of certificates that follow the current one in the path.
	 * @return true if suiteb compliance checks pass, false otherwise.
	 */
	@SuppressWarnings({ "unused", "UnusedParameters" })
	boolean checkSuiteB(int maxPathLength) throws CertPathValidatorException {
		// Package-private and overridable; this default accepts every certificate.
		return true;
	}

	private boolean processCertificatePolicies(DerValue certificatePolicies, int index, boolean certificatePoliciesCritical) {
		List<PolicyTreeNode> nodeDepthState = policyTree.getNodesAtDepth(index - 1);
		if (DebugLog.isDebug()) {
			logger.log("adjusting validPolicyTree ");
		}

		Set<PolicyQualifierInfo> anyPolicyQualifiers = null;
		boolean hasAnyPolicy = false;

		// Non-anyPolicy OIDs are attached right away, while anyPolicy is only recorded with its
		// qualifiers until all explicit OIDs are placed.
		for (int i = 0; i < certificatePolicies.getChildCount(); i++) {
			DerValue policyInformation = certificatePolicies.getChild(i);
			ObjectIdentifier policyIdentifier = (ObjectIdentifier) policyInformation.getNamedElement("policyIdentifier");
			if (DebugLog.isDebug()) {
				logger.log("processing policy OID " + policyIdentifier + " adjusting validPolicyTree");
			}

			DerValue policyQualifiers = policyInformation.getNamedElement("policyQualifiers");
			Set<PolicyQualifierInfo> qualifierSet = encodePolicyQualifiers(policyQualifiers);
			// Qualifiers cause a rejection only when the parameters ask for it and the extension
			// is critical.
			if (!qualifierSet.isEmpty() && pkixParameters.getPolicyQualifiersRejected() && certificatePoliciesCritical) {
				this.description = "Certificate policies extensions was critical and contained policy qualifiers.";
				return false;
			}

			if (policyIdentifier.equals(Oid.anyPolicy.getValue())) {
				hasAnyPolicy = true;
				anyPolicyQualifiers = qualifierSet;
				continue;
			}

			boolean matchedPolicy = false;
			PolicyTreeNode anyNode = null;
			// An OID is attached under every parent that expects it; only when no parent expects
			// it does it go under the anyPolicy parent, the last one seen if there are several.
			for (PolicyTreeNode node : nodeDepthState) {
				if (node.matchesPolicy(policyIdentifier)) {
					matchedPolicy = true;
					policyTree.addChild(node, policyIdentifier, qualifierSet, certificatePoliciesCritical, policyIdentifier);
				} else if (node.getValidPolicyId().equals(Oid.anyPolicy.getValue())) {
					anyNode = node;
				}
			}

			if (!matchedPolicy && anyNode != null) {
				policyTree.addChild(anyNode, policyIdentifier, qualifierSet, certificatePoliciesCritical, policyIdentifier);
			}
		}

		// anyPolicy counts while inhibitAnyPolicy is not yet in force, and for a self-issued
		// intermediate even when it is.
		if (hasAnyPolicy && ((inhibitAnyPolicyCounter > 0) || (index < depth && isSelfIssued(currentCert)))) {
			if (DebugLog.isDebug()) {
				logger.log("hasAnyPolicy is true, adjusting validPolicyTree");
			}
			for (PolicyTreeNode parent : nodeDepthState) {
				// Each expected policy of each parent that got no matching child above now gets a
				// child carrying the anyPolicy qualifiers. Example: a parent expects {P1, P2} and
				// the certificate lists P1 and anyPolicy, so P1 is attached in the first loop and
				// P2 here.
				for (ObjectIdentifier oid : parent.getExpectedPolicySet()) {
					boolean oidChildFound = false;
					for (Iterator<?> childrenIterator = parent.getChildren(); childrenIterator.hasNext();) {
						if (((PolicyTreeNode) childrenIterator.next()).getValidPolicyId().equals(oid)) {
							oidChildFound = true;
						}
					}

					if (!oidChildFound) {
						policyTree.addChild(parent, oid, anyPolicyQualifiers, certificatePoliciesCritical, oid);
					}
				}
			}
		}

		// Parents at depth index-1 left without children are removed. Example: a parent expecting
		// only P1, under a certificate listing only P2 and with no anyPolicy parent, is pruned.
		policyTree.pruneChildless(index - 1);

		return true;
	}

	@SuppressWarnings("RedundantIfStatement")
	private boolean prepareForNextCert(int i) {
		DerValue policyMapping = getExtension(Oid.policyMappings);
		if (policyMapping != null) {
			if (DebugLog.isDebug()) {
				logger.log("checking policy mapping..");
				logger.log("ensuring that anyPolicy does not appear on issuerDomainPolicy or subjectDomainPolicy");
			}

			// Issuer-domain policies are grouped, so mappings (A,B) and (A,C) give A -> {B, C}.
			Map<ObjectIdentifier, Set<ObjectIdentifier>> policyMappings = mapPolicyMappings(policyMapping);
			Set<ObjectIdentifier> issuerDomainPolicies = policyMappings.keySet();
			// anyPolicy on either side of any mapping rejects the certificate.
			if (issuerDomainPolicies.contains(Oid.anyPolicy.getValue())) {
				this.description = policyMappingsMessage;
				return false;
			}

			for (ObjectIdentifier issuerDomainPolicy : issuerDomainPolicies) {
				Set<ObjectIdentifier> subjectDomainPolicies = policyMappings.get(issuerDomainPolicy);
				if (subjectDomainPolicies.contains(Oid.anyPolicy.getValue())) {
					this.description = policyMappingsMessage;
					return false;
				}
			}

			if (DebugLog.isDebug()) {
				logger.log("adjusting validPolicyTree for each issuerDomainPolicy.");
			}

			for (ObjectIdentifier issuerDomainPolicy : issuerDomainPolicies) {
				Set<ObjectIdentifier> subjectDomainPolicies = policyMappings.get(issuerDomainPolicy);
				// Nodes at depth i hold this certificate's own policies.
				List<PolicyTreeNode> nodeDepthState = policyTree.getNodesAtDepth(i);
				// With mapping allowed, a node for the issuer policy now expects the subject
				// policies, so P1 mapped to {P2} lets the next certificate's P2 attach under P1.
				// With no such node but an anyPolicy node present, a sibling is added under that
				// node's parent with its qualifiers, criticality and the mapped expectations.
				if (policyMappingCounter > 0) {
					// check for node with an owning identifier of issuerDomainPolicy
					boolean matchedPolicy = false;
					PolicyTreeNode anyPolicyNode = null;
					for (PolicyTreeNode node : nodeDepthState) {
						if (node.getValidPolicyId().equals(issuerDomainPolicy)) {
							matchedPolicy = true;
							node.setExpectedPolicies(subjectDomainPolicies);
						} else if (node.getValidPolicyId().equals(Oid.anyPolicy.getValue())) {
							anyPolicyNode = node;
						}
					}

					if (!matchedPolicy && anyPolicyNode != null) {
						boolean isCritical = anyPolicyNode.isCritical();
						PolicyTreeNode parent = (PolicyTreeNode) anyPolicyNode.getParent();
						policyTree.addMappedChild(parent, issuerDomainPolicy, anyPolicyNode.getPolicyQualifiers(), isCritical, subjectDomainPolicies);
					}
				} else {
					// copy the list because removing a node may modify it
					for (PolicyTreeNode node : new ArrayList<>(nodeDepthState)) {
						if (node.getValidPolicyId().equals(issuerDomainPolicy)) {
							policyTree.removeNode(node);
						}
					}
					policyTree.pruneChildless(i - 1);
				}
			}
		}

		if (DebugLog.isDebug()) {
			logger.log("setting working issuer name and public key");
		}

		// The next certificate's issuer must equal this subject.
		this.workingIssuerName = currentCert.getSubjectX500Principal();

		try {
			// If the key cannot be built, the certificate is rejected, because nothing could
			// verify the next one.
			updateWorkingPublicKey();
		} catch (GeneralSecurityException gse) {
			this.description = "Error constructing public key with inherited parameters";
			return false;
		}

		DerValue nameConstraints = getExtension(Oid.nameConstraints);
		if (nameConstraints != null) {
			// Name constraints in a self-issued certificate are read, and so marked handled, but
			// not applied.
			if (!isSelfIssued(currentCert)) {
				try {
					applyNameConstraints(nameConstraints);
				} catch (NameConstraintsException nce) {
					this.description = "Unsupported name constraints encountered";
					return false;
				}
			}
		}

		// The counters step down only for non-self-issued certificates and stop at 0.
		if (!isSelfIssued(currentCert)) {
			if (this.explicitPolicyCounter != 0) {
				this.explicitPolicyCounter--;
				if (DebugLog.isDebug()) {
					logger.log("decrementing explicitPolicy to " + explicitPolicyCounter);
				}
			}
			if (this.policyMappingCounter != 0) {
				this.policyMappingCounter--;
				if (DebugLog.isDebug()) {
					logger.log("decrementing policyMapping to " + policyMappingCounter);
				}
			}
			if (this.inhibitAnyPolicyCounter != 0) {
				this.inhibitAnyPolicyCounter--;
				if (DebugLog.isDebug()) {
					logger.log("decrementing inhibitAnyPolicy to " + inhibitAnyPolicyCounter);
				}
			}
		}

		// Child 0 and child 1 are read as requireExplicitPolicy and inhibitPolicyMapping, and each
		// can only lower its counter. Example: a counter of 4 with requireExplicitPolicy 1 becomes
		// 1, and the next non-self-issued certificate brings it to 0.
		DerValue policyConstraints = getExtension(Oid.policyConstraints);

		if (policyConstraints != null) {
			DerValue requireExplicitPolicy = policyConstraints.getChild(0);
			if (requireExplicitPolicy != null) {
				IntegerValue value = (IntegerValue) requireExplicitPolicy;
				int intPolicy = value.toInt();

				if (intPolicy < explicitPolicyCounter) {
					explicitPolicyCounter = intPolicy;
					if (DebugLog.isDebug()) {
						logger.log("setting explicitPolicy to "	+ explicitPolicyCounter);
					}
				}
			}

			DerValue policyMapping2 = policyConstraints.getChild(1);
			if (policyMapping2 != null) {
				IntegerValue value = (IntegerValue) policyMapping2;
				int intPolicyMapping = value.toInt();

				if (intPolicyMapping < policyMappingCounter) {
					policyMappingCounter = intPolicyMapping;
					if (DebugLog.isDebug()) {
						logger.log("setting policy_mapping to "	+ policyMappingCounter);
					}
				}
			}
		}

		DerValue inhibitAnyPolicy = getExtension(Oid.inhibitAnyPolicy);

		if (inhibitAnyPolicy != null) {
			IntegerValue iValue = (IntegerValue) inhibitAnyPolicy; // Defined to be INTEGER in RFC 3280
			int skipAnyPolicy = iValue.toInt();

			// As with policyConstraints, the extension can only lower the counter.
			if (skipAnyPolicy < inhibitAnyPolicyCounter) {
				inhibitAnyPolicyCounter = skipAnyPolicy;
				if (DebugLog.isDebug()) {
					logger.log("setting inhibitAnyPolicy to " + inhibitAnyPolicyCounter);
				}
			}
		}

		// getBasicConstraints gives -1 for a non-CA certificate, and otherwise the pathLen value,
		// which is Integer.MAX_VALUE when unlimited.
		int basicConstraints = currentCert.getBasicConstraints();
		if (DebugLog.isDebug()) {
			logger.log("checking basic constraints");
		}
		// basicConstraints is marked handled here because it is read through the certificate API
		// rather than getExtension.
		removeExtension(Oid.basicConstraints);

		if (basicConstraints == -1) {
			this.description = expectedCaMessage;
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log(".maxPathLen before processing " + maxPathLength);
			logger.log(".path len constraint " + basicConstraints);
		}

		// Each non-self-issued intermediate uses up one allowed intermediate; a self-issued one
		// does not.
		if (!isSelfIssued(currentCert)) {
			if (maxPathLength <= 0) {
				this.description = pathLengthMessage;
				return false;
			}
			maxPathLength--;
		}

		// Example: depth 4 and a first certificate with pathLen 0: the value drops from 4 to 3 and
		// then to 0, so the second certificate, also an intermediate, fails above; the target goes
		// through wrapUpCertificate and is not counted.
		if (basicConstraints < maxPathLength) {
			maxPathLength = basicConstraints;
		}

		if (DebugLog.isDebug()) {
			logger.log(".maxPathLen after processing " + maxPathLength);
			logger.log("basic constraints verified");
		}

		boolean[] key_usage = currentCert.getKeyUsage();
		if (DebugLog.isDebug()) {
			logger.log("verifying key usage");
		}

		if (key_usage != null) {
			// If key usage is defined verify Key Cert Sign.
			if (!key_usage[5]) {
				this.description = "Key Usage is not set for keyCertSign";
				return false;
			}
		}

		if (DebugLog.isDebug()) {
			logger.log("key usage verified");
		}

		removeExtension(Oid.keyUsage);

		// In intermediate mode only extKeyUsage is additionally cleared before the custom checkers
		// run.
		return processOtherExtensions(false);
	}

	@SuppressWarnings("RedundantIfStatement")
	private boolean wrapUpCertificate() {
		// A self-issued target does not decrement the counter.
		if (!isSelfIssued(currentCert)) {
			if (explicitPolicyCounter != 0)
				explicitPolicyCounter--;
			if (DebugLog.isDebug()) {
				logger.log("decrementing explicitPolicy to " + explicitPolicyCounter);
			}
		}

		DerValue policyConstraints = getExtension(Oid.policyConstraints);
		if (policyConstraints != null) {
			DerValue requireExplicitPolicyDV = policyConstraints.getChild(0);
			if (requireExplicitPolicyDV != null) {
				IntegerValue iValue = (IntegerValue) requireExplicitPolicyDV;
				// In the target only a requireExplicitPolicy of 0 matters, since no certificate
				// follows for a larger value to count down.
				if (iValue.toInt() == 0) {
					explicitPolicyCounter = 0;
					if (DebugLog.isDebug()) {
						logger.log("setting explicitPolicy to 0");
					}
				}
			}
		}
		try {
			if (DebugLog.isDebug()) {
				logger.log("updating working public key");
			}
			// The target's key becomes the working key returned in the result.
			updateWorkingPublicKey();
		} catch (GeneralSecurityException gse) {
			this.description = "Error constructing public key with inherited parameters";
			return false;
		}

		if (!processOtherExtensions(true)) {
			// This replaces any message a PKIXCertPathChecker gave with the generic
			// critical-extension text.
			this.description = criticalExtensionsMessage;
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log("Calculating the intersection of the validPolicyTree with the specified set of user-initial-policy");
		}
		policyTree.intersect(userInitialPolicies);

		if (((explicitPolicyCounter <= 0) && policyTree.isEmpty())) {
			this.description = policyProcessingFailedMessage;
			return false;
		}
		return true;
	}

	/**
	 * Builds the issuer-to-subjects map; being a HashMap, it gives the caller an unspecified
	 * iteration order.
	 */
	private Map<ObjectIdentifier, Set<ObjectIdentifier>> mapPolicyMappings(DerValue policyMapping) {
		Map<ObjectIdentifier, Set<ObjectIdentifier>> policyMappings = new HashMap<>();
		for (int i = 0; i < policyMapping.getChildCount(); i++) {
			DerValue policyMap = policyMapping.getChild(i);
			ObjectIdentifier issuerDomainPolicy = (ObjectIdentifier) policyMap.getNamedElement("issuerDomainPolicy");
			ObjectIdentifier subjectDomainPolicy = (ObjectIdentifier) policyMap.getNamedElement("subjectDomainPolicy");
			if (policyMappings.containsKey(issuerDomainPolicy)) {
				Set<ObjectIdentifier> subjectDomainPolicies = policyMappings.get(issuerDomainPolicy);
				subjectDomainPolicies.add(subjectDomainPolicy);
			} else {
				Set<ObjectIdentifier> subjectDomainPolicies = new HashSet<>();
				subjectDomainPolicies.add(subjectDomainPolicy);
				policyMappings.put(issuerDomainPolicy, subjectDomainPolicies);
			}
		}
		return policyMappings;
	}

	/**
	 * Clears the extensions handled elsewhere, lets the PKIXCertPathChecker objects remove those
	 * they process from the pending critical set, then fails if any critical OID remains;
	 * non-critical leftovers are ignored.
	 */
	private boolean processOtherExtensions(boolean finalCert) {
		if (DebugLog.isDebug()) {
			logger.log("processing otherExtensions that are not recognized ");
		}
		List<PKIXCertPathChecker> otherExtensions = pkixParameters.getCertPathCheckers();
		// For the target, the CA-only extensions are marked handled without being evaluated, since
		// prepareForNextCert never runs for it.
		if (finalCert) {
			// If the last certificate in the path, process the other recognized
			// extensions
			removeExtension(Oid.basicConstraints);
			removeExtension(Oid.nameConstraints);
			removeExtension(Oid.keyUsage);
			removeExtension(Oid.inhibitAnyPolicy);
			removeExtension(Oid.policyConstraints);
			removeExtension(Oid.policyMappings);
		}
		// extKeyUsage is cleared for every certificate without being examined here.
		removeExtension(Oid.extKeyUsage);

		for (PKIXCertPathChecker otherExtension : otherExtensions) {
			try {
				// Checkers receive the live pending set and are expected to remove the OIDs they
				// handle.
				otherExtension.check(currentCert, criticalExtensionOids);
			} catch (CertPathValidatorException e) {
				this.description = e.getMessage();
				return false;
			}
		}

		if (!criticalExtensionOids.isEmpty()) {
			this.description = criticalExtensionsMessage;
			return false;
		}

		if (DebugLog.isDebug()) {
			logger.log("verified other extensions");
		}

		return true;
	}

	/**
	 * Merges one NameConstraints value into the state: permitted subtrees are intersected per type
	 * and excluded subtrees are added to. An unsupported name type throws, and the caller then
	 * rejects the anchor or certificate.
	 */
	private void applyNameConstraints(DerValue nameConstraints) throws NameConstraintsException {
		if (DebugLog.isDebug()) {
			logger.log("modifying permitted_subtrees and excluded_subtrees");
		}
		DerValue permittedSubtrees = nameConstraints.getNamedElement("permittedSubtrees");
		// An absent permitted or excluded part counts as zero subtrees.
		int numPermittedSubtrees = permittedSubtrees == null ? 0 : permittedSubtrees.getChildCount();
		DerValue excludedSubtrees = nameConstraints.getNamedElement("excludedSubtrees");
		int numExcludedSubtrees = excludedSubtrees == null ? 0 : excludedSubtrees.getChildCount();

		Map<Integer, Set<GeneralNameValue>> mPermittedSubtrees = new HashMap<>();

		// group the new permitted subtrees by name type
		for (int i = 0; i < numPermittedSubtrees; i++) {
			DerValue aPermittedSubtree = permittedSubtrees.getChild(i);
			DerValue base = aPermittedSubtree.getNamedElement("base");
			GeneralNameValue rfc822Name = new GeneralNameValue(base);

			// fail for name types that cannot be checked against constraints
			if (!rfc822Name.isConstrainable()) {
				throw new NameConstraintsException();
			}

			int constrainedType = rfc822Name.getType();

			Set<GeneralNameValue> constrainedSubTreeNames = mPermittedSubtrees.get(constrainedType);
			if (constrainedSubTreeNames == null) {
				constrainedSubTreeNames = new HashSet<>();
				mPermittedSubtrees.put(constrainedType, constrainedSubTreeNames);
			}

			constrainedSubTreeNames.add(rfc822Name);
		}

		// Update our list of permitted subtrees for each type based on the
		// intersection of the current set and new set
		for (Integer newSubtreeType : mPermittedSubtrees.keySet()) {
			Set<GeneralNameValue> newSubtreeSet = mPermittedSubtrees.get(newSubtreeType);
			Set<GeneralNameValue> oldSubtreeSet = this.permittedSubtrees.get(newSubtreeType);

			if (oldSubtreeSet == null) {
				this.permittedSubtrees.put(newSubtreeType, newSubtreeSet);
			} else {
				Set<GeneralNameValue> intersect = new HashSet<>();
				for (GeneralNameValue general2 : newSubtreeSet) {
					GeneralNameValue compareName = findOverlappingConstraint(general2, oldSubtreeSet);
					if (compareName == null) {
						// one new subtree outside the old ones empties the set
						intersect.clear();
						break;
					}

					intersect.add(general2);
				}

				this.permittedSubtrees.put(newSubtreeType, intersect);
			}
		}

		// Add each excluded subtree that is not already covered by an
		// existing one of the same type.
		for (int i = 0; i < numExcludedSubtrees; i++) {
			DerValue aPermittedSubtree = excludedSubtrees.getChild(i);
			DerValue base = aPermittedSubtree.getNamedElement("base");

			GeneralNameValue rfc822Name = new GeneralNameValue(base);
			if (!rfc822Name.isConstrainable()) {
				throw new NameConstraintsException();
			}

			// This relies on the per-type sets made in initializeForAnchor; an excluded subtree
			// already covered by a broader one is not added again.
			Set<GeneralNameValue> excludedSet = this.excludedSubtrees.get(rfc822Name.getType());
			if (findOverlappingConstraint(rfc822Name, excludedSet) == null) {
				excludedSet.add(rfc822Name);
			}
		}
	}

	/**
	 * Re-encodes each qualifier to DER and parses it into a PolicyQualifierInfo; null gives an
	 * empty set, so a policy without qualifiers never triggers rejection.
	 */
	private Set<PolicyQualifierInfo> encodePolicyQualifiers(DerValue policyQualifiers) {
		if (policyQualifiers == null) {
			return new HashSet<>();
		}

		Set<PolicyQualifierInfo> policyQualifierInfos = new HashSet<>();

		for (int i = 0; i < policyQualifiers.getChildCount(); i++) {
			DerValue qualifierInfo = policyQualifiers.getChild(i);
			byte[] encodedQualifierInfo;
			try {
				encodedQualifierInfo = Asn1Codec.encode(qualifierInfo);
				policyQualifierInfos.add(new PolicyQualifierInfo(encodedQualifierInfo));
			} catch (IOException ioe) {
				// qualifiers that cannot be parsed are skipped
			}
		}
		return policyQualifierInfos;
	}

	/**
	 * The OID is removed from both sets because it may sit in either; an absent OID changes
	 * nothing.
	 */
	private void removeExtension(Oid oid) {
		criticalExtensionOids.remove(oid.toString());
		nonCriticalExtensionOids.remove(oid.toString());
	}

	/**
	 * Every read through this method marks the extension handled, even if its value is then
	 * ignored.
	 */
	private DerValue getExtension(Oid oid) {
		DerValue result = KeyEncryptionUtil.getExtension(currentCert, oid);
		removeExtension(oid);
		return result;
	}

	/**
	 * Reads the subject alternative names and marks that extension handled; the permitted check
	 * runs first, and both checks must pass.
	 */
	private boolean checkSubjectNames() {
		Set<GeneralNameValue> subjectAltNames = KeyEncryptionUtil.getAltNames(currentCert, true);
		removeExtension(Oid.subjectAltName);

		return checkPermittedSubtrees(subjectAltNames) && checkExcludedSubtrees(subjectAltNames);
	}

	private boolean checkPermittedSubtrees(Set<GeneralNameValue> subjectAltNames) {
		// The email attribute of the subject DN is considered only when the certificate has no
		// subject alternative names.
		boolean allEmptyNames = subjectAltNames.isEmpty();

		// check the subject DN, then every subject alternative name
		return checkPermittedPrincipal(currentCert.getSubjectX500Principal(), allEmptyNames)
				&& matchesPermittedNames(subjectAltNames);
	}

	private boolean checkExcludedSubtrees(Set<GeneralNameValue> subjectAltNames) {
		boolean allEmptyAltNames = subjectAltNames.isEmpty();

		// check the subject DN, then every subject alternative name
		return checkExcludedPrincipal(currentCert.getSubjectX500Principal(), allEmptyAltNames)
				&& matchesExcludedNames(subjectAltNames);
	}

	/**
	 * Any alternative name inside an excluded subtree of its type rejects the certificate; types
	 * with no entry are skipped.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	private boolean matchesExcludedNames(Set<GeneralNameValue> subjectAltNames) {
		for (GeneralNameValue subjectAltName : subjectAltNames) {
			Set<GeneralNameValue> excludedNamesOfType = this.excludedSubtrees.get(subjectAltName.getType());
			if (excludedNamesOfType == null)
				continue;
			if (hasOverlappingConstraint(subjectAltName, excludedNamesOfType))
				// name lies in an excluded subtree
				return false;
		}
		return true;
	}

	/**
	 * Each alternative name must lie inside some permitted subtree of its type; types with no
	 * entry are unrestricted, and types with an empty set reject the name.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	private boolean matchesPermittedNames(Set<GeneralNameValue> subjectAltNames) {
		for (GeneralNameValue subjectAltName : subjectAltNames) {
			Set<GeneralNameValue> permittedNamesOfType = this.permittedSubtrees.get(subjectAltName.getType());
			if (permittedNamesOfType == null)
				continue;
			if (!hasOverlappingConstraint(subjectAltName, permittedNamesOfType))
				return false;
		}
		return true;
	}

	/**
	 * Returns the first subtree that constrains the name, meaning equal or broader, or null; when
	 * several match, HashSet iteration order decides which is returned.
	 */
	private GeneralNameValue findOverlappingConstraint(GeneralNameValue searchName, Set<GeneralNameValue> searchSet) {
		for (GeneralNameValue subTree : searchSet) {
			// to find the overlapping constraint, check to see if the current
			// subtree entry is the same or a superset of the current name
			if (subTree.constrains(searchName)) {
				return subTree;
			}
		}
		return null;
	}

	private boolean hasOverlappingConstraint(GeneralNameValue searchName, Set<GeneralNameValue> searchSet) {
		return findOverlappingConstraint(searchName, searchSet) != null;
	}

	/**
	 * Directory-name exclusions (tag 4) apply to any non-empty subject DN; email exclusions (tag
	 * 1) apply to the DN's email attribute only when there are no alternative names.
	 */
	private boolean checkExcludedPrincipal(X500Principal subjectPrincipal, boolean allEmptyAltNames) {
		// directory name constraints
		Set<GeneralNameValue> constraintNames = excludedSubtrees.get(4);

		// all principals that are directory names use the same algorithm for
		// checking whether or not a constraint exists for them
		if (subjectPrincipal.toString().length() != 0) {
			// An empty DN, one whose string form is empty, is not checked.
			if (!checkNoExcludedMatch(subjectPrincipal, constraintNames)) {
				return false;
			}
		}

		// Check for an rfc822 email type that is part of the subject directory
		// name
		if (allEmptyAltNames) {
			Set<GeneralNameValue> rfc822Subtrees = excludedSubtrees.get(1);
			if (KeyEncryptionUtil.hasAttribute(subjectPrincipal, Oid.emailAddressAlt) &&
					!checkNoExcludedMatch(subjectPrincipal, rfc822Subtrees)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when no constraint in the set matches the DN.
	 */
	private boolean checkNoExcludedMatch(X500Principal subjectPrincipal, Set<GeneralNameValue> constraintNames) {
		for (GeneralNameValue generalName : constraintNames) {
			if (generalName.matchesDirectoryName(subjectPrincipal)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the excluded side, a null set means no constraint of this type and so permits the
	 * name, while a non-null empty set permits nothing.
	 */
	private boolean matchesAnyConstraint(X500Principal subjectPrincipal, Set<GeneralNameValue> constraintNames) {
		// no constraints of this type: the name is permitted
		if (constraintNames == null) {
			return true;
		}

		for (GeneralNameValue generalName : constraintNames) {
			if (generalName.matchesDirectoryName(subjectPrincipal)) {
				return true;
			}
		}
		// the name wasn't contained in any of the permitted subtrees
		return false;
	}

	/**
	 * Mirror of checkExcludedPrincipal for the permitted subtrees, built on matchesAnyConstraint.
	 */
	private boolean checkPermittedPrincipal(X500Principal subjectPrincipal, boolean allEmptySubjectAltNames) {
		// directory name constraints
		Set<GeneralNameValue> directoryNames = permittedSubtrees.get(4);

		if (subjectPrincipal.toString().length() != 0) {
			// any non-empty subject is checked against the original dn
			// constraint set
			if (!matchesAnyConstraint(subjectPrincipal, directoryNames)) {
				return false;
			}
		}

		if (allEmptySubjectAltNames) {
			// rfc822 name constraints
			Set<GeneralNameValue> emailConstraints = permittedSubtrees.get(1);

			if(KeyEncryptionUtil.hasAttribute(subjectPrincipal, Oid.emailAddressAlt) &&
					!matchesAnyConstraint(subjectPrincipal, emailConstraints)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Passes the certificate's key and the previous working key to inheritDsaParams. On a
	 * SecurityException, a DeviceCertificate's raw key bytes are decoded instead; any other
	 * certificate fails with InvalidKeyException, which callers catch as a
	 * GeneralSecurityException.
	 */
	private void updateWorkingPublicKey() throws GeneralSecurityException {
		try {
			workingPublicKey = inheritDsaParams(currentCert.getPublicKey(), workingPublicKey);
		} catch (SecurityException ex) {
			if(currentCert instanceof DeviceCertificate) {
				byte[] publicKeyBytes = DeviceCertificate.CertificateAccessor.getPublicKeyBytes((DeviceCertificate) currentCert);
				workingPublicKey = decodeEcPublicKey(publicKeyBytes, workingPublicKey);
			} else {
				throw new InvalidKeyException(ex.getMessage());
			}
		}
	}

	/**
	 * Self-issued is decided by name equality alone, without the signature; it exempts a
	 * certificate from counter decrements, path-length use and name-constraint handling.
	 */
	private static boolean isSelfIssued(X509Certificate cert) {
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
	}

	/**
	 * Signals a name constraint of a type that cannot be checked; it is caught in
	 * initializeForAnchor and prepareForNextCert and never leaves validate.
	 */
	@SuppressWarnings("serial")
	private class NameConstraintsException extends Exception {
	}
}
