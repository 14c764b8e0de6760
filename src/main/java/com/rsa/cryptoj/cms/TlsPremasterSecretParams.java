package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Holds the premaster secret, the protocol version and the client and
 * server random data used to derive a TLS master secret.
 */

public class TlsPremasterSecretParams implements AlgorithmParameterSpec {
    private final SecretKey premasterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;

    /**
     * Creates a parameter set.
     *
     * @param premasterSecret The premaster secret to use for this TLS
     * connection
     * @param majorVersion The major protocol number
     * @param minorVersion The minor protocol number
     * @param clientRandom The random data chosen by the client
     * @param serverRandom The random data chosen by the server
     */
    public TlsPremasterSecretParams(SecretKey premasterSecret, int majorVersion,
                                    int minorVersion, byte [] clientRandom,
                                    byte [] serverRandom) {
        // Only the premaster secret is checked for null by name; a null random array instead fails
        // when it is cloned.
        if (premasterSecret == null) {
            throw new NullPointerException(
                    "premasterSecret must not be null.");
        }

        this.premasterSecret = premasterSecret;
        // Both version parts are range-checked here, so getMajorVersion and getMinorVersion always
        // return a value from 0 through 255.
        this.majorVersion = TlsPremasterSecretParams.checkVersion(majorVersion);
        this.minorVersion = TlsPremasterSecretParams.checkVersion(minorVersion);
        // The arrays are cloned on the way in and again on the way out, so this object never
        // shares its stored arrays with callers.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
    }

    /**
     * The range 0 through 255 lets a version part fit in one byte; values outside it throw
     * IllegalArgumentException. Package access lets TlsMasterSecretParams reuse this check.
     */
    static int checkVersion(int version) {
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException(
                    "Version must be between 0 and 255.");
        }
        return version;
    }

    /**
     * Returns the premaster secret.
     *
     * @return The premaster secret in the form of a SecretKey
     * object.
     */
    public SecretKey getPremasterSecret() {
        return this.premasterSecret;
    }

    /**
     * Returns the major version number
     *
     * @return The major version number in the range of 0 through 255
     */
    public int getMajorVersion() {
        return this.majorVersion;
    }

    /**
     * Returns the minor version number
     *
     * @return The minor version number in the range of 0 through 255
     */
    public int getMinorVersion() {
        return this.minorVersion;
    }

    /**
     * Returns the client random data.
     *
     * @return A clone of the client random data as a byte array
     */
    public byte [] getClientRandom() {
        return this.clientRandom.clone();
    }

    /**
     * Returns the server random data.
     *
     * @return A clone of the server random data as a byte array
     */
    public byte [] getServerRandom() {
        return this.serverRandom.clone();
    }

}
