package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;

/**
 * The keys and certificates on a device, as the provider's "HardwareStore" service of the type
 * asked for ("PKCS11" for a PKCS#11 token) gives them: searched, walked, removed and added.
 */
public class HardwareStore {

    /** The search a key iterator makes (PKCS11KeyIteratorParameters for a PKCS#11 token). */
    public interface KeyIteratorParameters {
    }

    /** The search a certificate iterator makes (PKCS11CertIteratorParameters for a token). */
    public interface CertIteratorParameters {
    }

    /**
     * Every operation of this store is delegated to this one spi.
     */
    private final HardwareStoreSpi spi;

    /**
     * Protected, so subclasses can wrap their own spi. Callers normally go through getInstance.
     */
    protected HardwareStore(HardwareStoreSpi spi) {
        this.spi = spi;
    }

    /** The store of the type from the provider. */
    public static HardwareStore getInstance(String type, Provider provider)
            throws NoSuchAlgorithmException {
        // The service type is always "HardwareStore". Only the type name selects among that
        // provider's stores.
        Provider.Service service = provider.getService("HardwareStore", type);
        if (service == null) {
            // The message names both the type and the provider, so a wrong provider is visible in
            // the failure.
            throw new NoSuchAlgorithmException("HardwareStore " + type + " not available from "
                    + provider.getName());
        }
        // Built with a null constructor parameter. A service whose class is not a HardwareStoreSpi
        // fails here with ClassCastException.
        return new HardwareStore((HardwareStoreSpi) service.newInstance(null));
    }

    /** The keys the search finds. */
    public HardwareIterator<Key> keyIterator(KeyIteratorParameters params)
            throws HardwareStoreException {
        // The iterator comes from the spi as is, and its remove calls act on the device.
        return spi.engineKeyIterator(params);
    }

    /** The certificates the search finds. */
    public HardwareIterator<Certificate> certificateIterator(CertIteratorParameters params)
            throws HardwareStoreException {
        return spi.engineCertificateIterator(params);
    }

    /** Puts a copy of the private key on the device; a null id or label is left unset. */
    public void setKey(byte[] id, String label, Key key) throws HardwareStoreException {
        // Failures on the device arrive as HardwareStoreException from the spi.
        spi.setKey(id, label, key);
    }

    /** Puts the certificate on the device; a null id or label is left unset. */
    public void setCertificate(byte[] id, String label, Certificate cert)
            throws HardwareStoreException {
        spi.setCertificate(id, label, cert);
    }
}
