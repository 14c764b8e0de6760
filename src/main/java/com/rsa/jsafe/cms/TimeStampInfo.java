package com.rsa.jsafe.cms;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.cert.X509Extension;
import java.util.Date;

/**
 * The content of a time-stamp token, TSTInfo (RFC 3161); its extensions are read through
 * X509Extension.
 */
public interface TimeStampInfo extends X509Extension {

    /**
     * Accuracy, nonce and authority name are optional fields of TSTInfo; ordering defaults to
     * false.
     */
    Accuracy getAccuracy();

    GeneralName getAuthorityName();

    String getDigestAlgorithm();

    byte[] getDigestValue();

    Date getGenerationTime();

    BigInteger getNonce();

    boolean getOrdering();

    String getPolicyId();

    BigInteger getSerialNumber();
}
