/*
 * Shared base for certificate path validators: it holds the provider state and device list used to
 * obtain key factories, plus depth, date and description fields for subclasses, and leaves
 * validate to them. Two helpers rebuild a certificate's public key with its issuer's domain
 * parameters. decodeEcPublicKey turns an uncompressed EC point into a key on the issuer's curve,
 * and inheritDsaParams fills in missing DSA parameters from the issuer's key.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Date;
import java.util.List;

abstract class CertPathValidatorBase {

    static final String NAME_CHAINING_ERROR = "Name chaining failed";
    static final String INHERITED_PARAMS_ERROR = "Error constructing public key with inherited parameters";
    static final String SUITE_B_ERROR = "SuiteB compliance checks failed.";

    final CryptoState provider;
    final List<DeviceType> certificates;
    int depth;
    Date validationDate;
    String description;

    CertPathValidatorBase(CryptoState provider, List<DeviceType> certificates) {
        this.provider = provider;
        this.certificates = certificates;
    }

    protected abstract CertPathValidatorResult validate(CertPath certPath,
                                                        CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException;

    /**
     * Only an EC issuer key can supply the curve; any other key type throws InvalidKeyException,
     * and a point not in uncompressed form makes ECPointParser throw SecurityException.
     */
    protected final PublicKey decodeEcPublicKey(byte[] encodedKey, PublicKey issuerKey)
            throws GeneralSecurityException {
        if (issuerKey instanceof ECPublicKey) {
            ECPointParser parser = new ECPointParser(encodedKey);
            ECPoint ecPoint = new ECPoint(parser.getX(), parser.getY());
            ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint,
                    (((ECPublicKey) issuerKey).getParams()));
            return AlgorithmFactory.getKeyFactory(
                    "EC", provider, certificates, null).engineGeneratePublic(pubKeySpec);
        } else {
            throw new InvalidKeyException("Unknown public key.");
        }
    }

    /**
     * Returns certKey unchanged unless both keys are DSA and the certificate key carries no
     * parameters; then it builds a new key from the certificate's Y with the issuer's P, Q and G.
     */
    protected final PublicKey inheritDsaParams(PublicKey certKey, PublicKey issuerKey)
            throws GeneralSecurityException {
        if (issuerKey instanceof DSAPublicKey &&
                certKey instanceof DSAPublicKey) {
            DSAParameterSpec params;
            DSAPublicKey certDsaKey = (DSAPublicKey) certKey;
            try {
                params = (DSAParameterSpec) ((DSAPublicKey) certKey).getParams();
            } catch (ArrayIndexOutOfBoundsException e) {
                params = null;
            }
            if (params == null) {
                DSAPublicKey issDsaKey = (DSAPublicKey) issuerKey;
                DSAParameterSpec issDsaParams = (DSAParameterSpec) issDsaKey.getParams();

                return AlgorithmFactory.getKeyFactory(
                        "DSA", provider, certificates, null).engineGeneratePublic(new DSAPublicKeySpec(
                        certDsaKey.getY(),
                        issDsaParams.getP(),
                        issDsaParams.getQ(),
                        issDsaParams.getG()));
            }
        }
        return certKey;
    }

    /**
     * Splits an uncompressed point, 0x04 followed by X then Y, into two unsigned coordinates of
     * equal length.
     */
    class ECPointParser {
        private final static byte UNCOMPRESSED_TAG = 0x04;
        private final BigInteger xCoord;
        private final BigInteger yCoord;

        ECPointParser(byte[] encodedPoint) {
            // An odd length is needed so that, after the one-byte tag, the rest divides evenly. A
            // 65-byte point gives 65/2 = 32, so X is bytes 1 to 32 and Y is bytes 33 to 64. An
            // empty array fails on encodedPoint[0] with ArrayIndexOutOfBoundsException.
            if (encodedPoint[0] != UNCOMPRESSED_TAG || (encodedPoint.length % 2) != 1) {
                throw new SecurityException("Invalid EC key: Unsupported point encoding. " +
                        "Only supports uncompressed ordinates.");
            }
            byte[] xBytes = new byte[(encodedPoint.length / 2)];
            byte[] yBytes = new byte[(encodedPoint.length / 2)];
            System.arraycopy(encodedPoint, 1, xBytes, 0, xBytes.length);
            System.arraycopy(encodedPoint, xBytes.length + 1, yBytes, 0, yBytes.length);
            // Signum 1 reads the bytes as a positive big-endian magnitude, so a coordinate whose
            // top bit is set is not read as negative.
            xCoord = new BigInteger(1, xBytes);
            yCoord = new BigInteger(1, yBytes);
        }

        BigInteger getX() {
            return xCoord;
        }

        BigInteger getY() {
            return yCoord;
        }
    }
}
