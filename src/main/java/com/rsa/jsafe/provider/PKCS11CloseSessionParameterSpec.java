package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** Closes the PKCS#11 session an engine was given. */
public class PKCS11CloseSessionParameterSpec implements AlgorithmParameterSpec {
}
