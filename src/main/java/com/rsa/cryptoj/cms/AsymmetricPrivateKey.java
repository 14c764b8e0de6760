/*
 * Wraps a DSA or DH private key for the JSAFE API. A key built from a crypto-module key returns
 * its x value or a BER encoding from KeyEncoder. A key built from an algorithm name takes its data
 * only as PrivateKeyBER through setKeyData. Format names are the field d followed by a suffix. Any
 * key that is not a DSAPrivateKey is handled as a DHPrivateKey.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * JSAFE wrapper for a DSA or DH private key: formats ALGPrivateValue (x) and ALGPrivateKeyBER.
 */
final class AsymmetricPrivateKey extends JSAFE_PrivateKey {
    private static final long serialVersionUID = -4425409307461315045L;

    AsymmetricPrivateKey(CryptoModule cm, PrivateKey b) {
        super(cm, b.getAlg());
        this.b = b;
    }

    AsymmetricPrivateKey(CryptoModule cm, String alg) {
        super(cm, alg);
    }

    protected boolean c() {
        // True only when b is non-null and its domain parameters are present. The null check must
        // come first because f casts and dereferences b.
        return this.b != null && this.f() != null;
    }

    protected DomainParams f() {
        return this.b instanceof DSAPrivateKey ? ((DSAPrivateKey) this.b).getParams()
                : ((DHPrivateKey) this.b).getParams();
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if ((this.d + "PrivateValue").equals(format)) {
            if (this.b == null) {
                return new byte[0][];
            }
            // The private value comes back as a one-element array holding x as an octet string.
            return new byte[][] {this.b instanceof DSAPrivateKey
                    ? ((DSAPrivateKey) this.b).getX().toOctetString()
                    : ((DHPrivateKey) this.b).getX().toOctetString()};
        }
        if ((this.d + "PrivateKeyBER").equals(format)) {
            if (this.b == null) {
                return new byte[0][];
            }
            // Unless k is set, the encoding from KeyEncoder is passed to a first, and b() then
            // supplies the array returned.
            if (!this.k) {
                this.a(this.b instanceof DSAPrivateKey ? KeyEncoder.encode("DSA", (DSAPrivateKey) this.b)
                        : KeyEncoder.encode((DHPrivateKey) this.b));
            }
            return new byte[][] {this.b()};
        }
        throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }

    public String[] getSupportedGetFormats() {
        // Lists no formats while b is null, matching getKeyData, which returns an empty array in
        // that case.
        return this.b == null ? new String[0]
                : new String[] {this.d + "PrivateValue", this.d + "PrivateKeyBER"};
    }

    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        if (!(this.d + "PrivateKeyBER").equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
        this.a();
        this.b(keyData);
    }
}
