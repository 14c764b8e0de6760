package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.cms.SecretKeyDecoder;

/**
 * Base of the JSAFE secret keys. c is the module, d the module key, h a password key (PBE), i the
 * key length in bits, j the random for generation and k the algorithm name.
 */
public abstract class JSAFE_SecretKey extends JSAFE_Key {
   private static final String FORMAT_SECRET_KEY = "SecretKey";
   private static final String FORMAT_SECRET_KEY_BER = "SecretKeyBER";
   protected CryptoModule c;
   protected SecretKey d;
   protected PasswordKey h;
   protected int i;
   protected SecureRandom j;
   protected String k;

   protected JSAFE_SecretKey() {
   }

   /** Checks what generation needs besides the key length. */
   protected abstract void c() throws JSAFE_InvalidUseException;

   /** Takes the derivation inputs (the TLS KDF: secret, label and seed). */
   protected abstract void a(byte[]... toSet) throws JSAFE_InvalidParameterException;

   /**
    * Lengths are in bits; setSecretKeyData multiplies its byte count by 8 before asking.
    */
   public abstract boolean checkKeyLength(int keyLength);

   public abstract void generate() throws JSAFE_InvalidParameterException;

   public String getAlgorithm() {
      return this.k;
   }

   public String getDevice() {
      return this.c.getDeviceType();
   }

   public int getMaximumKeyLength() {
      return 4096;
   }

   public int getMinimumKeyLength() {
      return 8;
   }

   /** Hands the key length to a module key generator. */
   protected void a(KeyGenerator generator) {
      AlgInputParams params = this.c.newAlgInputParams();
      params.set("keyBits", this.i);
      generator.initialize(params);
   }

   /**
    * The key used by ciphers: the key data when set or generated, otherwise the password.
    */
   public SecretKey getCryptoKey() {
      return this.d != null ? this.d : this.h;
   }

   public void setSecretKeyData(byte[] keyData, int offset, int length) throws JSAFE_InvalidKeyException {
      // Checked in bits, so 16 bytes are asked as 128.
      if (!this.checkKeyLength(length * 8)) {
         throw new JSAFE_InvalidKeyException("Invalid key length: " + length * 8 + " bits.");
      }
      this.d = this.c.getKeyBuilder().newSecretKey(keyData, offset, length);
      // Set only after the module key is built, so a failing build leaves the old length in place.
      this.i = length * 8;
   }

   public void setPassword(char[] password, int offset, int length) {
      this.h = this.c.getKeyBuilder().newPasswordKey(password, offset, length);
   }

   /**
    * keyParams holds the key length in bits; generate() then makes the key.
    */
   public void generateInit(int[] keyParams, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
      if (keyParams == null || keyParams.length != 1 || !this.checkKeyLength(keyParams[0])) {
         throw new JSAFE_InvalidParameterException("Expected one valid key length.");
      }
      // c() runs only after length and random are stored; if it throws, both stay set.
      this.i = keyParams[0];
      this.j = RandomAdapter.wrap(random);
      this.c();
   }

   /** As generateInit(int[], SecureRandom), first handing keyInputs to a derived key (the TLS KDF). */
   public void generateInit(int[] keyParams, byte[][] keyInputs, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
      // The inputs are taken first; if a() rejects them, length and random keep their earlier
      // values.
      this.a(keyInputs);
      this.generateInit(keyParams, random);
   }

   /** Only a PBKDF2 key keeps a salt; other keys ignore it. */
   public void setSalt(byte[] salt, int offset, int length) {
   }

   public String getKeyWrappingFormat(boolean asBer) {
      return asBer ? FORMAT_SECRET_KEY_BER : FORMAT_SECRET_KEY;
   }

   public String[] getSupportedGetFormats() {
      // A password alone gives no key data, so no format is offered.
      if (this.d == null) {
         return new String[0];
      }
      return new String[]{FORMAT_SECRET_KEY, FORMAT_SECRET_KEY_BER};
   }

   public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
      // Without key data the result is an empty array, not an exception, whatever the format.
      if (this.d == null) {
         return new byte[0][];
      }
      if (FORMAT_SECRET_KEY.equals(format)) {
         return new byte[][]{this.d.getKeyData()};
      }
      if (FORMAT_SECRET_KEY_BER.equals(format)) {
         byte[] keyData = this.d.getKeyData();
         try {
            return new byte[][]{SecretKeyDecoder.encode(this.k, keyData)};
         } finally {
            // The plain key bytes are zeroed after encoding, and also when encoding throws.
            java.util.Arrays.fill(keyData, (byte)0);
         }
      }
      // A null format also ends here.
      throw new JSAFE_UnimplementedException("Unsupported format: " + format);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      JSAFE_SecretKey copy = (JSAFE_SecretKey)super.clone();
      // Key and password are cloned, so clearing one copy leaves the other intact; the remaining
      // fields stay as super.clone() left them.
      copy.d = this.d == null ? null : (SecretKey)this.d.clone();
      copy.h = this.h == null ? null : (PasswordKey)this.h.clone();
      copy.j = this.j == null ? null : this.j.newInstance();
      return copy;
   }

   @Override
   public void clearSensitiveData() {
      if (this.d != null) {
         this.d.clearSensitiveData();
      }
      if (this.h != null) {
         this.h.clearSensitiveData();
      }
      // Afterwards getCryptoKey() returns null; the other fields are kept.
      this.d = null;
      this.h = null;
   }
}
