package com.rsa.jsafe.cms;

/**
 * A recipient whose content key is wrapped with a key derived from a password (RFC 3211).
 */
public interface PasswordRecipientInfo extends RecipientInfo {
}
