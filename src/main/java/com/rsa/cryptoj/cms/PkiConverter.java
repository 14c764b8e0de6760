package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

final class PkiConverter {

	private static final StatusInfo.FailureInfo[] FAILURE_INFOS =
		StatusInfo.FailureInfo.values();

	/**
	 * Create a CertTemplate from a Certificate
	 *
	 * @param cert The Certificate used to create a CertTemplate
	 * @return The CertTemplate
	 */
	static DerValue toCertTemplate(X509Certificate cert) {

		byte[] subjectAlt =
			KeyEncryptionUtil.getExtensionValue(cert, Oid.subjectAltName);
		byte[] subjectKeyId =
			KeyEncryptionUtil.getExtensionValue(cert, Oid.subjectKeyId);

		List<DerValue> extensions = null;
		// Only subjectAltName and subjectKeyIdentifier are carried over into the template;
		// extensions stays null when the certificate has neither.
		if ((subjectAlt != null) || (subjectKeyId != null)) {

			extensions = new ArrayList<DerValue>();
			if (subjectAlt != null) {
				extensions.add(
					Asn1Codec.build(
						"Extension",
						Oid.subjectAltName.getValue(),
						cert.getCriticalExtensionOIDs().contains(
							Oid.subjectAltName.toString()) ? true : null,
						subjectAlt));
			}
			if (subjectKeyId != null) {
				extensions.add(
					Asn1Codec.build(
						"Extension",
						Oid.subjectKeyId.getValue(),
						cert.getCriticalExtensionOIDs().contains(
							Oid.subjectKeyId.toString()) ? true : null,
						subjectKeyId));
			}
		}

		// Issuer and subject are explicitly tagged [3] and [5], and the public key is implicitly
		// tagged [6], matching their places in CertTemplate.
		return Asn1Codec.build("CertTemplate",
			null, // version
			cert.getSerialNumber(),
			null, // signingAlg
			KeyEncryptionUtil.fromPrincipal(cert.getIssuerX500Principal()).explicitTag(
				Asn1Codec.contextTag(3)),
			null, // validity
			KeyEncryptionUtil.fromPrincipal(cert.getSubjectX500Principal()).explicitTag(
				Asn1Codec.contextTag(5)),
			Asn1Codec.decode(
				"SubjectPublicKeyInfo",
				cert.getPublicKey().getEncoded(), 0).implicitTag(Asn1Codec.contextTag(6)),
			null, // issuerUID
			null, // subjectUID
			extensions);
	}

	/**
	 * Create a DerValue of type PKIStatusInfo from a StatusInfo object.
	 *
	 * @param si The StatusInfo to be converted
	 * @return The DerValue
	 */
	static DerValue toPkiStatusInfo(StatusInfo si) {
		if (si == null) {
			return null;
		}

		/* Each failure info sets the bit at its ordinal. */
		EnumSet<StatusInfo.FailureInfo> fi = si.getFailureInfo();
		boolean[] bits = null;
		if (fi != null) {
			// The bit array is sized to the full enum, so a set with ordinals 0 and 2 gives
			// {true,false,true,false,...}.
			bits = new boolean[StatusInfo.FailureInfo.values().length];
			for (StatusInfo.FailureInfo field : fi) {
				bits[field.ordinal()] = true;
			}
		}

		return Asn1Codec.build(
			"PKIStatusInfo",
			si.getStatus().ordinal(),
			si.getStatusString() == null ? null : si.getStatusString(),
			bits);
	}

	/**
	 * Create a StatusInfo object from a DerValue containing a PkiStatusInfo
	 *
	 * @param statusInfo The DerValue containing the PKIStatusInfo
	 * @return The StatusInfo object
	 */
	static StatusInfo fromPkiStatusInfo(DerValue statusInfo) {
		StatusInfo.Status status =
			toStatus(((IntegerValue) statusInfo.getChild(0)).toInt());

		DerValue statusStrings = statusInfo.getChild(1);
		List<String> list = null;
		if (statusStrings != null) {
			list = new ArrayList<String>();
			for (int i = 0; i < statusStrings.getChildCount(); i++) {
				list.add(statusStrings.getChild(i).toString());
			}
		}

		BitStringValue fi = (BitStringValue) statusInfo.getChild(2);
		EnumSet<StatusInfo.FailureInfo> fields = null;
		if (fi != null) {
			boolean[] bits = fi.getBits();

			/* Make sure we could store all bits in our FailureInfo impl. */
			if (bits.length > FAILURE_INFOS.length) {
				throw new Asn1Exception(
					"Invalid number of bits in failure info.");
			}

			fields = EnumSet.noneOf(StatusInfo.FailureInfo.class);
			for (int i = 0; i < bits.length; i++) {
				if (bits[i]) {
					fields.add(FAILURE_INFOS[i]);
				}
			}
		}

		// Each combination of present strings and failure info chooses the matching StatusInfo
		// constructor.
		if (list != null) {
			if (fields != null) {
				return new StatusInfo(status, list, fields);
			}
			return new StatusInfo(status, list);
		}

		if (fields != null) {
			return new StatusInfo(status, fields);
		}

		return new StatusInfo(status);
	}

	/**
	 * Convert an int to a StatusInfo.Status instance.
	 *
	 * @param ival The int value
	 * @return The StatusInfo.Status instance
	 */
	static StatusInfo.Status toStatus(int ival) {
		// The status integer maps directly to the enum; values outside 0 to 6 are rejected.
		switch (ival) {
		case 0:
			return StatusInfo.Status.ACCEPTED;
		case 1:
			return StatusInfo.Status.GRANTED_WITH_MOD;
		case 2:
			return StatusInfo.Status.REJECTION;
		case 3:
			return StatusInfo.Status.WAITING;
		case 4:
			return StatusInfo.Status.REVOCATION_WARNING;
		case 5:
			return StatusInfo.Status.REVOCATION_NOTIFICATION;
		case 6:
			return StatusInfo.Status.KEY_UPDATE_WARNING;
		default:
			throw new Asn1Exception("Invalid status int: " + ival);
		}
	}

	/* Don't allow this to be instantiated */
	private PkiConverter() {
	}
}
