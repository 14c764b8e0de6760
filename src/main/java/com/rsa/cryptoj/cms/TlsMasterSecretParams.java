package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Algorithm parameters carrying a TLS master secret, the protocol version,
 * the client and server random data, a label and the requested lengths.
 */
public class TlsMasterSecretParams implements AlgorithmParameterSpec {
    private final SecretKey masterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String label;
    private final int keyLength;
    private final int macLength;
    private final int nonceLength;
    private final int ivLength;

    /**
     * Creates a parameter set.
     *
     * @param masterSecret the master secret to use for this TLS
     * connection
     * @param majorVersion the major protocol version number
     * @param minorVersion the minor protocol version number
     * @param clientRandom the random data chosen by the client
     * @param serverRandom the random data chosen by the server
     * @param label the label, must not be null
     * @param keyLength the desired length of symmetric keys
     * @param ivLength the desired length of IVs
     * @param macLength the desired length of MAC keys
     * @param nonceLength the desired length of nonces
     */
    public TlsMasterSecretParams(SecretKey masterSecret, int majorVersion,
                                 int minorVersion, byte [] clientRandom,
                                 byte [] serverRandom, String label,
                                 int keyLength, int ivLength, 
                                 int macLength, int nonceLength) {
        // The key's algorithm name must be exactly "TlsMasterSecret", the name the generator gives
        // the keys it produces; a null key fails here with a NullPointerException before any other
        // check runs.
        if (!masterSecret.getAlgorithm().equals("TlsMasterSecret")) {
            throw new IllegalArgumentException("Not a TLS master secret.");
        }
        // The label is checked before any field is set, so a null label fails even when every
        // other argument is valid.
        if (label == null) {
            throw new NullPointerException();
        }
        this.masterSecret = masterSecret;
        // Each version part must lie in 0 through 255, so the pair can later be packed into a
        // single two-byte value.
        this.majorVersion = TlsPremasterSecretParams.checkVersion(majorVersion);
        this.minorVersion = TlsPremasterSecretParams.checkVersion(minorVersion);
        // The random arrays are cloned so that later changes to the caller's arrays cannot alter
        // these parameters; a null array throws a NullPointerException here.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.label = label;
        // Zero is accepted for every length; only negative values are rejected.
        this.keyLength = checkNonNegative(keyLength);
        this.ivLength = checkNonNegative(ivLength);
        this.macLength = checkNonNegative(macLength);
        this.nonceLength = checkNonNegative(nonceLength);
    }

    private static int checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException(
                "Value must not be negative.");
        }
        return value;
    }

    /**
     * Returns the master secret.
     *
     * @return the master secret in the form of a SecretKey
     * object.
     */
    public SecretKey getMasterSecret() {
        return this.masterSecret;
    }

    /**
     * Returns the major version number.
     *
     * @return the major version number in the range of 0 through 255
     */
    public int getMajorVersion() {
        return this.majorVersion;
    }
    
    /**
     * Returns the minor version number.
     *
     * @return the minor version number in the range of 0 through 255
     */
    public int getMinorVersion() {
        return this.minorVersion;
    }

    /**
     * Returns the client random data.
     */
    public byte [] getClientRandom() {
        // A clone is returned so callers cannot change the stored random data.
        return (byte [])this.clientRandom.clone();
    }

    /**
     * Returns the server random data.
     */
    public byte [] getServerRandom() {
        return (byte [])this.serverRandom.clone();
    }

    /**
     * Returns the label.
     *
     * @return The label.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Returns the desired length of symmetric keys.
     *
     * @return The desired length of symmetric keys.
     */
    public int getKeyLength() {
        return this.keyLength;
    }

    /**
     * Returns the desired length of IVs.
     *
     * @return The desired length of IVs.
     */
    public int getIvLength() {
        return this.ivLength;
    }

    /**
     * Returns the desired length of MAC keys.
     *
     * @return The desired length of MAC keys.
     */
    public int getMacLength() {
        return this.macLength;
    }

    /**
     * Returns the desired length of nonces.
     *
     * @return The desired length of nonces.
     */
    public int getNonceLength() {
        return this.nonceLength;
    }
}
