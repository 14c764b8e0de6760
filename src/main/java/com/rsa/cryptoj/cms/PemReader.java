package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads PEM blocks ("-----BEGIN ...-----", Base64 lines, "-----END ...-----") from a stream.
 */
public final class PemReader {

    private PemReader() {
    }

    /**
     * Skips any text before the next BEGIN line and returns the decoded body of the block. The END
     * line is read; what follows it is left for {@link #skipBlock}.
     */
    public static byte[] readBytes(InputStream in) throws IOException, PemDecodeException {
        // The BEGIN label is not compared with the END label, so mismatched labels still decode.
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new PemDecodeException("No PEM header found.");
            }
        } while (!line.startsWith("-----BEGIN"));
        StringBuilder body = new StringBuilder();
        while (true) {
            line = readLine(in);
            if (line == null) {
                throw new PemDecodeException("No PEM footer found.");
            }
            if (line.startsWith("-----END")) {
                break;
            }
            // header lines (RFC 1421 "Name: value") carry nothing needed here
            if (line.indexOf(':') < 0) {
                body.append(line.trim());
            }
        }
        try {
            // The basic decoder rejects any whitespace or line break inside its input, which is
            // why every line is trimmed before it is appended.
            return Base64.getDecoder().decode(body.toString());
        } catch (IllegalArgumentException e) {
            throw new PemDecodeException("Invalid PEM body.");
        }
    }

    /**
     * Skips the line ends and blanks after a block, so the stream stands at the next block or at its
     * end. Needs mark support; without it nothing is skipped.
     */
    public static void skipBlock(InputStream in) throws IOException {
        if (!in.markSupported()) {
            return;
        }
        while (true) {
            // Marks one byte at a time, so a reset gives back only the first non-blank byte.
            in.mark(1);
            int c = in.read();
            if (c == -1) {
                return;
            }
            if (!Character.isWhitespace(c)) {
                in.reset();
                return;
            }
        }
    }

    /** One line without its terminator, or null at the end of input. Stops at the LF. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A CR is dropped wherever it appears, so CRLF and LF both end a line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // A final line without an LF is still returned; only a read that hits the end with no
        // bytes gives null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), "US-ASCII");
    }
}
