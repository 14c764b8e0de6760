/*
 * Maps symmetric cipher names and object identifiers to CipherSpec descriptions, and converts
 * cipher parameters between AlgorithmParameterSpec objects and their encoded form. Four lookup
 * tables are built once when the class loads and are only read afterwards. findAlgorithm and
 * findAlgorithmByName return the shared CipherSpec constants from these tables. Each CipherSpec
 * hands parameter work to its ParamSpecType: newParameterSpec makes random parameters,
 * specFromValue and specFromEncoding rebuild them from raw or encoded bytes, and
 * encodeAlgorithmIdentifier goes the other way through buildParams. Because the constants are
 * shared, setKeySize and setMode calls on them are seen by every later caller.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * <p>A helper class that provides various services related to symmetric ciphers or symmetric cipher
 * modes. The symmetric algorithms that this helper supports are currently:</p>
 *
 * <p>AES, CBC, GCM and CCM modes.<br>
 * Triple-DES Keying, CBC mode.<br>
 * Single-DES, CBC mode.<br>
 * RC2, CBC mode.<br>
 * </p>
 *
 * <p>The operations that this object performs include:</p>
 *
 * <p>Various encoding operations, such as of the ASN.1 structures representing cipher algorithm
 * identifiers and initial vectors.</p>
 *
 * <p>Generating random cipher parameters.</p>
 *
 * <p>Translating encoded cipher parameters into cipher parameter specs.</p>
 */
public class CipherSpecs
{
    /**
     * Full transformation strings; they also serve as key prefixes in ALGORITHM_BY_NAME, where the
     * key size is appended to them.
     */
    private static final String RC2_CBC_TRANSFORM = "RC2/CBC/PKCS5Padding";

    private static final String DES_CBC_TRANSFORM = "DES/CBC/PKCS5Padding";

    private static final String DESEDE_CBC_TRANSFORM = "DESede/CBC/PKCS5Padding";

    private static final String AES_CBC_TRANSFORM = "AES/CBC/PKCS5Padding";

    private static final String AES_GCM_TRANSFORM = "AES/GCM/NoPadding";

    private static final String AES_CCM_TRANSFORM = "AES/CCM/NoPadding";

    private static final String RC2_ALG = "RC2";

    private static final String DES_ALG = "DES";

    private static final String DESEDE_ALG = "DESede";

    private static final String AES_ALG = "AES";

    private static final String NO_PADDING = "NoPadding";

    private static final String PKCS5_PADDING = "PKCS5Padding";

    private static final String CBC_MODE = "CBC";

    private static final String GCM_MODE = "GCM";

    private static final String CCM_MODE = "CCM";


    /**
     * Each parts array lists algorithm, mode and padding in that order; CipherSpec keeps a copy,
     * and setMode overwrites the middle entry of that copy.
     */
    private static final String[] RC2_MODE_PARTS = new String[] {
        RC2_ALG, CBC_MODE, PKCS5_PADDING
    };

    private static final String[] DES_MODE_PARTS = new String[] {
        DES_ALG, CBC_MODE, PKCS5_PADDING
    };

    private static final String[] DESEDE_MODE_PARTS = new String[] {
        DESEDE_ALG, CBC_MODE, PKCS5_PADDING
    };

    private static final String[] AES_CBC_PARTS = new String[] {
        AES_ALG, CBC_MODE, PKCS5_PADDING
    };

    private static final String[] AES_GCM_PARTS = new String[] {
        AES_ALG, GCM_MODE, NO_PADDING
    };

    private static final String[] AES_CCM_PARTS = new String[] {
        AES_ALG, CCM_MODE, NO_PADDING
    };


    /**
     * Message for any failure while decoding RC2 parameters in fromEncodedSpec.
     */
    private static final String RC2_PARAM_ERROR = "Invalid RC2 parameters";

    /**
     * A specification for a symmetric cipher. The key size can only be
     * changed for RC2.
     */
    public static class CipherSpec
    {
        /**
         * Key sizes here and below are in bits and block sizes in bytes: AES blocks are 16 bytes,
         * while DES, DESede and RC2 blocks are 8.
         */
        public final static CipherSpec AES128_CBC =
            new CipherSpec(
                AES_ALG, AES_CBC_PARTS, 128, 16, ParamSpecType.IV_PARAM_SPEC,
                Oid.aes128Cbc);

