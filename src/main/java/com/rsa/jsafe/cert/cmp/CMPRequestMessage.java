package com.rsa.jsafe.cert.cmp;

import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CmpMessageProcessor;
import com.rsa.cryptoj.cms.MessageHandlerFactory;
import com.rsa.jsafe.cert.GeneralName;

import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.List;

/**
 * A CMP request. Header fields left unset are filled when the request is sent: an empty sender
 * and recipient name, and a random sender nonce.
 */
public abstract class CMPRequestMessage implements CMPMessage {

    private GeneralName sender;
    private GeneralName recipient;
    private byte[] senderKeyId;
    private byte[] recipientKeyId;
    private byte[] transactionId;
    private byte[] senderNonce;
    private byte[] recipientNonce;
    private List<String> freeText;
    private List<byte[]> generalInfo;
    private List<Certificate> extraCertificates;

    /**
     * Protects the request, sends it to the server and returns the checked reply: the response
     * of the request's type, or an {@link ErrorMessage}.
     *
     * @param config the server's address
     * @param protection MAC or signature protection, or null for none
     * @param random random source for nonces and salts, or null for the library's
     */
    public CMPResponseMessage sendRequest(CMPServerConfig config, MessageProtection protection,
            SecureRandom random) {
        // A new handler is created on every call and chosen by the message type, so the subclass's
        // type decides which reply is expected.
        CmpMessageProcessor handler = MessageHandlerFactory.createHandler(CertContextFactory.getDefault(),
                getMessageType());
        // The message is processed with its protection and random source first. createResponse
        // then sends it and returns the checked reply, as the method comment describes.
        handler.process(this, protection, random);
        return handler.createResponse(config);
    }

    public GeneralName getSender() {
        return sender;
    }

    public void setSender(GeneralName sender) {
        this.sender = sender;
    }

    public GeneralName getRecipient() {
        return recipient;
    }

    public void setRecipient(GeneralName recipient) {
        this.recipient = recipient;
    }

    public byte[] getSenderKeyID() {
        // Byte-array fields are copied in and out, so a request's header cannot be changed through
        // an array the caller still holds. Names and lists are kept by reference.
        return copy(senderKeyId);
    }

    public void setSenderKeyID(byte[] senderKeyId) {
        this.senderKeyId = copy(senderKeyId);
    }

    public byte[] getRecipientKeyID() {
        return copy(recipientKeyId);
    }

    public void setRecipientKeyID(byte[] recipientKeyId) {
        this.recipientKeyId = copy(recipientKeyId);
    }

    public byte[] getTransactionID() {
        return copy(transactionId);
    }

    public void setTransactionID(byte[] transactionId) {
        this.transactionId = copy(transactionId);
    }

    public byte[] getSenderNonce() {
        return copy(senderNonce);
    }

    public void setSenderNonce(byte[] senderNonce) {
        this.senderNonce = copy(senderNonce);
    }

    public byte[] getRecipientNonce() {
        return copy(recipientNonce);
    }

    public void setRecipientNonce(byte[] recipientNonce) {
        this.recipientNonce = copy(recipientNonce);
    }

    public List<String> getFreeText() {
        return freeText;
    }

    public void setFreeText(List<String> freeText) {
        this.freeText = freeText;
    }

    public List<byte[]> getGeneralInfo() {
        // Returns the stored list itself. The arrays inside it are shared with the caller too.
        return generalInfo;
    }

    /** @param generalInfo the entries, each a DER InfoTypeAndValue */
    public void setGeneralInfo(List<byte[]> generalInfo) {
        this.generalInfo = generalInfo;
    }

    public List<Certificate> getExtraCertificates() {
        return extraCertificates;
    }

    public void setExtraCertificates(List<Certificate> extraCertificates) {
        this.extraCertificates = extraCertificates;
    }

    private static byte[] copy(byte[] b) {
        // Null passes through, so a setter given null returns that field to unset.
        return b == null ? null : b.clone();
    }
}
