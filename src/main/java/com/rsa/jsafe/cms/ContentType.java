package com.rsa.jsafe.cms;

/**
 * A CMS content type, named by its object identifier. The known types are single instances, so
 * getContentType returns the same constant for their identifiers.
 */
public final class ContentType {

    public static final ContentType CONTENT_INFO = new ContentType("1.2.840.113549.1.9.16.1.6");

    public static final ContentType DATA = new ContentType("1.2.840.113549.1.7.1");

    public static final ContentType SIGNED_DATA = new ContentType("1.2.840.113549.1.7.2");

    public static final ContentType ENVELOPED_DATA = new ContentType("1.2.840.113549.1.7.3");

    public static final ContentType DIGESTED_DATA = new ContentType("1.2.840.113549.1.7.5");

    public static final ContentType ENCRYPTED_DATA = new ContentType("1.2.840.113549.1.7.6");

    public static final ContentType AUTHENTICATED_DATA = new ContentType("1.2.840.113549.1.9.16.1.2");

    public static final ContentType AUTH_ENVELOPED_DATA = new ContentType("1.2.840.113549.1.9.16.1.23");

    public static final ContentType TIMESTAMP_INFO = new ContentType("1.2.840.113549.1.9.16.1.4");

    /**
     * getContentType searches this array, so a new constant must be added here too; otherwise its
     * identifier yields a separate instance that is equal to the constant but not ==.
     */
    private static final ContentType[] KNOWN = {
        CONTENT_INFO, DATA, SIGNED_DATA, ENVELOPED_DATA, DIGESTED_DATA, ENCRYPTED_DATA,
        AUTHENTICATED_DATA, AUTH_ENVELOPED_DATA, TIMESTAMP_INFO
    };

    private final String oid;

    /**
     * Private: instances come only from the constants and getContentType, which rejects null. The
     * dotted form is not checked.
     */
    private ContentType(String oid) {
        this.oid = oid;
    }

    /**
     * Returns the content type with the given dotted object identifier: the constant for a known
     * type, a new instance otherwise.
     */
    public static ContentType getContentType(String oid) {
        // Rejected because equals and hashCode call methods on the identifier and would fail on
        // null.
        if (oid == null) {
            throw new IllegalArgumentException("Content type identifier cannot be null.");
        }
        for (ContentType type : KNOWN) {
            if (type.oid.equals(oid)) {
                return type;
            }
        }
        // Unknown identifiers get a fresh instance on each call, so compare them with equals, not
        // ==.
        return new ContentType(oid);
    }

    public String getIdentifier() {
        return oid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && ((ContentType) o).oid.equals(oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid;
    }
}
