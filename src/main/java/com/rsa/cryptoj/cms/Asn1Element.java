package com.rsa.cryptoj.cms;

/**
 * Any decoded or built ASN.1 element; every DerValue is one.
 */
public interface Asn1Element {
}
