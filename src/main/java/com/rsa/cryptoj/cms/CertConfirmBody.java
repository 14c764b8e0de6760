/*
 * Builds the body of a CMP certificate-confirmation request. handleRequest turns the statuses of
 * the incoming CertConfirmationMessage into CertStatus structures, each holding a certificate
 * hash, the request ID and optional status info, and keeps them in certStatuses. buildBody then
 * wraps that list as a SEQUENCE OF under explicit context tag 24, so handleRequest has to run
 * first. Only MAC protection is allowed, and the expected response type is 19.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessage;
import com.rsa.jsafe.cert.cmp.CertStatus;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * CMP CertConfirmContent message body:
 *
 * <pre>
 * CertConfirmContent ::= SEQUENCE OF CertStatus
 *
 * CertStatus ::= SEQUENCE {
 *           certHash  OCTET STRING,
 *           certReqId INTEGER,
 *           statusInfo PKIStatusInfo OPTIONAL}
 * </pre>
 */
public class CertConfirmBody extends CmpMessageBase {
	/**
	 * Set only by handleRequest and null until then; buildBody reads it as it stands.
	 */
	private List<DerValue> certStatuses;

	@Override
	DerValue buildBody() {
		return Asn1Codec.buildSequenceOf("CertConfirmContent", certStatuses).
			explicitTag(Asn1Codec.contextTag(24));
	}

	@Override
	boolean allowsMacProtection() {
		return true;
	}

	@Override
	boolean allowsSignatureProtection() {
		return false;
	}

	@Override
	void handleRequest(CMPRequestMessage msg) {
		CertConfirmationMessage req = (CertConfirmationMessage) msg;

		certStatuses = new ArrayList<DerValue>();
		List<CertStatus> statuses = req.getCertStatuses();
		int size = statuses.size();

		// At most two statuses are accepted. An empty list returns here with certStatuses empty,
		// so buildBody produces an empty SEQUENCE OF.
		if (size > 2) {
			throw new CMPInvalidRequestException("Invalid number of CertStatus "
					+ "objects for CertConfirmation message.");
		}

		if (size == 0) {
			return;
		}

		certStatuses.add(buildCertStatus(statuses.get(0)));
		if (size == 2) {
			certStatuses.add(buildCertStatus(statuses.get(1)));
		}
	}

	private DerValue buildCertStatus(CertStatus status) {
		byte[] certHash;

		try {
			// Any GeneralSecurityException from hashing, including an unmapped signature
			// algorithm, is rethrown as CMPException without its cause.
			certHash = certHash(status.getCert());
		}  catch (GeneralSecurityException e) {
			throw new CMPException("Error creating certificate hash.");
		}

		BigInteger reqID = status.getRequestID();
		// A null StatusInfo converts to null, leaving the optional statusInfo field out.
		DerValue s = PkiConverter.toPkiStatusInfo(status.getStatusInfo());
		return Asn1Codec.build("CMPCertStatus", certHash, reqID, s);
	}

	private byte[] certHash(X509Certificate cert)
		throws GeneralSecurityException {

		DeviceCertificate x509Cert;
		// Any other certificate class is re-parsed from its DER encoding to reach the signature
		// algorithm OID; a DeviceCertificate is used as it is.
		if (!(cert instanceof DeviceCertificate)) {
			x509Cert = CertDecoder.parseCached(provider, DeviceLists.DEFAULT,
					ByteBuffer.wrap(cert.getEncoded()));
		} else {
			x509Cert = (DeviceCertificate) cert;
		}

		// The digest of the certificate's signature algorithm (RFC 4210 5.3.18).
		String digestName = AlgorithmRegistry.getDigestName(
			new Oid(x509Cert.getSigAlgOID()));
		if (digestName == null) {
			throw new NoSuchAlgorithmException("No certHash digest for "
				+ x509Cert.getSigAlgName());
		}
		DigestEngine digester = AlgorithmFactory.getMessageDigest(
			digestName, provider, DeviceLists.DEFAULT);

		// The digest input is always the caller's cert encoding, whichever branch produced
		// x509Cert.
		byte[] beenEncoded = cert.getEncoded();

		/* The hash covers the whole encoded certificate. */
		digester.engineUpdate(beenEncoded, 0, beenEncoded.length);
		return digester.engineDigest();
	}

	@Override
	int getResponseType() {
		return 19;
	}

	@Override
	void handleResponse(CMPResponseMessage rsp) {
		/* No response data to handle. */
	}
}
