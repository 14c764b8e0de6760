package com.rsa.jsafe.cert.crmf;

/**
 * Possession is shown in a later message: by decrypting the certificate the CA returns encrypted,
 * or by a challenge-response exchange.
 */
public class POPSubsequentMessage extends POPPrivateKeySpec {

    /** SubsequentMessage: encrCert(0), challengeResp(1). */
    public enum MessageType {
        /**
         * The order matches the values in the comment above: ENCRYPTED_CERT is 0,
         * CHALLENGE_RESPONSE is 1.
         */
        ENCRYPTED_CERT, CHALLENGE_RESPONSE
    }

    private final MessageType messageType;

    public POPSubsequentMessage(KeyType keyType, MessageType messageType) {
        super(keyType);
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