        public final static CipherSpec AES192_CBC    =
            new CipherSpec(
                AES_ALG, AES_CBC_PARTS, 192, 16, ParamSpecType.IV_PARAM_SPEC,
                Oid.aes192Cbc);

        public final static CipherSpec AES256_CBC    =
            new CipherSpec(
                AES_ALG, AES_CBC_PARTS, 256, 16, ParamSpecType.IV_PARAM_SPEC,
                Oid.aes256Cbc);


        public final static CipherSpec AES128_GCM =
            new CipherSpec(
                AES_ALG, AES_GCM_PARTS, 128, 16, ParamSpecType.AES_GCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes128Gcm);

        public final static CipherSpec AES192_GCM    =
            new CipherSpec(
                AES_ALG, AES_GCM_PARTS, 192, 16, ParamSpecType.AES_GCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes192Gcm);

        public final static CipherSpec AES256_GCM    =
            new CipherSpec(
                AES_ALG, AES_GCM_PARTS, 256, 16, ParamSpecType.AES_GCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes256Gcm);


        public final static CipherSpec AES128_CCM =
            new CipherSpec(
                AES_ALG, AES_CCM_PARTS, 128, 16, ParamSpecType.AES_CCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes128Ccm);

        public final static CipherSpec AES192_CCM    =
            new CipherSpec(
                AES_ALG, AES_CCM_PARTS, 192, 16, ParamSpecType.AES_CCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes192Ccm);

        public final static CipherSpec AES256_CCM    =
            new CipherSpec(
                AES_ALG, AES_CCM_PARTS, 256, 16, ParamSpecType.AES_CCM_NOPAD_IV_PARAM_SPEC,
                Oid.aes256Ccm);


        /**
         * The only constant whose key size can change; findAlgorithmByName sets the size on this
         * shared instance, so the last size set stays in place for later callers.
         */
        public final static CipherSpec RC2_CBC =
            new CipherSpec(
                RC2_ALG, RC2_MODE_PARTS, 128, 8, ParamSpecType.RC2_CBC_PKCS5_PARAM_SPEC,
                Oid.rc2Alg);

        public final static CipherSpec DES_CBC =
            new CipherSpec(
                DES_ALG, DES_MODE_PARTS, 64, 8, ParamSpecType.IV_PARAM_SPEC,
                Oid.desCbc);

        public final static CipherSpec DESEDE192_CBC =
            new CipherSpec(
                DESEDE_ALG, DESEDE_MODE_PARTS, 192, 8, ParamSpecType.IV_PARAM_SPEC,
                Oid.desEde3Cbc);

        /**
         * Shares its OID with DESEDE192_CBC, so it is reached only by name with key size 128; an
         * OID lookup returns the 192-bit spec instead.
         */
        public final static CipherSpec DESEDE128_CBC =
            new CipherSpec(
                DESEDE_ALG, DESEDE_MODE_PARTS, 128, 8, ParamSpecType.IV_PARAM_SPEC,
                Oid.desEde3Cbc);


        /**
         * Block size in bytes; newParameterSpec appends it to the caller's values.
         */
        private final int blockSize;

        /**
         * Not final because setKeySize may change it, which is allowed only for the RC2 spec.
         */
        private int keySize;

        private final String algName;

        private final Oid oid;

        /**
         * May be null when built through the public constructor, in which case the three spec
         * methods return null.
         */
        private final ParamSpecType paramSpecType;

        private final String[] paramNames;


        public CipherSpec(
            String algName, String[] paramNames, int keySize, int blockSize, ParamSpecType type,
            Oid oid)
        {
            this.algName = algName;

            // Cloned so that setMode on this spec cannot alter the parts arrays, which several
            // constants pass in and share.
            this.paramNames = paramNames.clone();

            this.keySize = keySize;

            this.blockSize = blockSize;

            paramSpecType = type;

            this.oid = oid;
        }

