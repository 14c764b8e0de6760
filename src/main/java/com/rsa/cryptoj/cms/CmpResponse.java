/*
 * Parses the parts shared by all decoded CMP responses. The constructor reads the header (child
 * 0), the protection bits (child 2) and extraCerts (child 3) of rspMsg, and keeps the raw message
 * bytes for later verification. Header fields are taken by fixed child index, and absent optional
 * fields leave their members null. verify then checks the stored protection against a
 * caller-supplied MessageProtector. It verifies directly when the algorithm identifiers match;
 * otherwise it first checks the PBM parameters or signature algorithm support according to the
 * protector type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract base class for the different CMP responses.
 * This provides all of the common header processing.
 */
abstract class CmpResponse implements CMPResponseMessage {
	/**
	 * Dummy value for things that are NULL.
	 */
	private static final GeneralName NULL_NAME = new GeneralName(
		new byte[] { (byte) 0xa4, 0x02, 0x30, 0x00 });

	private int version;
	private GeneralName sender;
	private GeneralName recipient;
	private byte[] senderKeyId;
	private byte[] recipientKeyId;
	/**
	 * Package-private, unlike the other header fields, so same-package code reads it directly
	 * without the clone that the getter makes.
	 */
	byte[] transactionId;
	private byte[] senderNonce;
	byte[] recipientNonce;
	private List<String> freeText;
	private List<byte[]> generalInfo;
	private Date messageTime;
	private byte[] protectionBits;
	private AlgorithmIdentifier protectionAlgorithm;
	/**
	 * Kept without copying; verify passes these exact bytes to the protector.
	 */
	private final byte[] rawMessage;
	/**
	 * Stays null when the response has no extraCerts, and the getter returns it as stored.
	 */
	private List<Certificate> extraCerts;

	final CryptoState provider;

	/**
	 * Create a new CMPResponse.
	 *
	 * @param provider The crypto state used for decoding and verification
	 * @param rspMsg The decoded response message
	 * @param messageBytes The raw bytes of the response message
	 */
	CmpResponse(CryptoState provider, DerValue rspMsg, byte[] messageBytes) {
		this.provider = provider;
		rawMessage = messageBytes;

		// Order matters here: setProtection checks protectionAlgorithm, which only parseHeader
		// assigns, so the header must be parsed first.
		parseHeader(rspMsg.getChild(0));
		setProtection((BitStringValue) rspMsg.getChild(2));
		parseExtraCerts(rspMsg.getChild(3));
	}

	private void parseExtraCerts(DerValue seq) {
		if (seq == null) {
			return;
		}

		extraCerts = new ArrayList<Certificate>();

		for (int i = 0; i < seq.getChildCount(); i++) {
			// Each child is cast to OctetStringValue, and its encoding is parsed as a certificate.
			// A CertificateException aborts the whole parse, with the cause kept.
			OctetStringValue v = (OctetStringValue) seq.getChild(i);

			try {
				DeviceCertificate dec = CertDecoder.parseCached(
					provider,
					DeviceLists.DEFAULT,
					ByteBuffer.wrap(v.getEncoded()));

				extraCerts.add(dec);
			} catch (CertificateException e) {
				throw new CMPInvalidResponseException(
					"Invalid certificate encountered",
					e);
			}
		}
	}

	private void setProtection(BitStringValue protection) {
		// These two checks make protection bits and a protection algorithm appear together or not
		// at all.
		if (protection != null && protectionAlgorithm == null) {
			throw new CMPInvalidResponseException(
				"Response contained protection bits but no protection "
					+ "algorithm info.");
		}

		if (protection == null && protectionAlgorithm != null) {
			throw new CMPInvalidResponseException(
				"Response contained protection algorithm info but no "
					+ "protection bits.");
		}

		if (protection != null) {
			protectionBits = protection.getBitBytes();
		}
	}

