package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.CompositeContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

/**
 * A class to manage some of the conversions between encoded keys and their
 * corresponding objects.
 */
public abstract class KeyEncoder {

    /**
     * Decodes an AlgorithmID from a BER encoded key
     *
     * @param data
     *            The BER encoded key
     * @param offset
     *            The offset into data, where the encoding begins.
     * @param publicKey
     *            boolean, true if the encoded key is a public key, false if it
     *            is a private key
     * @return The canonical algorithm name associated with this key or zero
     *         length string if an error occurs.
     */
    public static String decodeAlgorithmName(byte[] data, int offset,
                                             boolean publicKey) {
        // Only the algorithm name is wanted here. The null last argument asks berDecodeAlgID for
        // no parameter container, so any parameters after the OID are not returned to the caller.
        try {
            String algName;
            // 4 selects public key algorithm ids, 3 private key ones
            if (publicKey)
                algName = AlgorithmID.berDecodeAlgID(data, offset,
                        4, null);
            else
                algName = AlgorithmID.berDecodeAlgID(data, offset,
                        3, null);
            return algName;
        } catch (ASN_Exception e) {
            // A decoding failure yields the empty string instead of an exception, so callers must
            // test the length of the result rather than catch anything.
            return "";
        }
    }

    /**
     * Decode an encoded private key and instantiate it.
     *
     * @param data
     *            The byte array that contains the encoded key
     * @param offset
     *            The offset within the byte array
     * @param module
     *            The CryptoModule class used to create the key.
     */
    public static PrivateKey decodePrivateKey(byte[] data, int offset,
                                              CryptoModule module)
            throws InvalidAlgorithmParameterException {
        String name;
        ASN1Container dataContainer;
        // Filled in by decodePrivateKeyBer, not by the name lookup, which receives null in this
        // method. It is read afterwards by the per-algorithm parameter decoders.
        EncodedContainer domainParams = null;
        OctetStringContainer octet;
        try {
            domainParams = new EncodedContainer(130816);
            // The name is found first, using the private key selector. A malformed identifier that
            // raises ASN_Exception ends here and becomes InvalidAlgorithmParameterException in the
            // catch below.
            name = AlgorithmID.berDecodeAlgID(data, offset, 3,
                    null);
            octet = new OctetStringContainer(0);
            // dataContainer is the same object as octet, seen through its base type. It is used
            // for the length check and as the source in the EC branch.
            dataContainer = octet;

            // The key is always an opaque octet string
            decodePrivateKeyBer(data, offset, null, domainParams, octet, null);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode BER(" + e.getMessage() + ")");
        }

        // Rejects an empty key octet string before any per-algorithm parsing. decodeDsaPrivateKey
        // relies on this, because it reads the first content byte without checking the length.
        if (dataContainer.dataLen == 0)
            throw new InvalidAlgorithmParameterException("Invalid Key");

        byte[][] params = null;
        byte[][] key = null;
        // Each branch turns the inner key into an array of byte arrays. DSA, DH, X942DH and EC
        // also decode the captured domain parameters, while RSA leaves params null. A name outside
        // these five leaves both key and params null, and the builder receives the null key array.
        if (name.equals("DSA")) {
            key = decodeDsaPrivateKey(octet);
            params = DomainParamsCodec.decodeDsaParams(domainParams.data,
                    domainParams.dataOffset, false);
        } else if (name.equals("RSA")) {
            key = decodeRsaPrivateKey(octet);
        } else if (name.equals("DH")) {
            // DH and X942DH share the key parser, since both store a single INTEGER x. They differ
            // only in which parameter decoder reads domainParams.
            key = decodeDhPrivateKey(octet);
            params = DomainParamsCodec.decodeDhParams(domainParams.data,
                    domainParams.dataOffset, false);
        } else if (name.equals("X942DH")) {
            key = decodeDhPrivateKey(octet);
            params = DomainParamsCodec.decodeX942Params(domainParams.data,
                    domainParams.dataOffset, false);
        } else if (name.equals("EC")) {
            /*
             * The octet string may itself hold an encoded EC private key
             * structure; if it cannot be decoded as one, the raw octets are
             * used.
             */
            try {
                // A separate container is used so that a failed structured parse leaves octet
                // untouched for the fallback in the catch block.
                OctetStringContainer osc = new OctetStringContainer(0);
                decodeEcPrivateKeyOctets(dataContainer.data,
                        dataContainer.dataOffset, osc);
                key = extractEcPrivateKey(osc);
            } catch (InvalidAlgorithmParameterException e) {
                // Fallback when the octets are not a structured EC private key: the whole octet
                // string content is taken as the private value.
                key = extractEcPrivateKey(octet);
            }

            // The EC parameters are decoded the same way whichever of the two key forms was found
            // above.
            params = DomainParamsCodec.decodeEcParams(domainParams.data,
                    domainParams.dataOffset);
        }
        // Null params, meaning RSA or a name no branch handled, sends the key arrays to the
        // builder on their own.
        if (params == null)
            return KeyDataBuilder.buildPrivateKey(name, key, module);

        // Parameter entries come first and key entries after them. For DSA the builder therefore
        // sees the decoded parameter arrays followed by the single private value x.
        byte[][] temp = ByteArrays.concatArrays(params, key);

        PrivateKey pk = KeyDataBuilder.buildPrivateKey(name, temp, module);
        return pk;
    }

