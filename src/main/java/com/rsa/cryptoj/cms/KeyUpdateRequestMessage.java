package com.rsa.cryptoj.cms;

/** Implementation of the KeyUpdateRequest/KeyUpdateResponse transaction.
 */
public class KeyUpdateRequestMessage extends CrmfRequestMessageBase {

    @Override
    boolean allowsMacProtection() {
        return true;
    }

    @Override
    boolean allowsSignatureProtection() {
        return true;
    }

    @Override
    boolean generateSenderNonce() {
        return false;
    }

    @Override
    int getResponseType() {
        // Tag 8 maps to KEY_UPDATE_REQUEST in CertResponseMessageImpl.determineMessageType.
        return 8;
    }
    
    @Override
    int generateSharedSecret() {
        // Returns 7, whereas init requests return 0.
        return 7;
    }
}
