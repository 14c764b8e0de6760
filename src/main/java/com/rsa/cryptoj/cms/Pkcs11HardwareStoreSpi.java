/*
 * Connects a hardware store SPI to a PKCS #11 device through a crypto module's key builder. The
 * constructor pulls a Pkcs11KeyBuilder out of the module, unwrapping a LoggingCryptoModule first.
 * The two iterator factories and setCertificate use that builder, while setKey first turns a JCA
 * private key into a module key through the module's generic builder and then stores it. The inner
 * KeyIterator and CertificateIterator wrap native iterators and remember the item last returned,
 * so remove, getId and getLabel act on that item. Stopping, or finding no next item, clears and
 * drops the native iterator, and temporary key and certificate objects are cleared in finally
 * blocks.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.ncm.cert.Pkcs11CertIterator;
import com.rsa.crypto.ncm.cert.Pkcs11DeviceCert;
import com.rsa.crypto.ncm.key.Pkcs11DeviceKey;
import com.rsa.crypto.ncm.key.Pkcs11KeyBuilder;
import com.rsa.crypto.ncm.key.Pkcs11KeyIterator;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.HardwareStoreSpi;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Provider for PKCS #11 devices.
 */
public class Pkcs11HardwareStoreSpi extends HardwareStoreSpi {

    /** The provider. */
    private final CryptoState provider;

    /** The services the CM will need to provide. */
    private final List<DeviceType> services;

    /** The NCryptoModule used by this HardwareProviderSpi. */
    private final CryptoModule cryptoModule;

    /** the private NCryptoModule KeyBuilder with PKCS11 specific features. */
    private final Pkcs11KeyBuilder keyBuilder;

    /**
     * Constructor for the provider.
     * 
     * @param cryptoState
     *            the provider creating this object
     * @param serviceList
     *            the list of services supported by this provider
     * @param cm
     *            the crypto module
     */
    public Pkcs11HardwareStoreSpi(final CryptoState cryptoState, final List<DeviceType> serviceList, 
            final CryptoModule cm) {
        // The Pkcs11KeyBuilder cast below fails with ClassCastException unless the unwrapped
        // module's builder is PKCS #11 specific. The cryptoModule field keeps the module exactly
        // as passed, wrapper included, and setKey and key wrapping use it.
        this.provider = cryptoState;
        this.services = serviceList;
        this.cryptoModule = cm;
        
        // unwrap the crypto module if it is a wrapper
        CryptoModule unwrappedCryptoModule = cryptoModule instanceof LoggingCryptoModule ? 
            ((LoggingCryptoModule)cryptoModule).getUnderlyingModule() : cryptoModule;
        
        // get access to the proprietary keyBuilder methods related to the hardware store
        keyBuilder = (Pkcs11KeyBuilder) (unwrappedCryptoModule.getKeyBuilder());
    }

    /**
     * Get an iterator over the stored keys.
     * 
     * @param params
     *            the iteration parameters
     * @return an iterator over the store keys
     * @throws HardwareStoreException
     *             if there is an issue with the underlying hardware
     */
    public synchronized HardwareIterator<Key> engineKeyIterator(
            final HardwareStore.KeyIteratorParameters params)
        throws HardwareStoreException {
        // Any other parameter type, null included, fails with an unchecked
        // IllegalArgumentException rather than a HardwareStoreException.
        if (!(params instanceof PKCS11KeyIteratorParameters)) {
                throw new IllegalArgumentException("Unknown parameter type");
        }
        final PKCS11KeyIteratorParameters  typedParams = (PKCS11KeyIteratorParameters) params;
        try {
            // The algorithm, id and label filters go to the native builder as given. The wrapper
            // also keeps the algorithm so that each key it returns is wrapped under that name.
            final Pkcs11KeyIterator iterator = 
                keyBuilder.newKeyIterator(typedParams.getAlg(), 
                                        typedParams.getId(), 
                                        typedParams.getLabel());
            return new KeyIterator(iterator, typedParams.getAlg());
        } catch (final CryptoException e) {
            // Only failures while creating the native iterator are converted here; failures during
            // iteration surface later from the iterator as SecurityException.
            throw new HardwareStoreException("Failed to initialize key iterator.", e);
        }
    }

