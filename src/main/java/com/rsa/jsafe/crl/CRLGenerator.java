package com.rsa.jsafe.crl;

import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CrlStrictChecker;
import com.rsa.cryptoj.cms.CrlValidator;
import com.rsa.cryptoj.cms.NoValidationCrlChecker;
import com.rsa.cryptoj.cms.X509CRLGenerator;
import com.rsa.jsafe.cert.IssuerInformation;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509CRL;

/**
 * Generates X.509 CRLs. The generator's name chooses the checks made before signing:
 * "X.509-Strict" applies RFC 5280's CRL profile, "X.509-NoValidation" none.
 */
public final class CRLGenerator {

    private final X509CRLGenerator generator;

    private CRLGenerator(X509CRLGenerator generator) {
        this.generator = generator;
    }

    public static CRLGenerator getInstance(String name) throws NoSuchAlgorithmException {
        // Each generator made this way gets its own new SecureRandom.
        return getInstance(name, new SecureRandom());
    }

    /**
     * @param name "X.509-Strict" or "X.509-NoValidation"
     * @param random the random source for signing
     * @throws NoSuchAlgorithmException for any other name
     */
    public static CRLGenerator getInstance(String name, SecureRandom random)
            throws NoSuchAlgorithmException {
        // New validators are made on every call. The name must match exactly and is
        // case-sensitive; a null name matches none.
        CrlValidator[] validators = {new CrlStrictChecker(), new NoValidationCrlChecker()};
        for (CrlValidator validator : validators) {
            if (validator.getName().equals(name)) {
                return new CRLGenerator(
                        new X509CRLGenerator(CertContextFactory.getDefault(), validator, random));
            }
        }
        // For example, "x.509-strict" fails here because of its case.
        throw new NoSuchAlgorithmException("No CRL generator named " + name);
    }

    public String getName() {
        return generator.getName();
    }

    /**
     * Checks the parameters, then builds and signs the CRL. Calls on one generator must not
     * overlap.
     *
     * @throws CRLCreationException if a check fails or the CRL cannot be signed
     */
    public X509CRL generate(IssuerInformation issuer, CRLCreationParameterSpec spec)
            throws CRLCreationException {
        // Calls share the one generator, which is why they must not overlap.
        return generator.generate(issuer, spec);
    }
}
