package com.rsa.cryptoj.cms;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * This class decodes and represents a public key value and algorithm.
 * See RFC5280 for definitions of the structure for encoded public keys.
 *
 *
 * @see TbsCertificate
 */
public class EcParameterReader {
    private final byte[] keyValue;
    private final AlgorithmIdentifier algorithmId;
    private PublicKey publicKey;
    private final List<DeviceType> trustAnchors;
    private final CryptoState factory;
    private DerValue keyInfoNode;

    /**
     * Construct from the PublicKey interface.
     * @param key The PublicKey where encoding can be retrieved.
     */
    public EcParameterReader(PublicKey key, CryptoState factory, List<DeviceType> trustAnchors)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(Asn1Codec.decodeNamed("SubjectPublicKeyInfo", key.getEncoded(), 0), factory, trustAnchors);
    }

    /**
     * Construct from DER encoding.
     * @param keyInfoNode The SubjectPublicKeyInfo DER encoded structure.
     * See RFC5280 for details of the encoding.
     * @param factory the CryptoState instance that carries out the constructions
     * @param trustAnchors the list of trusted certificate authorities
     * @throws NoSuchAlgorithmException if the key algorithm is not recognized
     * @throws InvalidKeySpecException if the key encoding is invalid
     */
    public EcParameterReader(DerValue keyInfoNode, CryptoState factory, List<DeviceType> trustAnchors)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.factory = factory;
        this.trustAnchors = trustAnchors;
        this.algorithmId = new AlgorithmIdentifier(keyInfoNode.getNamedElement("algorithm"));

        // An empty subjectPublicKey is rejected before any key is built, so keyValue is never
        // empty.
        byte[] encodedKeyValue = ((BitStringValue) keyInfoNode.getNamedElement("subjectPublicKey")).getOctets();
        if (encodedKeyValue.length == 0) {
            throw new Asn1Exception("Invalid subject public key value.");
        }

        // parseKeyInfo must run first, because validateKey encodes this.keyInfoNode, which is null
        // until then.
        parseKeyInfo(keyInfoNode);
        validateKey();
        this.keyValue = encodedKeyValue;
    }

    private void parseKeyInfo(DerValue keyInfoNode)
    {
        // 16 is the universal SEQUENCE tag; anything else is decoded again from its contents
        if (keyInfoNode.getType().getImplicitTag() == 16) {
            this.keyInfoNode = keyInfoNode;
        } else {
            this.keyInfoNode = Asn1Codec.decodeNamed("SubjectPublicKeyInfo", ((BerSequence) keyInfoNode).getContents());
        }
    }

    private void validateKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A null name means the algorithm identifier was not recognized.
        if (algorithmId.getName() == null) {
            throw new NoSuchAlgorithmException("Unrecognized public key.");
        }

        // EC keys without parameters are left unconstructed
        if (algorithmId.getName().equals("EC") && algorithmId.getParameterBytes() == null) {
            // publicKey stays null here, so getPublicKey throws. getAlgorithm, getKeyValue and
            // getAlgorithmParameters still work.
            return ;
        }

        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodeKeyInfo());
        try {
            this.publicKey = AlgorithmFactory.getKeyFactory(
                algorithmId.getName(), this.factory, this.trustAnchors, null).engineGeneratePublic(pubKeySpec);
        } catch (Exception e) {
            // Any failure of the key factory, runtime exceptions included, surfaces as this one
            // exception, and the original cause is not attached.
            throw new InvalidKeySpecException("Invalid " + algorithmId + " public key encoding.");
        }
    }

    /**
     * Returns the public key if it was successfully constructed.
     * Could be unavailable due to partial parsing of an unsupported algorithm.
     */
    public PublicKey getPublicKey() {
        if (this.publicKey == null) {
            throw new SecurityException("Could not construct a public key.");
        }
        return this.publicKey;
    }

    /**
     * Returns the algorithm name of key.
     */
    public String getAlgorithm() {
        return algorithmId.getName();
    }

    /**
     * Return the "value" part of the key data.
     */
    public byte[] getKeyValue() {
        // The internal array is returned without a copy, so callers share it.
        return this.keyValue;
    }

    private byte[] encodeKeyInfo()
    {
        return Asn1Codec.toBytes(keyInfoNode);
    }

    /**
     * Returns the encoded algorithm parameters.
     * @return byte array of DER algorithm parameters data.
     */
    public byte[] getAlgorithmParameters() {
        return algorithmId.getParameterBytes();
    }

    /**
     * Return a string describing this value.
     * @return String representation.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(algorithmId.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("    Key value: ").append(Asn1Util.toHexString(getKeyValue()));
        return sb.toString();
    }
}
