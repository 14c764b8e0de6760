/*
 * Generates the 48-byte TLS RSA pre-master secret as a SecretKey. engineInit with a parameter spec
 * must run first: it reads the major and minor version from the JDK's
 * TlsRsaPremasterSecretParameterSpec by reflection, stores them and builds the random source.
 * engineGenerateKey then fills the key with random bytes and writes the version over the first
 * two. The other init forms always throw, and a ClearParameterSpec returns without touching any
 * state.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key generator for the TLS pre-master secret.
 */
public class TlsPremasterSecretGenerator extends KeyGeneratorSpi
{
    /**
     * Written only through setVersion once loadSpec has read both version numbers;
     * engineGenerateKey reads it for bytes 0 and 1.
     */
    private TlsRsaPremasterVersionSpec version;
    /**
     * Becomes true only after loadSpec has succeeded and the random source exists; nothing here
     * sets it back to false.
     */
    private boolean initialized;
    private SecureRandom random;
    private final List<DeviceType> factories;
    private final CryptoState provider;

    private static final String PREMASTER_SPEC_ERROR = "TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.";
    private static final String PREMASTER_ALGORITHM = "TlsRsaPremasterSecret";
    /**
     * Two version bytes followed by 46 random bytes.
     */
    private static final int PREMASTER_LENGTH = 48;

    public TlsPremasterSecretGenerator(CryptoState p, List<DeviceType> deviceTypes)
    {
        super();
        provider = p;
        factories = deviceTypes;
    }

    /**
     * Rejected because no version can be known without a parameter spec.
     */
    @Override
    protected void engineInit(java.security.SecureRandom r)
    {
        throw new InvalidParameterException(PREMASTER_SPEC_ERROR);
    }

    @Override
    protected void engineInit(int n, java.security.SecureRandom r)
    {
        throw new InvalidParameterException(PREMASTER_SPEC_ERROR);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec s, java.security.SecureRandom sr) throws InvalidAlgorithmParameterException
    {
        // Returns before any field changes, so an earlier successful initialization stays in
        // effect.
        if (s instanceof ClearParameterSpec)
        {
            return;
        }
        // If loadSpec throws, random and initialized are never reached and keep their earlier
        // values.
        loadSpec(s);
        random = RandomFactory.create(sr, provider);
        initialized = true;            
    }

    /**
     * Used to generate the TLS pre-master secret key bytes.
     * Generates a 48 byte array, and sets the first two bytes
     * as the major and minor version from parameters, and the
     * rest of the bytes are random from the random number generator.
     */
    @Override
    protected SecretKey engineGenerateKey()
    {
        // Check initialization
        if (!initialized)
        {
            throw new IllegalStateException(PREMASTER_SPEC_ERROR);
        }
        byte [] preMasterSecret = new byte [PREMASTER_LENGTH];
        
        ByteWrapper.checkRandom(random);
        // Get random bytes from the random operation.
        random.nextBytes(preMasterSecret);
        // Insert the version number
        preMasterSecret[0] = (byte)version.getMajor();
        preMasterSecret[1] = (byte)version.getMinor();

        // Wrap the bytes inside a SecretKeySpec
        return new SecretKeySpec(preMasterSecret,PREMASTER_ALGORITHM);
    }
    
    /**
     * Utility method used to load the version from a TlsRsaPremasterSecretParameterSpec.
     * @param spec
     * @throws InvalidAlgorithmParameterException
     */
    private void loadSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException
    {
        // Note: The TlsRsaPremasterSecretParameterSpec class is specific to the Sun JCE. As such,
        // extracting the parameters should be done via reflection. 
        
        final Class<?> specClass;

        try
        {
            // The spec class is looked up by name; when the running JDK lacks it, every spec is
            // refused with the same error.
            specClass = Class.forName("sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
        }
        catch (ClassNotFoundException e)
        {
            throw new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
        }
        
        // Any other spec type is refused, this package's TlsRsaPremasterVersionSpec included.
        if (!specClass.isInstance(spec))
        {
            throw new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
        }
        
        final AlgorithmParameterSpec innerSpec = spec;
        
        // PrivilegedAction.run cannot throw checked exceptions, so the action returns the
        // exception and the caller rethrows it; a null result means the version was stored.
        Object object = AccessController.doPrivileged 
        (   new PrivilegedAction<Object>()
            {
                public Object run () 
                {
                    Method m = null;               
                    try 
                    {
                        // Only methods declared on that class itself are searched; inherited ones
                        // are not.
                        Method[] methods = specClass.getDeclaredMethods();
                        int length = methods.length;
                        int i ;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getMajorVersion"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        // When no getMajorVersion is found, m stays null and invoke throws a
                        // NullPointerException, which the catch below turns into
                        // InvalidAlgorithmParameterException. A null argument array means no
                        // arguments, and the Integer result is unboxed.
                        int majorVersion = (Integer) m.invoke(innerSpec, null);

                        // Cleared so that a missing getMinorVersion cannot silently reuse the
                        // getMajorVersion method.
                        m = null;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getMinorVersion"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        int minorVersion = (Integer) m.invoke(innerSpec, null);
                        // Runs only when both reads succeed, so a failed load never leaves half a
                        // version stored.
                        setVersion(new TlsRsaPremasterVersionSpec(majorVersion, minorVersion));
                    }         
                    catch (IllegalAccessException e)
                    {
                        return new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
                    } 
                    catch (InvocationTargetException e) 
                    {
                        return new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
                    }
                    catch (NullPointerException e)
                    {
                        return new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
                    }
                    catch (Exception e)
                    {
                        // Catches anything else thrown in the block, such as a ClassCastException
                        // from the cast, and maps it to the same error.
                        return new InvalidAlgorithmParameterException(PREMASTER_SPEC_ERROR);
                    }
                    return null;
                }
            }
    );
        
        if(object != null) 
        {
            throw (InvalidAlgorithmParameterException)object;
        }
    }  
    
    void setVersion(TlsRsaPremasterVersionSpec p)
    {
        // Package-private so that the privileged action above can store the version.
        version = p;
    }
}
