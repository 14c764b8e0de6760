package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

/**
 * A RecipientInfo of a kind this library does not read.
 */
public class UnsupportedKeyManagementException extends CMSException {

    private static final long serialVersionUID = -3390270511932704587L;

    public UnsupportedKeyManagementException(String message) {
        // This is a CMSException, so callers catching CMSException receive it too.
        super(message);
    }
}
