package com.rsa.cryptoj.o;

/**
 * Enumeration of CMS version numbers.
 */
public enum jy {

    /**
     * Each constant's number, name and prebuilt INTEGER must agree, since a(i) writes the INTEGER
     * while a() reports the number.
     */
    V0(0, "V0", new w(0L)),

    V1(1, "V1", new w(1L)),

    V2(2, "V2", new w(2L)),

    V3(3, "V3", new w(3L)),

    V4(4, "V4", new w(4L)),

    V5(5, "V5", new w(5L));

    private int g;

    private String h;
    
    private w i;



    /** Constructor.
      * @param value The version number.
      * @param name The friendly name of this enum.
      * @param asn1Value The ASN.1 INTEGER value of the version.
     */
    jy(int value, String name, w asn1Value) {

        this.g = value;
        this.h = name;
        this.i = asn1Value;
    }

    /**
     * Writes the ASN.1 value to the given encoder.
     * @param encoder the encoder.
     */
    public void a(i encoder) {

        this.i.c(encoder);
    }

    /**
     * Get the version number.
     *
     * @return The version number.
     */
    public int a() {
        return g;
    }

    /**
     * Get the Asn1Value.
     *
     * @return Asn1Value.
     */
    public w b() {
        return i;
    }

    @Override
    public String toString() {
        // Returns the friendly name, such as "V3", not the number.
        return h;
    }

    
}
