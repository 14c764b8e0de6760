/*
 * Parses an authenticated-enveloped CMS message from a stream and provides a stream that decrypts
 * and authenticates its content. The constructor reads the header up to the encrypted content.
 * Unless the content is detached and uses GCM, the whole encrypted content is then read into
 * memory and the trailer (authenticated attributes, MAC, unauthenticated attributes) is parsed at
 * once. A recipient's key must be decrypted before getContentInputStream builds the decrypting
 * stream. verify answers only after that stream is closed, and closing it closes the input and
 * wipes the key data.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.AuthEnvelopedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AuthEnvelopedDataDecoderImpl extends AuthEnvelopedDataDecoder 
	{

	private AlgorithmIdentifier contentEncryption;
	private Closeable contentCloser;
	private byte[] mac;
	/**
	 * Set to false in parseHeader only when the content is detached and the algorithm name
	 * contains GCM; every other case reads the content into memory.
	 */
	private boolean buffered = true;
	private boolean detached = false;
	private int contentLength;
	
	private ByteArrayInputStream bufferedContent;

	public AuthEnvelopedDataDecoderImpl(InputStream in,InputStream detachedIn, CryptoState cryptoState) throws IOException 
	{
		super(in,detachedIn, cryptoState);
		if (detachedIn != null)
		{
			detached = true;
		}
		parseHeader();
	}

	@Override
	public InputStream getContentInputStream() throws IOException 
	{
		// Repeat calls return the same stream, and the decrypted-key check applies only to the
		// first call.
		if (contentStream != null)
			return contentStream;
		if (!envelopedData.isSensitiveDataSet()) {
			throw new CMSException(
					"The method decryptSecretKey for at least one recipient has to be invoked before getting the content stream.");
		} else {
			if (buffered) {
				Closeable closer = new Closeable() {
					public void close() throws IOException {
						AuthEnvelopedDataDecoderImpl.this.closeAndFinish();
					}
				};
				// The in-memory copy is read with its exact length. The MAC comes from the trailer
				// that parseHeader has already parsed.
				this.contentStream = new AeadDecryptingInputStream(this.bufferedContent,this.contentLength,
						envelopedData.getEncodedAttributes(), mac, contentEncryption,
						envelopedData.getSensitiveData(), contentType, closer, cryptoState);
			} else {
				Closeable closer = new Closeable() {
					public void close() throws IOException {
						AuthEnvelopedDataDecoderImpl.this.closeAndFinish();
					}
				};
				// For detached GCM the trailer is parsed from the main input first, so the MAC is
				// known. The detached stream is then decrypted as it is read.
				InputStream stream = detachedContent;
				contentCloser = closer;

				parseTrailer();
				this.contentStream = new AeadDecryptingInputStream(stream, contentEncryption,this.contentLength,
						envelopedData.getEncodedAttributes(), mac, envelopedData.getSensitiveData(), contentType, contentCloser,cryptoState);
			}

			return this.contentStream;
		}
	}

	/**
	 * Reads either the encapsulated content, through the indefinite-length reader, or the detached
	 * stream to its end in 1024-byte chunks. It keeps the bytes and their count; a second call
	 * returns the saved stream. The closer given here does nothing.
	 */
	private InputStream bufferContent() throws IOException
	{
		if(this.bufferedContent != null){
			return this.bufferedContent;
		}
		InputStream encryptedContent = null;
		if (buffered) {
			Closeable closer = new Closeable() {
				public void close() throws IOException {
				}
			};
			InputStream in = null;
			if (detachedContent == null) {
				in = new IndefiniteLengthInputStream(parser, closer);
			} else {
				in = detachedContent;
				this.contentCloser = closer;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}

			in.close();

			ByteBuffer encContentData = ByteBuffer.wrap(baos.toByteArray());
			// ByteBuffer.wrap always has a backing array, so this branch always runs. E.g. 3000
			// bytes read give contentLength 3000.
			if (encContentData.hasArray()) {
				this.bufferedContent = new ByteArrayInputStream(encContentData.array());
				this.contentLength = encContentData.array().length;
			}
			encryptedContent = this.bufferedContent;
		}
		return encryptedContent;
	}
	

	/**
	 * Reads, in order: the outer SEQUENCE (tag 16), the version, an optional [0] OriginatorInfo,
	 * the recipient infos, and the EncryptedContentInfo SEQUENCE with its content type and
	 * algorithm. The [0] encrypted content is required only when nothing is detached.
	 */
	private void parseHeader() throws IOException {
		envelopedData = new AuthAttributesDecoder();
		try {
			if ((!this.parser.isConstructed())
					|| (this.parser.getTag() != 16)) {
				throw new CMSException(missingElementMessage("AuthEnvelopedData Sequence tag"));
			}
			if (!this.parser.advance())
				throw new CMSException(missingElementMessage("version"));
			IntegerValue version = (IntegerValue) Asn1Codec.decode(
					IntegerType.INSTANCE, this.parser);
			// Any version above 0 is rejected.
			if (version.toInt() > 0) {
				throw new CMSException(
						"Unable to decode: Unsupported AuthEnvelopedData version "
								+ version.toInt());
			}
			if (!this.parser.advance())
				throw new CMSException(missingElementMessage("OriginatorInfo or CMSRecipientInfos"));
			// When the element after the version carries [0], it is the OriginatorInfo, and the
			// parser must advance again to reach the recipient infos.
			if (this.parser.getTag() == Asn1Codec.contextTag(0)) {
				DerValue originatorInfo = Asn1Codec.decode(Asn1Schema.SCHEMA.named("OriginatorInfo").withType(Asn1Codec.contextTag(0)), this.parser);
				envelopedData.parseOriginatorInfo(originatorInfo);
				if (!this.parser.advance())
					throw new CMSException(missingElementMessage("CMSRecipientInfos"));
			}
			DerValue recipientInfos = Asn1Codec.decodeNamed("CMSRecipientInfos", this.parser);
			// Recipient infos are only parsed here; the content key is decrypted later by the
			// caller.
			envelopedData.parseRecipientInfos(recipientInfos,cryptoState);

			if ((!this.parser.advance()) 
					|| (!this.parser.isConstructed())
					|| (this.parser.getTag() != 16)) {
				throw new CMSException(
						missingElementMessage("AuthEnvelopedData - EncryptedContentInfo Sequence tag"));
			}
			if (!this.parser.advance())
				throw new CMSException(missingElementMessage("EncapsulatedContentInfo - ContentType"));
			this.contentType = (ObjectIdentifier) Asn1Codec.decode(Asn1OidType.INSTANCE,
					this.parser);

			if (!this.parser.advance())
				throw new CMSException(
						missingElementMessage("EncryptedContentInfo: ContentEncryptionAlgorithm"));
			DerValue contentEncryptionAlg = Asn1Codec.decodeNamed(
					"AlgorithmIdentifier", this.parser);
			contentEncryption = new AlgorithmIdentifier(contentEncryptionAlg);
			// detached GCM content is streamed instead of buffered
			if(contentEncryption.getName().toUpperCase().contains("GCM".toUpperCase()) && detached == true){
				buffered = false ;
			}

			if (detachedContent == null) {
				if ((!this.parser.advance())
						|| (this.parser.getTag() != Asn1Codec.contextTag(0)))
					throw new CMSException(missingElementMessage("EncryptedContentInfo: encryptedContent"));
			}

			// In buffered mode the constructor consumes the whole message, including the trailer.
			if(buffered) {
				this.bufferContent();
				parseTrailer();
			}

		} catch (Asn1Exception ex) {
			throw new CMSException(
					"Could not decode data, invalid encoding encountered."
							+ ex.getMessage());
		}
	}


	private void parseTrailer() throws IOException {

		boolean hasAuthAttrsNS = false;
		try {
			if (this.parser.advance()) { 
				throw new CMSException();
			}
			if (!this.parser.advance()) {
				throw new CMSException("Unexpected value.");
			} else {
				// Authenticated attributes ([1]) are optional only for id-data content; any other
				// content type without them is rejected.
				if (this.parser.getTag() == Asn1Codec.contextTag(1)) {
					hasAuthAttrsNS = true;
				}
				if (this.contentType.equals(CmsUtil.DATA_OID) || hasAuthAttrsNS) {
					if (hasAuthAttrsNS) {
						// The raw [1] element is kept whole. Its encoded bytes go to
						// decodeAttributes, which rewrites their tag in place.
						OctetStringValue rawAuthAttributes = (OctetStringValue) Asn1Codec.decode(AnyTag.ANY, this.parser);
						DerValue authAttributes = Asn1Codec.decodeBytes(Asn1Schema.SCHEMA.named("AuthAttributes")
											.withType(Asn1Codec.contextTag(1)), rawAuthAttributes.getBytes());
						
						envelopedData.decodeAttributes(authAttributes,rawAuthAttributes.getEncodedBytes());
						this.parser.advance();
					}
				} else
					throw new CMSException(missingElementMessage("Auth attributes"));
			}
			// The MAC must be an OCTET STRING, and its content bytes are kept as mac.
			if (this.parser.getTag() != OctetStringType.INSTANCE.getTag()) {
				throw new CMSException(missingElementMessage("Message Authentication Code "));
			} else {
				this.mac = this.parser.readContent();
				if(!buffered && !detached) {
					((AeadDecryptingInputStream) (this.contentStream)).setFinalBlock(mac);
				}
			}
			// Optional [2] unauthenticated attributes must be the last element, and no byte may
			// follow the message in the input.
			if (this.parser.advance()) {
				this.unauthAttributes = AttributeEncoder.decode(Asn1Codec.decode(Asn1Schema.SCHEMA.named("AuthAttributes")
								.withType(Asn1Codec.contextTag(2)), this.parser));
				if (this.parser.advance())
					throw new CMSException(
							"Authenticated Enveloped Data End Sequence tag missing");
			}
			if (this.input.read() != -1)
				throw new CMSException("Unexpected value.");
			if(!buffered && !detached) {
				closeAndFinish();
			}
		} catch (Asn1Exception ex) {
			throw new CMSException(
					"Could not decode data, invalid encoding encountered."
							+ ex.getMessage());
		}
	}

	private void closeAndFinish() throws IOException {
		try {
			this.input.close();
		} catch (Asn1Exception ex) {
			throw new CMSException(
					"Could not decode data, invalid encoding encountered."
							+ ex.getMessage());
		} finally {
			// In finally, so the key material is wiped even when closing the input fails.
			SensitiveWipeable.SensitiveDataWiper.clear(envelopedData);
		}
	}

	@Override
	public boolean verify() throws CMSException {
		// Both checks must pass: the stream must exist and be closed, so the tag was checked over
		// all of the content.
		if (this.contentStream == null)
			throw new CMSException("The content stream has not been created yet. To create it call getContentInputStream().");
		if (this.contentStream.isOpen()) {
			throw new CMSException(
					"The content stream has not been closed and the entire encapsulated content might not have been read. Can't invoke verify method unless the entire content has been consumed and the content stream is closed");
		}
		return ((AeadDecryptingInputStream) this.contentStream).isAuthenticated();
	}
}
