package com.rsa.jsafe.cms;

/**
 * One recipient of an EnvelopedData, AuthenticatedData or AuthEnvelopedData message. Made by
 * InfoObjectFactory for encoding; returned by the decoders' getRecipientInfos for decoding.
 */
public interface RecipientInfo {
}
