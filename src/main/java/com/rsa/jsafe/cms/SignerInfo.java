package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.SignerIdentifier;
import com.rsa.jsafe.cert.Attribute;

import java.security.cert.X509Certificate;

/**
 * One signer of a SignedData: made by InfoObjectFactory.newSignerInfo for signing, returned by
 * SignedDataDecoder.getSignerInfos for verifying.
 */
public abstract class SignerInfo {

    /** Who signed: the issuer and serial number of the certificate, or its key identifier. */
    protected final SignerIdentifier signerId;

    /** The signed attributes as given, null when none were given. */
    protected final Attribute[] signedAttributes;

    /**
     * The unsigned attributes as given, null when none were given.
     */
    protected final Attribute[] unsignedAttributes;

    protected SignerInfo(X509Certificate certificate, Attribute[] signedAttributes, Attribute[] unsignedAttributes) {
        // Throws NullPointerException for a null certificate. This path always names the signer by
        // issuer and serial number, never by key identifier.
        this(new SignerIdentifier(certificate.getIssuerX500Principal(), certificate.getSerialNumber()),
            signedAttributes, unsignedAttributes);
    }

    protected SignerInfo(SignerIdentifier signerId, Attribute[] signedAttributes, Attribute[] unsignedAttributes) {
        this.signerId = signerId;
        // The arrays are kept as passed, so a caller that changes its array afterwards changes
        // this signer's attributes.
        this.signedAttributes = signedAttributes;
        this.unsignedAttributes = unsignedAttributes;
    }

    /**
     * Returns the signed attributes, an empty array when there are none.
     */
    public Attribute[] getSignedAttributes() {
        // Returns a shallow copy: callers cannot replace entries, but the Attribute objects are
        // shared.
        return signedAttributes == null ? new Attribute[0] : signedAttributes.clone();
    }

    /**
     * Returns the unsigned attributes, an empty array when there are none.
     */
    public Attribute[] getUnsignedAttributes() {
        return unsignedAttributes == null ? new Attribute[0] : unsignedAttributes.clone();
    }
}
