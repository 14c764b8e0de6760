package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.ECPointVerifiable;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Static helpers converting between native parameter objects (ECParams, PQGParams, AlgInputParams)
 * and java.security / javax.crypto parameter specs. All methods are stateless and return newly
 * built objects.
 */
public final class ParamConverter {

    public static final byte TYPE_A = 0x01;
    public static final byte TYPE_B = 0x02;
    public static final byte TYPE_C = 0x03;
    public static final byte TYPE_D = 0x04;

    public static final byte DEFAULT_TYPE = TYPE_A;

    private ParamConverter() {
        // cannot be instantiated
    }

    /**
     * Same conversion as toECSpec, but keeps the base point's seed and digest and the curve digest
     * by building the provider's extended spec. Returns null for null input.
     */
    public static ECExtendedParameterSpec toExtendedECSpec(ECParams ecParams) {
        if (ecParams == null) {
            return null;
        }
        ECField field;
        // field type 0 denotes a prime field
        if (ecParams.getFieldType() == 0) {
            // Native big numbers are unsigned octet strings, so signum 1 is passed to keep a
            // leading byte of 0x80 or above from reading as negative.
            field = new ECFieldFp(new BigInteger(1, ecParams.getFieldPrime()
                    .toOctetString()));
        } else if (ecParams.getFieldMidTerms() == null) {
            // With no mid terms, only the field size is passed to ECFieldF2m, which then describes
            // a normal-basis field.
            field = new ECFieldF2m(ecParams.getFieldSize());
        } else {
            field = new ECFieldF2m(ecParams.getFieldSize(),
                    reverseMidTerms(ecParams.getFieldMidTerms()));
        }

        // The curve seed is handed through as given; EllipticCurve accepts a null seed.
        EllipticCurve section = new EllipticCurve(field, new BigInteger(1,
                ecParams.getA().toOctetString()), new BigInteger(1, ecParams
                .getB().toOctetString()), ecParams.getSeed());

        // Base point coordinates are raw byte arrays rather than octet-string objects, but are
        // read the same way as unsigned magnitudes.
        ECPoint basePoint = new ECPoint(new BigInteger(1, ecParams.getBase()
                .getX()), new BigInteger(1, ecParams.getBase().getY()));

        ECPointVerifiable base = new ECPointVerifiable(basePoint,
                ecParams.getBaseSeed(), ecParams.getBaseDigest());

        BigInteger order = new BigInteger(1, ecParams.getOrder()
                .toOctetString());

        int cofactor = ecParams.getCofactor();

        return new ECExtendedParameterSpec(section, base, order, cofactor,
                ecParams.getDigest());
    }

    /**
     * Interpret an ECParams reference as an instance of <code>java.security.spec.ECParameterSpec</code>. Allocates and
     * returns a new <code>java.security.spec.ECParameterSpec</code>.
     *
     * @param ecParams the input ECParams
     * @return the new <code>java.security.spec.ECParameterSpec</code>
     */
    public static ECParameterSpec toECSpec(ECParams ecParams) {
        // Null in gives null out, so callers can pass optional parameters straight through.
        if (ecParams == null) {
            return null;
        }
        ECField field;
        // field type 0 denotes a prime field
        if (ecParams.getFieldType() == 0) {
            field = new ECFieldFp(new BigInteger(1, ecParams.getFieldPrime()
                    .toOctetString()));
        } else if (ecParams.getFieldMidTerms() == null) {
            field = new ECFieldF2m(ecParams.getFieldSize());
        } else {
            field = new ECFieldF2m(ecParams.getFieldSize(),
                    reverseMidTerms(ecParams.getFieldMidTerms()));
        }

        EllipticCurve section = new EllipticCurve(field, new BigInteger(1,
                ecParams.getA().toOctetString()), new BigInteger(1, ecParams
                .getB().toOctetString()), ecParams.getSeed());

        ECPoint basePoint = new ECPoint(new BigInteger(1, ecParams.getBase()
                .getX()), new BigInteger(1, ecParams.getBase().getY()));

        BigInteger order = new BigInteger(1, ecParams.getOrder()
                .toOctetString());

        int cofactor = ecParams.getCofactor();

        return new ECParameterSpec(section, basePoint, order, cofactor);
    }

