/*
 * Adds no members of its own; the private constructor allows no instances.
 */
package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.SensitiveDataWiper;

/** Another name for SensitiveDataWiper. */
public final class SensitiveData extends SensitiveDataWiper {
    private SensitiveData() {
    }
}
