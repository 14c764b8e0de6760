package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.Key;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.KeyConverter;

import java.util.Arrays;

/**
 * What JSAFE_PrivateKey and JSAFE_PublicKey share. b is the module key, c its module, d the key
 * algorithm, j a device key ID kept until a module is known, and k tells whether the BER encoding
 * is cached.
 */
abstract class AsymmetricKeyBase<K extends Key> extends JSAFE_Key {
   protected K b;
   protected CryptoModule c;
   protected String d;
   protected byte[] j;
   protected boolean k;
   private byte[] cachedBer;

   AsymmetricKeyBase(CryptoModule module, String algorithm) {
      this.c = module;
      this.d = algorithm;
   }

   /** True when the key holds domain parameters. */
   protected abstract boolean c();

   /** The domain parameters (f() of a private key, d() of a public key). */
   abstract DomainParams params();

   /** "Private" or "Public". */
   abstract String kind();

   public abstract void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

   public String getAlgorithm() {
      return this.d;
   }

   public String getDevice() {
      return this.c.getDeviceType();
   }

   /**
    * asBer is ignored. For example, d = "RSA" with kind() "Private" gives "RSAPrivateKeyBER".
    */
   public String getKeyWrappingFormat(boolean asBer) {
      // An unwrapped key is always read back from its BER encoding.
      return this.d + this.kind() + "KeyBER";
   }

   public K getCryptoKey() {
      return this.b;
   }

   public boolean hasCryptoKey() {
      return this.b != null;
   }

   /**
    * A copy of the key for the given module, which the caller may wipe.
    */
   @SuppressWarnings("unchecked")
   public K toCryptoKey(CryptoModule module) {
      if (this.b == null) {
         return null;
      }
      // If the converter gives nothing, the fallback clone still ensures the caller gets a
      // separate copy. Wiping it then leaves b intact.
      Key converted = KeyConverter.convertKey(this.b, module);
      return (K)(converted != null ? converted : this.b.clone());
   }

   public boolean hasDomainParams() {
      return this.c();
   }

   public DomainParams getDomainParams() {
      return this.c() ? this.params() : null;
   }

   /**
    * A device key given by ID alone is loaded once the session supplies the module.
    */
   public void setSessions(JSAFE_Session[] sessions) throws JSAFE_InvalidKeyException {
      // Only the first session is used, and an empty array throws ArrayIndexOutOfBoundsException.
      // c is replaced before the token is reloaded.
      this.c = sessions[0].getCryptoModule();
      if (this.j != null) {
         try {
            // The device ID goes in the second slot, with the first left null. j is kept after
            // loading, so a later call reloads the key.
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

   /** Caches the BER encoding. */
   protected void a(byte[] ber) {
      // The array is kept without copying, and dropCachedBer zeroes it in place. The caller must
      // not reuse it.
      this.cachedBer = ber;
      this.k = true;
   }

   /** The cached BER encoding (b() of a private key, a() of a public key). */
   byte[] cachedBer() {
      // A copy is returned, so dropping the cache cannot zero arrays the callers still hold.
      return CopyUtil.copyBytes(this.cachedBer);
   }

   /** Drops the cached BER encoding (a() of a private key, b() of a public key). */
   void dropCachedBer() {
      if (this.cachedBer != null) {
         Arrays.fill(this.cachedBer, (byte)0);
      }
      this.cachedBer = null;
      // Clearing k keeps it in step with cachedBer: it is true only while an encoding is held.
      this.k = false;
   }

   @Override
   @SuppressWarnings("unchecked")
   public Object clone() throws CloneNotSupportedException {
      AsymmetricKeyBase<K> copy = (AsymmetricKeyBase<K>)super.clone();
      // b, the cached BER and j are deep-copied, so clearSensitiveData on one key leaves the other
      // usable. c and d are shared.
      copy.b = this.b == null ? null : (K)this.b.clone();
      copy.cachedBer = CopyUtil.copyBytes(this.cachedBer);
      copy.j = CopyUtil.copyBytes(this.j);
      return copy;
   }

   @Override
   public void clearSensitiveData() {
      // The module key is wiped before its reference is dropped. j is not cleared.
      if (this.b != null) {
         this.b.clearSensitiveData();
      }
      this.b = null;
      this.dropCachedBer();
   }
}
