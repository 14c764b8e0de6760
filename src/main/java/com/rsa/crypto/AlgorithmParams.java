package com.rsa.crypto;

/** Marker for every parameter object the module takes or gives. */
public interface AlgorithmParams {
}
