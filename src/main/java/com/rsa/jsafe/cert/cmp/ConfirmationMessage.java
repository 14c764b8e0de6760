package com.rsa.jsafe.cert.cmp;

/**
 * A pkiconf: the CA's answer to a certConf.
 */
public interface ConfirmationMessage extends CMPResponseMessage {
}