        public int getKeySize()
        {
            return keySize;
        }

        public String getAlgName()
        {
            return algName;
        }

        /**
         * Returns the internal array itself, so a later setMode is visible through a reference
         * obtained earlier.
         */
        public String[] getParamNames()
        {
            return paramNames;
        }

        public int getBlockSize()
        {
            return blockSize;
        }

        /**
         * Copies the caller's values and appends the block size as a last element before
         * delegating, so the ParamSpecType sees one more entry than was passed. For AES-CBC with
         * params {-1}, specParams becomes {-1, 16}, and IV_PARAM_SPEC reads index 1 to make a
         * 16-byte random IV.
         */
        public AlgorithmParameterSpec newParameterSpec(int[] params, SecureRandom rand)
        {
            if (paramSpecType != null)
            {
                int[] specParams = new int[params.length + 1];

                for (int i = 0; i != params.length; i++)
                {
                    specParams[i] = params[i];
                }

                specParams[params.length] = blockSize;

                return paramSpecType.newRandomSpec(specParams, rand);
            }

            return null;
        }

        /**
         * v is used only by the RC2 type, where it is the effective key bits; the IV type ignores
         * it, and the GCM and CCM types throw.
         */
        public AlgorithmParameterSpec specFromValue(int v, byte[] params)
        {
            if (paramSpecType != null)
            {
                return paramSpecType.fromRawSpec(v, params);
            }

            return null;
        }

        public Oid getOid()
        {
            return oid;
        }

        /**
         * Index 1 of this spec's own parts copy holds the mode. On a shared constant, this changes
         * the mode for every user of that constant.
         */
        public void setMode(String mode)
        {
            paramNames[1] = mode;
        }

        public AlgorithmParameterSpec specFromEncoding(int[] params, byte[] spec)
        {
            if (paramSpecType != null)
            {
                return paramSpecType.fromEncodedSpec(params, spec);
            }

            return null;
        }

        public void setKeySize(int s)
            throws CMSException
        {
            // Compared by reference, so only a spec built with the exact Oid.rc2Alg instance
            // accepts a new size.
            if (oid == Oid.rc2Alg)
            {
                // Zero means unspecified and restores the default of 128. Other values must lie
                // from 40 to 1024 inclusive, so 40 and 1024 are accepted, while 39 is rejected and
                // the current size is left unchanged.
                if (s == 0)
                {
                    keySize = 128;
                }
                else if (s < 40 || s > 1024)
                {
                    throw new CMSException("invalid key length");
                }
                else
                {
                    keySize = s;
                }
            }
            else
            {
                throw new CMSException(
                    "cannot set key size for fixed key size algorithm");
            }
        }
    }


    /**
     * Keys are the transformation string followed by the key size in decimal, matching the lookup
     * in findAlgorithmByName. The suffix 0 stands for an unspecified size and selects AES-128,
     * DESede-192 or DES.
     */
    private static Map<String, CipherSpec> buildAlgorithmByName()
    {
        Map<String, CipherSpec> algorithmByName = new HashMap<String, CipherSpec>();

        algorithmByName.put(AES_CBC_TRANSFORM + "0", CipherSpec.AES128_CBC);
        algorithmByName.put(AES_CBC_TRANSFORM + "128", CipherSpec.AES128_CBC);
        algorithmByName.put(AES_CBC_TRANSFORM + "192", CipherSpec.AES192_CBC);
        algorithmByName.put(AES_CBC_TRANSFORM + "256", CipherSpec.AES256_CBC);

        algorithmByName.put(AES_GCM_TRANSFORM + "0", CipherSpec.AES128_GCM);
        algorithmByName.put(AES_GCM_TRANSFORM + "128", CipherSpec.AES128_GCM);
        algorithmByName.put(AES_GCM_TRANSFORM + "192", CipherSpec.AES192_GCM);
        algorithmByName.put(AES_GCM_TRANSFORM + "256", CipherSpec.AES256_GCM);

        algorithmByName.put(AES_CCM_TRANSFORM + "0", CipherSpec.AES128_CCM);
        algorithmByName.put(AES_CCM_TRANSFORM + "128", CipherSpec.AES128_CCM);
        algorithmByName.put(AES_CCM_TRANSFORM + "192", CipherSpec.AES192_CCM);
        algorithmByName.put(AES_CCM_TRANSFORM + "256", CipherSpec.AES256_CCM);

        algorithmByName.put(DESEDE_CBC_TRANSFORM + "0", CipherSpec.DESEDE192_CBC);
        algorithmByName.put(DESEDE_CBC_TRANSFORM + "128", CipherSpec.DESEDE128_CBC);
        algorithmByName.put(DESEDE_CBC_TRANSFORM + "192", CipherSpec.DESEDE192_CBC);

        algorithmByName.put(DES_CBC_TRANSFORM + "0", CipherSpec.DES_CBC);
        algorithmByName.put(DES_CBC_TRANSFORM + "64", CipherSpec.DES_CBC);

        // RC2 is keyed by the bare transformation string, with no size suffix.
        algorithmByName.put(RC2_CBC_TRANSFORM, CipherSpec.RC2_CBC);

        return algorithmByName;
    }