    /**
     * Decode an encoded public key and instantiate it.
     *
     * @param data
     *            The byte array that contains the encoded key
     * @param offset
     *            The offset within the byte array
     * @param module
     *            The CryptoModule class used to create the key.
     */
    public static PublicKey decodePublicKey(byte[] data, int offset,
                                            CryptoModule module)
            throws InvalidAlgorithmParameterException {
        String name;
        ASN1Container dataContainer;
        EncodedContainer domainParams = null;
        BitStringContainer key;
        try {
            // Created before the name lookup because, unlike the private path, the same container
            // is passed to both berDecodeAlgID and decodePublicKeyBer.
            domainParams = new EncodedContainer(130816);
            name = AlgorithmID.berDecodeAlgID(data, offset, 4,
                    domainParams);
            key = new BitStringContainer(0);
            dataContainer = key;
            decodePublicKeyBer(data, offset, null, domainParams, key);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode BER(" + e.getMessage() + ")");
        }

        // Same empty-key rule as the private path; here dataContainer is the bit string container
        // key.
        if (dataContainer.dataLen == 0)
            throw new InvalidAlgorithmParameterException("Invalid Key");
        byte[][] params = null;
        byte[][] parsedKey = null;
        if (name.equals("DSA")) {
            parsedKey = decodeDsaPublicKey(key);
            // Unlike the private key path, parameters are decoded only when the encoding carried
            // them. A DSA, DH, X942DH or EC public key without parameters is built from its key
            // value alone.
            params = domainParams.dataPresent ? DomainParamsCodec
                    .decodeDsaParams(domainParams.data, domainParams.dataOffset,
                            false) : null;
        } else if (name.equals("RSA")) {
            parsedKey = decodeRsaPublicKey(key);
        } else if (name.equals("DH")) {
            parsedKey = decodeDhPublicKey(key);
            params = domainParams.dataPresent ? DomainParamsCodec
                    .decodeDhParams(domainParams.data, domainParams.dataOffset,
                            false) : null;
        } else if (name.equals("X942DH")) {
            parsedKey = decodeDhPublicKey(key);
            params = domainParams.dataPresent ? DomainParamsCodec
                    .decodeX942Params(domainParams.data, domainParams.dataOffset,
                            false) : null;
        } else if (name.equals("EC")) {
            // The EC public value is not parsed as an INTEGER. The bit string content is the
            // encoded point and is passed on as raw bytes.
            parsedKey = extractEcPublicPoint(key);
            params = domainParams.dataPresent ? DomainParamsCodec
                    .decodeEcParams(domainParams.data, domainParams.dataOffset)
                    : null;
        }

        // params is null for RSA, for keys whose encoding carried no parameters, and for names no
        // branch handled.
        if (params == null)
            return KeyDataBuilder.buildPublicKey(name, parsedKey, module);
        // Same ordering as the private path: parameter arrays first, then the parsed key arrays.
        byte[][] temp = ByteArrays.concatArrays(params, parsedKey);

        PublicKey pk = KeyDataBuilder.buildPublicKey(name, temp, module);

        return pk;
    }

    /**
     * Returns a one-element array holding a copy of the bit string's content range. It is not
     * parsed, matching encodeEcPublicKeyPoint, which stores the point bytes directly as the bit
     * string content.
     */
    private static byte[][] extractEcPublicPoint(BitStringContainer key)
            throws InvalidAlgorithmParameterException {
        byte[][] returnVal = new byte[1][];

        /* The encoded point is taken as is. */
        returnVal[0] =
                ByteArrays.copyRange(key.data, key.dataOffset, key.dataLen);
        return returnVal;
    }

    /**
     * Returns a one-element array holding a copy of the octet string's content range, unparsed.
     * decodePrivateKey calls it either on the inner octet string of a structured EC key or on the
     * whole outer octet string.
     */
    private static byte[][] extractEcPrivateKey(OctetStringContainer key)
            throws InvalidAlgorithmParameterException {
        byte[][] returnVal = new byte[1][];

        /* The private value is taken as is. */
        returnVal[0] =
                ByteArrays.copyRange(key.data, key.dataOffset, key.dataLen);
        return returnVal;
    }

    /**
     * Returns a one-element array with the content bytes of INTEGER x. It accepts both forms
     * encodeDsaPrivateKeyBytes writes: a bare INTEGER when algName is non-null, and SEQUENCE {
     * INTEGER } when it is null.
     */
    private static byte[][] decodeDsaPrivateKey(OctetStringContainer key)
            throws InvalidAlgorithmParameterException {
        ASN1Container[] items;
        IntegerContainer val = new IntegerContainer(0);
        byte[][] returnVal = new byte[1][];
        SequenceContainer seq = new SequenceContainer(0);
        EndContainer end = new EndContainer();

        /*
         * The key may or may not be wrapped in a sequence, so check whether
         * the encoding starts with an INTEGER tag.
         */
        if (key.data[key.dataOffset] == 0x02)
            items = new ASN1Container[] { val, };
        else
            items = new ASN1Container[] { seq, val, end, };

        try {
            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode Key from BER (" + e.getMessage() + ")");
        }

        // Only the INTEGER's content bytes are copied, not its tag and length. The result is the
        // value x as stored, including any leading zero the encoding holds.
        returnVal[0] =
                ByteArrays.copyRange(val.data, val.dataOffset, val.dataLen);
        return returnVal;
    }

    /**
     * The bit string content must begin with the single INTEGER y that encodeDsaPublicKeyBytes
     * writes. y is returned as a one-element array of its content bytes.
     */
    private static byte[][] decodeDsaPublicKey(BitStringContainer key)
            throws InvalidAlgorithmParameterException {
        ASN1Container[] items;
        IntegerContainer val = new IntegerContainer(0);

        items = new ASN1Container[] { val, };
        try {
            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode DSA Public Key from BER: (" + e.getMessage() + ")");
        }

        byte[][] returnVal = new byte[][] {
                ByteArrays.copyRange(val.data, val.dataOffset,
                        val.dataLen)
        };
        return returnVal;
    }

    /**
     * BER encode a DSA private key.
     *
     * @param algName
     *            The canonical algorithm name
     * @param x
     *            The byte representation of the Private Key
     * @param params
     *            An array of the parameter values, or null.
     * @return The BER encoding of the key
     */
    public static byte[] encodeDsaPrivateKeyBytes(String algName,
                                                  byte[] x, byte[][] params)
            throws InvalidAlgorithmParameterException {
        // Parameters are optional: with null params the identifier is written without them. When
        // params are given, they must hold at least three entries, which are passed in order to
        // encodeIntegers along with the algorithm name.
        byte[] encodedParams = null;
        if (null != params)
            encodedParams =
                    DomainParamsCodec.encodeIntegers(algName,
                            params[0], params[1], params[2]);

        byte[] der;
        String realKeyName;
        try {
            ASN1Container[] items;
            // The sequence wrapper is used only when algName is null; otherwise the private value
            // is written as a bare INTEGER.
            SequenceContainer keySequence =
                    new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();
            IntegerContainer key =
                    new IntegerContainer(0, true, 0, x, 0,
                            x.length, true);
            // A non-null algName gives INTEGER x; null gives SEQUENCE { INTEGER x }.
            // decodeDsaPrivateKey tells the two apart by testing the first byte for the INTEGER
            // tag.
            if (algName != null) items = new ASN1Container[] { key, };
            else items = new ASN1Container[] { keySequence, key, end };

            der = ASN1.derEncode(items);
            // The OID name falls back to "DSA" when none is given.
            realKeyName = (null == algName) ? "DSA" : algName;
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute DSA private key from BER: ( "
                            + e.getMessage() + " )");
        }

        try {
            // encodeParams false makes the outer identifier use the private key selector. The
            // finally block hands der to the wiper after encodeAlgorithmKey returns or throws, so
            // the intermediate encoding of x is cleared on both success and failure.
            return encodeAlgorithmKey(realKeyName, encodedParams, der, false);
        } finally {
            SensitiveDataWiper.INSTANCE.clear(der);
        }
    }