    /**
     * An iterator over the certificates on the device.
     * 
     * @param params
     *            the search parameters
     * @return an iterator over the stored certificates
     * @throws HardwareStoreException
     *             if there is an issue with the underlying hardware
     */
    public synchronized HardwareIterator<Certificate> engineCertificateIterator(
            final HardwareStore.CertIteratorParameters params)
        throws HardwareStoreException {
        if (!(params instanceof PKCS11CertIteratorParameters)) {
            throw new IllegalArgumentException("Unknown parameter type");
        }
            
        final PKCS11CertIteratorParameters  typedParams =
            (PKCS11CertIteratorParameters) params;
        try {
            // Certificates are filtered only by id and label; there is no algorithm filter.
            final Pkcs11CertIterator iterator = 
                keyBuilder.newCertIterator(typedParams.getId(), typedParams.getLabel());

            return new CertificateIterator(iterator);
        } catch (final CryptoException e) {
            throw new HardwareStoreException("Failed to initialize key iterator.", e);
        }
    }

    /**
     * Copies a private key and stores the copy on the device.
     * 
     * @param id
     *            the ID to associate with the key, may be null
     * @param label
     *            the label to assign to the key, may be null
     * @param key
     *            the stored key
     * @throws HardwareStoreException
     *             if there is an issue with the underlying hardware
     */
    public synchronized void setKey(final byte[] id, final String label, final Key key)
        throws HardwareStoreException {
        // Public and secret keys are rejected before anything is built, so the finally block below
        // has nothing to clear.
        if (!(key instanceof PrivateKey)) {
            throw new HardwareStoreException("Must be a private key.");
        }
        
        // put it on the device..
        com.rsa.crypto.PrivateKey copy = null;
        try {
            
            // This builder belongs to the module as stored, possibly the logging wrapper, unlike
            // the keyBuilder field, which comes from the unwrapped module.
            final KeyBuilder generic = cryptoModule.getKeyBuilder();
            // For a wrapper key, conversion into this module is tried first; when KeyConverter
            // returns null, a clone of the wrapped key is stored instead.
            if (key instanceof PrivateKeyWrapper) {
                // try to get the underlying key and convert it to an key generated by the crypto module. Otherwise try
                // to clone the key to get a non-wrapped key
                com.rsa.crypto.PrivateKey wrapped = ((PrivateKeyWrapper) key).getKey();
                copy = (com.rsa.crypto.PrivateKey) KeyConverter.convertKey(wrapped, cryptoModule);
                if (copy == null) {
                    copy = (com.rsa.crypto.PrivateKey) wrapped.clone();
                }
            } else if (key instanceof RSAPrivateKey) {
                // A CRT key passes the modulus, both exponents, both primes, both prime exponents
                // and the coefficient, each as unsigned bytes, with a null last argument.
                if (key instanceof RSAPrivateCrtKey) {
                    final RSAPrivateCrtKey  rsaKey = (RSAPrivateCrtKey) key;
                    copy = generic.newRSAPrivateKey(
                            ByteConversions.toUnsignedBytes(rsaKey.getModulus()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPublicExponent()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrivateExponent()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrimeP()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrimeQ()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrimeExponentP()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrimeExponentQ()),
                            ByteConversions.toUnsignedBytes(rsaKey.getCrtCoefficient()),
                            (byte[][])  null);
                } else {
                    // A key without CRT values carries only the modulus and private exponent, so
                    // only those two are passed.
                    final RSAPrivateKey  rsaKey = (RSAPrivateKey) key;
                    copy = generic.newRSAPrivateKey(
                            ByteConversions.toUnsignedBytes(rsaKey.getModulus()),
                            ByteConversions.toUnsignedBytes(rsaKey.getPrivateExponent()));

                }
            } else if (key instanceof DSAPrivateKey) {
                final DSAPrivateKey dsaKey = (DSAPrivateKey) key;
                // The DSA domain values P, Q and G are rebuilt as module PQG parameters, and the
                // private value X is then bound to them.
                PQGParams params = generic.newPQGParams(
                        ByteConversions.toUnsignedBytes(((DSAPrivateKey) key).getParams().getP()),
                        ByteConversions.toUnsignedBytes(((DSAPrivateKey) key).getParams().getQ()),
                        ByteConversions.toUnsignedBytes(((DSAPrivateKey) key).getParams().getG()));
                copy = generic.newDSAPrivateKey(
                        ByteConversions.toUnsignedBytes(dsaKey.getX()),
                        params);
            } else if (key instanceof ECPrivateKey) {
                final ECPrivateKey ecKey = (ECPrivateKey) key;
                // The curve parameters are converted from the key's JCA spec by EcKeyFactory, and
                // the private scalar S becomes the key value.
                final ECParams params = EcKeyFactory.toEcParamsFromSpec(
                ((ECPrivateKey) key).getParams(), generic);
                copy = generic.newECPrivateKey(ByteConversions.toUnsignedBytes(ecKey.getS()), params);
            } else {
                // This exception is not a CryptoException, so it passes the catch below unchanged;
                // copy is still null, so finally does nothing.
                throw new HardwareStoreException("Unknown key type.");
            }
            
            // store it to the HW
            final Pkcs11DeviceKey storeable = (Pkcs11DeviceKey) copy;
            // The cast above requires the built key to be a Pkcs11DeviceKey. A null id or label
            // skips its setter, and store then writes the key to the device.
            if (id != null) {
                storeable.setKeyID(id);
            }
            if (label != null) {
                storeable.setKeyLabel(label);
            }
            storeable.store();
        } catch (final CryptoException e) {
            throw new HardwareStoreException("Failed to save key.", e);
        } finally {
            // This runs on success and on failure once a copy exists, so key material built in
            // this call is cleared before the method returns.
            if (copy != null) {
                copy.clearSensitiveData();
            }
        }
    }
    