    /**
     * Holds one spec per OID; DESEDE128_CBC is absent because its OID already maps to
     * DESEDE192_CBC.
     */
    private static Map<Oid, CipherSpec> buildAlgorithmByOid()
    {
        Map<Oid, CipherSpec> algorithmByOid = new HashMap<Oid, CipherSpec>();

        algorithmByOid.put(Oid.aes128Cbc, CipherSpec.AES128_CBC);
        algorithmByOid.put(Oid.aes192Cbc, CipherSpec.AES192_CBC);
        algorithmByOid.put(Oid.aes256Cbc, CipherSpec.AES256_CBC);

        algorithmByOid.put(Oid.aes128Gcm, CipherSpec.AES128_GCM);
        algorithmByOid.put(Oid.aes192Gcm, CipherSpec.AES192_GCM);
        algorithmByOid.put(Oid.aes256Gcm, CipherSpec.AES256_GCM);

        algorithmByOid.put(Oid.aes128Ccm, CipherSpec.AES128_CCM);
        algorithmByOid.put(Oid.aes192Ccm, CipherSpec.AES192_CCM);
        algorithmByOid.put(Oid.aes256Ccm, CipherSpec.AES256_CCM);

        algorithmByOid.put(Oid.desEde3Cbc, CipherSpec.DESEDE192_CBC);
        algorithmByOid.put(Oid.desCbc, CipherSpec.DES_CBC);
        algorithmByOid.put(Oid.rc2Alg, CipherSpec.RC2_CBC);

        return algorithmByOid;
    }


    /**
     * Key sizes in bits for the key-wrap OIDs, read by keySize.
     */
    private static Map<Oid, Integer> buildKeySizeByOid()
    {
        Map<Oid, Integer> keySizeByOid = new HashMap<Oid, Integer>();

        keySizeByOid.put(Oid.aes128Wrap, 128);
        keySizeByOid.put(Oid.aes192Wrap, 192);
        keySizeByOid.put(Oid.aes256Wrap2, 256);

        keySizeByOid.put(Oid.cmsRc2Wrap, 128);
        keySizeByOid.put(Oid.cms3DesWrap, 192);

        return keySizeByOid;
    }


    /**
     * Names are stored in upper case because oidFor upper-cases its argument before the lookup.
     * The three OAEP names differ only in digest, yet all map to the same OID.
     */
    private static Map<String, Oid> buildOidByName()
    {
        Map<String, Oid> oidByName = new HashMap<String, Oid>();

        oidByName.put("RSA", Oid.rsaPublicKeyAlt);
        oidByName.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", Oid.rsaOaep);
        oidByName.put("RSA/ECB/OAEPWITHSHA256ANDMGF1PADDING", Oid.rsaOaep);
        oidByName.put("RSA/ECB/OAEPWITHSHA512ANDMGF1PADDING", Oid.rsaOaep);

        return oidByName;
    }


