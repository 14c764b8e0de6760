package com.rsa.cryptoj.cms;

import java.util.Date;

/**
 * A value of the Time CHOICE (RFC 5280): UTCTime for the years 1950 to 2049, GeneralizedTime
 * otherwise.
 */
public final class TimeValue extends GeneralizedTimeValue {

    public TimeValue(Date date) {
        super(typeFor(date), date);
    }

    static GeneralizedTimeType typeFor(Date date) {
        int year = GeneralizedTimeType.year(date);
        // For example, 2049 gives UTCTime, while 2050 and 1949 give GeneralizedTime.
        return year >= 1950 && year <= 2049 ? GeneralizedTimeType.UTC_TIME : GeneralizedTimeType.INSTANCE;
    }
}
