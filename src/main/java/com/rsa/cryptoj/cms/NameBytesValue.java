package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;

/**
 * A constructed value (SequenceValue) whose element under an explicit tag is read again by name.
 */
public interface NameBytesValue {

    /** The encoding without the explicit tag. */
    ByteBuffer getContentBuffer();
}
