// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.ncm.cert.Pkcs11Certificate;

/** A handle on a certificate object of the token (its value is the DER encoding). */
final class MemCert implements Pkcs11Certificate {

    private final MemToken token;
    private final MemToken.Obj obj;

    MemCert(MemToken token, MemToken.Obj obj) {
        this.token = token;
        this.obj = obj;
    }

    public byte[] getEncoded() {
        return ((byte[]) obj.value).clone();
    }

    public byte[] getCertID() {
        byte[] id = obj.id;
        return id == null ? null : id.clone();
    }

    public String getCertLabel() {
        return obj.label;
    }

    public void setCertID(byte[] id) {
        token.setId(obj, id);
    }

    public void setCertLabel(String label) {
        token.setLabel(obj, label);
    }

    public void store() {
        token.store(obj);
    }

    public void deleteCertFromDevice() {
        token.remove(obj);
    }

    /** A certificate holds nothing secret. */
    public void clearSensitiveData() {
    }
}
