package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.cryptoj.cms.KeyEncoder;
import com.rsa.cryptoj.cms.KeyDataBuilder;

/**
 * Base of the JSAFE private keys; the fields are AsymmetricKeyBase's.
 */
public abstract class JSAFE_PrivateKey extends AsymmetricKeyBase<PrivateKey> {
   protected JSAFE_PrivateKey(CryptoModule module, String algorithm) {
      super(module, algorithm);
   }

   protected abstract DomainParams f();

   DomainParams params() {
      return this.f();
   }

   String kind() {
      // Paired with "Public" in JSAFE_PublicKey; the two classes differ only in this label and in
      // the module calls.
      return "Private";
   }

   /** Sets the key from the default format. */
   protected void a(byte[][] keyData) throws JSAFE_InvalidKeyException {
      try {
         // Only the message of a module failure goes into JSAFE_InvalidKeyException; the cause
         // itself is not attached.
         this.b = KeyDataBuilder.buildPrivateKey(this.d, keyData, this.c);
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
         this.b = KeyEncoder.decodePrivateKey(keyData[0], 0, this.c);
      } catch (CryptoException e) {
         throw new JSAFE_InvalidKeyException(e.getMessage());
      }
   }

   /** The cached BER encoding. */
   protected byte[] b() {
      return this.cachedBer();
   }

   /** Drops the cached BER encoding. */
   protected void a() {
      this.dropCachedBer();
   }
}
