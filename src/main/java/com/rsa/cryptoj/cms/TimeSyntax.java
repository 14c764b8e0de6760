package com.rsa.cryptoj.cms;

/**
 * The Time CHOICE of RFC 5280 { utcTime UTCTime, generalTime GeneralizedTime }; a Date is written
 * as UTCTime for the years 1950 to 2049 and as GeneralizedTime otherwise.
 */
public final class TimeSyntax {

    public static final Asn1ChoiceType INSTANCE = new Asn1ChoiceType(new TypeDescriptor[] {
        new TypeDescriptor("utcTime", GeneralizedTimeType.UTC_TIME, 0, null),
        new TypeDescriptor("generalTime", GeneralizedTimeType.INSTANCE, 0, null) });

    private TimeSyntax() {
    }
}
