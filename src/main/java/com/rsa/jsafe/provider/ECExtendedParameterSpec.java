/*
 * Extends the standard EC domain parameters to keep the verifiable base point and the name of the
 * curve's seed digest. The superclass receives the plain point taken from the verifiable one, so
 * code that knows only ECParameterSpec still sees the same generator. A null generator throws
 * NullPointerException before the superclass is built.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

/** EC domain parameters with a verifiable base point and the digest of the curve's seed. */
public class ECExtendedParameterSpec extends ECParameterSpec {

    private final ECPointVerifiable generator;
    private final String curveDigest;

    public ECExtendedParameterSpec(EllipticCurve curve, ECPointVerifiable generator,
            BigInteger order, int cofactor, String curveDigest) {
        super(curve, generator.getPoint(), order, cofactor);
        this.generator = generator;
        this.curveDigest = curveDigest;
    }

    public ECPointVerifiable getGeneratorVerifiable() {
        return generator;
    }

    public String getCurveDigest() {
        return curveDigest;
    }
}