    /**
     * Set a certificate for a given key on this store.
     * 
     * @param id
     *            the ID to associate with the key, may be null
     * @param label
     *            the label to assign to the key, may be null
     * @param cert
     *            the certificate to store
     * @throws HardwareStoreException
     *             if there is an issue with the underlying hardware
     */
    public synchronized void setCertificate(
            final byte[] id, final String label, final Certificate cert)
        throws HardwareStoreException {

        final byte[] blob;
        try {
            // The certificate is encoded before the device is touched, so an encoding failure
            // leaves the device unchanged.
            blob = cert.getEncoded();
        } catch (final CertificateEncodingException e) {
            throw new HardwareStoreException("Failed to encode certificate.", e);
        }
        
        Pkcs11DeviceCert pkcs11Cert = null;
        try {
            
            // The whole encoding is passed, from offset 0 to its full length.
            pkcs11Cert = keyBuilder.newCertificate(blob, 0, blob.length);
            if (id != null) {
                pkcs11Cert.setCertID(id);
            }
            if (label != null) {
                pkcs11Cert.setCertLabel(label);
            }
            pkcs11Cert.store();
            
        } catch (final CryptoException e) {
            throw new HardwareStoreException("Failed to store cert to the device.", e);
        }  finally {
            // The device certificate object is cleared after storing, and also after a failed
            // store.
            if (pkcs11Cert != null) {
                pkcs11Cert.clearSensitiveData();
            }
        }
    }

    /**
     * Private key iterator.
     */
    private class KeyIterator implements HardwareIterator<Key> {

        /** The native iterator. */
        private Pkcs11KeyIterator iterator;

        /** The key. */
        private Pkcs11DeviceKey currentKey = null;
        
        /** The key algorithm. */
        private final String algorithm;
        