	private void parseHeader(DerValue header) {
		/* 0 - pvno */
		version = ((IntegerValue) header.getChild(0)).toInt();
		// Any version other than 2 is rejected before the remaining header fields are read.
		if (version != 2) {
			throw new CMPInvalidResponseException(
				"Only cmp2000 version (2) is supported.");
		}

		/* 1 - sender */
		DerValue der = header.getChild(1);
		sender = new GeneralName(Asn1Codec.encode(der));
		// A sender equal to the NULL_NAME placeholder is reported as null, so callers see no
		// sender rather than an empty name.
		if (sender.equals(NULL_NAME)) {
			sender = null;
		}
		/* 2 - recipient */
		der = header.getChild(2);
		// The recipient may be an ASN.1 NULL or the placeholder name; both become null.
		if (der.getType().equals(NullType.INSTANCE)) {
			recipient = null;
		} else {
			recipient = new GeneralName(Asn1Codec.encode(der));
			if (recipient.equals(NULL_NAME)) {
				recipient = null;
			}
		}
		/* 3 - messageTime */
		DerGeneralizedTime generalizedTime = (DerGeneralizedTime)
			header.getChild(3);
		if (generalizedTime != null) {
			messageTime = generalizedTime.getDate();
		}
		/* 4 - protectionAlg */
		if (header.getChild(4) != null) {
			protectionAlgorithm = new AlgorithmIdentifier(header.getChild(4));
		}
		/* 5 - senderKID */
		Asn1Digest digest = (Asn1Digest) header.getChild(5);
		if (digest != null) {
			senderKeyId = digest.getOctets();
		}
		/* 6 - recipKID */
		digest = (Asn1Digest) header.getChild(6);
		if (digest != null) {
			recipientKeyId = digest.getOctets();
		}
		/* 7 - transactionID */
		digest = (Asn1Digest) header.getChild(7);
		if (digest != null) {
			transactionId = digest.getOctets();
		}
		/* 8 - senderNonce */
		digest = (Asn1Digest) header.getChild(8);
		if (digest != null) {
			senderNonce = digest.getOctets();
		}
		/* 9 - recipNonce */
		digest = (Asn1Digest) header.getChild(9);
		if (digest != null) {
			recipientNonce = digest.getOctets();
		}
		/* 10 - freeText */
		SequenceValue seq = (SequenceValue) header.getChild(10);
		if (seq != null) {
			freeText = new ArrayList<String>();
			// Each freeText element is stored as its toString form.
			for (int i = 0; i < seq.size(); i++) {
				freeText.add(seq.get(i).toString());
			}
		}
		/* 11 - generalInfo */
		seq = (SequenceValue) header.getChild(11);
		if (seq != null) {
			generalInfo = new ArrayList<byte[]>();
			for (int i = 0; i < seq.size(); i++) {
				// generalInfo entries are kept as their raw encodings, not decoded.
				generalInfo.add(Asn1Codec.encode(seq.get(i)));
			}
		}
	}

