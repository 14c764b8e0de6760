package com.rsa.jsafe.cms;

/**
 * A recipient whose content key is encrypted with its public key (key transport).
 */
public interface KeyTransRecipientInfo extends RecipientInfo {
}
