/*
 * Round-trips one message through AES/GCM and through an RSA signature and prints the lengths and
 * whether each round trip held. Each object is looked up by the provider's name, so registration
 * has to come first.
 */
package example;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Registers the JsafeJCE provider with the JDK and runs two jobs through it: AES/GCM encryption
 * and decryption, and an SHA256withRSA signature and its verification.
 */
public final class ProviderExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new JsafeJCE());
        String provider = "JsafeJCE";
        byte[] message = "Hello from the JsafeJCE provider".getBytes(StandardCharsets.UTF_8);

        KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
        keyGen.init(256);
        SecretKey key = keyGen.generateKey();
        byte[] iv = new byte[12];
        // The 12 random bytes are the nonce, and decryption must use the same nonce and key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
        // A 128-bit tag adds 16 bytes, so the 32-byte message encrypts to 48.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(message);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // This doFinal checks the tag and throws if the ciphertext, key or nonce differ.
        byte[] decrypted = cipher.doFinal(encrypted);
        System.out.println("AES/GCM: " + message.length + " bytes encrypted to " + encrypted.length
                + " (with a 16-byte tag), decrypted back: " + Arrays.equals(message, decrypted));

        KeyPairGenerator pairGen = KeyPairGenerator.getInstance("RSA", provider);
        // A 2048-bit modulus gives a 256-byte signature.
        pairGen.initialize(2048);
        KeyPair pair = pairGen.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        // Verification uses a second object, keyed with the public key and fed the same bytes.
        Signature verifier = Signature.getInstance("SHA256withRSA", provider);
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        System.out.println("SHA256withRSA: " + signature.length + "-byte signature, verified: "
                + verifier.verify(signature));
    }
}
