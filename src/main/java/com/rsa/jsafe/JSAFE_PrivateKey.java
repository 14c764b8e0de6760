package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.KeyConverter;
import com.rsa.cryptoj.cms.KeyEncoder;
import com.rsa.cryptoj.cms.KeyFactory2;

import java.util.Arrays;

/**
 * Base of the JSAFE private keys. b is the module key, c its module, d the key algorithm, j a
 * device key ID kept until a module is known, and k tells whether the BER encoding is cached.
 */
public abstract class JSAFE_PrivateKey extends JSAFE_Key {
   protected PrivateKey b;
   protected CryptoModule c;
   protected String d;
   protected byte[] j;
   protected boolean k;
   private byte[] cachedBer;

   protected JSAFE_PrivateKey(CryptoModule module, String algorithm) {
      this.c = module;
      this.d = algorithm;
   }

   /** True when the key holds domain parameters. */
   protected abstract boolean c();

   protected abstract DomainParams f();

   public abstract void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

   public String getAlgorithm() {
      return this.d;
   }

   public String getDevice() {
      return this.c.getDeviceType();
   }

   public String getKeyWrappingFormat(boolean asBer) {
      // An unwrapped private key is always read back from its BER encoding.
      return this.d + "PrivateKeyBER";
   }

   public PrivateKey getCryptoKey() {
      return this.b;
   }

   public boolean hasCryptoKey() {
      return this.b != null;
   }

   /**
    * A copy of the key for the given module, which the caller may wipe.
    */
   public PrivateKey toCryptoKey(CryptoModule module) {
      if (this.b == null) {
         return null;
      }
      Key converted = KeyConverter.convertKey(this.b, module);
      return converted != null ? (PrivateKey)converted : (PrivateKey)this.b.clone();
   }

   public boolean hasDomainParams() {
      return this.c();
   }

   public DomainParams getDomainParams() {
      return this.c() ? this.f() : null;
   }

   /**
    * A device key given by ID alone is loaded once the session supplies the module.
    */
   public void setSessions(JSAFE_Session[] sessions) throws JSAFE_InvalidKeyException {
      this.c = sessions[0].getCryptoModule();
      if (this.j != null) {
         try {
            this.setKeyData("KeyToken", new byte[][]{null, this.j});
         } catch (JSAFE_UnimplementedException e) {
            throw new JSAFE_InvalidKeyException(e);
         }
      }
   }

   /** Checks the number of key data elements. */
   protected void a(int count, byte[][] keyData) throws JSAFE_InvalidKeyException {
      if (keyData == null || keyData.length != count) {
         throw new JSAFE_InvalidKeyException("Expected " + count + " key data elements.");
      }
   }

   /** Sets the key from the default format. */
   protected void a(byte[][] keyData) throws JSAFE_InvalidKeyException {
      try {
         this.b = KeyFactory2.buildPrivateKey(this.d, keyData, this.c);
      } catch (CryptoException e) {
         throw new JSAFE_InvalidKeyException(e.getMessage());
      }
   }

   /**
    * Sets the key from its BER encoding. The encoding may be followed by unused bytes, so it is
    * not cached.
    */
   protected void b(byte[][] keyData) throws JSAFE_InvalidKeyException {
      this.a(1, keyData);
      try {
         this.b = KeyEncoder.decodePrivateKey(keyData[0], 0, this.c);
      } catch (CryptoException e) {
         throw new JSAFE_InvalidKeyException(e.getMessage());
      }
   }

   /** Caches the BER encoding. */
   protected void a(byte[] ber) {
      this.cachedBer = ber;
      this.k = true;
   }

   /** The cached BER encoding. */
   protected byte[] b() {
      return CopyUtil.copyBytes(this.cachedBer);
   }

   /** Drops the cached BER encoding. */
   protected void a() {
      if (this.cachedBer != null) {
         Arrays.fill(this.cachedBer, (byte)0);
      }
      this.cachedBer = null;
      this.k = false;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      JSAFE_PrivateKey copy = (JSAFE_PrivateKey)super.clone();
      copy.b = this.b == null ? null : (PrivateKey)this.b.clone();
      copy.cachedBer = CopyUtil.copyBytes(this.cachedBer);
      copy.j = CopyUtil.copyBytes(this.j);
      return copy;
   }

   @Override
   public void clearSensitiveData() {
      if (this.b != null) {
         this.b.clearSensitiveData();
      }
      this.b = null;
      this.a();
   }
}
