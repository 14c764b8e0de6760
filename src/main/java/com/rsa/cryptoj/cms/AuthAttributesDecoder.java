/*
 * Decodes the authenticated-attribute set of an authenticated-enveloped message. It keeps the raw
 * DER bytes with their outer tag rewritten to SET, reads the contentType attribute as an object
 * identifier, and turns every other attribute into a public Attribute. decodeAttributes must run
 * first; until then the getters return an empty array or null.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

public class AuthAttributesDecoder extends EnvelopedDataBase {
	
	private Attribute[] attributes;
	private ObjectIdentifier contentType;
	private byte[] encodedAttributes;

	/**
	 * Never returns null: before decodeAttributes succeeds, the caller gets an empty array.
	 */
	public Attribute[] getAttributes() {
		if (this.attributes == null){
			return new Attribute[0];
		}
		return attributes;
	}

	// Parses the authenticated attributes, extracting and validating the contentType attribute.
	public void decodeAttributes(DerValue derAttrs, byte[] encoded)
			throws CMSException {
		// The caller's array is kept and changed in place, not copied, so the rewritten tag is
		// visible to its other holders. These are the bytes later handed to the decrypting stream
		// with the MAC.
		this.encodedAttributes = encoded;
		this.encodedAttributes[0] = (49); //change tagging from [1] to Set
		int size = derAttrs.getChildCount();

		if (size < 1) {
			throw new CMSException(
					"The authAttributes need to contain minimum of one attribute, content type of the content info");
		}
		boolean isContentTypePresent = false;
		List retAttributes = new ArrayList();
		for (int i = 0; i < size; i++) {

			DerValue derAttribute = derAttrs.getChild(i);
			DerValue id = derAttribute.getChild(0);
			// A repeated contentType attribute is parsed again each time, so the last one wins. It
			// is never added to the returned attributes.
			if (id.equals(new ObjectIdentifier("1.2.840.113549.1.9.3"))) { // ContentType OID
				parseContentType(derAttribute.getChild(1));
				isContentTypePresent = true;
			} else {
				try {
					// An Asn1Exception from any other attribute aborts the whole decode. Nothing
					// is kept, because attributes is only assigned after the loop.
					PkcsAttribute attribute = new PkcsAttribute(
							derAttribute, false);
					retAttributes.add(new com.rsa.jsafe.cert.Attribute(
							new ObjectID(attribute.getType()
									.getValue().toString()), attribute
									.getValues()));
				} catch (Asn1Exception ex) {
					throw new CMSException("Invalid attribute value encountered.");
				}
			}
		}
		if (!isContentTypePresent) {
			throw new CMSException(
					"Mandatory authenticated attribute (contentType) is not present.");
		}
		this.attributes = (Attribute[]) retAttributes
				.toArray(new Attribute[0]);

	}

	public ObjectIdentifier getContentType(){
		return contentType;
	}
	
	/**
	 * The attribute's value set must hold exactly one element. That element's bytes are decoded
	 * again as an OID, and a decode failure becomes a CMSException.
	 */
	private void parseContentType(DerValue value)
			throws CMSException {
		if (value.getChildCount() != 1) {
			throw new CMSException(
					"AuthAttributes contains invalid content type attribute, expected a single value.");
		}
		OctetStringValue bytes = (OctetStringValue) value.getChild(0);
		byte[] buffer = bytes.getBytes();

		try {
			this.contentType = (ObjectIdentifier) Asn1Codec.decodeBytes(
					Asn1OidType.INSTANCE, buffer);
		} catch (Asn1Exception ex) {
			throw new CMSException(
					"AuthAttributes contains invalid contentType attribute value");
		}
	}
	
	public byte[] getEncodedAttributes() {
		return this.encodedAttributes;
	}
}
