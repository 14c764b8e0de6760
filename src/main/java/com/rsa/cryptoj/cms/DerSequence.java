package com.rsa.cryptoj.cms;

/**
 * A SEQUENCE value (SequenceValue) read by component name.
 */
public interface DerSequence {

    /**
     * name is a component name of the SEQUENCE definition, such as "type" or "value".
     */
    DerValue getNamedElement(String name);
}