    /**
     * Built once during class initialisation and only read afterwards, so every lookup shares the
     * same tables.
     */
    private static final Map<String, CipherSpec> ALGORITHM_BY_NAME = buildAlgorithmByName();
    private static final Map<Oid, CipherSpec> ALGORITHM_BY_OID = buildAlgorithmByOid();
    private static final Map<Oid, Integer> KEY_SIZE_BY_OID = buildKeySizeByOid();
    private static final Map<String, Oid> OID_BY_NAME = buildOidByName();

    /**
     * Find the cipher specification for an object identifier.
     *
     * @param oid the object identifier of interest.
     *
     * @return a cipher spec, if one matches, null otherwise.
     */
    public static CipherSpec findAlgorithm(Oid oid)
    {
        // Returns the shared constant rather than a copy, so changes made through it affect later
        // lookups.
        return ALGORITHM_BY_OID.get(oid);
    }

    /**
     * Find a cipher specification by name.
     *
     * @param algName the name of the cipher we want.
     * @param keySize requested key size, zero if it is unspecified.
     *
     * @return a CipherSpec, null if the algName does not match one we recognise.
     *
     * @throws CMSException if the requested key size is not valid for the spec specified.
     */
    public static CipherSpec findAlgorithmByName(String algName, int keySize)
                                          throws CMSException
    {
        if (algName == null)
        {
            return null;
        }

        // RC2 bypasses the table because its key size varies: the size is checked and stored on
        // the shared RC2_CBC constant, and a CMSException from setKeySize reaches the caller.
        if (algName.equals(RC2_CBC_TRANSFORM))
        {
            CipherSpec rc2Spec = CipherSpec.RC2_CBC;

            rc2Spec.setKeySize(keySize);

            return rc2Spec;
        }

        // For example, "AES/GCM/NoPadding" with 192 looks up "AES/GCM/NoPadding192" and returns
        // AES192_GCM. An unlisted size such as 512 finds no entry and yields null rather than an
        // exception.
        return ALGORITHM_BY_NAME.get(algName + keySize);
    }


    /**
     * Chooses the encoding by the spec's runtime type. A null spec yields a NullValue, and a spec
     * of any other unlisted type yields null.
     */
    private static DerValue buildParams(AlgorithmParameterSpec alParams, byte[] iv)
    {
        NullValue paramsOID = new NullValue();

        if (alParams == null)
        {
            return paramsOID;
        }

        DerValue retParams;

        if (alParams instanceof IvParameterSpec)
        {
            IvParameterSpec alIv = (IvParameterSpec)alParams;

            byte[] buf = alIv.getIV();

            retParams = Asn1Codec.create(Asn1DigestType.INSTANCE, buf);
        }
        else if (alParams instanceof RC2ParameterSpec)
        {
            Rc2Parameters params = new Rc2Parameters();

            byte[] encoding;

            try
            {
                params.engineInit(alParams);

                encoding = params.engineGetEncoded(null);
            }
            catch (Exception e)
            {
                // Any failure while encoding is rethrown unchecked, with no message or cause.
                throw new RuntimeException();
            }

            retParams = Asn1Codec.create(AnyTag.ANY, encoding);
        }
        else if (alParams instanceof GCMParameterSpec)
        {
            final int tagLen = ((GCMParameterSpec) alParams).getTagLength();

            // The nonce comes from the separate iv argument rather than from the spec, so GCM
            // callers must pass it; the tag length comes from the spec.
            final DerValue value = Asn1Codec.create(Asn1DigestType.INSTANCE, iv);

            retParams = Asn1Codec.create("GCMParameters",value,tagLen);
        }
        else if (alParams instanceof CCMParameterSpec)
        {
            // Unlike GCM, CCM takes its nonce from the spec itself and ignores the iv argument.
            final byte[] nonce = ((CCMParameterSpec) alParams).getNonce();

            final int macLen = ((CCMParameterSpec) alParams).getMacLength();

            final DerValue value = Asn1Codec.create(Asn1DigestType.INSTANCE, nonce);

            retParams = Asn1Codec.create("CCMParameters",value,macLen);
        }
        else
        {
            retParams = null;
        }

        return retParams;
    }

