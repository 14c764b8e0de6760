/*
 * Sets the initialization request's rules: a public key is required, only MAC protection is
 * allowed, the body uses tag 0 and the response tag 1.
 */
package com.rsa.cryptoj.cms;

/** Implementation of the InitRequest/InitResponse transaction.
 */
public class InitRequestMessage extends CrmfRequestMessageBase {
    @Override
    boolean requiresPublicKey() {
        return true;
    }

    @Override
    int getResponseType() {
        return 1;
    }

    @Override
    boolean allowsMacProtection() {
        return true;
    }

    @Override
    boolean allowsSignatureProtection() {
        return false;
    }

    @Override
    int getBodyType() {
        return 0;
    }
}