        /**
         * Private constructor.
         * 
         * @param iter
         *            the native iterator to wrap
         * @param alg
         *            the key alg
         */
        public KeyIterator(final Pkcs11KeyIterator iter, final String alg) {
            this.iterator = iter;
            this.algorithm = alg;
        }

        /** {@inheritDoc} */
        public synchronized boolean hasNext() {
            // A null iterator marks the iteration as finished, either by exhaustion below or by
            // stop.
            if (iterator == null) {
                return false;
            }
            
            try {
                final boolean  retval = iterator.hasNext();
                // Once the device reports no more keys, the native iterator is cleared and
                // dropped. Later hasNext calls then return false without touching the device, and
                // nextKey throws NoSuchElementException.
                if (retval == false) {
                    iterator.clearSensitiveData();
                    iterator = null;
                }
                return retval;
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to check for next key.", e);
            } 
        }

        /**
         * Moves to the next key.
         *
         * @return the next key
         */
        public synchronized Key nextKey() {
            try {
                // The current key is reset first, so if advancing fails or nothing remains,
                // remove, getId and getLabel throw IllegalStateException instead of acting on the
                // previous key.
                currentKey = null;
                
                if (iterator == null) {
                    throw new NoSuchElementException();
                }
                currentKey = iterator.next();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to get next key.", e);
            }
            // Each device key is wrapped under the algorithm given to engineKeyIterator; the cast
            // requires it to be a com.rsa.crypto.PrivateKey.
            return 
                KeyWrapper.wrap(algorithm, 
                        (com.rsa.crypto.PrivateKey)currentKey, cryptoModule);
        }

        /** {@inheritDoc} */
        public synchronized void remove() {
            // Only the key last returned by nextKey can be removed, and only once, because
            // deletion resets currentKey and a second call then throws.
            if (currentKey == null) {
                throw new IllegalStateException("No key to remove.");
            }
            
            try {
                currentKey.deleteKeyFromDevice();
                currentKey = null;
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to remove key from the device.", e);
            } 
        }

        /** {@inheritDoc} */
        public synchronized void removeNext() {
            try {
                // The following key is deleted without being returned, and no key is left current,
                // so remove, getId and getLabel throw IllegalStateException afterwards.
                currentKey = null;
                if (iterator == null) {
                    throw new NoSuchElementException();
                }
                
                final Pkcs11DeviceKey skey =  iterator.next();
                // The skipped key's data is cleared only after its deletion from the device
                // succeeds.
                skey.deleteKeyFromDevice();
                ((com.rsa.crypto.PrivateKey) skey).clearSensitiveData();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to remove next key.", e);
            } 
        }

        /** {@inheritDoc} */
        public synchronized byte[] getId() {
            // The ID is read from the device key that nextKey last returned.
            if (currentKey == null) {
                throw new IllegalStateException("No key available.");
            }
            
            try {
                return currentKey.getKeyID();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 key ID.", e);
            }
        }

        /** {@inheritDoc} */
        public synchronized String getLabel() {
            // The label is read from the device key that nextKey last returned.
            if (currentKey == null) {
                throw new IllegalStateException("No key available.");
            }
            
            try {
                return currentKey.getKeyLabel();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 key label.", e);
            }
        }

        /** {@inheritDoc} */
        public synchronized void stop() {
            // Each step checks for null, so calling stop twice is harmless. Afterwards hasNext
            // returns false, and nextKey or removeNext throw NoSuchElementException.
            currentKey = null;
            if (iterator != null) {
                iterator.clearSensitiveData();
                iterator = null;
            }
        }

        /** {@inheritDoc} */
        public Key next() {
            // Not synchronized itself; locking happens inside nextKey.
            return nextKey();
        }
    }

    /**
     * Certificate iterator.
     */
    private class CertificateIterator implements HardwareIterator<Certificate> {
        /** The native (JsafeJ) iterator. */
        private Pkcs11CertIterator iterator;
        /** The current certificate. */
        private Pkcs11DeviceCert currentCertificate = null;
        
