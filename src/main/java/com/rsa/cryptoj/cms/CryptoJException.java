package com.rsa.cryptoj.cms;

/**
 * Unchecked error with a numeric code; the schema tokenizer throws it for malformed text. The code
 * goes into the message.
 */
public class CryptoJException extends RuntimeException {

    public CryptoJException(int code, String message) {
        // With code 3 and message "bad", the text is "bad (code 3)".
        super(message + " (code " + code + ")");
    }
}
