/*
 * Argument checks for buffer-based calls, in two parallel sets. They differ in the exception
 * thrown, JSAFE_InputException or JSAFE_InvalidUseException. They also differ in that only the use
 * variant of the input/output check requires room for len bytes after outOffset. Each input/output
 * check runs the matching range check first, so an input fault is reported before any output
 * fault.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidUseException;

public class BufferChecks {

    public static void checkInputOutput(byte[] in, int offset, int len, byte[] out, int outOffset)
            throws JSAFE_InputException {
        checkInputRange(in, offset, len);
        // No output capacity test is made here, only the null and offset tests.
        if (out == null) {
            throw new JSAFE_InputException("Output buffer is null.");
        }
        if (outOffset < 0) {
            throw new JSAFE_InputException(
                    "Invalid value for output buffer offset, must be >= 0.");
        }
    }

    /**
     * A length of zero leaves the null and offset tests plus offset <= in.length: with in.length
     * 4, offset 4 passes and offset 5 fails.
     */
    public static void checkInput(byte[] in, int offset)
            throws JSAFE_InputException {
        checkInputRange(in, offset, 0);
    }

    public static void checkInputRange(byte[] in, int offset, int len)
            throws JSAFE_InputException {
        if (in == null) {
            throw new JSAFE_InputException("Input buffer is null.");
        }
        if (offset < 0) {
            throw new JSAFE_InputException(
                    "Invalid value for input buffer offset, must be >= 0.");
        }
        if (len < 0) {
            throw new JSAFE_InputException("Invalid value for input length, must be >= 0.");
        }
        // Comparing with in.length - offset rather than offset + len keeps the test free of int
        // overflow, since offset is already non-negative.
        if (len > (in.length - offset)) {
            throw new JSAFE_InputException(
                    "Invalid value for input length, must not be greater than the number of available bytes.");
        }
    }

    public static void checkUseInputOutput(byte[] in, int offset, int len, byte[] out, int outOffset)
            throws JSAFE_InvalidUseException {
        checkUseInputRange(in, offset, len);
        if (out == null) {
            throw new JSAFE_InvalidUseException("Output buffer is null.");
        }
        if (outOffset < 0) {
            throw new JSAFE_InvalidUseException(
                    "Invalid value for output buffer offset, must be >= 0.");
        }
        // Room is counted from outOffset: out.length 16 with outOffset 10 leaves 6, so len 8
        // fails.
        if ((out.length - outOffset) < len) {
            throw new JSAFE_InvalidUseException("Invalid length for output buffer.");
        }
    }

    public static void checkUseInput(byte[] in, int offset)
            throws JSAFE_InvalidUseException {
        checkUseInputRange(in, offset, 0);
    }

    public static void checkUseInputRange(byte[] in, int offset, int len)
            throws JSAFE_InvalidUseException {
        if (in == null) {
            throw new JSAFE_InvalidUseException("Input buffer is null.");
        }
        if (offset < 0) {
            throw new JSAFE_InvalidUseException(
                    "Invalid value for input buffer offset, must be >= 0.");
        }
        if (len < 0) {
            throw new JSAFE_InvalidUseException("Invalid value for input length, must be >= 0.");
        }
        if (len > (in.length - offset)) {
            throw new JSAFE_InvalidUseException(
                    "Invalid value for input length, must not be greater than the number of available bytes.");
        }
    }
}
