package com.rsa.jsafe.cms;

/**
 * The accuracy of a time-stamp's generation time (RFC 3161): seconds, and millis and micros in
 * the range 1 to 999, where 0 means the field is absent.
 */
public final class Accuracy {

    private final long seconds;

    private final int millis;

    private final int micros;

    public Accuracy(long seconds, int millis, int micros) {
        // Zero is allowed for millis and micros and means absent; seconds has no upper bound. For
        // example, (1, 500, 0) is 1.5 seconds.
        if (seconds < 0 || millis < 0 || millis > 999 || micros < 0 || micros > 999) {
            throw new IllegalArgumentException("Invalid accuracy: seconds " + seconds + ", millis "
                + millis + ", micros " + micros + " (millis and micros lie in 1..999).");
        }
        this.seconds = seconds;
        this.millis = millis;
        this.micros = micros;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getMillis() {
        return millis;
    }

    public int getMicros() {
        return micros;
    }
}
