package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.SecureRandomSpi;
import java.util.List;

/**
 * SecureRandomSpi over a module random generator: the SP 800-90A DRBGs ("HMACDRBG/128/SHA1",
 * "ECDRBG/256/SHA256" ...) and the FIPS 186 generator ("FIPS186Random"). A seed given by the
 * caller goes to the generator as additional input.
 */
public final class ModuleSecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    private final transient com.rsa.crypto.SecureRandom random;
    private final transient CryptoModule module;

    public ModuleSecureRandom(String algorithm, CryptoState state, List<DeviceType> devices,
            CryptoModule module) {
        // A given module creates the generator directly. Otherwise the finder reports, through
        // used, the module that created it.
        if (module != null) {
            this.random = module.newSecureRandom(algorithm);
            this.module = module;
        } else {
            CryptoModule[] used = new CryptoModule[1];
            this.random = ModuleFinder.findSecureRandom(algorithm, state, devices, used);
            // The module is kept because engineSetSeed builds its parameters from it.
            this.module = used[0];
        }
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        AlgInputParams params = module.newAlgInputParams();
        // The seed is copied, so later changes to the caller's array do not reach the generator.
        params.set("additionalInput", seed.clone());
        random.setAlgorithmParams(params);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Seed octets come from the same generator as nextBytes.
        byte[] seed = new byte[numBytes];
        random.nextBytes(seed);
        return seed;
    }
}
