/*
 * Builds one CMP request message, sends it and checks the reply. process stores the random source,
 * picks MAC or signature protection, copies the header fields from the request, lets the subclass
 * validate the request through handleRequest, and then encodes the whole PKIMessage into
 * encodedMessage. createResponse must follow process: it sends encodedMessage through an exchanger
 * made from the server config and decodes the reply. It then passes the same protector to the
 * reply's verify step, matches the transaction ID and nonce, and hands any reply that is not an
 * error to handleResponse. Subclasses supply the body, which protection kinds are allowed, and the
 * expected response type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MACProtection;
import com.rsa.jsafe.cert.cmp.MessageProtection;
import com.rsa.jsafe.cert.cmp.SignatureProtection;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

abstract class CmpMessageBase implements CmpMessageProcessor {

    /**
     * These type codes are compared with the context tag number of the body in a decoded reply;
     * ERROR is accepted in reply to any request.
     */
    static final int INIT_REQUEST = 0;
    static final int CERT_REQUEST = 2;
    static final int KEY_UPDATE_REQUEST = 7;

    static final int UNSPECIFIED_TYPE = 24;
    static final int INIT_RESPONSE = 1;
    static final int CERT_RESPONSE = 3;
    static final int KEY_UPDATE_RESPONSE = 8;
    static final int REVOCATION_RESPONSE = 12;
    static final int CONFIRM = 19;
    static final int ERROR = 23;

    /**
     * Length in bytes of the sender nonce generated when the request supplies none.
     */
    private static final int NONCE_LENGTH = 16;

    private static final String PBM_MAC_ALGORITHM = "PBMHmacSHA1";
    static final String SIGNING_ERROR_MESSAGE = "Error signing request.";

    /**
     * Used as the sender or recipient whenever the request gives none, so the header always
     * carries a name in both places.
     */
    private static final DerValue NULL_NAME = Asn1Codec
            .decode("Name", new byte[] { 0x30, 0x00 }, 0).withTag(Asn1Codec.contextTag(4));

    private DerValue sender;
    private DerValue recipient;
    private byte[] senderKeyId;
    private byte[] recipientKeyId;
    private byte[] transactionId;
    private byte[] senderNonce;
    private byte[] recipientNonce;
    private List<String> freeText;
    private List<DerValue> generalInfo;
    private List<DerValue> extraCertificates;
    /**
     * Set only by applyProtection; when it stays null, no protection bytes are computed and the
     * header's algorithm field is null.
     */
    private MessageProtector protection;
    /**
     * Caller-supplied and may be null; in that case nonces and shared secrets come from the
     * generator held for the provider.
     */
    SecureRandom random;
    CryptoState provider;
    /**
     * Written by process and read by createResponse; it is null until process has run.
     */
    byte[] encodedMessage;

    /**
     * The crypto state is needed for random bytes when no SecureRandom is passed and for building
     * reply objects, so it must be set before process and createResponse.
     */
    void setProvider(CryptoState p) {
        this.provider = p;
    }

    /**
     * The order matters: random must be stored before applyProtection, which draws the shared
     * secret, and before populateHeaders, which may draw the nonce. handleRequest must run before
     * buildMessage, because subclasses build the body from the state it records.
     */
    public void process(CMPRequestMessage cmpRequestMessage,
            MessageProtection messageProtection, SecureRandom sr) {
        this.random = sr;

        applyProtection(messageProtection);

        populateHeaders(cmpRequestMessage);

        handleRequest(cmpRequestMessage);

        buildMessage();
    }

    /**
     * Turns the request's header fields into ASN.1 values; certificate-encoding or ASN.1 failures
     * are both reported as CMPInvalidRequestException.
     */
    private void populateHeaders(CMPRequestMessage request) {
        try {
            if (request.getSender() == null) {
                sender = NULL_NAME;
            } else {
                sender = Asn1Codec.decode("GeneralName", request.getSender()
                        .getEncoded(), 0);
            }
            if (request.getRecipient() == null) {
                recipient = NULL_NAME;
            } else {
                recipient = Asn1Codec.decode("GeneralName", request
                        .getRecipient().getEncoded(), 0);
            }
            senderKeyId = request.getSenderKeyID();
            recipientKeyId = request.getRecipientKeyID();
            transactionId = request.getTransactionID();
            recipientNonce = request.getRecipientNonce();
            senderNonce = request.getSenderNonce();

            // A missing nonce is generated here, so senderNonce is non-null from this point on and
            // verifyResponse can require the server to echo it.
            if (senderNonce == null) {
                generateSenderNonce();
            }
            freeText = request.getFreeText();

            // Each entry must be a byte array holding an encoded InfoTypeAndValue, or the cast
            // fails; a null list leaves generalInfo null.
            List gi = request.getGeneralInfo();
            if (gi != null) {
                generalInfo = new ArrayList();
                for (Iterator itr = gi.iterator(); itr.hasNext();) {
                    generalInfo.add(Asn1Codec.decode("InfoTypeAndValue",
                            (byte[]) itr.next(), 0));
                }
            }

            // Each certificate is decoded again from its encoding as an untyped value; a null list
            // leaves extraCertificates null.
            List ec = request.getExtraCertificates();
            if (ec != null) {
                extraCertificates = new ArrayList();
                for (Iterator itr = ec.iterator(); itr.hasNext();)
                    extraCertificates.add(Asn1Codec.decode(AnyTag.ANY,
                            ((Certificate) itr.next())
                                    .getEncoded(), 0));
            }
        } catch (CertificateEncodingException e) {
            throw new CMPInvalidRequestException("Invalid message contents.");
        } catch (Asn1Exception e) {
            throw new CMPInvalidRequestException("Invalid message contents.");
        }
    }

    /**
     * Fills NONCE_LENGTH (16) bytes from the caller's source if one was given, otherwise from the
     * provider's generator.
     */
    private void generateSenderNonce() {
        senderNonce = new byte[NONCE_LENGTH];
        if (random == null) {
            SecureRandomHolder.getSecureRandom(provider).nextBytes(
                    senderNonce);
        } else {
            random.nextBytes(senderNonce);
        }
    }

    abstract boolean allowsMacProtection();

    abstract boolean allowsSignatureProtection();

    /**
     * A null config means an unprotected message. Otherwise the config's class chooses MAC or
     * signature protection, each only if the subclass allows it, and any other MessageProtection
     * type is rejected.
     */
    private void applyProtection(MessageProtection protection) {
        if (protection == null) {
            return;
        }
        if (protection instanceof MACProtection) {
            if (allowsMacProtection()) {
                applyMacProtection((MACProtection) protection);
            } else {
                throw new InvalidParameterException(
                        "MAC protection is not allowable for specified message type.");
            }
        } else if (protection instanceof SignatureProtection) {
            if (allowsSignatureProtection()) {
                applySignatureProtection((SignatureProtection) protection);
            } else {
                throw new InvalidParameterException(
                        "Signature protection is not allowable for specified message type.");
            }
        } else {
            throw new InvalidParameterException("Invalid protection config.");
        }
    }

    private void applyMacProtection(MACProtection protection) {
        // The name check ignores case, so "pbmhmacsha1" is accepted; the protector also gets a
        // fresh 20-byte random value along with the caller's shared secret.
        if (!protection.getAlgorithm().equalsIgnoreCase(PBM_MAC_ALGORITHM)) {
            throw new InvalidParameterException("Unsupported Shared Secret "
                    + "protection algorithm.");
        }
        this.protection = new PbmacProtection(this, protection
                .getAlgorithm(), generateSharedSecret(), protection
                .getSharedSecret());
    }

    private void applySignatureProtection(SignatureProtection protection) {
        // The signer gets the caller's signing key and the public key taken from the recipient
        // certificate; a null recipient certificate fails here.
        this.protection = new SignatureProtector(this, protection
                .getAlgorithm(), protection.getSigningKey(), protection
                .getRecipientCert().getPublicKey());
    }

    private byte[] generateSharedSecret() {
        // Twenty random bytes, drawn from the same source that generateSenderNonce uses.
        byte[] ss = new byte[20];
        if (random == null)
            SecureRandomHolder.getSecureRandom(provider).nextBytes(ss);
        else
            random.nextBytes(ss);
        return ss;
    }

    /**
     * The header is built first, and when protection is set its algorithm identifier is placed in
     * it with context tag 1. The body comes from the subclass. The protection is computed over the
     * encoding of header plus body, so the header must be final before protect is called.
     */
    private void buildMessage() {
        DerValue header = Asn1Codec
                .create("PKIHeader", new Object[] { 2, sender,
                        recipient, new Date(),
                        protection == null ? null : protection
                                .getAlgorithmIdentifier().withTag(
                                        Asn1Codec.contextTag(1)),
                        senderKeyId, recipientKeyId,
                        transactionId, senderNonce,
                        recipientNonce, freeText, generalInfo });

        DerValue body = buildBody();

        // pp stays null for an unprotected message, and that null fills the protection slot of the
        // PKIMessage.
        byte[] pp = null;
        DerValue partialMsg = Asn1Codec.create("ProtectedPart", new Object[] {
                header, body});
        if (protection != null) {
            byte[] encodedProtectedPart = Asn1Codec.encode(partialMsg);
            pp = protection.protect(encodedProtectedPart);
        }

        encodedMessage = Asn1Codec.encode(Asn1Codec.create("PKIMessage", new Object[] {
                header, body, pp, extraCertificates}));
    }

    abstract DerValue buildBody();

    abstract void handleRequest(CMPRequestMessage csr);

    /**
     * Sends the bytes produced by process. A CMPException is rethrown unchanged; any other
     * failure, such as a transport error, is wrapped in one.
     */
    public final CMPResponseMessage createResponse(
            CMPServerConfig serverConfig) {
        try {
            MessageExchanger ex = ExchangerFactory.create(serverConfig);
            byte[] responseBytes = ex.exchange(encodedMessage);
            return parseResponse(responseBytes);
        } catch (CMPException e) {
            throw e;
        } catch (Exception e) {
            throw new CMPException(e);
        }
    }

    abstract int getResponseType();

    private CMPResponseMessage parseResponse(byte[] bytes) {
        try {
            DerValue message = Asn1Codec.decode("PKIMessage", bytes, 0);
            // The message type is the tag number of the second child, which is the body choice.
            int type = Asn1Codec.tagNumber(message.getChild(1)
                    .getType().getTag());

            // The raw bytes are read again: skipping the outer header leaves the header element
            // and then the body element, each copied exactly as received.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            Asn1Codec.skipHeader(buffer);
            ByteBuffer protBuf = Asn1Codec.readElement(buffer);

            byte[] head = new byte[protBuf.remaining()];
            protBuf.get(head);
            ByteBuffer bodyBytes = Asn1Codec.readElement(buffer);

            byte[] body = new byte[bodyBytes.remaining()];
            bodyBytes.get(body);

            // The received header and body are wrapped as ProtectedPartSimple and DER-encoded, so
            // the bytes handed on for verification come from the encodings that arrived.
            DerValue ppsVal = Asn1Codec.create("ProtectedPartSimple",
                    new Object[] {
                            Asn1Codec.decode(AnyTag.ANY, head, 0),
                            Asn1Codec.decode(AnyTag.ANY, body, 0)});
            byte[] ppsBytes = Asn1Codec.encodeDer(ppsVal);

            // Although the parameter is named header, the whole decoded message is passed on.
            CmpResponse response = createResponseMessage(message, type,
                    ppsBytes);
            // The protection check comes first, then the ID and nonce checks; an error reply is
            // returned after both without going through handleResponse.
            response.verify(protection);

            verifyResponse(response);

            if (response.getMessageType() == CMPMessage.Type.ERROR_MESSAGE)
                return response;

            handleResponse(response);

            return response;
        } catch (Asn1Exception e) {
            throw new CMPInvalidResponseException("Invalid response encoding",
                    e);
        }

    }

    /**
     * The transaction ID is compared only if the request had one. The nonce is always compared,
     * since populateHeaders never leaves it null. For example, if the request sent 16 bytes N, the
     * reply's recipientNonce must equal N byte for byte, and a null one fails.
     */
    private void verifyResponse(CMPResponseMessage resp) {
        if (transactionId != null) {
            if (!Arrays.equals(transactionId,
                    ((CmpResponse) resp).transactionId)) {
                throw new CMPInvalidResponseException(
                        "Transaction ID in response did not match transaction ID in request.");
            }
        }
        if (!Arrays.equals(senderNonce,
                ((CmpResponse) resp).recipientNonce)) {
            throw new CMPInvalidResponseException(
                    "Sender nonce in request did not match recipient nonce in response.");
        }
    }

    abstract void handleResponse(CMPResponseMessage msg);

    private CmpResponse createResponseMessage(DerValue header, int type,
            byte[] body) {
        // Only the subclass's expected type or ERROR get past this check. If getResponseType
        // returns CERT_RESPONSE (3), a reply tagged 1 is rejected here even though the switch
        // below handles it.
        if ((type != getResponseType()) && (type != ERROR)) {
            throw new CMPInvalidResponseException(
                    "Response was unexpected message type.");
        }

        switch (type) {
        case INIT_RESPONSE:
        case CERT_RESPONSE:
        case KEY_UPDATE_RESPONSE:
            return new CertResponseMessageImpl(provider, header, type, body);
        case REVOCATION_RESPONSE:
            return new RevocationResponseMessageImpl(provider, header, body);
        case CONFIRM:
            return new ConfirmationMessageImpl(provider, header, body);
        case ERROR:
            return new ErrorMessageImpl(provider, header, body);
        }
        // Reached when the expected type has no case in the switch, for example UNSPECIFIED_TYPE
        // (24).
        throw new CMPInvalidResponseException(
                "Response was unexpected message type.");
    }
}
