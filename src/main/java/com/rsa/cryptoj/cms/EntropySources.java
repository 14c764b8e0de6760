/*
 * Builds one shared entropy source when the class initializes. It wraps the first SecureRandom
 * that can be obtained from three algorithm and provider pairs, and uses a fallback source if none
 * is available.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

public final class EntropySources
{
  private static EntropySource source = createSource();

  private EntropySources() {
  }

  private static EntropySource createSource() {
    SecureRandom sr = createSecureRandom();
    if (sr != null) return new SecureRandomEntropySource(sr);
    return new FallbackEntropySource();
  }

  public static synchronized EntropySource getSource() {
    return source;
  }

  /**
   * Each failed lookup is swallowed so the next pair is tried.
   */
  private static SecureRandom createSecureRandom() {
    try {
      return SecureRandom.getInstance("SHA1PRNG", "SUN");
      
    } catch (Exception ex) { 
    	}
    
    try {
      return SecureRandom.getInstance("IBMSecureRandom", "IBMJCE");
    } catch (Exception ex) { 
    	}
    
    try {
      return SecureRandom.getInstance("SHA1PRNG", "Crypto");
    } catch (Exception ex) { 
    	}
    return null;
  }
}
