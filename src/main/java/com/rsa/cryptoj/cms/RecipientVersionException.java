package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

/**
 * A RecipientInfo of a version this library does not read.
 */
public class RecipientVersionException extends CMSException {

    private static final long serialVersionUID = 6104392583154270731L;

    /**
     * A CMSException subclass, so handlers that catch CMSException also catch it.
     */
    public RecipientVersionException(String message) {
        super(message);
    }
}