    /**
     * BER encode a DSA public key (y,p,q,g)
     *
     * @param algName
     *            The canonical algorithm name
     * @param y
     *            The byte array encoding the public key
     * @param params
     *            An array of byte arrays for each of the parameter values,
     *            used if explicitly set.
     * @return The BER encoding of the key
     */
    public static byte[] encodeDsaPublicKeyBytes(String algName,
                                                 byte[] y, byte[][] params)
            throws InvalidAlgorithmParameterException {
        // Same parameter rule as the private key encoder: null leaves the identifier without
        // parameters, otherwise at least three entries are needed.
        byte[] encodedParam = null;
        if (null != params)
            encodedParam = DomainParamsCodec.encodeIntegers(algName,
                    params[0], params[1], params[2]);

        byte[] der;
        try {
            // y is always written as a bare INTEGER, whatever algName is. This is the only form
            // decodeDsaPublicKey accepts.
            IntegerContainer key = new IntegerContainer(0, true, 0, y, 0,
                    y.length, true);

            der = ASN1.derEncode(new ASN1Container[] { key });
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute DSA public key BER: ("
                            + e.getMessage() + ")");
        }

        // The OID name falls back to "DSA" when algName is null.
        String realKeyName = "DSA";
        if (null != algName)
            realKeyName = algName;

        try {
            // der is cleared in finally after wrapping, even though it holds only the public
            // value.
            return encodeAlgorithmPublicKey(realKeyName, encodedParam, der);
        } finally {
            SensitiveDataWiper.INSTANCE.clear(der);
        }
    }

    /**
     * BER encode an Elliptic Curve public key.
     *
     * @param point
     *            The byte representation of a point on an ECC curve.
     * @param params
     *            An array of the explicitly set parameters and their values.
     * @return The BER encoded public key
     */
    public static byte[] encodeEcPublicKeyPoint(byte[] point,
                                                byte[][] params)
            throws InvalidAlgorithmParameterException {
        // params are either a single curve name or explicit parameter arrays, as encodeEcPublicKey
        // builds them. encodeEcDomainParams turns them into the bytes placed after the OID.
        byte[] encodedParams = null;
        if (null != params)
            encodedParams = DomainParamsCodec.encodeEcDomainParams(params);

        // The point bytes go straight into the bit string with no inner DER wrapping. That is why
        // extractEcPublicPoint copies the content without parsing it.
        return encodeAlgorithmPublicKey("EC", encodedParams, point);
    }

    /**
     * BER encode an Elliptic Curve private key.
     *
     * @param algName
     *            The canonical algorithm name
     * @param d
     *            The byte representation of the ECC private value.
     * @param params
     *            An array of the explicitly set parameters and their values.
     * @return The BER encoded private key
     */
    public static byte[] encodeEcPrivateKeyBytes(String algName,
                                                 byte[] d, byte[][] params)
            throws InvalidAlgorithmParameterException {
        // Parameter handling matches encodeEcPublicKeyPoint: null means no parameters after the
        // OID.
        byte[] encodedParams = null;
        if (null != params)
            encodedParams = DomainParamsCodec.encodeEcDomainParams(params);
        // Names containing RSA are encoded as ECRSA with the raw private value
        if(algName != null && algName.indexOf("RSA") != -1)
            return encodeAlgorithmKey("ECRSA", encodedParams, d, false);
        // Otherwise d is wrapped as SEQUENCE { INTEGER 1, OCTET STRING d }.
        // decodeEcPrivateKeyOctets reads this structure back; its item list also names two further
        // containers after the octet string.
        byte[] der;
        try {
            SequenceContainer keySequence = new SequenceContainer(0);
            // The version written is the literal 1, not derived from the key.
            IntegerContainer version = new IntegerContainer(0, true, 0, 1);
            OctetStringContainer key = new OctetStringContainer(
                    0, true, 0, d, 0, d.length);
            EndContainer end = new EndContainer();

            der = ASN1.derEncode(new ASN1Container[] { keySequence,
                    version, key, end });
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute private key DER " + e.getMessage());
        }

        // encodeParams true makes encodeAlgorithmKeyFull look up "EC" with selector 4 instead of
        // 3. The ECRSA path above passes false and so uses 3.
        return encodeAlgorithmKey("EC", encodedParams, der, true);
    }

    /**
     * Expects the bit string content to be SEQUENCE { INTEGER n, INTEGER e }, as
     * encodeRsaPublicKeyParts writes it. Returns { n, e } as copied content bytes.
     */
    private static byte[][] decodeRsaPublicKey(BitStringContainer key)
            throws InvalidAlgorithmParameterException {
        SequenceContainer keySequence =
                new SequenceContainer(0);
        EndContainer end = new EndContainer();
        IntegerContainer modulus =
                new IntegerContainer(0);
        IntegerContainer pubExp =
                new IntegerContainer(0);

        ASN1Container[] items =
                new ASN1Container[] { keySequence, modulus, pubExp, end, };

        try {
            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode RSA Public Key from BER: ("
                            + e.getMessage() + ")");
        }

        byte[][] returnVal = new byte[][] {
                ByteArrays.copyRange(modulus.data, modulus.dataOffset,
                        modulus.dataLen),
                ByteArrays.copyRange(pubExp.data, pubExp.dataOffset,
                        pubExp.dataLen), };
        return returnVal;
    }

    /**
     * BER encode an RSA public key
     *
     * @param params
     *            an 2-element array containing the n, e values.
     * @return The BER encoding of the key
     */
    public static byte[] encodeRsaPublicKeyParts(byte[][] params)
            throws InvalidAlgorithmParameterException {
        // params[0] is n and params[1] is e, and later entries are ignored. Fewer than two entries
        // raises ArrayIndexOutOfBoundsException, which the ASN_Exception catch does not convert.
        byte[] der;
        try {
            SequenceContainer keySequence =
                    new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();
            IntegerContainer n =
                    new IntegerContainer(0, true, 0, params[0], 0,
                            params[0].length, true);
            IntegerContainer e =
                    new IntegerContainer(0, true, 0, params[1], 0,
                            params[1].length, true);

            der =
                    ASN1.derEncode(new ASN1Container[] { keySequence, n,
                            e, end });
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not BER encode the RSA key. (" + e.getMessage()
                            + ")");
        }

        // RSA public keys carry no parameters here. The null makes the parameter container absent
        // in the algorithm identifier.
        return encodeAlgorithmPublicKey("RSA", null, der);
    }

