/*
 * Writes an authenticated-enveloped CMS message. For GCM, getContentStream writes the header
 * (version, optional originator info, recipient infos wrapping a new content key, content type and
 * algorithm identifier) and returns the encrypting stream. For CCM it returns a buffer, and the
 * header and encryption happen only when that buffer is closed. When the ciphertext sink closes,
 * finishEncryption writes the authenticated attributes, the MAC and any unauthenticated
 * attributes, then closes the outputs. The same attribute set built by buildAuthAttributes is used
 * both as AAD and in the trailer.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import javax.crypto.SecretKey;

public class AuthEnvelopedDataEncoder extends Encoder {
	
	private final String transformation;
	private final int keySize;
	/**
	 * Stays -1 for GCM. For CCM, closeContent sets it to the buffered content size before the
	 * encrypting stream is built.
	 */
	private int tagLength = -1;
	private final Attribute[] unauthAttributes;
	private final Attribute[] authAttributes;
	private final Collection<? extends Certificate> certificates;
	private final Collection<? extends CRL> crls;
	private final RecipientInfo[] recipients;
	private final SecureRandom random;
	private ObjectIdentifier contentType;
	private AuthCipherOutputStream cipherStream ;
	private BufferingOutputStream deferredStream;
	private ByteArrayOutputStream buffer;
	private boolean hasAuthAttributes;
	private byte[] mac;
	private boolean ccmMode = false;

	public AuthEnvelopedDataEncoder(OutputStream out, OutputStream detachedOut,
			AuthEnvelopedParameters params, CryptoState cryptoState) throws CMSException {
		super(out,detachedOut, cryptoState);
		recipients = params.getRecipients();
		transformation = params.getAlgorithm();
		keySize = params.getKeySize();
		// Empty arrays count as absent, so they add no attribute field.
		authAttributes = nullIfEmpty(params.getAuthAttributes());
		unauthAttributes = nullIfEmpty(params.getUnauthAttributes());
		random = CmsUtil.defaultRandom(params.getRandom(), cryptoState);

		// Only null is caught here; the name itself was already checked by
		// AuthEnvelopedParameters.
		if (transformation == null) {
			throw new CMSException("Unsupported Encrypt Algorithm: " + transformation);
		}
		if (transformation.equalsIgnoreCase("AES/CCM/NoPadding")){
			ccmMode = true;
		}
		CertStore certStore = params.getCertStore();
		if (certStore != null) {
			try {
				// The null selector takes every certificate, and the empty CRL selector every CRL,
				// for the originator info.
				Collection<? extends Certificate> certs = certStore
						.getCertificates(null);
				certificates = certs;
				X509CRLSelector selector = new X509CRLSelector();
				Collection<? extends CRL> certCrls = certStore
						.getCRLs(selector);
				crls = certCrls;
			} catch (CertStoreException ex) {
				throw new IllegalArgumentException("Could not read certificate store: "
						+ ex.getMessage());
			}
		} else {
			certificates = null;
			crls = null;
		}
	}

	private Attribute[] nullIfEmpty(Attribute[] attributes) {
		if ((attributes == null) || (attributes.length == 0))
			return null;
		return attributes;
	}

	@Override
	public ContentType getType() {
		return ContentType.AUTH_ENVELOPED_DATA;
	}

	@Override
	protected OutputStream getContentStream(ObjectIdentifier type)
			throws IOException {
		// Once the encrypting stream exists, later calls must ask for the same content type and
		// get the same stream back.
		if (cipherStream != null) {
			if (!type.equals(this.contentType)) {
				throw new CMSException(
						"Content stream was already retrieved for contentType " +
								this.contentType.toString());
			}
			return cipherStream;
		}
		this.contentType = type;
		// Any type other than id-data forces authenticated attributes, which then hold at least
		// the contentType attribute.
		if (!type.equals(CmsUtil.DATA_OID) || (authAttributes != null)) {
			hasAuthAttributes = true;
		}

		// CCM: content is buffered and encrypted when the buffer is closed
		if(ccmMode) {
			Closeable closer = this.newTagCloser();
			deferredStream = new BufferingOutputStream(closer);
			return deferredStream;
		}else{
			return  createContentStream(type);
		}
	}

	private OutputStream createContentStream(ObjectIdentifier type) throws IOException{
		byte[] aad = null;

		// The DER encoding of the authAttrs, with the SET OF tag, serves as AAD (RFC 5083), matching
		// what the decoder authenticates.
		DerValue aaValue = buildAuthAttributes();
		if (aaValue != null) {
			aad = Asn1Codec.encodeDer(aaValue
					.getChildByTag(17));
		}

		
		Closeable closer = null;
		// With detached output the cipher stream's own closer finishes the message. Otherwise the
		// finishing closer sits on the [0] wrapper that receives the ciphertext.
		if (detachedOutput != null) {
			closer = newFinalizeCloser();
		}

		cipherStream = new AuthCipherOutputStream(transformation, keySize,
				aad, tagLength, closer, random, cryptoState);
		derOutput.beginConstructed(16, -1L);
		createVersion().encodeDer(derOutput);
		DerValue originatorInfo = EnvelopedDataBase
				.toOriginatorInfo(certificates, crls);
		if (originatorInfo != null) {
			originatorInfo.getChildByTag(Asn1Codec.contextTag(0)).encodeDer(derOutput);
		}

		// The part before the first slash names the key algorithm for the recipients, e.g.
		// "AES/GCM/NoPadding" gives "AES".
		String algo = transformation.substring(0, transformation.indexOf("/"));
		SecretKey key = cipherStream.getKey();
		// Uses the key generated by the cipher stream, so that stream must be created before this
		// call. The same holds for the IV and parameters written just below.
		EnvelopedDataBase.toRecipientInfos(recipients, key,
				algo, keySize, random, cryptoState).encodeDer(derOutput);
		
		derOutput.beginConstructed(16, -1L);
		type.encodeDer(derOutput);
		getEncryptionParameters().encodeDer(derOutput);

		OutputStream cipherDest;
		if (detachedOutput != null) {
			cipherDest = detachedOutput;
		} else {
			// For id-data the ciphertext is written as a constructed [0] of OCTET STRING (tag 4)
			// pieces. Other types go through BufferedCryptoOutputStream with the same tags.
			if (type.equals(CmsUtil.DATA_OID)) {
				cipherDest = new ConstructedEncoder(
						Asn1Codec.contextTag(0),
						4, derOutput, newFinalizeCloser());
			} else
				cipherDest = new BufferedCryptoOutputStream(
						Asn1Codec.contextTag(0),
						4, derOutput, newFinalizeCloser());
		}
		cipherStream.setOutput(cipherDest);
		return cipherStream;
	}
	private Closeable newFinalizeCloser() {
		return new Closeable() {
			public void close() throws IOException {
				finishEncryption();
			}
		};
	}
	
	private Closeable newTagCloser() {
		return new Closeable() {
			public void close() throws IOException {
				closeContent();
			}
		};
	}
	private DerValue getEncryptionParameters() {
		return CipherSpecs.encodeAlgorithmIdentifier(cipherStream
				.getParameters(), cipherStream.getAlgorithmParameterSpec(),
				cipherStream.getIv());
	}

	private IntegerValue createVersion() {
		IntegerValue version = new IntegerValue(CmsVersion.V0.getValue());
		return version;
	}

	private DerValue buildAuthAttributes() {
		if (!hasAuthAttributes)
			return null;
		// One slot is reserved for contentType; e.g. two user attributes give an array of 3, with
		// contentType first.
		int allAttributesSize = 1;
		if (authAttributes != null) {
			allAttributesSize += authAttributes.length;
		}
		DerValue[] allAttributes = new DerValue[allAttributesSize];
		// contentType OID

		allAttributes[0] = AttributeEncoder.encode(
				new ObjectIdentifier("1.2.840.113549.1.9.3"),
				this.contentType);

		if (authAttributes != null) {
			DerValue[] authAttrs = AttributeEncoder
					.encodeAttributes(authAttributes);
			System.arraycopy(authAttrs, 0, allAttributes, 1,
					authAttrs.length);
		}
	
		return Asn1Codec.namedSequence("AuthAttributes", allAttributes);
	}

	/**
	 * Runs from a closer reached while the cipher stream closes, after the tag has been stored.
	 * getTag is therefore final here.
	 */
	private void finishEncryption() throws IOException {
		this.mac = cipherStream.getTag();
		// The first endConstructed closes the EncryptedContentInfo and the last closes the outer
		// SEQUENCE.
		derOutput.endConstructed();
		DerValue authenticatedAttributes = buildAuthAttributes();
		if (authenticatedAttributes != null) {
			authenticatedAttributes.getChildByTag(Asn1Codec.contextTag(1))
					.encodeDer(derOutput);
		}
		derOutput.writePrimitive(4, this.mac, 0, this.mac.length);

		if (unauthAttributes != null) {
			DerValue unAuthAttrs = encodeAttributes(unauthAttributes);
			unAuthAttrs.getChildByTag(Asn1Codec.contextTag(2)).encodeDer(derOutput);
		}
		derOutput.endConstructed();
		output.close();
		if (detachedOutput != null)
			detachedOutput.close();
	}
	
	protected void closeContent() throws IOException {
		// In CCM mode the encrypting stream is built only now, once the full content is buffered.
		// Its size goes into tagLength first.
		tagLength = deferredStream.getClosedSize();
		buffer = deferredStream.getBuffer();
		OutputStream stream = null;
		try{
			stream =createContentStream(contentType);
			buffer.writeTo(stream);
			deferredStream.close();
		}finally{
			if(stream != null) {
				// Closing the encrypting stream starts the chain that ends in finishEncryption.
				stream.close();
			}
		}
	}

	private DerValue encodeAttributes(Attribute[] attrs) {
		if (attrs == null)
			return null;
		return Asn1Codec.namedSequence("AuthAttributes",
				AttributeEncoder.encodeAll(attrs));
	}
}
