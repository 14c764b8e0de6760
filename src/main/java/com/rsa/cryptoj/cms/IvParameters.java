package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for parameters
 * consisting of an IV encoded as an OCTET STRING.
 */
public class IvParameters extends AbstractParameters {
    private static final String ALG_IV_PARAMETERS = "IVParameters";
    private byte[] iv;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String algorithmName() {
        return ALG_IV_PARAMETERS;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        // Requesting ClearParameterSpec wipes the IV and returns null instead of a spec.
        if (paramSpecClass == ClearParameterSpec.class) {
            clearParams();
            return null;
        } else if (IvParameterSpec.class == paramSpecClass) {
            return new IvParameterSpec(iv);
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (paramSpec instanceof IvParameterSpec) {
            // subclasses can add further checks to veto certain IV sizes
            setIv(((IvParameterSpec) paramSpec).getIV());
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] encodeParams() {
        OctetString encoded = new OctetString(iv);
        return Asn1Codec.encode(encoded);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void decodeParams(byte[] encoded) throws IOException {
        try {
            // The decoding is driven by Asn1DigestType.TYPE; the cast assumes the result is an
            // OctetString.
            Asn1Element decoded = Asn1Codec.decode(Asn1DigestType.TYPE, encoded);
            setIv(((OctetString) decoded).getBytes());
        } catch (Asn1Exception e) {
            throw new IOException("Invalid BER encoding.");
        } catch (InvalidParameterSpecException e) {
            // A subclass IV rejection during decoding is reported as bad encoding, the same as a
            // parse failure.
            throw new IOException("Invalid BER encoding.");
        }
    }

    /**
     * Sets the internal IV value.
     * 
     * @param iv
     *            The IV value to use
     * @throws InvalidParameterSpecException
     *             if the IV is not valid as determine by the subclass
     */
    void setIv(byte[] iv) throws InvalidParameterSpecException {
        // Stores the reference without copying; the base class places no limit on size and accepts
        // null.
        this.iv = iv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearParams() {
        // Wipes the IV contents in place; the reference stays, so a later spec request returns the
        // wiped bytes.
        SensitiveWipeable.WIPER.clear(iv);
    }
    
    /**
     * {@code AesIvParameters} contain an initialization vector of at least
     * 16 bytes.
     */
    public static final class AesIvParameters extends IvParameters {
        private static final String ALG_AES_PARAMETERS = "AESParameters";

        /**
         * {@inheritDoc}
         */
        @Override
        protected String algorithmName() {
            return ALG_AES_PARAMETERS;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        void setIv(byte[] iv) throws InvalidParameterSpecException {
            // Null or shorter than 16 bytes is refused; longer IVs pass.
            if (iv == null || iv.length < 16) {
                throw new InvalidParameterSpecException("Invalid BER encoding.");
            }
            
            super.setIv(iv);
        }

    }

}
