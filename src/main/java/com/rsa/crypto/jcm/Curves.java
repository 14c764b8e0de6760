/*
 * Holds elliptic curve parameters as plain BigIntegers in Ec, which serves the library's ECParams
 * view. From the same values it builds a BouncyCastle ECDomainParameters on first use and a JDK
 * ECParameterSpec on demand. Point keeps affine coordinates and pads them to the field's byte
 * width. named resolves library names, BouncyCastle names and dotted OIDs through
 * ECNamedCurveTable. of brings any other ECParams into this form.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.field.PolynomialExtensionField;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;
import java.util.List;

/** Elliptic curves: the module's curve parameters and points, and the named curves. */
final class Curves {

    /** The names the library uses; the JDK (SunEC) serves the first three. */
    static final List<String> NAMES = Arrays.asList("P256", "P384", "P521", "P192", "P224",
            "K163", "K233", "K283", "K409", "K571", "B163", "B233", "B283", "B409", "B571");

    /**
     * Never instantiated; every member is static or nested.
     */
    private Curves() {
    }

    /** A point in affine coordinates. */
    static final class Point implements com.rsa.crypto.ECPoint {
        final BigInteger x, y;
        /**
         * Byte width of each coordinate, (field bits + 7) / 8; for example, 66 for a 521-bit
         * field.
         */
        final int len;

        Point(BigInteger x, BigInteger y, int len) {
            this.x = x;
            this.y = y;
            this.len = len;
        }

        public byte[] getX() {
            return Num.bytes(x, len);
        }

        public byte[] getY() {
            return Num.bytes(y, len);
        }

        public byte[] getEncoded() {
            // Uncompressed SEC encoding, 0x04 || X || Y, with each coordinate padded to len bytes;
            // a 256-bit curve gives 65 bytes.
            byte[] out = new byte[1 + 2 * len];
            out[0] = 4;
            System.arraycopy(getX(), 0, out, 1, len);
            System.arraycopy(getY(), 0, out, 1 + len, len);
            return out;
        }
    }

    static final class Ec implements ECParams {
        final String name;
        /**
         * When p is non-null the field is prime and m and mid are not used; when p is null the
         * field is binary, of degree m with the middle terms in mid.
         */
        final BigInteger p;
        final int m;
        final int[] mid;
        final BigInteger a, b, n;
        final int h;
        final Point g;
        final byte[] seed, baseSeed;
        final String digest, baseDigest;
        final int version;
        /**
         * Built lazily by domain() and transient, so a deserialized Ec rebuilds it.
         */
        private transient ECDomainParameters domain;

        Ec(String name, BigInteger p, int m, int[] mid, BigInteger a, BigInteger b, BigInteger gx,
                BigInteger gy, BigInteger n, int h, byte[] seed, String digest, int version,
                byte[] baseSeed, String baseDigest) {
            this.name = name;
            this.p = p;
            this.m = m;
            this.mid = mid;
            this.a = a;
            this.b = b;
            this.n = n;
            this.h = h;
            this.seed = seed;
            this.digest = digest;
            this.version = version;
            this.baseSeed = baseSeed;
            this.baseDigest = baseDigest;
            // Must come after p and m are assigned, because getFieldSize reads them.
            this.g = new Point(gx, gy, (getFieldSize() + 7) / 8);
        }

        public String getCurveName() {
            return name;
        }

        public int getFieldType() {
            // 0 for a prime field, 1 for a binary field, decided only by whether p is present.
            return p != null ? 0 : 1;
        }

        public BigNum getFieldPrime() {
            return Num.of(p);
        }

        public int[] getFieldMidTerms() {
            // Cloned so callers cannot change the curve's reduction polynomial.
            return mid == null ? null : mid.clone();
        }

        public int getFieldSize() {
            // The prime's bit length, such as 256 for P256; for a binary field, the degree, such
            // as 233 for K233.
            return p != null ? p.bitLength() : m;
        }

        int fieldBytes() {
            return (getFieldSize() + 7) / 8;
        }

        public BigNum getA() {
            return Num.of(a);
        }

        public BigNum getB() {
            return Num.of(b);
        }

        public BigNum getOrder() {
            return Num.of(n);
        }

        public byte[] getSeed() {
            return seed == null ? null : seed.clone();
        }

        public com.rsa.crypto.ECPoint getBase() {
            return g;
        }

        public byte[] getBaseSeed() {
            return baseSeed == null ? null : baseSeed.clone();
        }

        public String getBaseDigest() {
            return baseDigest;
        }

        public String getDigest() {
            return digest;
        }

        public int getCofactor() {
            return h;
        }

        public int getVersion() {
            return version;
        }

        boolean jdk() {
            // Only P256, P384 and P521 (the first three names) count; unnamed curves never do.
            return name != null && NAMES.subList(0, 3).contains(name);
        }

        ECCurve curve() {
            return domain().getCurve();
        }

