/*
 * Derives a 48-byte TLS master secret from a premaster secret and the client and server random
 * data. Initialization must go through engineInit with a spec. loadParams reads the JDK's internal
 * TlsMasterSecretParameterSpec by reflection and stores its values as TlsPremasterSecretParams
 * through setParams, and engineInit then packs the protocol version. engineGenerateKey reads that
 * shared state and picks the TLS PRF for versions 0x0301 and up, or the older MD5/SHA-1
 * construction below that.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key generator that derives a TLS master secret from a premaster secret.
 */
public 
class TlsMasterSecretGenerator extends KeyGeneratorSpi {
    private static final String INIT_MESSAGE = "TlsMasterSecretGenerator " +
        "must be initialized using a TlsMasterSecretParameterSpec.";
    private static final String RAW_FORMAT_MESSAGE =
        "Key format must be RAW.";
    /**
     * 48 bytes is three 16-byte MD5 outputs in the pre-0x0301 branch, and the PRF output length in
     * the other.
     */
    private static final int MASTER_SECRET_LENGTH = 48;
    private final List<DeviceType> factories;
    private final CryptoState provider;
    private TlsPremasterSecretParams params;
    /**
     * Set only after a spec was loaded, and engineGenerateKey refuses to run until it is set.
     */
    private boolean initialized;
    private int protocolVersion;

    public TlsMasterSecretGenerator(CryptoState provider, List<DeviceType> factories) {
        this.provider = provider;
        this.factories = factories;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(INIT_MESSAGE);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new InvalidParameterException(INIT_MESSAGE);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        // A ClearParameterSpec returns without touching state, so any earlier params and the
        // initialized flag keep their values.
        if (paramSpec instanceof ClearParameterSpec) return;
        loadParams(paramSpec);
        // Packs the version as major in the high byte and minor in the low byte, so 3.1 gives
        // 0x0301 and 3.0 gives 0x0300.
        this.protocolVersion = (this.params.getMajorVersion() << 8) |
                                this.params.getMinorVersion();
        this.initialized = true;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        byte [] masterSecret;
        if (!this.initialized) {
            throw new IllegalStateException(INIT_MESSAGE);
        }

        byte [] premasterSecret = this.params.getPremasterSecret().getEncoded();
        byte [] clientRandom = this.params.getClientRandom();
        byte [] serverRandom = this.params.getServerRandom();
        
        // Version 3.0 (0x0300) falls to the else branch, while 3.1, 3.2 and 3.3 use the PRF.
        if (protocolVersion >= 0x0301) {
            byte [] seed = TlsPrfFunctions.concat(clientRandom, serverRandom);
            // Passes the client and server randoms, joined in that order, as the seed, with the
            // master-secret label and a requested length of 48.
            masterSecret = TlsPrfFunctions.prf(premasterSecret, TlsPrfFunctions.MASTER_SECRET_LABEL, seed, 
                        MASTER_SECRET_LENGTH, this.provider, this.factories);
        }
        else {
            masterSecret = new byte[MASTER_SECRET_LENGTH];

            MessageDigest md5 =
                ModuleFinder.findMessageDigest("MD5", this.provider, this.factories);
            MessageDigest sha1 =
                ModuleFinder.findMessageDigest("SHA1", this.provider, this.factories);

            // Holds one 20-byte SHA-1 digest per round.
            byte[] sha_output = new byte[20];
            // Each round hashes a per-round label, the premaster secret and both randoms with
            // SHA-1. It then hashes the premaster secret and that SHA-1 output with MD5, writing
            // 16 bytes at offset iter<<4, which is 0, 16 and 32, to fill all 48 bytes.
            for (int iter = 0; iter < 3; ++iter) {
                sha1.update(TlsPrfFunctions.SSL_LABELS[iter], 0, TlsPrfFunctions.SSL_LABELS[iter].length);
                sha1.update(premasterSecret, 0, premasterSecret.length);
                sha1.update(clientRandom, 0, clientRandom.length);
                sha1.update(serverRandom, 0, serverRandom.length);
                sha1.digest(sha_output, 0);

                md5.update(premasterSecret, 0, premasterSecret.length);
                md5.update(sha_output, 0, sha_output.length);
                md5.digest(masterSecret, iter<<4);
            }
        }

        // The algorithm name "TlsMasterSecret" is the one TlsMasterSecretParams requires of its
        // master secret.
        SecretKey key = new SecretKeySpec(masterSecret, "TlsMasterSecret");
        return key;
    }
   
