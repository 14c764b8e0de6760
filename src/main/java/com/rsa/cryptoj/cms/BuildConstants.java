/*
 * Fixed build identifiers read by VersionInfo2: version text and its numeric form, build date and
 * number, and the evaluation banner string.
 */
package com.rsa.cryptoj.cms;

public final class BuildConstants {
    static final String VERSION = "6.1.2";
    static final double VERSION_NUMBER = 6.12;
    static final String BUILD_DATE = "20140324";
    static final String BUILD_NUMBER = "1320";
    public static final String EVALUATION_BANNER = "EVALUATION-BUILD BSAFE 6.1 06-Nov-2012";

    /**
     * This class cannot be instantiated.
     */
    private BuildConstants() { }
}
