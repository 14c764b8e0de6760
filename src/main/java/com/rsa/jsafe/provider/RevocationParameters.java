package com.rsa.jsafe.provider;

/**
 * A source of revocation status for path validation: CRLs from cert stores ({@link CRLParameters}),
 * CRLs from distribution points ({@link CRLDPParameters}) or OCSP ({@code com.rsa.jcp.OCSPParameters}).
 * Given in a list to {@link PKIXWithRevocationParameters}, the sources are asked in list order.
 */
public interface RevocationParameters {
}
