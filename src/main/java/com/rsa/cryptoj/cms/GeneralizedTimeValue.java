package com.rsa.cryptoj.cms;

import java.util.Date;

/**
 * GeneralizedTime value built from a Date; decoded UTCTime and GeneralizedTime values are of this
 * class too.
 */
public class GeneralizedTimeValue extends DerGeneralizedTime {

    public GeneralizedTimeValue(Date date) {
        this(GeneralizedTimeType.INSTANCE, date);
    }

    GeneralizedTimeValue(GeneralizedTimeType type, Date date) {
        // coerceValue builds the encoded content from the Date and returns a GeneralizedTimeValue
        // for it, which is why the cast holds.
        this((GeneralizedTimeValue) type.coerceValue(date));
    }

    private GeneralizedTimeValue(GeneralizedTimeValue v) {
        super(v.getType(), v.contents, v.getDate());
    }

    GeneralizedTimeValue(Asn1Type type, byte[] contents, Date date) {
        super(type, contents, date);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        // The content and Date stay as they are; only the type changes.
        return new GeneralizedTimeValue(newType, contents, getDate());
    }
}
