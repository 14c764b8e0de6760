package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the information decoded from an AuthenticatedData message.
 **/
public class AuthenticatedDataAttributes  extends EnvelopedDataBase
{

    /**
     * This stays null until parseAuthAttributes succeeds. getAuthAttributes then turns null into
     * an empty array.
     */
    private Attribute[] authAttributes;
    private byte[] messageDigest;
    private ObjectIdentifier contentType;
    private byte[] encodedAuthAttributes;
    private byte[] mac;

    public AuthenticatedDataAttributes()
    {
        super();
    }

    /**
     * This method will return the auth attributes associated with the AuthenticatedData message.
     * An empty array is returned if no attributes were parsed.
     * The contentType and messageDigest attributes will not be returned with this array.
     * 
     * @return the auth attributes present in the AuthenticatedData message.
     */
    public Attribute[] getAuthAttributes()
    {
        if (authAttributes == null) {
            return new Attribute[0];
        }
        return authAttributes;
    }

    public byte[] getMac()
    {
        return mac;
    }

    /**
     * The engine must already be initialized with the MAC key. Its state is completed by
     * engineDoFinal.
     */
    private byte[] computeDigest(MacEngine macEngine)
    {
        macEngine.engineUpdate(encodedAuthAttributes, 0, encodedAuthAttributes.length);
        return macEngine.engineDoFinal();
    }

    /**
     * Parses the auth attributes present in the authenticated data message and computes
     * the MAC over their encoding.
     * 
     * @param attrs
     *            The DerValue representing the attributes that was parsed from the message.
     * 
     * @throws CMSException
     *             if the encoding for any of the attrs is invalid or the mandatory
     *             contentType and messageDigest attributes are missing.
     */
    public void parseAuthAttributes(DerValue attrs, byte[] encodedAttrs, MacEngine macEngine)
        throws CMSException
    {
        // The MAC is computed over the encoded attributes with the tag changed to SET (0x31).
        encodedAuthAttributes = encodedAttrs;
        // This changes the caller's array in place. The MAC must be computed over the SET-tagged
        // form, not the context-specific [2] tag.
        encodedAuthAttributes[0] = (byte) 0x31;

        // The MAC is computed before the attributes are checked, so it is set even if a later
        // check throws.
        mac = computeDigest(macEngine);
        int count = attrs.getChildCount();
        // Content type and message digest are both mandatory, so fewer than two attributes can
        // never be valid.
        if (count < 2) {
            throw new CMSException(
                    "The authAttributes need to contain minimum of two attributes, content type and message digest of the content info");
        }
        boolean parsedContentType = false;
        boolean parsedMessageDigest = false;
        List l = new ArrayList();
        for (int i = 0; i < count; i++) {

            DerValue attr = attrs.getChild(i);

            // contentType attribute. It is consumed here and kept out of the returned list.
            if (attr.getChild(0).equals(new ObjectIdentifier("1.2.840.113549.1.9.3"))) {

                parseContentType(attr.getChild(1));
                parsedContentType = true;
                continue;
            }

            // messageDigest attribute. It is consumed here and kept out of the returned list.
            if (attr.getChild(0).equals(new ObjectIdentifier("1.2.840.113549.1.9.4"))) {

                parseMessageDigest(attr.getChild(1));
                parsedMessageDigest = true;
                continue;
            }

            // other attributes are passed on as is
            try {
                PkcsAttribute pkcsAttr = new PkcsAttribute(attr, false);
                l.add(new Attribute(new ObjectID(pkcsAttr.getType().getValue().toString()),
                        pkcsAttr.getValues()));
            } catch (Asn1Exception ex) {
                throw new CMSException("Invalid attribute value encountered.");
            }

        }
        // A duplicate of one mandatory attribute can meet the count check but still fail here,
        // because both flags must be set.
        if (!parsedContentType || !parsedMessageDigest) {
            throw new CMSException(
                    "Mandatory authenticated attributes (contentType and messageDigest were not present.");
        } else {
            authAttributes = (Attribute[]) l.toArray(new Attribute[0]);
        }

    }

    public ObjectIdentifier getContentType()
    {
        return contentType;
    }

    public byte[] getMessageDigest()
    {
        return messageDigest;
    }

    private void parseContentType(DerValue attrValues)
        throws CMSException
    {
        if (attrValues.getChildCount() != 1) {
            throw new CMSException(
                    "AuthAttributes contains invalid content type attribute, expected a single value.");
        }

        // Attribute values arrive as OctetStringValue holding the raw encoding, which is decoded
        // again with the specific type.
        byte[] bs = ((OctetStringValue) attrValues.getChild(0)).getBytes();
        try {
            contentType = (ObjectIdentifier) Asn1Codec.decodeBytes(Asn1OidType.INSTANCE, bs);
        } catch (Asn1Exception ex) {
            throw new CMSException("AuthAttributes contains invalid contentType attribute value");
        }
    }

    private void parseMessageDigest(DerValue attrValues)
        throws CMSException
    {
        if (attrValues.getChildCount() != 1) {
            throw new CMSException(
                    "AuthAttributes contains invalid message digest attribute, expected a single value.");
        }

        byte[] bs = ((OctetStringValue) attrValues.getChild(0)).getBytes();
        try {
            messageDigest = ((Asn1Digest) Asn1Codec.decodeBytes(Asn1DigestType.INSTANCE, bs)).getDigest();
        } catch (Asn1Exception ex) {
            throw new CMSException(
                    "AuthAttributes contains invalid message digest attribute value");
        }

    }
}
