package com.rsa.cryptoj.cms;

import java.util.Date;

/**
 * A time value, UTCTime or GeneralizedTime. Every decoded time is one (a GeneralizedTimeValue).
 */
public abstract class DerGeneralizedTime extends PrimitiveValue {

    /**
     * Held as milliseconds, so each getDate returns a new Date and changing it never changes this
     * value.
     */
    private final long time;

    DerGeneralizedTime(Asn1Type type, byte[] contents, Date date) {
        super(type, contents);
        this.time = date.getTime();
    }

    public Date getDate() {
        return new Date(time);
    }

    public Date toDate() {
        return getDate();
    }

    @Override
    public String toString() {
        return new String(contents);
    }
}
