package com.rsa.cryptoj.cms;

/**
 * Interface type declaring the PBE parameters.
 */
public interface PbeParameters
{

    /**
     * The algorithm name for a PBKDF2 key derivation scheme.
     */
    public static final String PBKDF2_ALGORITHM ="PBKDF2WithSHA1";
    /**
     * The algorithm name for a DES EDE CBC cipher.
     */
    public static final String CIPHER_DES_EDE_CBC = "DES_EDE/CBC/PKCS5PADDING";

    /**
     * Returns the salt.
     *
     * @return The salt.
     */
    public byte[] getSalt();


    /**
     * Returns the iteration count within this parameter set.
     *
     * @return The iteration count within this parameter set.
     */
    public int getIterationCount();


    /**
     * Returns the IV.
     *
     * @return The IV.
     */
    public byte[] getIv();


    /**
     * Returns the algorithm name of the digest used in the PRF within this context.
     *
     * @return The algorithm name of the digest used in the PRF within this context.
     */
    public String getPrf();
}
