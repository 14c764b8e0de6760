import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Registers JsafeJCE and runs AES/GCM and SHA256withRSA through the JDK's getInstance calls. */
public class Example {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new JsafeJCE());
        String provider = "JsafeJCE";
        byte[] message = "Hello from JsafeJCE".getBytes(StandardCharsets.UTF_8);

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ciphertext = cipher.doFinal(message);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        String decrypted = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        System.out.println("AES/GCM/NoPadding (" + cipher.getProvider().getName() + "): encrypted "
                + message.length + " bytes into " + ciphertext.length + " (16 of them the tag), "
                + "decrypted \"" + decrypted + "\"");

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", provider);
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withRSA", provider);
        signature.initSign(keyPair.getPrivate());
        signature.update(message);
        byte[] signed = signature.sign();
        signature.initVerify(keyPair.getPublic());
        signature.update(message);
        System.out.println("SHA256withRSA (" + signature.getProvider().getName() + "): signed with a "
                + "2048-bit key, " + signed.length + "-byte signature, verified: "
                + signature.verify(signed));
    }
}