    /**
     * Reverses the order of the pentanomial mid terms for ECFieldF2m. Example: {2, 3, 5} becomes
     * {5, 3, 2}. A single trinomial term is returned as the same array, not copied.
     */
    private static int[] reverseMidTerms(int[] in_midTerms) {
        // Only lengths 1 and 3 are handled; any other length either indexes past the end or drops
        // terms.
        if (in_midTerms.length == 1) {
            return in_midTerms;
        }
        int[] midTerms = new int[3];
        midTerms[0] = in_midTerms[2];
        midTerms[1] = in_midTerms[1];
        midTerms[2] = in_midTerms[0];
        return midTerms;
    }

    /**
     * Interpret a DSAParameterSpec reference as a PQGParams. Create a new provider PQGParams instance with reference
     * valued Q, P, and G.
     *
     * @param dsaSpec java.security.DSAParameterSpec
     * @param module The current CryptoModule
     * @return PQGParams
     */
    public static PQGParams toPQGParams(DSAParameterSpec dsaSpec,
            CryptoModule module) {
        // A null digest algorithm is passed on, so no hash is named for parameter generation.
        return toPQGParamsWithHash(dsaSpec, null, module);
    }

    /**
     * Builds native DSA parameters, keeping seed and counter when the spec carries generation
     * data, otherwise plain P, Q and G. Null P, Q or G are passed on as null rather than rejected.
     */
    public static PQGParams toPQGParamsWithHash(DSAParameterSpec dsaSpec,
            String digestAlg, CryptoModule module) {
        BigInteger biP = dsaSpec.getP();
        BigInteger biQ = dsaSpec.getQ();
        BigInteger biG = dsaSpec.getG();

        // Only the generation-spec subtype keeps seed, counter and digest name; a plain
        // DSAParameterSpec loses nothing because it has none.
        if (dsaSpec instanceof DSADomainParameterGenerationSpec) {
            return module.getKeyBuilder().newDSAParams(
                    (biP == null) ? null : ByteConversions.toUnsignedBytes(biP),
                    (biQ == null) ? null : ByteConversions.toUnsignedBytes(biQ),
                    (biG == null) ? null : ByteConversions.toUnsignedBytes(biG),
                    ((DSADomainParameterGenerationSpec) dsaSpec).getSeedBytes(),
                    ((DSADomainParameterGenerationSpec) dsaSpec).getCounter(),
                    digestAlg);

        }

        return module.getKeyBuilder().newPQGParams(
                (biP == null) ? null : ByteConversions.toUnsignedBytes(biP),
                (biQ == null) ? null : ByteConversions.toUnsignedBytes(biQ),
                (biG == null) ? null : ByteConversions.toUnsignedBytes(biG));

    }

    /**
     * Interpret a PQGParams as a DSAParameterSpec. Create a new java.security DSAParameterSpec instance with PQGParams
     * valued Q, P, and G.
     *
     * @param pqgParams A reference to input PQGParams.
     * @return A java.security.spec.DSAParameterSpec instance.
     */
    public static DSAParameterSpec toDSAParameterSpec(PQGParams pqgParams) {
        if (pqgParams == null) {
            return null;
        }

        // Each of P, Q and G may be null on its own and maps to a null BigInteger.
        return new DSAParameterSpec(
                (pqgParams.getP() != null) ? new BigInteger(1, pqgParams.getP()
                        .toOctetString()) : null,
                (pqgParams.getQ() != null) ? new BigInteger(1, pqgParams.getQ()
                        .toOctetString()) : null,
                (pqgParams.getG() != null) ? new BigInteger(1, pqgParams.getG()
                        .toOctetString()) : null);
    }

    /**
     * Interpret a PQGParams as a DSADomainParameterGenerationSpec. Create a new DSADomainParameterGenerationSpec
     * instance with PQGParams valued Q, P, and G.
     *
     * @param pqgParams A reference to input PQGParams.
     * @return A com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec instance.
     */
    public static DSADomainParameterGenerationSpec toDSADomainSpec(
            PQGParams pqgParams) {
        if (pqgParams == null) {
            return null;
        }

        BigInteger p = (pqgParams.getP() != null) ? new BigInteger(1,
                pqgParams.getP().toOctetString()) : null;
        BigInteger q = (pqgParams.getQ() != null) ? new BigInteger(1,
                pqgParams.getQ().toOctetString()) : null;
        BigInteger g = (pqgParams.getG() != null) ? new BigInteger(1,
                pqgParams.getG().toOctetString()) : null;
        // Without DSAParams the result has no seed, counter 0 and no h value.
        byte[] seed = null;
        int counter = 0;
        BigInteger h = null;
        if (pqgParams instanceof DSAParams) {
            DSAParams p2 = (DSAParams) pqgParams;
            seed = p2.getSeed();
            counter = p2.getCounter();
            // h is set to 2 only when a seed exists, so a seedless DSAParams still gives a null h.
            if (seed != null) {
                h = BigInteger.valueOf(2);
            }
        }
        return new DSADomainParameterGenerationSpec(p, q, g, h, seed, counter);

    }

