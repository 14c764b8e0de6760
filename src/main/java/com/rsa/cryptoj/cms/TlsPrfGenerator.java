/*
 * Produces TLS 1.0 PRF output as a SecretKey named TlsPrf. engineInit with a parameter spec must
 * come first: by reflection it reads the secret, label, seed and output length from the JDK's
 * TlsPrfParameterSpec and keeps them in this package's TlsPrfParameterSpec. engineGenerateKey
 * encodes the label as UTF-8, passes everything to TlsPrfFunctions.prf and wraps the result. Init
 * calls without a spec always throw, and a ClearParameterSpec returns without changing state.
 */
package com.rsa.cryptoj.cms;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a key generator object for generating TLS PRFs.
 */
public class TlsPrfGenerator extends KeyGeneratorSpi
{
    private final CryptoState provider;
    private final List<DeviceType> factories;
    private boolean initialized;
    /**
     * Built only through setParams; its constructor has already refused a null label or seed and a
     * non-positive output length and cloned the seed.
     */
    private TlsPrfParameterSpec params;

    /**
     * The Java alias for UTF-8, used to turn the label into bytes.
     */
    private static final String CHARSET_NAME = "UTF8";
    private static final String ALGORITHM_NAME = "TlsPrf";
    private static final String PRF_ERROR_MESSAGE = "Could not generate PRF.";
    private static final String RAW_FORMAT_MESSAGE = "Key encoding format must be RAW.";
    private static final String INIT_ERROR_MESSAGE = "TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.";

    public TlsPrfGenerator(CryptoState crypto, List<DeviceType> deviceTypes)
    {
        super();
        provider = crypto;
        factories = deviceTypes;
    }

    @Override
    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algSpec, SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // Returns before any field changes, so earlier parameters stay in effect.
        if (algSpec instanceof ClearParameterSpec)
        {
            return;
        }
        
        // If loadSpec throws, initialized keeps its earlier value.
        loadSpec(algSpec);
        initialized = true;
    }

    /**
     * Used to generate the TLS PRF.  First computes the TLS PRF bytes,
     * then creates a SecretKey wrapper around the bytes.
     */
    @Override
    protected SecretKey engineGenerateKey()
    {
        // Check initialization
        if (!initialized)
        {
            throw new IllegalStateException(INIT_ERROR_MESSAGE);
        }
        
        try
        {
            SecretKey secret = params.getSecret();
            // A null secret is passed on as null, and prf treats it as empty; a 48-byte secret is
            // split into two 24-byte halves, while a 5-byte one gives two 3-byte halves that share
            // the middle byte.
            byte [] secretBW = (secret != null)? secret.getEncoded(): null;
            // The label bytes come before the seed in the HMAC input, so "master secret" adds 13
            // bytes in front of the seed.
            byte [] labelBW =params.getLabel().getBytes(CHARSET_NAME);
            // Always positive here, and prf returns exactly this many bytes.
            int outLen = params.getOutputLength();
            
            // Compute the PRF
            byte [] prf = TlsPrfFunctions.prf(secretBW,labelBW,params.getSeed(),outLen,provider,factories);
            
            // Wrap the byte
            return new SecretKeySpec(prf,ALGORITHM_NAME);
        }
        catch (UnsupportedEncodingException e)
        {
            // This exception shall never occur
            throw new ProviderException(PRF_ERROR_MESSAGE);
        }
    }
    
    private void loadSpec(AlgorithmParameterSpec algSpec) throws InvalidAlgorithmParameterException
    {
        // Note: The TlsPrfParameterSpec class is specific to the Sun JCE. As such, extracting the 
        // parameters should be done via reflection. 
        
        final Class<?> specClass;
        
        try
        {
            // The spec class is looked up by name; when the running JDK lacks it, every spec is
            // refused with the same error.
            specClass = Class.forName("sun.security.internal.spec.TlsPrfParameterSpec");
        }
        catch (ClassNotFoundException e1)
        {
            throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }
            
        // Any other spec type is refused, this package's TlsPrfParameterSpec included.
        if (!specClass.isInstance(algSpec))
        {
            throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }
        
        final AlgorithmParameterSpec spec = algSpec;
        
        // The action returns any InvalidAlgorithmParameterException instead of throwing it,
        // because run cannot throw checked exceptions; a null result means the parameters were
        // stored.
        Object object = AccessController.doPrivileged 
        (   new PrivilegedAction<Object>()
            {
                public Object run () 
                {
                    Method m = null;
                    try 
                    {
                        // Only methods declared on that class itself are searched; each getter is
                        // found by name with a separate scan.
                        Method[] methods = specClass.getDeclaredMethods();
                        SecretKey secret = null;
                        int length, i ;
                        // First get the secret 
                        length = methods.length;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getSecret"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        // If getSecret is missing, m is null and invoke throws a
                        // NullPointerException, which the catch below maps to the init error; the
                        // same holds for each later getter.
                        secret = (SecretKey) m.invoke(spec, null);

                        // Only RAW encoded secrets are accepted
                        if ( (secret != null) && !("RAW".equals(secret.getFormat()))) 
                        {
                            // A null secret is allowed, but a key in any format other than RAW is
                            // refused with its own message.
                            return new InvalidAlgorithmParameterException(RAW_FORMAT_MESSAGE);
                        }
                        // Now we get the label
                        m = null;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getLabel"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        String label = (String)m.invoke(spec, null);
                        
                        // Now we get the Seed
                        m = null;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getSeed"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        byte seed[] = (byte []) m.invoke(spec, null);
                        
                        // Now we get the outputLength
                        m = null;
                        for (i = 0; i < length; i++)
                        {
                            if (methods[i].getName().equals("getOutputLength"))
                            {
                                m = methods[i];
                                break;
                            }
                        }
                        // The Integer result is unboxed; a null here also ends in the
                        // NullPointerException catch.
                        int outputLength = (Integer) m.invoke(spec, null);
                        
                        // The constructor's NullPointerException for a null label or seed is
                        // caught below, but its IllegalArgumentException for a non-positive length
                        // is not, and it leaves engineInit unchanged.
                        setParams(new TlsPrfParameterSpec(secret, label, seed , outputLength));
                    }
                    catch (IllegalAccessException e)
                    {
                        return new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);

                    } 
                    catch (InvocationTargetException e) 
                    {
                        return new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
                    }
                    catch (NullPointerException e)
                    {
                        return new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
                    }
                    // Null tells the caller that the parameters were stored.
                    return null;
                }
            }
    );
        
        if(object != null) 
        {
            throw (InvalidAlgorithmParameterException)object;
        }
    }
    void setParams(TlsPrfParameterSpec paramSpec)
    {
        // Package-private so that the privileged action can store the parameters read by
        // reflection.
        params = paramSpec;
    }
}
