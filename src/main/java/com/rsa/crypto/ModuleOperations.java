/*
 * Declares one call that performs a named operation on a single argument object.
 */
package com.rsa.crypto;

public interface ModuleOperations {
    Object perform(String operation, Object argument);
}