    /**
     * Unlike toDSADomainSpec, P, Q and G must be non-null here, and h is always 2 for DSAParams
     * whether or not a seed is present.
     */
    public static DSAParameterSpec toDSASpec(PQGParams pqgParams) {
        if (pqgParams == null) {
            return null;
        }
        if (pqgParams instanceof DSAParams) {
            return new com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec(
                    new BigInteger(1, pqgParams.getP().toOctetString()),
                    new BigInteger(1, pqgParams.getQ().toOctetString()),
                    new BigInteger(1, pqgParams.getG().toOctetString()),
                    new BigInteger(1, ByteConversions.intToBytes(2)),
                    ((DSAParams) pqgParams).getSeed(),
                    ((DSAParams) pqgParams).getCounter());
        }
        return new DSAParameterSpec(new BigInteger(1, pqgParams.getP()
                .toOctetString()), new BigInteger(1, pqgParams.getQ()
                .toOctetString()),
                new BigInteger(1, pqgParams.getG().toOctetString()));

    }

    /**
     * Interpret a PQGParams as a DHParameterSpec. Create a new DHParameterSpec instance with PQGParams valued L, P, and
     * G.
     *
     * @param pqgParams A reference to input PQGParams.
     * @return A java.security.spec.DHParameterSpec instance.
     */
    public static DHParameterSpec toDHParameterSpec(PQGParams pqgParams) {
        if (pqgParams == null) {
            return null;
        }

        BigInteger p = new BigInteger(1, pqgParams.getP().toOctetString());
        BigInteger g = new BigInteger(1, pqgParams.getG().toOctetString());

        // For DH parameters the private exponent length is taken from the native object rather
        // than derived from Q.
        if (pqgParams instanceof DHParams) {
            return new DHParameterSpec(p, g, ((DHParams) pqgParams)
                    .getMaxExponentLen());
        }
        // Without DH-specific data, Q's bit length stands in for the exponent length. Example: a
        // 160-bit Q gives l = 160. A null Q leaves l at the default.
        return (pqgParams.getQ() == null) ? new DHParameterSpec(p, g)
                : new DHParameterSpec(p, g, pqgParams.getQ().getBitLength());
    }

    /**
     * Interpret a PQGParams as a X942DHParameterSpec.
     *
     * @param pqgParams A reference to an input PQGParams.
     * @return A X942DHParameterSpec instance
     */
    public static X942DHParameterSpec toX942DHSpec(PQGParams pqgParams) {
        // Q is read without a null check on both paths, so it must be present.
        if (pqgParams == null) {
            return null;
        }
        if (pqgParams instanceof DHParams) {
            DHParams dhParms = (DHParams) pqgParams;
            return new X942DHParameterSpec(new BigInteger(1, pqgParams.getP()
                    .toOctetString()),
                    new BigInteger(1, pqgParams.getG().toOctetString()),
                    new BigInteger(1, pqgParams.getQ().toOctetString()),
                    dhParms.getJ() == null ? null : new BigInteger(1, dhParms
                            .getJ().toOctetString()), dhParms.getSeed(),
                    dhParms.getSeed() == null ? null : BigInteger
                            .valueOf(dhParms.getCounter()));
        }
        return new X942DHParameterSpec(new BigInteger(1, pqgParams.getP()
                .toOctetString()), new BigInteger(1, pqgParams.getG()
                .toOctetString()), new BigInteger(1, pqgParams.getQ()
                .toOctetString()), null, null, null);
    }

    /**
     * Convert the data in a X942DHParameterSpec to an internal PQG Parameter instance.
     *
     * @param spec A reference to the input parameter specification.
     * @param module The current CryptoModule
     * @return the PQGParams
     */
    public static PQGParams fromX942DHSpec(X942DHParameterSpec spec,
            CryptoModule module) {
        // A null J becomes null and a null counter becomes 0 on the native side, mirroring
        // toX942DHSpec.
        return module.getKeyBuilder().newDHParams(
                ByteConversions.toUnsignedBytes(spec.getP()),
                ByteConversions.toUnsignedBytes(spec.getG()),
                ByteConversions.toUnsignedBytes(spec.getQ()),
                spec.getJ() == null ? null : ByteConversions
                        .toUnsignedBytes(spec.getJ()), spec.getSeed(),
                spec.getPGenCounter() == null ? 0 : spec.getPGenCounter()
                        .intValue());
    }

