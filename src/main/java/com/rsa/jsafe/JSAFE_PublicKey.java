package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PublicKey;
import com.rsa.cryptoj.cms.KeyEncoder;
import com.rsa.cryptoj.cms.KeyDataBuilder;

/**
 * Base of the JSAFE public keys; the fields are AsymmetricKeyBase's.
 */
public abstract class JSAFE_PublicKey extends AsymmetricKeyBase<PublicKey> {
   protected JSAFE_PublicKey(CryptoModule module, String algorithm) {
      super(module, algorithm);
   }

   protected abstract DomainParams d();

   DomainParams params() {
      return this.d();
   }

   String kind() {
      // Paired with "Private" in JSAFE_PrivateKey; the two classes differ only in this label and
      // in the module calls.
      return "Public";
   }

   /** Sets the key from the default format. */
   protected void a(byte[][] keyData) throws JSAFE_InvalidKeyException {
      try {
         // Only the message of a module failure is carried over into JSAFE_InvalidKeyException;
         // the cause is dropped.
         this.b = KeyDataBuilder.buildPublicKey(this.d, keyData, this.c);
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
         // Only keyData[0] is decoded, starting at offset 0; any further entries are never read.
         this.b = KeyEncoder.decodePublicKey(keyData[0], 0, this.c);
      } catch (CryptoException e) {
         throw new JSAFE_InvalidKeyException(e.getMessage());
      }
   }

   /** The cached BER encoding. */
   protected byte[] a() {
      return this.cachedBer();
   }

   /** Drops the cached BER encoding. */
   protected void b() {
      this.dropCachedBer();
   }
}