    private static byte[][] decodeRsaPrivateKey(OctetStringContainer key)
            throws InvalidAlgorithmParameterException {
        // Nine INTEGER slots in the order encodeRsaPrivateKey writes them: version, n, e, d, p, q,
        // expP, expQ, coeff. The version in slot 0 is parsed but never copied to the result.
        IntegerContainer[] integers = new IntegerContainer[9];
        EncodedContainer multiPrime = null;
        try {
            for (int i = 0; i < integers.length; i++)
                integers[i] =
                        new IntegerContainer(0, true, 0, null, 0, 0, true);

            // The trailing multi-prime element is created as absent. dataPresent becomes true only
            // if the encoding has one more element after coeff.
            multiPrime = new EncodedContainer(77824, false, 0, null, 0, 0);
            SequenceContainer keySequence =
                    new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();

            ASN1Container[] items =
                    new ASN1Container[] { keySequence, integers[0],
                            integers[1], integers[2], integers[3],
                            integers[4], integers[5], integers[6],
                            integers[7], integers[8], multiPrime, end, };

            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode RSA Private Key from BER: ("
                            + e.getMessage() + ")");
        }

        // The multi-prime layout is n, e, d, the prime count, all primes, all prime exponents and
        // all coefficients. For example, one extra entry makes primes 3, giving 4 + 3 + 3 + 2 = 12
        // arrays.
        if (multiPrime.dataPresent) {
            // Starts at 2 for p and q; each entry in the multi-prime sequence adds one more prime.
            int primes = 2;

            IntegerContainer[] multiPrimeIntegers = decodeMultiPrimeIntegers(
                    multiPrime.data, multiPrime.dataOffset);

            // Each entry contributes exactly three integers (prime, exponent, coefficient), so
            // dividing by 3 gives the entry count.
            int otherPrimes = (multiPrimeIntegers.length / 3);
            primes += otherPrimes;

            byte[] modulus = ByteArrays.copyRange(integers[1].data,
                    integers[1].dataOffset, integers[1].dataLen);
            byte[] publicExponent = ByteArrays.copyRange(integers[2].data,
                    integers[2].dataOffset, integers[2].dataLen);
            byte[] privateExponent = ByteArrays.copyRange(integers[3].data,
                    integers[3].dataOffset, integers[3].dataLen);
            // The fourth slot carries the prime count as minimal bytes in place of the version
            // integer from the encoding.
            byte[] version = ByteConversions.intToMinimalBytes(primes);
            byte[][] primeValues = new byte[primes][];
            primeValues[0] = ByteArrays.copyRange(integers[4].data,
                    integers[4].dataOffset, integers[4].dataLen);
            primeValues[1] = ByteArrays.copyRange(integers[5].data,
                    integers[5].dataOffset, integers[5].dataLen);
            byte[][] primeExponents = new byte[primes][];
            primeExponents[0] = ByteArrays.copyRange(integers[6].data,
                    integers[6].dataOffset, integers[6].dataLen);
            primeExponents[1] = ByteArrays.copyRange(integers[7].data,
                    integers[7].dataOffset, integers[7].dataLen);
            // One coefficient fewer than primes: coeff for the first pair, then one per extra
            // entry.
            byte[][] coefficient = new byte[primes - 1][];
            coefficient[0] = ByteArrays.copyRange(integers[8].data,
                    integers[8].dataOffset, integers[8].dataLen);

            int index = 0;
            // i steps through the flattened triples while index counts entries. Extra primes and
            // exponents start at slot 2 because p and q fill slots 0 and 1; extra coefficients
            // start at slot 1 after coeff.
            for (int i = 0; i < multiPrimeIntegers.length; i += 3) {
                primeValues[2 + index] = ByteArrays.copyRange(
                        multiPrimeIntegers[i].data,
                        multiPrimeIntegers[i].dataOffset,
                        multiPrimeIntegers[i].dataLen);
                primeExponents[2 + index] = ByteArrays.copyRange(
                        multiPrimeIntegers[i + 1].data,
                        multiPrimeIntegers[i + 1].dataOffset,
                        multiPrimeIntegers[i + 1].dataLen);
                coefficient[1 + index] = ByteArrays.copyRange(
                        multiPrimeIntegers[i + 2].data,
                        multiPrimeIntegers[i + 2].dataOffset,
                        multiPrimeIntegers[i + 2].dataLen);
                index++;
            }
            byte[][] returnVal = new byte[][] { modulus, publicExponent,
                    privateExponent, version, };

            // Concatenation order fixes the layout: the scalars and count first, then primes,
            // exponents and coefficients as blocks rather than interleaved.
            returnVal = ByteArrays.concatArrays(returnVal, primeValues);
            returnVal = ByteArrays.concatArrays(returnVal, primeExponents);
            returnVal = ByteArrays.concatArrays(returnVal, coefficient);
            return returnVal;
        } else {
            // Two-prime form: eight arrays n, e, d, p, q, expP, expQ, coeff with no count slot.
            // The two layouts differ in length: 8 here, and 9 or more in the branch above, where 9
            // means the multi-prime element held no entries.
            byte[][] returnVal = new byte[][] {
                    ByteArrays.copyRange(integers[1].data,
                            integers[1].dataOffset, integers[1].dataLen),
                    ByteArrays.copyRange(integers[2].data,
                            integers[2].dataOffset, integers[2].dataLen),
                    ByteArrays.copyRange(integers[3].data,
                            integers[3].dataOffset, integers[3].dataLen),
                    ByteArrays.copyRange(integers[4].data,
                            integers[4].dataOffset, integers[4].dataLen),
                    ByteArrays.copyRange(integers[5].data,
                            integers[5].dataOffset, integers[5].dataLen),
                    ByteArrays.copyRange(integers[6].data,
                            integers[6].dataOffset, integers[6].dataLen),
                    ByteArrays.copyRange(integers[7].data,
                            integers[7].dataOffset, integers[7].dataLen),
                    ByteArrays.copyRange(integers[8].data,
                            integers[8].dataOffset, integers[8].dataLen), };
            return returnVal;
        }
    }

    /**
     * Builds SEQUENCE { INTEGER, INTEGER, INTEGER } as a CompositeContainer. With null data the
     * integers are empty, which gives the per-entry model that decodeMultiPrimeIntegers hands to
     * its OfContainer.
     */
    private static CompositeContainer buildMultiPrimeContainer(
            byte[][] privateKeyData, int offset, int increment)
            throws ASN_Exception {
        SequenceContainer keySequence = new SequenceContainer(0, true, 0);
        EndContainer end = new EndContainer();
        IntegerContainer[] key = new IntegerContainer[3];
        for (int i = 0; i < key.length; i++) {
            key[i] = new IntegerContainer(0, true, 0, null, 0, 0, true);
            if (privateKeyData != null) {
                key[i].addData(privateKeyData[offset], 0,
                        privateKeyData[offset].length, true, true);
                offset += increment;
                // Because of this decrement, the indices read are offset, offset+increment and
                // offset+2*increment-1. For example, offset 0 and increment 3 read entries 0, 3
                // and 5.
                if (i == 1) offset--;
            }
        }

        ASN1Container[] items = new ASN1Container[] { keySequence, key[0],
                key[1], key[2], end, };
        CompositeContainer other = new CompositeContainer(items);
        return other;
    }