    /**
     * Convert the data in a DHParameterSpec to an internal PQG Parameter instance.
     *
     * @param spec A reference to the input parameter specification.
     * @param module The current CryptoModule
     * @return the PQGParams
     */
    public static PQGParams fromDHSpec(DHParameterSpec spec, CryptoModule module) {
        // Q is not known from a plain DH spec and is passed as null; L is passed as is, so 0 stays
        // 0.
        return module.getKeyBuilder().newDHParams(
                ByteConversions.toUnsignedBytes(spec.getP()),
                ByteConversions.toUnsignedBytes(spec.getG()), null, spec.getL());
    }

    /**
     * Interpret a native AlgInputParams as a PBEParameterSpec. Extract salt and iteration count parameters, then
     * allocate and return a new javax.crypto.spec.PBEParameterSpec instance.
     *
     * @param algInputParams The input AlgInputParams.
     * @return the new javax.crypto.spec.PBEParameterSpec instance.
     */
    public static PBEParameterSpec toPBEParameterSpec(
            AlgInputParams algInputParams) {
        // Both keys must be present; a missing iterCount makes the Integer unboxing throw
        // NullPointerException, and a salt of another type throws ClassCastException.
        byte[] salt = (byte[]) algInputParams.get("salt");
        int iterCount = (Integer) algInputParams.get("iterCount");
        return new PBEParameterSpec(salt, iterCount);
    }

    /**
     * Returns null rather than throwing when the provider lacks PBE parameters or rejects the
     * spec. The encrypter's parameters must be AlgInputParams.
     */
    public static AlgorithmParameters getPBEAlgorithmParameters(
            CryptoState state, Cipher encrypter, List<DeviceType> deviceTypes) {
        try {
            Provider p = com.rsa.jsafe.provider.ProviderCache.get(state, deviceTypes);
            PBEParameterSpec spec = toPBEParameterSpec((AlgInputParams) encrypter
                    .getAlgorithmParams());

            AlgorithmParameters result = AlgorithmParameters.getInstance("PBE",
                    p);
            result.init(spec);

            return result;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidParameterSpecException e) {
            return null;
        }
    }

    /**
     * Interpret a given java.security.spec.AlgorithmParameterSpec as
     * AlgInputParams. If param == null, allocate AlgInputParams with a random
     * salt and the default iteration count. Otherwise interpret the given
     * spec as an instance of javax.crypto.spec.PBEParameterSpec. Allocates
     * and returns a new AlgInputParams.
     *
     * @param algoID the parameter type; only TYPE_A accepts null parameters
     * @param param
     *            The input AlgorithmParameterSpec
     * @param state The current crypto state
     * @param deviceTypes The device types to search
     * @param rand source of the random salt
     *
     * @return The new AlgInputParams
     * @throws InvalidAlgorithmParameterException
     */
    public static AlgInputParams toAlgInputParams(final int algoID,
            final AlgorithmParameterSpec param, final CryptoState state,
            final List<DeviceType> deviceTypes, final SecureRandom rand)
            throws InvalidAlgorithmParameterException {

        // A null param with TYPE_A draws a fresh random salt and the default count; any other type
        // needs an explicit PBEParameterSpec.
        byte[] salt;
        int iterCount;
        if (param == null) {
            if (algoID != TYPE_A) {
                throw new InvalidAlgorithmParameterException(
                        "Invalid Algorithm Parameters.");
            }
            // Example: with no spec, the salt is 20 random bytes from rand and the iteration count
            // is 1024.
            salt = new byte[SALT_LENGTH];
            rand.nextBytes(salt);
            iterCount = DEFAULT_ITERATION_COUNT;
        } else if (param instanceof PBEParameterSpec) {
            final PBEParameterSpec internalParam = (PBEParameterSpec) param;
            salt = internalParam.getSalt();
            iterCount = internalParam.getIterationCount();
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: "
                            + param.getClass().getName());
        }
        // The key names set here, "salt" and "iterCount", must match those read back in
        // toPBEParameterSpec.
        final AlgInputParams algInputParams = ModuleFinder
                .findAlgInputParams(state, deviceTypes);
        algInputParams.set("salt", salt);
        algInputParams.set("iterCount", iterCount);
        return algInputParams;
    }

    private static final int DEFAULT_ITERATION_COUNT = 1024;

    private static final int SALT_LENGTH = 20;

}
