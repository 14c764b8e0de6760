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
    boolean requiresPublicKey() {
        return false;
    }

    @Override
    int getResponseType() {
        // Tag 8 maps to KEY_UPDATE_RESPONSE in CertResponseMessageImpl.determineMessageType.
        return 8;
    }
    
    @Override
    int getBodyType() {
        // PKIBody tag of kur; ir is 0.
        return 7;
    }
}
