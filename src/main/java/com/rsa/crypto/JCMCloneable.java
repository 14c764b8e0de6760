/*
 * Cloneable whose clone method is public, so that engines and keys can be copied.
 */
package com.rsa.crypto;

public interface JCMCloneable extends Cloneable {
    Object clone();
}
