package com.rsa.cryptoj.cms;

/**
 * Enumeration of CMS version numbers.
 */
public enum CmsVersion {

    /**
     * Each constant's number, name and prebuilt INTEGER must agree, since encode writes the INTEGER
     * while getValue reports the number.
     */
    V0(0, "V0", new IntegerValue(0L)),

    V1(1, "V1", new IntegerValue(1L)),

    V2(2, "V2", new IntegerValue(2L)),

    V3(3, "V3", new IntegerValue(3L)),

    V4(4, "V4", new IntegerValue(4L)),

    V5(5, "V5", new IntegerValue(5L));

    private int value;

    private String friendlyName;
    
    private IntegerValue asn1Value;



    /** Constructor.
      * @param value The version number.
      * @param name The friendly name of this enum.
      * @param asn1Value The ASN.1 INTEGER value of the version.
     */
    CmsVersion(int value, String name, IntegerValue asn1Value) {

        this.value = value;
        this.friendlyName = name;
        this.asn1Value = asn1Value;
    }

    /**
     * Writes the ASN.1 value to the given encoder.
     * @param encoder the encoder.
     */
    public void encode(BerWriter encoder) {

        // Writes the prebuilt INTEGER, so the same encoding comes out on every call.
        this.asn1Value.encodeDer(encoder);
    }

    /**
     * Another name for encode.
     */
    public void writeTo(BerWriter encoder) {
        encode(encoder);
    }

    /**
     * Get the version number.
     *
     * @return The version number.
     */
    public int getValue() {
        return value;
    }

    /**
     * Another name for getValue.
     */
    public int value() {
        return value;
    }

    /**
     * Get the Asn1Value.
     *
     * @return Asn1Value.
     */
    public IntegerValue getAsn1Value() {
        // The same IntegerValue instance is returned on every call.
        return asn1Value;
    }

    @Override
    public String toString() {
        // Returns the friendly name, such as "V3", not the number.
        return friendlyName;
    }

    
}
