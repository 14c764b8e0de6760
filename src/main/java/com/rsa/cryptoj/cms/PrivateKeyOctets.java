/*
 * Flattens an extended RSA private key into eight byte arrays: four auxiliary prime entries
 * interleaved with P and Q, then the modulus and D left-padded to the modulus length.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.RSAPrivateKey;

public final class PrivateKeyOctets {
    private PrivateKeyOctets() {
    }

    public static byte[][] toOctetStrings(RSAPrivateKey.Ext rsaPrivateKeyExt) {
        // Reads exactly four auxiliary prime entries; fewer makes the loop throw.
        byte[][] auxPrimeInfo = new byte[4][];
        for (int i = 0; i < auxPrimeInfo.length; i++) {
            auxPrimeInfo[i] = rsaPrivateKeyExt.getAuxPrimeInfo()[i].toOctetString();
        }
        
        byte[] modulus = rsaPrivateKeyExt.getN().toOctetString();
        byte[] paddedPrivateExponent = new byte[modulus.length];
        byte[] privateExponent = rsaPrivateKeyExt.getD().toOctetString();
        // A 255-byte D with a 256-byte modulus is copied at offset 1, leaving byte 0 zero.
        System.arraycopy(privateExponent, 0, paddedPrivateExponent, 
                modulus.length - privateExponent.length, privateExponent.length);
        SensitiveWipeable.SensitiveDataWiper.clear(privateExponent);
        byte[][] returnValue = new byte[][] {
                auxPrimeInfo[0],
                auxPrimeInfo[1],
                rsaPrivateKeyExt.getP().toOctetString(),
                auxPrimeInfo[2],
                auxPrimeInfo[3],
                rsaPrivateKeyExt.getQ().toOctetString(),
                modulus,
                paddedPrivateExponent
        };
        return returnValue;
    }
}
