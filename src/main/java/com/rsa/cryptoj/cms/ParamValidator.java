/*
 * Checks on algorithm name parts; a failed check throws with the joined name or the expected
 * counts in the message. Length checks count every part, while ParamCount checks count the parts
 * after the first, so {"PKIXPBE","1000"} has length 2 and one parameter.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class ParamValidator {

    /**
     * Compares without case, and a mismatch throws JSAFE_UnimplementedException rather than an
     * invalid-parameter exception.
     */
    public static final void requireEqualIgnoreCase(String expected, String algValue)
            throws JSAFE_UnimplementedException {
        if (!expected.equalsIgnoreCase(algValue)) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + algValue);
        }
    }

    public static final void requireLength(int expectedLength, String[] algs)
            throws JSAFE_UnimplementedException {
        if (expectedLength != algs.length) {
            throw new JSAFE_UnimplementedException(
                    "Algorithm not supported: " + joinWithSlash(algs));
        }
    }

    public static final void requireLengthIn(int[] expectedLengths, String[] algs)
            throws JSAFE_UnimplementedException {
        for (int i = 0; i < expectedLengths.length; i++) {
            if (algs.length == expectedLengths[i]) {
                return;
            }
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported: " + joinWithSlash(algs));
    }

    /**
     * One part after the first is needed for expectedParams 1, so a one-element array fails with
     * expected 1.
     */
    public static final void requireParamCount(int expectedParams, String[] algs)
            throws JSAFE_InvalidParameterException {
        if (expectedParams != (algs.length - 1)) {
            throw new JSAFE_InvalidParameterException(
                    "Incorrect number of parameters: expected " + expectedParams);
        }
    }

    /**
     * Passes when the count of parts after the first equals any listed value; {0, 1, 2} accepts
     * arrays of one to three parts.
     */
    public static final void requireParamCountIn(int[] expectedParams, String[] algs)
            throws JSAFE_InvalidParameterException {
        for (int i = 0; i < expectedParams.length; i++) {
            if (algs.length - 1 == expectedParams[i]) {
                return;
            }
        }
        throw new JSAFE_InvalidParameterException(
                "Incorrect number of parameters: expected " + formatExpected(expectedParams));
    }

    /**
     * A single value prints alone. Otherwise every value but the last is followed by a comma, and
     * " or " comes before the last.
     */
    private static String formatExpected(int[] expectedParams) {
        if (expectedParams.length == 1) {
            return expectedParams[0] + "";
        }

        StringBuffer buffer = new StringBuffer();
        int i = 0;
        for (i = 0; i < expectedParams.length - 1; i++) {
            buffer.append(expectedParams[i]).append(", ");
        }
        buffer.append(" or ").append(expectedParams[i]);
        return buffer.toString();
    }

    /**
     * Puts one slash between parts and none at either end. An empty array gives an empty string,
     * because the final append is skipped when i equals the length.
     */
    public static String joinWithSlash(String[] algs) {
        StringBuffer slashed = new StringBuffer();
        int i = 0;
        for (i = 0; i < algs.length - 1; i++) {
            slashed.append(algs[i]).append("/");
        }
        if (i < algs.length) {
            slashed.append(algs[i]);
        }
        return slashed.toString();
    }

}
