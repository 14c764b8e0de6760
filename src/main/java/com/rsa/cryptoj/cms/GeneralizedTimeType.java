/*
 * Turns Dates into time values, and time bytes into GeneralizedTimeValue objects, for both time
 * types, told apart by universal tag 23 (UTCTime) or 24. Encoding formats the Date in GMT, checks
 * the UTCTime year range and appends a trimmed fraction. It then passes the text through
 * decodePrimitive, so encoded and decoded values share one parser. Parsing counts the leading
 * digits to pick a pattern, reads an optional fraction and a zone, and parses without leniency.
 */
package com.rsa.cryptoj.cms;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * GeneralizedTime and UTCTime. Values are built from a Date and written in the DER form (UTC, "Z",
 * seconds always present, no trailing zeros in a fraction); decoding also takes the BER forms
 * (no seconds, a time-zone offset).
 */
public final class GeneralizedTimeType extends StringType {

    public static final GeneralizedTimeType INSTANCE = new GeneralizedTimeType(-1, 24, 24, null);

    static final GeneralizedTimeType UTC_TIME = new GeneralizedTimeType(-1, 23, 23, null);

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private GeneralizedTimeType(int explicit, int implicit, int universal, String name) {
        super(explicit, implicit, universal, name);
    }

    private boolean isUtc() {
        return getUniversalTag() == 23;
    }

    @Override
    DerValue coerceValue(Object value) {
        if (value instanceof Date) {
            Date date = (Date) value;
            SimpleDateFormat f = new SimpleDateFormat(isUtc() ? "yyMMddHHmmss" : "yyyyMMddHHmmss");
            f.setTimeZone(GMT);
            String text = f.format(date);
            // Keeps milliseconds non-negative for Dates before 1970: a time of -1 ms gives (-1 %
            // 1000 + 1000) % 1000 = 999.
            int millis = (int) (((date.getTime() % 1000) + 1000) % 1000);
            if (isUtc()) {
                int year = year(date);
                // Two-digit years only cover this window, and UTCTime also drops any fraction of a
                // second.
                if (year < 1950 || year > 2049) {
                    throw new Asn1Exception("UTCTime holds years 1950 to 2049 only: " + year);
                }
                millis = 0;
            }
            if (millis != 0) {
                // Adding 1000 pads the value to three digits before trailing zeros are stripped:
                // 50 ms gives "050" and then ".05", and 500 ms gives ".5".
                String frac = String.valueOf(1000 + millis).substring(1);
                while (frac.endsWith("0")) {
                    frac = frac.substring(0, frac.length() - 1);
                }
                text += "." + frac;
            }
            return decodePrimitive((text + "Z").getBytes());
        }
        return super.coerceValue(value);
    }

    static int year(Date date) {
        Calendar c = Calendar.getInstance(GMT);
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        return new GeneralizedTimeValue(this, content, parse(new String(content), isUtc()));
    }

    private static Date parse(String s, boolean utc) {
        try {
            int digits = 0;
            while (digits < s.length() && Character.isDigit(s.charAt(digits))) {
                digits++;
            }
            int dateLen = utc ? 10 : 12; // up to the minutes
            // Seconds are optional: for UTCTime, 10 digits mean yyMMddHHmm and 12 add the seconds;
            // GeneralizedTime needs 12 or 14 digits.
            if (digits != dateLen && digits != dateLen + 2) {
                throw new Asn1Exception("Invalid time: " + s);
            }
            String pattern = (utc ? "yyMMddHHmm" : "yyyyMMddHHmm") + (digits > dateLen ? "ss" : "");
            int pos = digits;
            long millis = 0;
            // Only GeneralizedTime takes a fraction, after '.' or ','. For example ".25" gives 250
            // ms, which is added after the digits are parsed.
            if (!utc && pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
                int start = ++pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                if (pos == start) {
                    throw new Asn1Exception("Invalid time: " + s);
                }
                millis = Math.round(Double.parseDouble("0." + s.substring(start, pos)) * 1000);
            }
            String zone = s.substring(pos);
            TimeZone tz;
            // A missing zone means GMT only for GeneralizedTime; UTCTime needs "Z" or an offset.
            if (zone.equals("Z") || (!utc && zone.isEmpty())) {
                tz = GMT;
            } else if (zone.matches("[+-][0-9]{4}")) {
                // An offset such as +0130 becomes the zone ID GMT+01:30.
                tz = TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(3));
            } else {
                throw new Asn1Exception("Invalid time: " + s);
            }
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            // Strict parsing rejects fields out of range, such as month 13, instead of rolling
            // them over.
            f.setLenient(false);
            f.setTimeZone(tz);
            if (utc) {
                // Two-digit years 50..99 are 1950..1999 and 00..49 are 2000..2049 (RFC 5280).
                Calendar c = Calendar.getInstance(GMT);
                c.clear();
                c.set(1950, 0, 1);
                // Sets the century window the comment above describes; without it SimpleDateFormat
                // would pick the century relative to the current date.
                f.set2DigitYearStart(c.getTime());
            }
            // Only the digit prefix is parsed, since the fraction and zone were read by hand
            // above; a null result means the digits did not fit the pattern.
            Date d = f.parse(s.substring(0, digits), new ParsePosition(0));
            if (d == null) {
                throw new Asn1Exception("Invalid time: " + s);
            }
            return new Date(d.getTime() + millis);
        } catch (NumberFormatException e) {
            throw new Asn1Exception("Invalid time: " + s);
        }
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        return new GeneralizedTimeType(explicit, implicit, getUniversalTag(), name);
    }

    @Override
    public String toString() {
        return super.toString() + (isUtc() ? "UTCTime" : "GeneralizedTime");
    }
}
