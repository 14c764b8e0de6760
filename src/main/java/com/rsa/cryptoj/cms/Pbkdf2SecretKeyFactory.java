/*
 * Secret key factory for PBKDF2 over the digest given at construction. engineGenerateSecret takes
 * a PBEKeySpec and finds the module's "PBKDF2/" + digest KDF together with the module that
 * supplied it. It builds a password key in that module and passes salt, iteration count and key
 * bits as input parameters. The derived key comes back as an RsaSecretKey.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 (PKCS#5 v2.0) with HMAC over one digest: a PBEKeySpec with password, salt, iteration
 * count and key length in bits gives the derived key, through the module's "PBKDF2/digest" KDF.
 */
public class Pbkdf2SecretKeyFactory extends SecretKeyFactoryService {

    private final String digest;

    public Pbkdf2SecretKeyFactory(String digest, CryptoState state, List<DeviceType> devices) {
        super("PBKDF2", state, devices, null);
        this.digest = digest;
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("A PBEKeySpec is required.");
        }
        PBEKeySpec spec = (PBEKeySpec) keySpec;
        // findKDF reports through this one-slot array which module it used, so the password key
        // and parameters come from the same module as the KDF.
        CryptoModule[] used = new CryptoModule[1];
        KDF kdf = ModuleFinder.findKDF("PBKDF2/" + digest, state, deviceTypes, used);
        char[] password = spec.getPassword();
        PasswordKey passwordKey =
                used[0].getKeyBuilder().newPasswordKey(password, 0, password.length);
        try {
            AlgInputParams params = used[0].newAlgInputParams();
            params.set("salt", spec.getSalt());
            params.set("iterCount", spec.getIterationCount());
            // The length is in bits; PasswordKeyTransRecipient passes its byte length times 8.
            params.set("keyBits", spec.getKeyLength());
            return new RsaSecretKey(kdf.generate(passwordKey, params));
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } finally {
            // getPassword returns a copy, so wiping it leaves the spec intact; the password key
            // and KDF state are cleared whether generation succeeds or throws.
            SensitiveDataWiper.clear(password);
            SensitiveDataWiper.clear(passwordKey);
            kdf.clearSensitiveData();
        }
    }
}