    /**
     * Parses the captured multi-prime bytes as a sequence of three-integer entries and returns
     * their integers flattened, three per entry. An empty sequence yields an empty array.
     */
    private static IntegerContainer[] decodeMultiPrimeIntegers(byte[] data,
                                                               int dataOffset) throws InvalidAlgorithmParameterException
    {
        IntegerContainer[] returnval;
        int offset = 0;
        try {
            CompositeContainer model = buildMultiPrimeContainer(null, 0, 0);
            // The empty model is the template the OfContainer copies for each entry it finds in
            // the data.
            OfContainer oc = new OfContainer(0, true, 0, 12288, model);
            ASN1.berDecode(data, dataOffset, new ASN1Container[] { oc });

            // count entries produce 3 * count result slots. Two entries, for example, fill six
            // slots.
            int count = oc.getContainerCount();
            returnval = new IntegerContainer[3 * count];

            for (int index = 0; index < count; index++) {
                CompositeContainer curcont =
                        (CompositeContainer) oc.containerAt(index);

                ASN1Container[] contained = curcont.getContainers();

                // Each parsed entry must hold five containers (sequence start, three integers,
                // end), matching the model; any other shape is rejected.
                if (contained.length != 5)
                    throw new InvalidAlgorithmParameterException(
                            "MultiPrime BER encoding contained unexpected data.");

                // The results are stored entry by entry: each entry's prime, exponent and
                // coefficient in turn. With two entries, for example, the order is prime0, exp0,
                // coeff0, prime1, exp1, coeff1.
                returnval[3 * offset] = (IntegerContainer) contained[1];
                returnval[3 * offset + 1] = (IntegerContainer) contained[2];
                returnval[3 * offset + 2] =
                        (IntegerContainer) contained[3];

                offset++;
            }
        } catch (ClassCastException cce) {
            // A cast failure, meaning an entry not shaped like the model, and an ASN.1 parse
            // failure both end in this same message.
            throw new InvalidAlgorithmParameterException(
                    "MultiPrime BER encoding contained unexpected data.");
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "MultiPrime BER encoding contained unexpected data.");
        }

