package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of Provider.Service defined in java.security.
 *
 */
public class ProviderService extends Provider.Service {
 
    /** The crypto parameters, or null to use the defaults */
    private final CryptoState state;

    /** Factory that builds the service implementation */
    private final EngineFactory factory;   

    /** Implementation preference list */
    private final List<DeviceType> devices;
    
    /** CryptoModule */
    private final CryptoModule module;
    
    /**
     * Constructor.
     * @param prov The provider.
     * @param service The service description.
     * @param params The crypto parameters.
     * @param suites The implementation preference list.
     * @param cryptoModule The crypto module.
     */
    public ProviderService (Provider prov, final ServiceEntry service, final CryptoState params,
            final List<DeviceType> suites, final CryptoModule cryptoModule) {
        // service.name is used as both the algorithm name and the class name, and no attributes are
        // registered.
        super(prov, service.type, service.name, service.name, Arrays.asList(service.aliases), null);
        // The factory may be null, and newInstance then always throws. The devices list and the
        // module are passed unchanged to every create call.
        this.factory = service.factory;
        this.state = params;
        this.devices = suites;
        this.module = cryptoModule;
    }
    
    
    
    /**
     * Instantiates a new implementation of the requested service type.
     * 
     * @param constructorParameter the constructor parameter.
     * @return an object of this service's type.
     * @throws NoSuchAlgorithmException on unsuccessful instantiation.
     */
    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {

        if (factory != null) {
            try {
                // Null parameters fall back to the default state on every call, not once at
                // construction.
                CryptoState params = state == null? CertContextFactory.getDefault() : state;
                // Every instance built by this service gets the same devices list and module
                // objects.
                return factory.create(constructorParameter, params, devices, module);
            } catch (InvalidAlgorithmParameterException ex) {
                // Parameter and security failures are wrapped as the cause only. Any other
                // exception gets a message naming the algorithm and provider.
                throw new NoSuchAlgorithmException(ex);
            } catch (SecurityException ex) {
                // These two catches must stay above catch (Exception), because Java rejects a
                // catch for a subclass placed after its superclass.
                throw new NoSuchAlgorithmException(ex);
            } catch (Exception ex) {
                // Other unchecked exceptions also arrive here, for example an
                // IllegalArgumentException from the factory.
                throw new NoSuchAlgorithmException("Error constructing implementation" +
                    " (algorithm: " + this.getAlgorithm() + ", provider: " + 
                     this.getProvider().getName() + ")", ex);
            }
        }
        // Without a factory no instance can be built.
        throw new NoSuchAlgorithmException();
    }
}
