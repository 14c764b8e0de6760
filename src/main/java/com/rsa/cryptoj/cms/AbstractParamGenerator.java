/*
 * Adapts a crypto-module parameter generator to the JCA AlgorithmParameterGeneratorSpi contract.
 * The constructor asks ModuleFinder for a generator and its owning module, then calls
 * initDefaults, which by default runs engineInit(-1, null) so the generator is ready before any
 * caller init. Each engineInit turns the caller's request into module input through the subclass
 * createParams and feeds it to generator.initGen. engineGenerateParameters runs generate, converts
 * the result with the subclass toSpec, and wraps it in a JCA AlgorithmParameters from the provider
 * cached for the same config and preferences. A ClearParameterSpec passed to init drops the
 * generator reference instead of initializing.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

/**
 * JSAFE AlgorithmParameterGeneratorSpi Implementation.
 *
 */
public abstract class AbstractParamGenerator extends AlgorithmParameterGeneratorSpi {

    /**
     * Not final: subclass createParams may replace it with a different module generator, and the
     * inherited engineInit then initializes whichever generator the field holds after createParams
     * returns.
     */
    AlgParamGenerator generator;
    final CryptoState config;
    final CryptoModule cryptoModule;
    private final String algName;
    private final List<DeviceType> paramItems;

    public AbstractParamGenerator(String algParamGenNameJSAFE, String algNameJCA, CryptoState configIn, List<DeviceType> preferences) {
        config = configIn;
        algName = algNameJCA;
        paramItems = preferences;
        // One-element array used as an out-parameter so ModuleFinder can hand back the module that
        // owns the generator along with the generator itself.
        CryptoModule[] modRef = new CryptoModule[1];
        generator = ModuleFinder.findAlgParamGenerator(algParamGenNameJSAFE, config, paramItems, modRef);
        cryptoModule = modRef[0];
        // Runs during superclass construction, before any subclass field initializers, so an
        // override must not rely on subclass fields having their declared values.
        initDefaults();
    }

    protected void initDefaults() {
        // A strength of -1 with no random means "use defaults"; subclasses map it to a concrete
        // size, e.g. DSA turns -1 into a 1024-bit prime.
        engineInit(-1, null);
    }

    abstract AlgInputParams createParams(int strength, SecureRandom random);

    abstract AlgInputParams createParams(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(int strength, java.security.SecureRandom random) {
        try {
            // Converts the caller's java.security random into the module's SecureRandom type using
            // the shared config; the same rng goes to both createParams and initGen.
            SecureRandom rng = RandomFactory.create(random, config);
            AlgInputParams params = createParams(strength, rng);
            generator.initGen(params, rng);
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            // The int overload declares no checked exceptions, so a module parameter error is
            // rethrown unchecked with its message.
            throw new SecurityException(ex.getMessage());
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec param, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (param instanceof ClearParameterSpec) {
            // ClearParameterSpec is a control request rather than a parameter set: the generator
            // reference is dropped and no initialization happens.
            clearGenerator();
            return;
        }
        try {
            SecureRandom rng = RandomFactory.create(random, config);
            AlgInputParams p = createParams(param, rng);
            generator.initGen(p, rng);
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            // The module's exception type is translated to the JCA checked exception this overload
            // is declared to throw.
            throw new InvalidAlgorithmParameterException(ex.getMessage());
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        try {
            return toAlgorithmParameters(generator.generate());
        } catch (CryptoException ex) {
            // Generation or verification failures in the module surface as an unchecked
            // SecurityException because the JCA method declares none.
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        }
    }

    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParams params) {
        AlgorithmParameters retAp;
        try {
            AlgorithmParameterSpec aps = toSpec(params);
            // Looks up the JCA algorithm name from the provider tied to this config and preference
            // list, so the returned object comes from the same provider setup.
            retAp = AlgorithmParameters.getInstance(algName, com.rsa.jsafe.provider.ProviderCache.get(config, paramItems));
            retAp.init(aps);
            return retAp;
        } catch (InvalidParameterSpecException ex) {
            // Both checked lookup and init failures are folded into the same unchecked exception
            // since callers of engineGenerateParameters cannot receive checked ones.
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        }
    }

    protected abstract AlgorithmParameterSpec toSpec(AlgorithmParams algorithmParams);

    void clearGenerator() {
        generator = null;
    }
}
