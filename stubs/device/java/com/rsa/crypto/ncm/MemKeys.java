// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.Pkcs11DeviceKey;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKey;
import com.rsa.crypto.ncm.key.Pkcs11PublicKey;
import com.rsa.crypto.ncm.key.j;

/**
 * Handles on token key objects. Each is the module's RSA, DSA, EC or secret key (the Java
 * module's key, by delegation) and a token key with ID, label, store and delete.
 */
final class MemKeys {

    private MemKeys() {
    }

    /** A handle on a new object, not yet stored, for the module's RSA, DSA or EC key (other
     *  keys, which the token does not hold, come back as they are). */
    static Key wrap(MemToken token, Key key) {
        String type = key instanceof RSAPrivateKey || key instanceof RSAPublicKey ? "RSA"
                : key instanceof DSAPrivateKey || key instanceof DSAPublicKey ? "DSA"
                : key instanceof ECPrivateKey || key instanceof ECPublicKey ? "EC" : null;
        if (type == null) {
            return key;
        }
        int cls = key instanceof PrivateKey ? MemToken.PRIVATE : MemToken.PUBLIC;
        return handle(token, new MemToken.Obj(cls, type, key));
    }

    /** A secret key made on the token: stored at once under a fresh ID. */
    static SecretKey secret(MemToken token, SecretKey key) {
        MemToken.Obj o = new MemToken.Obj(MemToken.SECRET, key.getAlg(), key);
        token.setId(o, token.newId());
        token.store(o);
        return new Secret(token, o);
    }

    /** A handle on a key object. */
    static Base handle(MemToken token, MemToken.Obj o) {
        Key k = (Key) o.value;
        if (k instanceof RSAPrivateKey) {
            return new RsaPriv(token, o);
        }
        if (k instanceof RSAPublicKey) {
            return new RsaPub(token, o);
        }
        if (k instanceof DSAPrivateKey) {
            return new DsaPriv(token, o);
        }
        if (k instanceof DSAPublicKey) {
            return new DsaPub(token, o);
        }
        if (k instanceof ECPrivateKey) {
            return new EcPriv(token, o);
        }
        if (k instanceof ECPublicKey) {
            return new EcPub(token, o);
        }
        return new Secret(token, o);
    }

    /** The module's own key behind a handle (any other key as it is). */
    static Key plain(Key k) {
        return k instanceof Base ? ((Base) k).key() : k;
    }

    abstract static class Base implements Pkcs11DeviceKey, Key {
        final MemToken token;
        final MemToken.Obj obj;

        Base(MemToken token, MemToken.Obj obj) {
            this.token = token;
            this.obj = obj;
        }

        final Key key() {
            return (Key) obj.value;
        }

        public byte[] getManufacturerID() {
            return token.manufacturerId.clone();
        }

        public byte[] getKeyID() {
            byte[] id = obj.id;
            return id == null ? null : id.clone();
        }

        public void setKeyID(byte[] id) {
            token.setId(obj, id);
        }

        public String getKeyLabel() {
            return obj.label;
        }

        public void setKeyLabel(String label) {
            token.setLabel(obj, label);
        }

        public void store() {
            token.store(obj);
        }

        public void deleteKeyFromDevice() {
            token.remove(obj);
        }

        public String getAlg() {
            return key().getAlg();
        }

        /** Clears the key of an object not on the token; a stored object stays as it is. */
        public void clearSensitiveData() {
            if (!token.holds(obj)) {
                key().clearSensitiveData();
            }
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class RsaPriv extends Base implements Pkcs11PrivateKey, RSAPrivateKey {
        RsaPriv(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        private RSAPrivateKey k() {
            return (RSAPrivateKey) key();
        }

        public BigNum getN() {
            return k().getN();
        }

        public BigNum getE() {
            return k().getE();
        }

        public BigNum getD() {
            return k().getD();
        }

        public BigNum getP() {
            return k().getP();
        }

        public BigNum getQ() {
            return k().getQ();
        }

        public BigNum getExpP() {
            return k().getExpP();
        }

        public BigNum getExpQ() {
            return k().getExpQ();
        }

        public BigNum getCoeff() {
            return k().getCoeff();
        }

        public boolean hasCRTInfo() {
            return k().hasCRTInfo();
        }

        public boolean isMultiprime() {
            return k().isMultiprime();
        }

        public BigNum[] getOtherMultiPrimeInfo() {
            return k().getOtherMultiPrimeInfo();
        }
    }

    static final class RsaPub extends Base implements Pkcs11PublicKey, RSAPublicKey {
        RsaPub(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public BigNum getN() {
            return ((RSAPublicKey) key()).getN();
        }

        public BigNum getE() {
            return ((RSAPublicKey) key()).getE();
        }

        public boolean isValid(SecureRandom random) {
            return ((PublicKey) key()).isValid(random);
        }
    }

    static final class DsaPriv extends Base implements Pkcs11PrivateKey, DSAPrivateKey {
        DsaPriv(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public BigNum getX() {
            return ((DSAPrivateKey) key()).getX();
        }

        public PQGParams getParams() {
            return ((DSAPrivateKey) key()).getParams();
        }
    }

    static final class DsaPub extends Base implements Pkcs11PublicKey, DSAPublicKey {
        DsaPub(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public BigNum getY() {
            return ((DSAPublicKey) key()).getY();
        }

        public PQGParams getParams() {
            return ((DSAPublicKey) key()).getParams();
        }

        public boolean isValid(SecureRandom random) {
            return ((PublicKey) key()).isValid(random);
        }
    }

    static final class EcPriv extends Base implements Pkcs11PrivateKey, ECPrivateKey {
        EcPriv(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public BigNum getD() {
            return ((ECPrivateKey) key()).getD();
        }

        public ECParams getParams() {
            return ((ECPrivateKey) key()).getParams();
        }
    }

    static final class EcPub extends Base implements Pkcs11PublicKey, ECPublicKey {
        EcPub(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public ECPoint getPublicPoint() {
            return ((ECPublicKey) key()).getPublicPoint();
        }

        public ECParams getParams() {
            return ((ECPublicKey) key()).getParams();
        }

        public boolean isValid(SecureRandom random) {
            return ((PublicKey) key()).isValid(random);
        }
    }

    static final class Secret extends Base implements SecretKey, j {
        Secret(MemToken token, MemToken.Obj obj) {
            super(token, obj);
        }

        public byte[] getKeyData() {
            return ((SecretKey) key()).getKeyData();
        }
    }
}
