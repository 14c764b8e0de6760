package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

/** A type that <a
 * href="SignatureEngine.html#engineSetParameter(java.security.spec.AlgorithmParameterSpec)">
 * SignatureEngine</a> recognizes as an instruction to clear resources.
 * Instances of this type carry no parameters.
 * @see java.security.spec.AlgorithmParameterSpec */
public class ClearParameterSpec implements AlgorithmParameterSpec {

}
