package com.rsa.jsafe.provider;

import java.util.Iterator;

/**
 * Walks the objects a hardware store search found. getId and getLabel describe the object the
 * last next() returned; remove() deletes it from the device, removeNext() deletes the following
 * one without returning it; stop() ends the search.
 */
public interface HardwareIterator<T> extends Iterator<T> {

    /**
     * Unlike remove(), this acts on the object after the last one next() returned, and that object
     * is never handed out.
     */
    void removeNext();

    byte[] getId();

    String getLabel();

    /**
     * Ends the search before the iterator is exhausted.
     */
    void stop();
}