    /**
     * Pairs the OID value with the encoded parameters; when params is null, the parameters field
     * is a NullValue.
     */
    public static DerValue encodeAlgorithmIdentifier(
        Oid oid,
        AlgorithmParameterSpec params,
        byte[] iv)
    {
        DerValue derParams = buildParams(params, iv);

        return Asn1Codec.create(
            "AlgorithmIdentifier", oid.getValue(), derParams);
    }

    /**
     * Unboxes the table entry, so an OID without an entry, such as a plain cipher OID, throws
     * NullPointerException instead of returning zero. For example, Oid.aes192Wrap gives 192.
     */
    public static int keySize(Oid cipherOID)
    {
        return KEY_SIZE_BY_OID.get(cipherOID);
    }

    /**
     * Upper-cases the name first, so "rsa" finds the RSA entry. A name without an entry returns
     * null, and a null name throws NullPointerException.
     */
    public static Oid oidFor(String algName)
    {
        return OID_BY_NAME.get(algName.toUpperCase());
    }

    /**
     * Type safe enumeration for parameter spec handling
     */
    public static enum ParamSpecType
    {
        /**
         * Reads the IV length from index 1, which newParameterSpec fills with the block size when
         * the caller passes a single value; the first entry is ignored.
         */
        IV_PARAM_SPEC
        {
            public AlgorithmParameterSpec newRandomSpec(
                int[]        parameters,
                SecureRandom rand)
            {
                int blockSize = -1;

                if (parameters != null && parameters.length > 0)
                {
                    if (parameters[1] != -1)
                    {
                        blockSize = parameters[1];
                    }
                }

                byte[] buf = new byte[blockSize];

                rand.nextBytes(buf);

                return new IvParameterSpec(buf);
            }

            // The int argument is ignored, and the raw bytes become the IV unchanged.
            public AlgorithmParameterSpec fromRawSpec(int parameter, byte[] rawSpec)
            {
                return new IvParameterSpec(rawSpec);
            }

            public AlgorithmParameterSpec fromEncodedSpec(int[] extraParams, byte[] spec)
            {
                // Decodes with Asn1DigestType, the same type buildParams uses to encode an IV, so
                // encoding and decoding match.
                Asn1Digest outerEnvPars = (Asn1Digest)Asn1Codec.decode(Asn1DigestType.INSTANCE, spec, 0);

                byte[] derIV = outerEnvPars.getBytes();

                return new IvParameterSpec(derIV);
            }
        },

        AES_GCM_NOPAD_IV_PARAM_SPEC
        {
            // rand is not used and no nonce bytes are drawn here. Index 0 gives the tag length and
            // index 1 the IV length, with -1 where not given; with a one-value call from
            // newParameterSpec, index 1 is the block size of 16.
            public AlgorithmParameterSpec newRandomSpec(int[] params, SecureRandom rand)
            {
                int tagLen = -1;

                int ivLen = -1;

                if (params != null && params.length > 0)
                {
                    if (params[0] != -1)
                    {
                        tagLen = params[0];
                    }

                    if (params[1] != -1)
                    {
                        ivLen = params[1];
                    }
                }

                return new GCMParameterSpec(tagLen,ivLen);
            }

            public AlgorithmParameterSpec fromRawSpec(int param, byte[] spec)
            {
                // GCM parameters are handled here only in encoded form, so the raw path always
                // throws.
                throw new RuntimeException("Incorrect parameters for GCM.");
            }

            public AlgorithmParameterSpec fromEncodedSpec(int[] params, byte[] spec)
            {
                int defaultTagLen = -1;

                if (params != null && params.length > 0)
                {
                    if (params[0] != -1)
                    {
                        defaultTagLen = params[0];
                    }
                }

                // The nonce and tag length come from the named elements of the decoded structure.
                // The caller's params[0], or -1, is passed alongside as defaultTagLen.
                DerValue outerEnvPars = Asn1Codec.decode("GCMParameters",spec,0);

                final byte[] nonce  = ((Asn1Digest)outerEnvPars.getNamedElement("aes-nonce")).getBytes();
                final int tagLen = ((IntegerValue) outerEnvPars.getNamedElement("aes-ICVlen")).toInt();

                return new GCMParameterSpec(tagLen,defaultTagLen,nonce);
            }
        },

