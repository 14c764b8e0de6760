/*
 * Wraps a confirmation message: the superclass keeps the parsed and encoded forms, and this class
 * only reports the fixed CONFIRMATION type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ConfirmationMessage;

public class ConfirmationMessageImpl extends CmpResponse implements ConfirmationMessage {
    public ConfirmationMessageImpl(CryptoState impl, DerValue body, byte[] encoded) {
        super(impl, body, encoded);
    }
    
    /**
     * @see com.rsa.jsafe.cert.cmp.CMPMessage#getMessageType()
     */
    public CMPMessage.Type getMessageType() {
        return Type.CONFIRMATION;
    }
}
