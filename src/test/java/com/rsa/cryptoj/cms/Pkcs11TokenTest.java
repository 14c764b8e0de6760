/*
 * Opens a PKCS#11 session on the in-memory token through getNcmModule and generates a 2048-bit RSA
 * key pair there. It gives the private key an ID and a label, stores it, and then opens a second
 * session with the same library, token and PIN. That session has to find exactly one private key
 * with that ID, load it again by ID, and sign with it. The JDK then verifies the signature with
 * the public key from the first session.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.Signature;
import com.rsa.crypto.ncm.key.Pkcs11KeyBuilder;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKey;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKeyIterator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import org.junit.Test;

/** A PKCS#11 token session opened the way the library opens one (the in-memory token). */
public class Pkcs11TokenTest {

    @Test
    public void keyPairMadeOnTheTokenIsFoundAgainAndSigns() throws Exception {
        char[] pin = "1234".toCharArray();
        CryptoModule session = CryptoModuleFactory.getNcmModule(CertContextFactory.getDefault(),
                "mem:test", "token1", pin);
        assertEquals(DeviceType.PKCS11.toString(), session.getDeviceType());

        KeyPairGenerator gen = session.newKeyPairGenerator("RSA");
        AlgInputParams params = session.newAlgInputParams();
        params.set("keyBits", 2048);
        gen.initialize(params, null);
        KeyPair pair = gen.generate();
        byte[] id = "signer".getBytes(StandardCharsets.UTF_8);
        Pkcs11PrivateKey made = (Pkcs11PrivateKey) pair.getPrivate();
        // The ID and label are set before store() so that they are saved with the key; the second
        // session finds the key by this ID and reads this label back.
        made.setKeyID(id);
        made.setKeyLabel("signer");
        made.store();

        // A second session on the same library and token sees the stored key.
        CryptoModule other = CryptoModuleFactory.getNcmModule(CertContextFactory.getDefault(),
                "mem:test", "token1", pin);
        // getNcmModule returns a LoggingCryptoModule, so the key builder is taken from the module
        // it wraps.
        Pkcs11KeyBuilder builder = (Pkcs11KeyBuilder)
                ((LoggingCryptoModule) other).getUnderlyingModule().getKeyBuilder();
        Pkcs11PrivateKeyIterator keys = builder.findPrivateKeys("RSA", id, null);
        assertTrue(keys.hasNext());
        Pkcs11PrivateKey found = (Pkcs11PrivateKey) keys.next();
        // No second private key on the token may carry this ID.
        assertFalse(keys.hasNext());
        assertEquals("signer", found.getKeyLabel());
        assertArrayEquals(id, builder.loadRSAPrivateKey(id).getKeyID());

        byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        Signature signer = other.newSignature("SHA256/RSA");
        signer.initSign((PrivateKey) found, null, null);
        signer.update(data, 0, data.length);
        byte[] sig = signer.sign();

        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
        // Signum 1 reads the octets as an unsigned magnitude; without it, a modulus whose first
        // byte is 0x80 or more would become negative.
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, pub.getN().toOctetString()),
                new BigInteger(1, pub.getE().toOctetString()))));
        jdk.update(data);
        assertTrue(jdk.verify(sig));
    }
}
