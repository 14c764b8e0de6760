/*
 * Declares the four operations a hardware store implementation must supply. HardwareStore forwards
 * its key iterator, its certificate iterator and both set calls to these methods one for one. It
 * gets its instance from the provider's "HardwareStore" service of the requested type, through
 * getInstance.
 */
package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.cert.Certificate;

/** The service provider interface of {@link HardwareStore}. */
public abstract class HardwareStoreSpi {

    public abstract HardwareIterator<Key> engineKeyIterator(HardwareStore.KeyIteratorParameters params)
            throws HardwareStoreException;

    public abstract HardwareIterator<Certificate> engineCertificateIterator(
            HardwareStore.CertIteratorParameters params) throws HardwareStoreException;

    public abstract void setKey(byte[] id, String label, Key key) throws HardwareStoreException;

    public abstract void setCertificate(byte[] id, String label, Certificate cert)
            throws HardwareStoreException;
}
