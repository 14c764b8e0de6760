// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.cert.CertIterator;
import com.rsa.crypto.ncm.cert.Pkcs11CertIterator;
import com.rsa.crypto.ncm.cert.Pkcs11Certificate;
import com.rsa.crypto.ncm.cert.Pkcs11CertificateIterator;

/**
 * The key builder of a PKCS#11 token. Its new*Key methods give keys that can be stored on the
 * token (Pkcs11PrivateKey, Pkcs11PublicKey); the searches take null as "any"; the load methods
 * take a CKA_ID and the get*Key methods the key ID a PKCS11Key gives (object class and key type,
 * 4 bytes each, then the CKA_ID); both give the first object with the ID and throw
 * CryptoException when there is none. The default methods are the other names callers use for
 * the same calls.
 */
public interface Pkcs11KeyBuilder extends KeyBuilder, DeviceKeyBuilder {
    /** Private keys of the type ("RSA", "DSA", "EC") with the ID and label given. */
    Pkcs11PrivateKeyIterator findPrivateKeys(String alg, byte[] id, String label);

    Pkcs11CertificateIterator findCertificates(byte[] id, String label);

    /** A certificate object for the DER bytes, not yet stored on the token. */
    Pkcs11Certificate newCertificate(byte[] encoded, int off, int len);

    Pkcs11Certificate loadCertificate(byte[] id);

    Pkcs11PrivateKey loadRSAPrivateKey(byte[] id);

    Pkcs11PrivateKey loadDSAPrivateKey(byte[] id);

    Pkcs11PrivateKey loadECPrivateKey(byte[] id);

    Pkcs11PublicKey loadDsaPublicKey(byte[] id);

    Pkcs11PrivateKey getRSAPrivateKey(byte[] keyId);

    Pkcs11PrivateKey getDSAPrivateKey(byte[] keyId);

    Pkcs11PrivateKey getECPrivateKey(byte[] keyId);

    Pkcs11PublicKey getRSAPublicKey(byte[] keyId);

    Pkcs11PublicKey getDSAPublicKey(byte[] keyId);

    Pkcs11PublicKey getECPublicKey(byte[] keyId);

    default Pkcs11KeyIterator newKeyIterator(String alg, byte[] id, String label) {
        return findPrivateKeys(alg, id, label);
    }

    default Pkcs11CertIterator newCertIterator(byte[] id, String label) {
        return findCertificates(id, label);
    }

    default CertIterator listCertificates(byte[] id, String label) {
        return findCertificates(id, label);
    }

    default Pkcs11PrivateKey loadEcPrivateKey(byte[] id) {
        return loadECPrivateKey(id);
    }
}
