/*
 * Picks and prepares the request handler for a CMP message type. Each supported request type gets
 * a new handler whose provider is set before it is returned, so every call yields a separate
 * object.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;

/** 
 * This is the factory that generates a CmpMessageProcessor based on the 
 * CMPMessage Type.
 */
public class MessageHandlerFactory {
    /**
     * Creates the CmpMessageProcessor based on the type specified.
     */
    public static CmpMessageProcessor createHandler(CryptoState provider, CMPMessage.Type type) {
        // Any other type, including the response types, reaches the default and throws an Error; a
        // null type fails with a NullPointerException before any case is tested.
        switch (type) {
            case INITIALIZATION_REQUEST: {
                    InitRequestMessage request = new InitRequestMessage();
                    request.setProvider(provider);
                    return request;
                }
            case CERTIFICATION_REQUEST: {
                    CertResponseBody request = new CertResponseBody();
                    request.setProvider(provider);
                    return request;
                }
            case KEY_UPDATE_REQUEST: {
                    KeyUpdateRequestMessage request = new KeyUpdateRequestMessage();
                    request.setProvider(provider);
                    return request;
                }
            case REVOCATION_REQUEST: {
                RevocationRequestBody request2 = new RevocationRequestBody();
                request2.setProvider(provider);
                return request2;
                }
            case CERTIFICATE_CONFIRM: {
                    CertConfirmBody request2 = new CertConfirmBody();
                    request2.setProvider(provider);
                    return request2;
                }
            default: 
                throw new Error("Invalid message type.");
        }
    }

}
