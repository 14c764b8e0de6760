package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

/**
 * Hands a caller's java.security.SecureRandom to the crypto module. A JSAFE_SecureRandom gives
 * its module random back; null stays null, so the module uses its default random.
 */
final class RandomAdapter implements SecureRandom {
   private final java.security.SecureRandom random;

   private RandomAdapter(java.security.SecureRandom random) {
      this.random = random;
   }

   static SecureRandom wrap(java.security.SecureRandom random) {
      if (random == null) {
         return null;
      }
      if (random instanceof JSAFE_SecureRandom) {
         return ((JSAFE_SecureRandom)random).getCryptoRandom();
      }
      return new RandomAdapter(random);
   }

   public void nextBytes(byte[] bytes) {
      this.random.nextBytes(bytes);
   }

   public SecureRandom newInstance() {
      return new RandomAdapter(this.random);
   }

   public void setAlgorithmParams(AlgInputParams params) {
      // A caller's random is used as it is.
   }
}
