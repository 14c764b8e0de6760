package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The class CertStore contains a collection of Certificates and Certificate
 * Revocation Lists (CRLs). This class presents a unified, public interface by
 * using a provider-based architecture to support multiple certificate and CRL
 * store types. A CertStore type provides the authoritative source of
 * Certificates and CRLs. Some examples of CertStore types include X.500 PKI
 * Directory and Lightweight Directory Access Protocol(LDAP).
 * <p>
 * The class DeviceCertStore is the CertStore Provider for reading
 * certificates stored on RSA devices.
 * 
 */

public class DeviceCertStore extends CertStoreSpi {
    private final com.rsa.crypto.ncm.key.DeviceKeyBuilder keyBuilder;

    private final CryptoState certContext;

    private final List<DeviceType> certEntries;

    /**
     * Constructor. The CertStoreParameters are only passed on to the
     * superclass.
     * 
     * @param params algorithm parameters for this SPI
     * @param context CryptoState used to decode the certificates
     * @param entries DeviceType entries
     * @param module the crypto module to use to load the CertStore
     * @throws InvalidAlgorithmParameterException
     */
    public DeviceCertStore(CertStoreParameters params, CryptoState context,
            List<DeviceType> entries,
            CryptoModule module) throws InvalidAlgorithmParameterException {
        super(params);
        certContext = context;
        certEntries = entries;
        // The logging wrapper is unwrapped because its key builder is not the device builder this
        // store casts to.
        if (module instanceof LoggingCryptoModule) {
            module = ((LoggingCryptoModule) module).getUnderlyingModule();
        }
        // Throws ClassCastException if the module's builder is not a DeviceKeyBuilder.
        keyBuilder = (com.rsa.crypto.ncm.key.DeviceKeyBuilder) module.getKeyBuilder();
    }

    /**
     * Returns a collection of Certificates matching the specified Selector. If
     * no certificates match the selection criteria, an empty Collection will be
     * returned.
     * 
     * @param selector
     *            A CertSelector used to select which Certificates should be
     *            returned.
     * @return A Collection of Certificates that match the specified selection
     *         criteria.
     * @throws CertStoreException
     *             If an exception occurs.
     */
    @Override
    public synchronized Collection<? extends Certificate> engineGetCertificates(
            CertSelector selector) throws CertStoreException {
        final List<Certificate> certs = 
            new ArrayList<Certificate>();
        com.rsa.crypto.ncm.cert.CertIterator entries = null;

        try {
            // Lists every certificate on the device; filtering happens here, not on the device.
            entries = keyBuilder.listCertificates(null, null);
            while (entries.hasNext()) {
                com.rsa.crypto.ncm.cert.CertEntry entry = entries.next();
                // Each device entry is decoded as DER; one undecodable entry fails the whole call.
                final DeviceCertificate deviceCert = CertDecoder.parseCached(
                        certContext, DeviceLists.DEFAULT,
                        ByteBuffer.wrap(entry.getEncoded()));
                // A null selector returns all certificates.
                if (selector == null) {
                    certs.add(deviceCert);
                }
                else {
                    if (selector.match(deviceCert)) {
                        certs.add(deviceCert);
                    }
                }
            }
            // Sensitive data is cleared only on the success path; an exception leaves the iterator
            // as it is.
            entries.clearSensitiveData();
            entries = null;
            return certs;
        } catch (CryptoException ce) {
            // unable to access the device
            throw new CertStoreException(
                    "Error finding certificates on the device.", ce);
        } catch (CertificateException ce) {
            throw new CertStoreException(
                    "Unable to decode certificate on the device.", ce);
        }
    }

    /**
     * CRLs are not supported by this store.
     * 
     * @param selector
     *            CRL Selector; ignored.
     * @throws UnsupportedOperationException
     *             Always.
     */
    @Override
    public Collection<? extends CRL> engineGetCRLs(
            CRLSelector selector) {
        // Always throws, for any selector including null.
        throw new UnsupportedOperationException();
    }
}
