package com.rsa.jsafe;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleException;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DomainParamsCodec;
import com.rsa.cryptoj.cms.ParametersFactory;

import java.security.SecureRandom;

/**
 * Domain parameters (DSA, DH, EC) for key pairs and key agreement. c is the module, d its
 * parameter generator, h the parameters and j the random for generation.
 */
public abstract class JSAFE_Parameters extends JSAFE_Object {
   protected CryptoModule c;
   protected AlgParamGenerator d;
   protected DomainParams h;
   protected SecureRandom j;
   private final String algorithm;

   protected JSAFE_Parameters(CryptoModule module, String algorithm) {
      this.c = module;
      this.algorithm = algorithm;
   }

   /**
    * Parameters of an algorithm such as "DSA", "DH", "X942DH" or "EC"; "EC-0-256" names the
    * curve P256 (see EcParamsImpl).
    */
   public static JSAFE_Parameters getInstance(String algorithm, String deviceList) throws JSAFE_UnimplementedException {
      checkArguments(algorithm, deviceList);
      // The devices are tried in list order, and the first one that builds the parameters wins.
      // With "Native/Java", Java is used only if Native fails.
      for (DeviceType device : parseDeviceList(deviceList)) {
         try {
            CryptoModule module = CryptoModuleFactory.getModule(CertContextFactory.getDefault(), device);
            // A failure on one device is swallowed so the next device can be tried. Its cause is
            // not kept.
            return ParametersFactory.createParameters(module, algorithm);
         } catch (CryptoException e) {
            // try the next device
         } catch (CryptoModuleException e) {
            // try the next device
         }
      }
      // This is reached when every device failed, or when the list named no devices.
      throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
   }

   /** The encoded parameters for the BER format. */
   protected abstract byte[] a() throws JSAFE_UnimplementedException;

   /** The name of the module's parameter generator. */
   protected abstract String b();

   public abstract void setParameterData(byte[][] parameterData) throws JSAFE_InputException;

   public abstract void setParameterData(String format, byte[][] parameterData) throws JSAFE_InputException, JSAFE_UnimplementedException;

   public abstract byte[][] getParameterData();

   public abstract byte[][] getParameterData(String format) throws JSAFE_UnimplementedException;

   public abstract String[] getSupportedSetFormats();

   public abstract String[] getSupportedGetFormats();

   public abstract void generateInit(int[] parameters, SecureRandom random) throws JSAFE_InvalidParameterException;

   public abstract void generateInit(int[] parameters, SecureRandom random, JSAFE_Session[] sessions) throws JSAFE_InvalidParameterException;

   public abstract void generateReInit() throws JSAFE_InvalidUseException;

   public abstract void generate() throws JSAFE_InvalidUseException;

   public String getAlgorithm() {
      return this.algorithm;
   }

   public String getDevice() {
      return this.c.getDeviceType();
   }

   public DomainParams getDomainParams() {
      return this.h;
   }

   public AlgorithmParams getAlgorithmParams() {
      // This is the same object getDomainParams returns, not a copy.
      return this.h;
   }

   /** Checks the number of parameter data elements. */
   protected void a(int count, byte[][] parameterData) throws JSAFE_InputException {
      if (parameterData == null || parameterData.length != count) {
         throw new JSAFE_InputException("Expected " + count + " parameter data elements.");
      }
   }

   /** Sets the parameters from their BER encoding. */
   protected void a(byte[][] parameterData) throws JSAFE_InputException {
      try {
         // Only the first element is read, from offset 0, and the result replaces h. Callers check
         // the element count first with a(int, byte[][]).
         this.h = DomainParamsCodec.parseTypedParams(this.b(), parameterData[0], 0, this.c, false);
      } catch (CryptoException e) {
         throw new JSAFE_InputException(e);
      }
   }

   /** The module random for generation, from j. */
   protected com.rsa.crypto.SecureRandom c() {
      // A new wrapper is made on every call, so a changed j is picked up.
      return RandomAdapter.wrap(this.j);
   }

   @Override
   public void clearSensitiveData() {
      // Only the random is dropped. h and the generator d stay set.
      this.j = null;
   }
}
