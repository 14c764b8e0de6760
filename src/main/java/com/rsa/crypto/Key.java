/*
 * Root key interface: an algorithm name, cloning, and wiping of sensitive data.
 */
package com.rsa.crypto;

public interface Key extends JCMCloneable {
    String getAlg();

    void clearSensitiveData();
}
