/*
 * Each helper asks the JDK for an engine and turns any GeneralSecurityException, such as an
 * unknown algorithm or provider, into the module's NoSuchAlgorithmException prefixed by the name.
 * Mac and Cipher come from SunJCE; the others use the provider the caller names.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.NoSuchAlgorithmException;

import java.security.GeneralSecurityException;

/** Engines of the JDK's own providers, always asked for by provider name. */
final class Jca {

    private Jca() {
    }

    static NoSuchAlgorithmException missing(String name, GeneralSecurityException e) {
        // Only the message is carried over; the original exception is not attached as cause.
        return new NoSuchAlgorithmException(name + ": " + e.getMessage());
    }

    static javax.crypto.Mac mac(String name) {
        try {
            // The provider is fixed, so a MAC that only another installed provider offers still
            // fails here.
            return javax.crypto.Mac.getInstance(name, "SunJCE");
        } catch (GeneralSecurityException e) {
            throw missing(name, e);
        }
    }

    static javax.crypto.Cipher cipher(String name) {
        try {
            return javax.crypto.Cipher.getInstance(name, "SunJCE");
        } catch (GeneralSecurityException e) {
            throw missing(name, e);
        }
    }

    static java.security.KeyPairGenerator keyPairGenerator(String name, String provider) {
        try {
            // An unknown provider name raises NoSuchProviderException, also caught and reported
            // through missing.
            return java.security.KeyPairGenerator.getInstance(name, provider);
        } catch (GeneralSecurityException e) {
            throw missing(name, e);
        }
    }

    static javax.crypto.KeyAgreement keyAgreement(String name, String provider) {
        try {
            return javax.crypto.KeyAgreement.getInstance(name, provider);
        } catch (GeneralSecurityException e) {
            throw missing(name, e);
        }
    }
}
