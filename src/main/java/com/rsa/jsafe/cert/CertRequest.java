package com.rsa.jsafe.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.security.auth.x500.X500Principal;

/**
 * A certificate request of some format (for instance "CRMF"), created or parsed by a request
 * factory.
 */
public interface CertRequest {

    /** The request's encoding. */
    byte[] getEncoded();

    /** The parameters the request holds, of the format's parameter spec class. */
    AlgorithmParameterSpec getParameters();

    /**
     * The subject name the request asks to have certified.
     */
    X500Principal getSubject();

    /**
     * The public key whose possession validateRequest checks.
     */
    PublicKey getSubjectPublicKey();

    /** The format name, such as "CRMF". */
    String getType();

    /** Validates the proof of possession with what the request itself holds. */
    void validateRequest() throws NoSuchAlgorithmException, ValidationFailedException,
            InsufficientValidationInfoException, InvalidAlgorithmParameterException;

    /** Validates the proof of possession with the given parameters (a shared secret or a key). */
    void validateRequest(ValidateParameters params) throws NoSuchAlgorithmException,
            ValidationFailedException, InsufficientValidationInfoException,
            InvalidAlgorithmParameterException;
}