        AES_CCM_NOPAD_IV_PARAM_SPEC
            {
                // Indexes 0 to 2 give the tag, IV and data lengths. When a caller passes two
                // values, index 2 is the block size appended by newParameterSpec, which is 16 for
                // AES.
                public AlgorithmParameterSpec newRandomSpec(int[] params, SecureRandom rand)
                {
                    int tagLen = -1;

                    int ivLen = -1;

                    int dataLen = -1;

                    if (params != null && params.length > 0)
                    {
                        if (params[0] != -1)
                        {
                            tagLen = params[0];
                        }

                        if (params[1] != -1)
                        {
                            ivLen = params[1];
                        }

                        if (params[2] != -1)
                        {
                            dataLen = params[2];
                        }
                    }

                    // The nonce is always 13 random bytes, whatever IV length was read from index
                    // 1.
                    byte[] nonce= new byte[13];

                    rand.nextBytes(nonce);

                    return new CCMParameterSpec(tagLen,ivLen,dataLen,nonce);
                }

                public AlgorithmParameterSpec fromRawSpec(int param, byte[] spec)
                {
                    throw new RuntimeException("Incorrect parameters for CCM.");

                }

                public AlgorithmParameterSpec fromEncodedSpec(int[] params, byte[] spec)
                {
                    int defaultTagLen = -1;
                    int defaultIvLen = -1;

                    if (params != null && params.length > 0)
                    {
                        if (params[0] != -1)
                        {
                            defaultTagLen = params[0];
                        }

                        // Guarded by a length check, so a one-element array supplies only the tag
                        // length, and the IV length stays -1.
                        if (params.length > 1 && params[1] != -1)
                        {
                            defaultIvLen = params[1];
                        }
                    }

                    DerValue outerEnvPars = Asn1Codec.decode("CCMParameters",spec,0);

                    final byte[] nonce  = ((Asn1Digest)outerEnvPars.getNamedElement("aes-nonce")).getBytes();
                    final int tagLen = ((IntegerValue) outerEnvPars.getNamedElement("aes-ICVlen")).toInt();

                    return new CCMParameterSpec(tagLen,defaultTagLen,defaultIvLen,nonce);
                }
            },

        RC2_CBC_PKCS5_PARAM_SPEC
        {
            // Index 0 becomes the effective key bits of the RC2ParameterSpec. The appended block
            // size is never read.
            @Override
            public AlgorithmParameterSpec newRandomSpec(int[] params, SecureRandom rand)
            {
                int dPar = -1;

                if (params != null && params.length > 0)
                {
                    if (params[0] != -1)
                    {
                        dPar = params[0];
                    }
                }

                // The IV is always 8 random bytes, matching the RC2 block size.
                byte[] buf = new byte[8];

                rand.nextBytes(buf);

                return new RC2ParameterSpec(dPar, buf);
            }

            @Override
            public AlgorithmParameterSpec fromRawSpec(int parameter, byte[] rawSpec)
            {
                // parameter is the effective key bits and rawSpec is the IV.
                return new RC2ParameterSpec(parameter, rawSpec);
            }

            @Override
            public AlgorithmParameterSpec fromEncodedSpec(int[] extraParams, byte[] spec)
            {
                // Decoding is handed to Rc2Parameters. Any failure, including malformed input,
                // becomes a RuntimeException with RC2_PARAM_ERROR, and the original cause is
                // dropped.
                Rc2Parameters rc2p = new Rc2Parameters();

                try
                {
                    rc2p.engineInit(spec);

                    return rc2p.engineGetParameterSpec(RC2ParameterSpec.class);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(RC2_PARAM_ERROR);
                }
            }
        };

        /**
         * intParameters holds the caller's values followed by the block size, as built by
         * newParameterSpec; an entry of -1 means not given.
         */
        public abstract AlgorithmParameterSpec newRandomSpec(int[] intParameters, SecureRandom rand);

        public abstract AlgorithmParameterSpec fromRawSpec(int parameter, byte[] rawSpec);

        public abstract AlgorithmParameterSpec fromEncodedSpec(int[] extraParams, byte[] encodedSpec);
    }
}
