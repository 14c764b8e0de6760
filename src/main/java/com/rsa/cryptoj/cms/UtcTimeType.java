package com.rsa.cryptoj.cms;

/**
 * UTCTime; the type is GeneralizedTimeType's UTCTime form.
 */
public final class UtcTimeType {

    public static final GeneralizedTimeType INSTANCE = GeneralizedTimeType.UTC_TIME;

    /**
     * A holder of the constant only; it is never instantiated.
     */
    private UtcTimeType() {
    }
}