        /**
         * Synchronized so that concurrent first calls build and publish a single cached domain.
         */
        synchronized ECDomainParameters domain() {
            if (domain == null) {
                ECCurve c;
                BigInteger cof = BigInteger.valueOf(h);
                if (p != null) {
                    c = new ECCurve.Fp(p, a, b, n, cof);
                } else if (mid.length == 1) {
                    c = new ECCurve.F2m(m, mid[0], 0, 0, a, b, n, cof);
                } else {
                    c = new ECCurve.F2m(m, mid[0], mid[1], mid[2], a, b, n, cof);
                }
                domain = new ECDomainParameters(c, c.createPoint(g.x, g.y), n, cof, seed);
            }
            return domain;
        }

        ECParameterSpec spec() {
            // ECFieldF2m wants the middle terms in descending order, so the ascending mid array is
            // reversed first.
            ECField f = (p != null) ? new ECFieldFp(p) : new ECFieldF2m(m, reversed(mid));
            return new ECParameterSpec(new EllipticCurve(f, a, b, seed),
                    new java.security.spec.ECPoint(g.x, g.y), n, h);
        }
    }

    private static int[] reversed(int[] mid) {
        int[] r = new int[mid.length];
        for (int i = 0; i < mid.length; i++) {
            r[i] = mid[mid.length - 1 - i];
        }
        return r;
    }

    static Ec of(ECParams params) {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("EC parameters missing");
        }
        // A module Ec is returned as is; any other implementation is copied through its getters,
        // so its base point and numbers are read once here.
        if (params instanceof Ec) {
            return (Ec) params;
        }
        com.rsa.crypto.ECPoint base = params.getBase();
        return new Ec(params.getCurveName(), Num.big(params.getFieldPrime()),
                params.getFieldSize(), params.getFieldMidTerms(), Num.big(params.getA()),
                Num.big(params.getB()), Num.big(base.getX()), Num.big(base.getY()),
                Num.big(params.getOrder()), params.getCofactor(), params.getSeed(),
                params.getDigest(), params.getVersion(), params.getBaseSeed(),
                params.getBaseDigest());
    }

    /** A named curve: "P256", "K233", ... or a name or OID BouncyCastle knows. */
    static Ec named(String name) {
        String canon = null;
        X9ECParameters x9 = null;
        // A library name such as "K233" becomes BouncyCastle's "K-233" for lookup and is kept as
        // the canonical name.
        if (NAMES.contains(name)) {
            canon = name;
            x9 = ECNamedCurveTable.getByName(name.charAt(0) + "-" + name.substring(1));
        } else {
            ASN1ObjectIdentifier oid = null;
            try {
                // An all-digits-and-dots name is parsed as an OID, and anything else is looked up
                // by name; a malformed OID throws IllegalArgumentException, which becomes null and
                // ends in "Unknown curve".
                oid = name.matches("[0-9.]+") ? new ASN1ObjectIdentifier(name)
                        : ECNamedCurveTable.getOID(name);
            } catch (IllegalArgumentException e) {
                oid = null;
            }
            if (oid != null) {
                x9 = ECNamedCurveTable.getByOID(oid);
                // Scans every library name, so a curve reached by OID or another alias is still
                // reported under its library name, for example "P256".
                for (String c : NAMES) {
                    if (oid.equals(ECNamedCurveTable.getOID(c.charAt(0) + "-" + c.substring(1)))) {
                        canon = c;
                    }
                }
            }
            if (canon == null) {
                // A curve known only to BouncyCastle keeps the name the caller gave.
                canon = name;
            }
        }
        if (x9 == null) {
            throw new InvalidAlgorithmParameterException("Unknown curve: " + name);
        }
        ECCurve c = x9.getCurve();
        BigInteger p = null;
        int m = 0;
        int[] mid = null;
        if (ECAlgorithms.isFpCurve(c)) {
            p = c.getField().getCharacteristic();
        } else {
            // The exponents of the reduction polynomial in ascending order; for x^233 + x^74 + 1
            // this is [0, 74, 233], which gives m = 233 and mid = [74].
            int[] exps = ((PolynomialExtensionField) c.getField()).getMinimalPolynomial()
                    .getExponentsPresent();
            m = exps[exps.length - 1];
            mid = Arrays.copyOfRange(exps, 1, exps.length - 1);
        }
        // Normalised so the affine coordinates can be read.
        org.bouncycastle.math.ec.ECPoint g = x9.getG().normalize();
        byte[] seed = x9.getSeed();
        // The digest name "SHA1" is recorded only when the table supplies a seed; the version is
        // always 1.
        return new Ec(canon, p, m, mid, c.getA().toBigInteger(), c.getB().toBigInteger(),
                g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger(), x9.getN(),
                x9.getH().intValue(), seed, seed == null ? null : "SHA1", 1, null, null);
    }
}