    private void loadParams(AlgorithmParameterSpec paramSpec)
        throws InvalidAlgorithmParameterException {
        final Class<?> paramsClass;

        try
        {
            // Loaded by name, so there is no compile-time dependency. If the class is absent at
            // runtime, this surfaces as an InvalidAlgorithmParameterException.
            paramsClass = Class.forName(
                    "sun.security.internal.spec.TlsMasterSecretParameterSpec");
        } catch (final ClassNotFoundException exception)
        {
            throw new
                InvalidAlgorithmParameterException(
                    INIT_MESSAGE);
        }

        if (!paramsClass.isInstance(paramSpec)) {
            throw new
                InvalidAlgorithmParameterException(
                    INIT_MESSAGE);
        }

        final AlgorithmParameterSpec spec = paramSpec;
        // Runs the reflective calls privileged. run() cannot throw checked exceptions, so failures
        // are returned as an exception object and rethrown after the block.
        Object errorCheck = AccessController.doPrivileged(new PrivilegedAction() {
   
            public Object run() {
                try {
                    SecretKey premasterSecret;
                    byte[] clientRandom;
                    byte[] serverRandom;
                    int majorVersion;
                    int minorVersion;

                    // Get the MasterSecretParameterSpec properties through 
                    // reflection
                    Method[] ma = paramsClass.getDeclaredMethods();
                    Method m = null;
                    int i;
                    // Looks up each getter by name. If a name is not found, m stays null, and the
                    // invoke throws NullPointerException, which is caught below and turned into an
                    // init error.
                    for (i=0; i<ma.length; i++) {
                        if (ma[i].getName().equals("getPremasterSecret")) {
                            m = ma[i];
                            break;
                        }
                    }
                    premasterSecret = (SecretKey) m.invoke(spec, null);

                    // getEncoded supplies the raw premaster bytes later, so a null key or a key in
                    // another format is rejected here.
                    if (premasterSecret == null || 
                            !"RAW".equals(premasterSecret.getFormat())) {
                        return new 
                            InvalidAlgorithmParameterException(
                                RAW_FORMAT_MESSAGE);
                    }

                    m = null;
                    for (i=0; i<ma.length; i++) {
                        if(ma[i].getName().equals("getClientRandom")) {
                            m = ma[i];
                            break;
                        }
                    }
                    clientRandom = (byte[]) m.invoke(spec, null);

                    m = null;
                    for (i=0; i<ma.length; i++) {
                        if (ma[i].getName().equals("getServerRandom")) {
                            m = ma[i];
                            break;
                        }
                    }
                    serverRandom = (byte[]) m.invoke(spec, null);

                    m = null;
                    for (i=0; i<ma.length; i++) {
                        if (ma[i].getName().equals("getMajorVersion")) {
                            m = ma[i];
                            break;
                        }
                    }
                    // The version getters must return Integer values for these casts to succeed.
                    majorVersion = ((Integer)m.invoke(spec, null)).intValue();

                    m = null;
                    for (i=0; i<ma.length; i++) {
                        if (ma[i].getName().equals("getMinorVersion")) {
                            m = ma[i];
                            break;
                        }
                    }
                    minorVersion = ((Integer)m.invoke(spec, null)).intValue();

                    // The TlsPremasterSecretParams constructor checks that both versions lie in
                    // 0..255 and clones both random arrays.
                    TlsMasterSecretGenerator.this.setParams(
                            new TlsPremasterSecretParams(
                                            premasterSecret, majorVersion, 
                                            minorVersion, clientRandom, 
                                            serverRandom));
                } catch (java.lang.IllegalAccessException e) {
                    return new 
                        InvalidAlgorithmParameterException(INIT_MESSAGE);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    return new
                        InvalidAlgorithmParameterException(INIT_MESSAGE);
                } catch (java.lang.NullPointerException e) {
                    return new 
                        InvalidAlgorithmParameterException(INIT_MESSAGE);
                }

                // A null result means the parameters were stored successfully.
                return null;
            }
        });

        if(errorCheck != null)  {
            throw (InvalidAlgorithmParameterException) errorCheck;
        }

    }
    
    /**
     * Package-private, so that the privileged action inside loadParams can store its result.
     */
    void setParams(TlsPremasterSecretParams params) {
        this.params = params;
    }
}
