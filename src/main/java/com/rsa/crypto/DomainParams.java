/*
 * Marks algorithm parameters that describe a domain, such as PQG or curves.
 */
package com.rsa.crypto;

public interface DomainParams extends AlgorithmParams {
}