	/**
	 * Verify the protection value of this message against given protector.
	 *
	 * @param protector The MessageProtector to use to verify.
	 * @throws CMPInvalidResponseException
	 */
	void verify(MessageProtector protector) {
		/*
		 * If we were given no protector and there was no protection in the
		 * response, then we're OK.
		 */
		if (protector == null && protectionAlgorithm == null) {
			// Of the four combinations of protector and algorithm presence, only both-absent
			// returns here; the two mismatches below throw, and both-present goes on to
			// verification.
			return;
		}

		if (protector == null && protectionAlgorithm != null) {
			throw new CMPInvalidResponseException
				("Response unexpectedly contained protection information.");
		}

		if (protector != null && protectionAlgorithm == null) {
			throw new CMPInvalidResponseException
				("Response did not contain protection information.");
		}

		/*
		 * Same algorithm as the protector: verify directly. Otherwise the
		 * algorithm is checked according to the protector type.
		 */
		DerValue algIdValue = protectionAlgorithm.toDer();

		// When the response's AlgorithmIdentifier equals the protector's, the protector checks the
		// raw message against the bits with its own settings.
		if (algIdValue.equals(protector.getAlgorithmIdentifier())) {

			if (!protector.verify(rawMessage, protectionBits)) {
				throw new CMPInvalidResponseException(
					"Response message verification failed.");
			}

		} else {
			// The PBM path accepts only the passwordBasedMac OID with SHA-1 as the one-way
			// function and HMAC-SHA1 as the MAC. It recomputes the MAC with the salt and iteration
			// count taken from the response.
			if (protector instanceof PbmacProtection) {
				/* only one algorithm is supported */
				if (!protectionAlgorithm.getOid().equals(
					Oid.passwordBasedMac)) {
					throw new CMPInvalidResponseException(
						"Protection algorithm in response was not supported "
							+ "for Shared Secret protection. Found :"
							+ protectionAlgorithm.getOid());
				}

				/*
				 * This is a PBM signature. Check to see if we support
				 * the parameters.
				 */
				DerValue params = algIdValue.getChild(1);
				PbmacProtection pbmac = (PbmacProtection) protector;

				if (params == null) {
					throw new CMPInvalidResponseException(
						"PBM protection parameters in response were not "
							+ "present.");
				}

				// The children are read by position: 0 is the salt, 1 the OWF AlgorithmIdentifier,
				// 2 the iteration count and 3 the MAC AlgorithmIdentifier.
				Asn1Digest salt = (Asn1Digest) params.getChild(0);
				byte[] saltBytes = salt.getData();

				/*
				 * Check OWF algorithm.
				 */
				DerValue owfValue = params.getChild(1);
				if (!((ObjectIdentifier)owfValue.getChild(0)).equals(
					Oid.sha1Alg.getValue())) {
					throw new CMPInvalidResponseException(
						"Protection algorithm OWF parameter "
							+ "not supported for PBM protection.");
				}

				/* OK, get iteration count */
				int iter = ((IntegerValue) params.getChild(2)).toInt();

				/*
				 * Check MAC algorithm.
				 */
				DerValue macVal = params.getChild(3);
				ObjectIdentifier macOid =
					(ObjectIdentifier) macVal.getChild(0);

				if (!macOid.equals(Oid.hmacSha1.getValue())) {
					throw new CMPInvalidResponseException(
						"Protection algorithm MAC parameter not "
							+ "supported for PBM protection.");
				}

				if (!pbmac.verifyMac(rawMessage, protectionBits, saltBytes,
										iter)) {
					throw new CMPInvalidResponseException(
						"Response message verification failed.");
				}
			} else if (protector instanceof SignatureProtector) {
				SignatureProtector sp = (SignatureProtector) protector;

				if (
					!OidRegistry.isSupported(protectionAlgorithm.getOid())) {
					throw new CMPInvalidResponseException(
						"Signature protection algorithm in response "
							+ "was not supported.");
				}

				// This overwrites the caller's protector's algorithm name with the response's
				// algorithm, and later uses of that protector keep the new name.
				sp.signatureAlgorithm = protectionAlgorithm.getName();

				if (!sp.verify(rawMessage, protectionBits)) {
					throw new CMPInvalidResponseException(
						"Response message verification failed.");
				}

			} else {
				/* Shouldn't ever get here */
				throw new Error("Unsupported protector object");
			}
		}
	}

	/*
	 * Concrete methods.
	 */
	public List<Certificate> getExtraCertificates() {
		return extraCerts;
	}

	public List<byte[]> getGeneralInfo() {
		// Only generalInfo is copied through CopyUtil; freeText and extraCerts are returned as
		// stored.
		return CopyUtil.copyByteArrayList(generalInfo);
	}

	public GeneralName getRecipient() {
		return recipient;
	}

	public GeneralName getSender() {
		return sender;
	}

	public byte[] getSenderKeyID() {
		// Byte-array fields are cloned so callers cannot change the parsed header; a null field
		// stays null.
		return (senderKeyId == null) ? null : senderKeyId.clone();
	}

	public byte[] getRecipientKeyID() {
		return (recipientKeyId == null) ? null : recipientKeyId.clone();
	}

	public byte[] getRecipientNonce() {
		return (recipientNonce == null) ? null : recipientNonce.clone();
	}

	public byte[] getSenderNonce() {
		return (senderNonce == null) ? null : senderNonce.clone();
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Get the transaction ID of this response message.
	 *
	 * @return The transaction ID
	 */
	public byte[] getTransactionID() {
		return (transactionId == null) ? null : transactionId.clone();
	}

	public List<String> getFreeText() {
		return freeText;
	}

	public Date getMessageTime() {
		return messageTime;
	}
}
