package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;

/**
 * A generalized interface for all types of algorithms.
 */
public interface AlgorithmId extends Serializable, Cloneable {

    /**
     * Return algorithm name.
     * @return name of this algorithm
     */
    String getName();

    /**
     * Return the algorithm name parts joined with slashes.
     * @return slash-delimited algorithm name
     */
    String getTransformation();

    /**
     * Return full algorithm name, i.e. slash delimited name.
     * @return full algorithm name
     */
    String getFullName();

    /**
     * Get the input parameters for this algorithm.
     * @return the parameters
     */
    AlgInputParams getParams();

    /**
     * Get the encoded form of this algorithm identifier.
     * @return encoded form
     */
    byte[] getEncoded()
            throws JSAFE_UnimplementedException;
}
