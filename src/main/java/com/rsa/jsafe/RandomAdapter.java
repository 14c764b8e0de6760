package com.rsa.jsafe;

import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.cms.RandomFactory;

/**
 * Hands a caller's java.security.SecureRandom to the crypto module. A JSAFE_SecureRandom gives
 * its module random back; null stays null, so the module uses its default random.
 */
final class RandomAdapter {
   private RandomAdapter() {
   }

   static SecureRandom wrap(java.security.SecureRandom random) {
      if (random == null) {
         return null;
      }
      // A module random is unwrapped rather than wrapped again, so the module draws from it
      // directly.
      if (random instanceof JSAFE_SecureRandom) {
         return ((JSAFE_SecureRandom)random).getCryptoRandom();
      }
      return RandomFactory.create(random, null);
   }
}