        return returnval;
    }

    /*
     * Interprets the BitStringContainer as a DH public key and returns a one
     * element array containing y.
     */
    public static byte[][] decodeDhPublicKey(BitStringContainer key)
            throws InvalidAlgorithmParameterException {
        // Reads the single INTEGER that encodeDhPublicKeyBytes writes as the bit string content.
        IntegerContainer ic = new IntegerContainer(0);
        ASN1Container[] items = new ASN1Container[] { ic, };

        try {
            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode DH Public Key from BER: ("
                            + e.getMessage() + ")");
        }

        byte[][] y = new byte[][] {
                ByteArrays.copyRange(ic.data, ic.dataOffset, ic.dataLen),
        };
        return y;
    }

    /*
     * Interprets the OctetStringContainer as a DH private key and returns a
     * one element array containing x.
     */
    private static byte[][] decodeDhPrivateKey(OctetStringContainer key)
            throws InvalidAlgorithmParameterException {
        // Reads the single INTEGER that encodeDhPrivateKeyBytes writes as the octet string
        // content.
        IntegerContainer ic = new IntegerContainer(0);
        ASN1Container[] items = new ASN1Container[] { ic, };

        try {
            ASN1.berDecode(key.data, key.dataOffset, items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException("Could not "
                    + "decode DH Private Key from BER: (" + e.getMessage()
                    + ")");
        }

        byte[][] x = new byte[][] {
                ByteArrays.copyRange(ic.data, ic.dataOffset, ic.dataLen),
        };
        return x;
    }

    /**
     * BER encode a DH public key (y)
     *
     * @param algName
     *            the algorithm the key is related to
     * @param y
     *            the byte array containing the public value
     * @param params
     *            the domain parameter values
     * @return The BER encoding of the key
     */
    public static byte[] encodeDhPublicKeyBytes(String algName,
                                                byte[] y, byte[][] params)
            throws InvalidAlgorithmParameterException {
        // Unlike the DSA and EC encoders, params are converted without a null check, so
        // encodeKeyParams decides how null params are handled.
        byte[] params_p = DomainParamsCodec.encodeKeyParams(params);
        byte[] der;
        try {
            IntegerContainer icy = new IntegerContainer(0, true, 0, y, 0,
                    y.length, true);

            der = ASN1.derEncode(new ASN1Container[] { icy });
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute DH public key BER: " + e.getMessage());
        }

        // algName is used as given, with no default. encodeDhPublicKey chooses between "DH" and
        // "X942DH" before calling this.
        return encodeAlgorithmPublicKey(algName, params_p, der);
    }

    /**
     * BER encode a DH private key (x)
     *
     * @param algName
     *            the algorithm the key is related to
     * @param x
     *            the byte array containing the private value
     * @param params
     *            the domain parameter values
     * @return The BER encoding of the key
     */
    public static byte[] encodeDhPrivateKeyBytes(String algName,
                                                 byte[] x, byte[][] params)
            throws InvalidAlgorithmParameterException {
        // Same parameter handling as the public key encoder, with no null check here.
        byte[] params_p = DomainParamsCodec.encodeKeyParams(params);
        byte[] der;
        try {
            IntegerContainer icx = new IntegerContainer(0, true, 0, x, 0,
                    x.length, true);

            der = ASN1.derEncode(new ASN1Container[] { icx });

        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute DH private key BER. (" + e.getMessage()
                            + ")");
        }

        // encodeParams false selects the private key OID selector for the DH or X942DH name.
        return encodeAlgorithmKey(algName, params_p, der, false);
    }

    /**
     * Parses SEQUENCE { INTEGER version, OCTET STRING, two further containers, end } and fills
     * only the caller's key container. decodePrivateKey uses neither the version, the further
     * containers nor the returned int. Any failure becomes InvalidAlgorithmParameterException,
     * which decodePrivateKey catches to fall back to the raw octets.
     */
    private static int decodeEcPrivateKeyOctets(byte[] data, int dataPos,
                                                OctetStringContainer key)
            throws InvalidAlgorithmParameterException {
        SequenceContainer seq = new SequenceContainer(0);
        IntegerContainer version = new IntegerContainer(0);
        EncodedContainer ec = new EncodedContainer(8462336);
        BitStringContainer publicKey = new BitStringContainer(10551297);
        EndContainer end = new EndContainer();
        ASN1Container[] items = new ASN1Container[] { seq, version, key, ec,
                publicKey, end, };

        try {
            return ASN1.berDecode(data, dataPos, items);
        } catch (ASN_Exception e1) {
            throw new InvalidAlgorithmParameterException(
                    "Could not decode key from BER. (" + e1.getMessage() + ")");
        }
    }

    /*
     * Decodes a BER encoded private key into the given containers; any
     * container passed as null is created here.
     */
    public static int decodePrivateKeyBer(byte[] data, int dataOffset,
                                          OIDContainer algorithmOid, EncodedContainer params,
                                          OctetStringContainer key, OfContainer multiPrime)
            throws InvalidAlgorithmParameterException {
        /*
         * Initialize various ASN structures used to parse the data
         */
        SequenceContainer seq = new SequenceContainer(0);
        // The outer sequence, algorithm sequence and version are matched but not returned; results
        // come out only through the caller's containers and the returned int.
        SequenceContainer alg = new SequenceContainer(0);
        EndContainer e = new EndContainer();
        IntegerContainer version = new IntegerContainer(0);

        // Local replacements for null arguments are dropped after parsing, so passing null means
        // that part is parsed but not reported. The OID container uses selector 3, as
        // decodeAlgorithmName does for private keys.
        OIDContainer alg2 = algorithmOid;
        if (alg2 == null)
            alg2 = new OIDContainer(0, 3);

        EncodedContainer params2 = params;
        if (params2 == null)
            params2 = new EncodedContainer(130816);

        OctetStringContainer key2 = key;
        if (key2 == null)
            key2 = new OctetStringContainer(0);

        try {
            // Inside the try because the OfContainer constructor can throw ASN_Exception, which
            // must turn into the same exception as a parse failure.
            if (multiPrime == null)
                multiPrime = new OfContainer(8454144, 12544,
                        new EncodedContainer(12288));

            /* Finally define our ASN structure for parsing out the data */
            ASN1Container[] items = new ASN1Container[] { seq, version, alg,
                    alg2, params2, e, key2, multiPrime, e, };
            // One EndContainer instance closes both the algorithm sequence and the outer sequence.
            // The key octet string and the multiPrime container sit between the two closes, after
            // the algorithm identifier.
            return ASN1.berDecode(data, dataOffset, items);
        } catch (ASN_Exception e1) {
            throw new InvalidAlgorithmParameterException("Could not "
                    + "decode key from BER. (" + e1.getMessage() + " )");
        }
    }

    /**
     * Public key counterpart of decodePrivateKeyBer: SEQUENCE { SEQUENCE { OID, params }, BIT
     * STRING } with no version. It fills the caller's containers and replaces null ones with local
     * containers whose results are dropped. The OID container uses the public selector 4.
     */
    public static int decodePublicKeyBer(byte[] data, int dataOffset,
                                         OIDContainer algorithmOid, EncodedContainer params,
                                         BitStringContainer key) throws InvalidAlgorithmParameterException {
        SequenceContainer seq = new SequenceContainer(0);
        SequenceContainer alg = new SequenceContainer(0);
        EndContainer e = new EndContainer();

        OIDContainer alg2 = algorithmOid;
        if (alg2 == null)
            alg2 = new OIDContainer(0, 4);

        EncodedContainer params2 = params;
        if (params2 == null)
            params2 = new EncodedContainer(130816);

        BitStringContainer key2 = key;
        if (key2 == null)
            key2 = new BitStringContainer(0);

        // As in the private key parser, one EndContainer closes both the algorithm sequence and
        // the outer sequence.
        ASN1Container[] items = new ASN1Container[] { seq, alg, alg2,
                params2, e, key2, e, };
        try {
            return ASN1.berDecode(data, dataOffset, items);
        } catch (ASN_Exception e1) {
            throw new InvalidAlgorithmParameterException("Could not "
                    + "decode key from BER. (" + e1.getMessage() + " )");
        }
    }

    /**
     * Wraps the whole of der with no public key field. encodeParams picks the OID selector, 4 when
     * true and 3 when false.
     */
    public static byte[] encodeAlgorithmKey(String algName,
                                            byte[] params, byte[] der, boolean encodeParams)
            throws InvalidAlgorithmParameterException {
        return encodeAlgorithmKeyFull(algName, params, der, 0, der.length,
                encodeParams, null);
    }

    /**
     * Writes SEQUENCE { INTEGER 0, SEQUENCE { OID, params }, OCTET STRING, optional pubKey } and
     * returns the DER bytes. The octet string takes only der[offset, offset+length), so a caller
     * can wrap part of a larger buffer.
     */
    public static byte[] encodeAlgorithmKeyFull(String algName, byte[] params,
                                                byte[] der, int offset, int length, boolean encodeParams,
                                                byte[] pubKey) throws InvalidAlgorithmParameterException {
        byte[] returnVal;
        try {
            ASN1Container[] items;
            SequenceContainer keySequence =
                    new SequenceContainer(0, true, 0);
            SequenceContainer item2 =
                    new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();
            // The outer version is always 0, separate from any version inside der, such as the 1
            // in the EC structure.
            IntegerContainer version =
                    new IntegerContainer(0, true, 0, 0);
            OIDContainer alg;
            if (encodeParams)
                alg =
                        new OIDContainer(0, true, 0,
                                algName, 4);
            else
                alg =
                        new OIDContainer(0, true, 0,
                                algName, 3);

            // Null params marks the parameter container absent and leaves pll at 0, so nothing
            // follows the OID in the identifier.
            boolean paramsGiven = true;
            int pll = 0;
            if (params != null)
                pll = params.length;
            else
                paramsGiven = false;

            // params are inserted as already encoded bytes, not re-encoded, so they must be a
            // complete encoding produced by one of the DomainParamsCodec methods.
            EncodedContainer param =
                    new EncodedContainer(77824,
                            paramsGiven, 5, params, 0, pll);

            OctetStringContainer keyContainer =
                    new OctetStringContainer(0, true, 0, der, offset,
                            length);

            // The public key container is present only when pubKey is non-null; encodeAlgorithmKey
            // always passes null, so it never writes one.
            EncodedContainer pck = new EncodedContainer(8462336, pubKey != null,
                            0, pubKey, 0, pubKey == null ? 0 : pubKey.length);

            items =
                    new ASN1Container[] { keySequence, version, item2,
                            alg, param, end, keyContainer, pck, end, };
            returnVal = ASN1.derEncode(items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not compute private key DER. (" + e.getMessage()
                            + ")");
        }
        return returnVal;
    }

    /**
     * Writes SEQUENCE { SEQUENCE { OID, params }, BIT STRING der } with no version field. The OID
     * is always looked up with the public selector 4.
     */
    private static byte[] encodeAlgorithmPublicKey(String algName,
                                                   byte[] params, byte[] der)
            throws InvalidAlgorithmParameterException {
        byte[] returnVal;
        try {
            SequenceContainer keySequence =
                    new SequenceContainer(0, true, 0);
            SequenceContainer item2 =
                    new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();
            OIDContainer alg =
                    new OIDContainer(0, true, 0, algName, 4);

            int pll = 0;
            boolean paramsGiven = true;
            if (params == null)
                paramsGiven = false;
            else
                pll = params.length;

            EncodedContainer param =
                    new EncodedContainer(77824,
                            paramsGiven, 5, params, 0, pll);

            // The bit length der.length * 8 declares every bit of the last byte as used. For
            // example, a 270-byte inner encoding is declared as 2160 bits.
            BitStringContainer keyContainer =
                    new BitStringContainer(0, true, 0, der, 0,
                            der.length, (der.length) * 8, false);

            ASN1Container[] items =
                    new ASN1Container[] { keySequence, item2, alg,
                            param, end, keyContainer, end, };
            returnVal = ASN1.derEncode(items);
        } catch (ASN_Exception e) {
            throw new InvalidAlgorithmParameterException(
                    "Could not DER encode the public key. (" + e.getMessage()
                            + ")");
        }
        return returnVal;
    }

    /**
     * DER encode a DSA private key.
     *
     * @param algName
     *             The canonical algorithm name
     * @param key
     *             The DSAPrivateKey to encode.
     * @return The DER encoding of the key, or null if the key has no
     *         private value.
     */
    public static byte[] encodeDsaPrivateKey(String algName, DSAPrivateKey key) {
        // A key without x returns null before its parameters are read, so callers must handle null
        // as well as exceptions.
        BigNum x = key.getX();
        if (null == x)
            return null;

        byte[][] params = null;
        // Key parameters are turned into byte arrays under the name "DSA" even when algName
        // differs. Null parameters leave the identifier without them.
        if (null != key.getParams())
            params = DomainParamCodec.encodeParams("DSA", key.getParams());

        // x goes in as its octet string. A non-null algName therefore selects the bare INTEGER
        // form in encodeDsaPrivateKeyBytes.
        return encodeDsaPrivateKeyBytes(algName, x.toOctetString(), params);
    }

    /**
     * DER encode a DSA public key (y,p,q,g)
     *
     * @param key
     *             a DSAPublicKey
     * @return The DER encoding of the key
     */
    public static byte[] encodeDsaPublicKey(DSAPublicKey key) {
        // Passing null makes the OID default to "DSA".
        return encodeDsaPublicKey(null, key);
    }

    /**
     * DER encode a DSA public key (y,p,q,g)
     *
     * @param algName
     *             The canonical algorithm name
     * @param key
     *             a DSAPublicKey
     * @return The DER encoding of the key
     */
    public static byte[] encodeDsaPublicKey(String algName, DSAPublicKey key) {

        // Same parameter rule as the private key encoder: the conversion uses "DSA", and null
        // parameters are allowed.
        byte[][] params = null;
        if (null != key.getParams())
            params = DomainParamCodec.encodeParams("DSA", key.getParams());

        return encodeDsaPublicKeyBytes(algName, key.getY().toOctetString(),
                params);
    }

    /**
     * DER encode a DH public key (y)
     *
     * @param key
     *             the DHPublicKey to encode
     * @return The DER encoding of the key
     */
    public static byte[] encodeDhPublicKey(DHPublicKey key) {
        // Starts as "DH" and switches to "X942DH" only when the parameters are a DHParams instance
        // with a non-null Q. DHParams without Q, or any other PQGParams type, stay "DH".
        String algName = "DH";
        byte[][] dhparams = null;
        if (null != key.getParams()) {

            PQGParams p = key.getParams();
            if (p instanceof DHParams && p.getQ() != null)
                algName = "X942DH";

            // The chosen name is passed both to the parameter encoder and, below, to the
            // identifier, so the two always agree.
            dhparams = DomainParamCodec.encodeParams(algName, p);
        }

        return encodeDhPublicKeyBytes(algName, key.getY().toOctetString(),
                dhparams);
    }

    /**
     * DER encode a DH private key (x)
     *
     * @param key
     *             the DHPrivateKey to encode
     * @return The DER encoding of the key
     */
    public static byte[] encodeDhPrivateKey(DHPrivateKey key) {

        // Same name choice as encodeDhPublicKey: "X942DH" only for DHParams with a Q value,
        // otherwise "DH".
        String algName = "DH";
        byte[][] dhparams = null;
        if (null != key.getParams()) {

            PQGParams p = key.getParams();
            if (p instanceof DHParams && p.getQ() != null)
                algName = "X942DH";

            dhparams = DomainParamCodec.encodeParams(algName, p);
        }
        return encodeDhPrivateKeyBytes(algName, key.getX().toOctetString(),
                dhparams);
    }

    /**
     * DER encode an ECC private key
     *
     * @param key
     *             the ECPrivateKey to encode
     * @return The DER encoding of the key
     */
    public static byte[] encodeEcPrivateKey(ECPrivateKey key) {
        // Null algName never contains "RSA", so this overload always produces the structured EC
        // form, never ECRSA.
        return encodeEcPrivateKey(null, key);
    }

    /**
     * DER encode an ECC private key
     *
     * @param algName
     *             The canonical algorithm name
     * @param key
     *             the ECPrivateKey to encode
     * @return The DER encoding of the key
     */
    public static byte[] encodeEcPrivateKey(String algName, ECPrivateKey key) {
        byte[][] domainParams = null;
        if (key.getParams() != null) {
            // A named curve becomes a single array of the name's bytes from String.getBytes(),
            // which uses the platform default charset. An unnamed curve has its explicit
            // parameters encoded under "ECParametersExtended".
            String curveName = key.getParams().getCurveName();
            if (curveName == null) {
                domainParams = DomainParamCodec.encodeParams(
                        "ECParametersExtended", key.getParams());
            } else {
                domainParams = new byte[][] {
                        curveName.getBytes(),
                };
            }
        }

        // d is passed as its octet string; algName decides between the ECRSA form and the
        // structured EC form.
        return encodeEcPrivateKeyBytes(algName, key.getD().toOctetString(),
                domainParams);
    }

    /**
     * DER encode an ECC public key
     *
     * @param key
     *             the ECPublicKey to encode
     * @return The DER encoding of the key
     */
    public static byte[] encodeEcPublicKey(ECPublicKey key) {
        byte[][] domainParams = null;
        if (key.getParams() != null) {
            // Same choice as the private key encoder: curve name bytes when named, explicit
            // parameters otherwise.
            String curveName = key.getParams().getCurveName();
            if (curveName == null) {
                domainParams = DomainParamCodec.encodeParams(
                        "ECParametersExtended", key.getParams());
            } else {
                domainParams = new byte[][] {
                        curveName.getBytes(),
                };
            }
        }

        // The point's own encoding becomes the bit string content without further wrapping.
        return encodeEcPublicKeyPoint(key.getPublicPoint().getEncoded(),
                domainParams);
    }

    /**
     * BER encode an RSA public key
     *
     * @param key
     *             the RSAPublicKey to encode
     * @return The BER encoding of the key
     */
    public static byte[] encodeRsaPublicKey(RSAPublicKey key) {
        // n must come before e, as encodeRsaPublicKeyParts expects. Its
        // InvalidAlgorithmParameterException passes through without a throws clause here, so that
        // exception is unchecked in this library.
        return encodeRsaPublicKeyParts(new byte[][] {
                key.getN().toOctetString(), key.getE().toOctetString(),
        });
    }

    /**
     * BER encode an RSA private key
     *
     * @param key
     *             the RSAPrivateKey to encode.
     * @return The BER encoding of the key, or an empty array if the key has
     *         no CRT information.
     */
    public static byte[] encodeRsaPrivateKey(RSAPrivateKey key) {
        // A key without CRT values yields an empty array, not null or an exception, so callers
        // must test the length.
        if (!key.hasCRTInfo())
            return new byte[0];
        try {
            // Starts absent, so two-prime keys write nothing after coeff, matching the else branch
            // of decodeRsaPrivateKey.
            EncodedContainer multiPrime = new EncodedContainer(
                    77824, false, 0, null, 0, 0);
            if (key.isMultiprime()) {
                // Exactly one entry is written, built from the first three values returned by
                // getOtherMultiPrimeInfo.
                BigNum[] otherPrime = key.getOtherMultiPrimeInfo();
                byte[][] privateKeyData = new byte[][] {
                        otherPrime[0].toOctetString(),
                        otherPrime[1].toOctetString(),
                        otherPrime[2].toOctetString(), };
                ASN1Container[] items = new ASN1Container[] {
                        new SequenceContainer(0, true, 0),
                        new IntegerContainer(0, true, 0, privateKeyData[0], 0,
                                privateKeyData[0].length, true),
                        new IntegerContainer(0, true, 0, privateKeyData[1], 0,
                                privateKeyData[1].length, true),
                        new IntegerContainer(0, true, 0, privateKeyData[2], 0,
                                privateKeyData[2].length, true),
                        new EndContainer() };
                CompositeContainer other = new CompositeContainer(items);
                // The same composite serves as the OfContainer's model and as its single added
                // entry.
                OfContainer oc = new OfContainer(0, true, 0, 12288, other);
                oc.addContainer(other);
                byte[] temp =
                        ASN1.derEncode(new ASN1Container[] { oc });
                // The encoded entry sequence is added as pre-encoded bytes, so it follows coeff as
                // is. decodeRsaPrivateKey reads it back through its multiPrime EncodedContainer.
                multiPrime.addData(temp, 0, temp.length, true, true);
            }

            byte[] modulus = key.getN().toOctetString();
            byte[] publicExponent = key.getE().toOctetString();
            byte[] privateExponent = key.getD().toOctetString();
            byte[] p = key.getP().toOctetString();
            byte[] q = key.getQ().toOctetString();
            byte[] expP = key.getExpP().toOctetString();
            byte[] expQ = key.getExpQ().toOctetString();
            byte[] coeff = key.getCoeff().toOctetString();

            // Field order is version, n, e, d, p, q, expP, expQ, coeff, then the optional
            // multi-prime element, matching the integers array in decodeRsaPrivateKey. The version
            // comes from a one-byte zero array, so it is INTEGER 0 even for multi-prime keys; the
            // decoder counts primes from the entries instead.
            byte[] der =
                    ASN1.derEncode(new ASN1Container[] {
                            new SequenceContainer(0, true, 0),
                            new IntegerContainer(0, true, 0, new byte[1
                                    ], 0, 1, true),
                            new IntegerContainer(0, true, 0, modulus, 0,
                                    modulus.length, true),
                            new IntegerContainer(0, true, 0,
                                    publicExponent, 0,
                                    publicExponent.length, true),
                            new IntegerContainer(0, true, 0,
                                    privateExponent, 0,
                                    privateExponent.length, true),
                            new IntegerContainer(0, true, 0, p, 0,
                                    p.length, true),
                            new IntegerContainer(0, true, 0, q, 0,
                                    q.length, true),
                            new IntegerContainer(0, true, 0, expP, 0,
                                    expP.length, true),
                            new IntegerContainer(0, true, 0, expQ, 0,
                                    expQ.length, true),
                            new IntegerContainer(0, true, 0, coeff, 0,
                                    coeff.length, true), multiPrime,
                            new EndContainer() });

            // RSA private keys carry no parameters, and encodeParams false selects the private OID
            // selector.
            return encodeAlgorithmKey("RSA", null, der, false);
        } catch (ASN_Exception e) {
            // Only ASN_Exception is converted here. Exceptions from the inner encodeAlgorithmKey
            // call are already InvalidAlgorithmParameterException and pass straight through.
            throw new InvalidAlgorithmParameterException(
                    "Could not BER encode: " + e.getMessage());
        }
    }

    // One name for the typed encoders above, as the JCA key classes call them.
    public static byte[] encode(RSAPublicKey key) { return encodeRsaPublicKey(key); }
    /**
     * Returns an empty array when the key has no CRT values, like the method it delegates to.
     */
    public static byte[] encode(RSAPrivateKey key) { return encodeRsaPrivateKey(key); }
    public static byte[] encode(DHPublicKey key) { return encodeDhPublicKey(key); }
    public static byte[] encode(DHPrivateKey key) { return encodeDhPrivateKey(key); }
    public static byte[] encode(ECPublicKey key) { return encodeEcPublicKey(key); }
    /**
     * For EC private keys the name matters: a name containing "RSA" selects the ECRSA form with
     * the raw value, while null or any other name gives the structured EC form.
     */
    public static byte[] encode(String algName, ECPrivateKey key) { return encodeEcPrivateKey(algName, key); }
    /**
     * For DSA, a non-null name replaces "DSA" as the OID name. For private keys it also switches
     * the inner form from SEQUENCE { INTEGER } to a bare INTEGER.
     */
    public static byte[] encode(String algName, DSAPublicKey key) { return encodeDsaPublicKey(algName, key); }
    public static byte[] encode(String algName, DSAPrivateKey key) { return encodeDsaPrivateKey(algName, key); }
}
