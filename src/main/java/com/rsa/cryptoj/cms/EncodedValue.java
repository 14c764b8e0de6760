package com.rsa.cryptoj.cms;

/**
 * An ANY value (OctetStringValue) read as the encoding it holds.
 */
public interface EncodedValue {

    /**
     * Returns the bytes the ANY value holds, for the caller to decode.
     */
    byte[] getEncoding();
}
