package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.ObjectIdentifier;

/**
 * An AccessDescription of the authority or subject information access extensions
 * (RFC 5280 4.2.2).
 */
public final class AccessDescription {

    private final ObjectID accessMethod;
    private final GeneralName accessLocation;

    public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
        this.accessMethod = accessMethod;
        this.accessLocation = accessLocation;
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    /** The DER encoding of the AccessDescription SEQUENCE. */
    public byte[] getEncoded() {
        // accessLocation is decoded again from its own encoding so that it can nest in the
        // SEQUENCE as a GeneralName value.
        return Asn1Codec.encode(Asn1Codec.build("AccessDescription",
                new ObjectIdentifier(accessMethod.toString()),
                Asn1Codec.decode("GeneralName", accessLocation.getEncoded(), 0)));
    }
}
