/*
 * Stores a private key's BER encoding for serialization. On deserialization, readResolve reads the
 * algorithm name from that encoding, makes a private key of that algorithm on the Java device
 * module, and loads the encoding into it, so the stream returns a JSAFE_PrivateKey.
 */
package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.AsymmetricKeyFactory;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.KeyEncoder;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The serialized form of a private key: its BER encoding, read back into a key of the Java
 * device.
 */
public final class JSAFE_SerializedPrivateKey implements Serializable {
   private static final long serialVersionUID = -3322468734016853432L;
   private final byte[] ber;

   public JSAFE_SerializedPrivateKey(byte[] ber) {
      this.ber = ber;
   }

   Object readResolve() throws ObjectStreamException {
      try {
         String algorithm = KeyEncoder.decodeAlgorithmName(this.ber, 0, false);
         CryptoModule module = CryptoModuleFactory.getModule(CertContextFactory.getDefault(), DeviceType.JAVA);
         JSAFE_PrivateKey key = AsymmetricKeyFactory.newPrivateKey(algorithm, module);
         // The format name is the algorithm plus "PrivateKeyBER"; for example "RSA" gives
         // "RSAPrivateKeyBER".
         key.setKeyData(algorithm + "PrivateKeyBER", new byte[][]{this.ber});
         return key;
      } catch (JSAFE_Exception e) {
         // Key errors become the exception type that readResolve is allowed to throw.
         throw new InvalidObjectException(e.getMessage());
      }
   }
}
