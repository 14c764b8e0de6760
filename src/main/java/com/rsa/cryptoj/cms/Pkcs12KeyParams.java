package com.rsa.cryptoj.cms;

final class Pkcs12KeyParams implements PbeParameters
{
    private Pbkdf2KeyParams _params;
    /**
     * A value of -1 means the key length was absent from the encoding. It always stays -1 for the
     * salt, count and IV constructor.
     */
    private int _keyLength = -1;
    private String _prfName = PBKDF2_ALGORITHM;    
    private final byte[] _iv;
    private String _cipherName = CIPHER_DES_EDE_CBC;

       
    /**
     * Builds an encryption PBE scheme parameter set from the specified ASN.1
     * encoded parameter block.
     *
     * @param asn1ParamBytes Byte block containing the raw PBE scheme
     *                       parameters as an ASN.1 code block.
     */
    Pkcs12KeyParams(byte[] asn1ParamBytes)
    {
        super();
        // The PBKDF2 parameters are read from the parameters of the keyDerivationFunc algorithm
        // identifier. The IV and cipher name are read from the encryptionScheme.
        DerValue paramsDer = Asn1Codec.decode("PBES2-params", asn1ParamBytes, 0);  
        DerValue keyDerFunc = paramsDer.getNamedElement("keyDerivationFunc");

        AlgorithmIdentifier keyDerFuncAlg = new AlgorithmIdentifier(keyDerFunc);
        DerValue pbkdf2ParamsDer = Asn1Codec.decode("PBKDF2-Params", keyDerFuncAlg.getParameterBytes(), 0);

        // Now get the key derivation params

        _params = new Pbkdf2KeyParams(pbkdf2ParamsDer, "iterationCount");

        // keyLength is optional. It is read only when present, in octets (RFC 8018), and kept
        // in bits as the key derivation takes it.
        IntegerValue keyLengthDer = (IntegerValue) pbkdf2ParamsDer.getNamedElement("keyLength");
        if (keyLengthDer != null)
        {
            _keyLength = keyLengthDer.toInt() * 8;
        }

        DerValue keyDerFuncPrf = pbkdf2ParamsDer.getNamedElement("prf");
        if (keyDerFuncPrf != null)
        {
            AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(keyDerFuncPrf);
            String operationName = prfAlgId.getName();
            // The PRF name is replaced only when a prf element is present. Names toPrfName does
            // not recognise fall back to PBKDF2_ALGORITHM.
            _prfName = toPrfName(operationName);
        }

        // Now for the encryption scheme: we want the IV and the
        // algorithm name.

        DerValue keyEncFunc = paramsDer.getNamedElement("encryptionScheme");

        AlgorithmIdentifier keyEncFuncAlg = new AlgorithmIdentifier(keyEncFunc);
        // The IV is the decoded parameter block of the encryption scheme. The array is returned by
        // getIv without a copy.
        Asn1Digest intermediateValue = (Asn1Digest) Asn1Codec.decode(Asn1DigestType.TYPE,keyEncFuncAlg.getParameterBytes(), 0);
        _iv = intermediateValue.getBytes();
        // The parsed cipher name always replaces the CIPHER_DES_EDE_CBC default.
        _cipherName = keyEncFuncAlg.getName();

    }

    /**
     * Builds a PBE encryption algorithm parameter block for
     * the specified salt, iteration count, and IV.
     *
     * @param salt      The salt for the derivation PRF.
     * @param iCount    The iteration count.
     * @param encIV The IV for the encryption cipher.
     */
    Pkcs12KeyParams(byte[] salt, int iCount, byte[] encIV)
    {
        super();
        _params = new Pbkdf2KeyParams(salt, iCount);
        // The salt, count and IV constructor keeps the default PRF and cipher names, and a key
        // length of -1. The IV is stored as given.
        _iv = encIV;
    }

    /**
     * Returns the salt.
     *
     * @return The salt.
     */
    public byte[] getSalt()
    {
        return _params.getSalt();
    }

    /**
     * Returns the iteration count within this parameter set.
     *
     * @return The iteration count within this parameter set.
     */
    public int getIterationCount()
    {
        return _params.getIterationCount();
    }

    /**
     * Returns the IV.
     *
     * @return The IV.
     */
    public byte[] getIv()
    {
        return _iv;
    }

    /**
     * Returns the key length present in the PBE parameters, or -1 if absent.
     *
     * @return The key length present in the PBE parameters, or -1 if absent.
     */
    public int getKeyLength()
    {
        return _keyLength;
    }

    /**
     * Returns the name of the digest used in the PRF within this context.
     *
     * @return The name of the digest used in the PRF within this context.
     */
    public String getPrf()
    {
        return _prfName;
    }

    public String getCipherName()
    {
        return _cipherName;
    }

    private String toPrfName(String prfAlgoName)
    {

        // Names are compared without regard to case.
        if (prfAlgoName.equalsIgnoreCase("HMACSHA256"))
        {
            return "PBKDF2WithSHA256";
        }
        else if (prfAlgoName.equalsIgnoreCase("HMACSHA224"))
        {
            return "PBKDF2WithSHA224";
        }
        else if (prfAlgoName.equalsIgnoreCase("HMACSHA384"))
        {
            return "PBKDF2WithSHA384";
        }
        else if (prfAlgoName.equalsIgnoreCase("HMACSHA512"))
        {
            return "PBKDF2WithSHA512";
        }
        return PBKDF2_ALGORITHM;
    }


    /**
     * Builds a PBES2 algorithm identifier using the specified
     * salt, iteration count, and IV.
     *
     * @param salt      The salt for deriving the encryption key.
     * @param iCount    The iteration count.
     * @param iv        The IV for the encryption cipher.
     * @return The PBES2 algorithm identifier using the specified
     *         salt, iteration count, and IV.
     */
    public static DerValue buildAlgorithmIdentifier(byte[] salt, int iCount, byte[] iv)
    {
        // The outer identifier wraps the PBES2 parameters: a key derivation identifier carrying
        // the salt and iteration count, followed by an encryption scheme identifier carrying the
        // IV. This mirrors what the parsing constructor reads back. The two trailing PBKDF2 fields
        // are passed as null.
        DerValue result = Asn1Codec.encode("AlgorithmIdentifier", new Object[]
                {
                    Oid.pbes2.getValue(), Asn1Codec.encode("PBES2-params", new Object[]
                    {
                        Asn1Codec.encode("AlgorithmIdentifier",new Object[]
                        {
                            Oid.pbkdf2.getValue(), Asn1Codec.encode("PBKDF2-Params", new Object[]
                            {
                                new Asn1Digest(salt),
                                iCount,
                                null,
                                null
                            })
                        }),
                        Asn1Codec.encode("AlgorithmIdentifier",new Object[]
                        {
                            Oid.desEde3Cbc.getValue(), Asn1Codec.encode(Asn1DigestType.TYPE,iv)
                        })
                    })
                });
        return result;
    }

    public static DerValue encodeParams(byte[] salt, int iCount, byte[] iv) { return buildAlgorithmIdentifier(salt, iCount, iv); }

}