        /**
         * Private constructor.
         * 
         * @param iter
         *            the native iterator to wrap
         */
        public CertificateIterator(final Pkcs11CertIterator iter) {
            this.iterator = iter;
        }

        /** {@inheritDoc} */
        public synchronized boolean hasNext() {
            
            // As in the key iterator, a null iterator means the iteration is over.
            if (iterator == null) {
                return false;
            }
            
            try {
                final boolean  retval = iterator.hasNext();
                // The iteration is over, so the native iterator is cleared and dropped and later
                // calls never reach the device.
                if (retval == false) {
                    iterator.clearSensitiveData();
                    iterator = null;
                }
                return retval;
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to check for next certificate.", e);
            }
        }

        /**
         * Moves to the next certificate.
         *
         * @return the next certificate
         */
        public synchronized Certificate nextCertificate() {
            try {
                // The previous device certificate is cleared before advancing, because each
                // returned Certificate is parsed from encoded bytes rather than being the device
                // object.
                if (currentCertificate != null) {
                    currentCertificate.clearSensitiveData();
                    currentCertificate = null;
                }
                if (iterator == null) {
                    throw new NoSuchElementException();
                }
                
                currentCertificate =  iterator.next();
                // Parsing uses the provider state and the default device list. A device error or a
                // decoding error each becomes SecurityException and leaves the fetched certificate
                // current.
                return CertDecoder.parseCached(provider, DeviceLists.DEFAULT,
                    ByteBuffer.wrap(currentCertificate.getEncoded()));
                                                              
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to get next certificate.", e);
            } catch (final CertificateException e) {
                throw new SecurityException("Failed to decode the found certificate.", e);
            }            
        }

        /** {@inheritDoc} */
        public synchronized void remove() {
            // Only the certificate last returned by nextCertificate can be removed; it is deleted,
            // cleared and reset, so a second call throws.
            if (currentCertificate == null) {
                throw new IllegalStateException("No certificate to remove.");
            }
            
            try {
                currentCertificate.deleteCertFromDevice();
                currentCertificate.clearSensitiveData();
                currentCertificate = null;
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to remove certificate from the device.", e);
            }
        }

        /** {@inheritDoc} */
        public synchronized void removeNext() {
            try {
                // Any current certificate is cleared first. The following one is then deleted and
                // cleared without ever becoming current or being returned.
                if (currentCertificate != null) {
                    currentCertificate.clearSensitiveData();
                    currentCertificate = null;
                }
                if (iterator == null) {
                    throw new NoSuchElementException();
                }
                
                final Pkcs11DeviceCert cert = iterator.next();  
                cert.deleteCertFromDevice();
                cert.clearSensitiveData();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to remove next certificate.", e);
            }        
        }

        /** {@inheritDoc} */
        public synchronized byte[] getId() {
            // The ID comes from the device certificate, which stays current until the next
            // advance, remove or stop.
            if (currentCertificate == null) {
                throw new IllegalStateException("No certificate available.");
            }
            
            try {
                return currentCertificate.getCertID();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 certificate ID.", e);
            }
        }

        /** {@inheritDoc} */
        public synchronized String getLabel() {
            // The label comes from the same current device certificate, which must exist.
            if (currentCertificate == null) {
                throw new IllegalStateException("No certificate available.");
            }
            
            try {
                return currentCertificate.getCertLabel();
            } catch (final CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 certificate label.", e);
            }
        }

        /** {@inheritDoc} */
        public synchronized void stop() {
            // Both the current certificate and the native iterator are cleared and dropped, each
            // only if present, so repeated calls are harmless.
            if (currentCertificate != null) {
                currentCertificate.clearSensitiveData();
                currentCertificate = null;
            }
            if (iterator != null) {
                iterator.clearSensitiveData();
                iterator = null;
            }
        }

        /** {@inheritDoc} */
        public Certificate next() {
            // Not synchronized itself; locking happens inside nextCertificate.
            return nextCertificate();
        }
    }


}
