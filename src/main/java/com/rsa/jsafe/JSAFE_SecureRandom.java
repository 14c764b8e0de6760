package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleException;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DrbgAlgParams;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

/**
 * A java.security.SecureRandom drawing from a random generator of the crypto module.
 */
public class JSAFE_SecureRandom extends java.security.SecureRandom {
   private static final long serialVersionUID = 4400717516409787423L;
   private final transient com.rsa.crypto.SecureRandom cryptoRandom;

   JSAFE_SecureRandom(final com.rsa.crypto.SecureRandom cryptoRandom) {
      // With a null provider, getProvider() on this instance returns null.
      super(new SecureRandomSpi() {
         private static final long serialVersionUID = 1L;

         protected void engineSetSeed(byte[] seed) {
            // The module generator seeds itself.
         }

         protected void engineNextBytes(byte[] bytes) {
            cryptoRandom.nextBytes(bytes);
         }

         protected byte[] engineGenerateSeed(int numBytes) {
            // Seed requests are served from the same generator as ordinary output.
            byte[] seed = new byte[numBytes];
            cryptoRandom.nextBytes(seed);
            return seed;
         }
      }, null);
      this.cryptoRandom = cryptoRandom;
   }

   /**
    * The first device of the list that has the algorithm (e.g. "HMACDRBG/256/SHA256" or
    * "HMACDRBG-256-0/SHA256": strength, personalization length and bytes) wins.
    */
   public static JSAFE_SecureRandom getInstance(String algorithm, String deviceList) throws NoSuchAlgorithmException {
      // A null algorithm or device list skips the search and goes straight to
      // NoSuchAlgorithmException.
      if (algorithm != null && deviceList != null) {
         try {
            // Devices are tried in list order; a device that fails with any of the three caught
            // exceptions is passed over.
            for (DeviceType device : DeviceType.listFromName(deviceList)) {
               try {
                  CryptoModule module = CryptoModuleFactory.getModule(CertContextFactory.getDefault(), device);
                  // A JSAFE name ("HMACDRBG-256-0/SHA256") becomes the module's ("HMACDRBG/256/SHA256").
                  DrbgAlgParams id = DrbgAlgParams.fromTransformation(module, algorithm);
                  // When no strength is derived (-1), the name goes to the module exactly as
                  // given.
                  com.rsa.crypto.SecureRandom random = module.newSecureRandom(id.getSecurityStrength() == -1 ? algorithm : id.getName());
                  // Only a seeded name carries further parameters, and they are set before the
                  // wrapper is made.
                  if (id.isSeeded()) {
                     random.setAlgorithmParams(id.exportOtherParams());
                  }
                  return new JSAFE_SecureRandom(random);
               } catch (JSAFE_Exception e) {
                  // try the next device
               } catch (com.rsa.crypto.CryptoException e) {
                  // try the next device
               } catch (CryptoModuleException e) {
                  // try the next device
               }
            }
         } catch (CryptoModuleException e) {
            // an invalid device list
         }
      }
      throw new NoSuchAlgorithmException("Random algorithm " + algorithm + " not available on " + deviceList);
   }

   com.rsa.crypto.SecureRandom getCryptoRandom() {
      return this.cryptoRandom;
   }
}
