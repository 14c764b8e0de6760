/*
 * Parses an error message body into a status, an optional integer error code and an optional list
 * of detail strings. Child 0 of the body is required. Children 1 and 2 are read only when present,
 * so a missing code keeps -1 and missing details keep the list null.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ErrorMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorMessageImpl extends CmpResponse implements ErrorMessage {
    public ErrorMessageImpl(CryptoState impl, DerValue value, byte[] encoded) {
        super(impl, value, encoded);
        DerValue body = value.getChild(1);
        statusInfo = PkiConverter.fromPkiStatusInfo(body.getChild(0));
        DerValue childValue = body.getChild(1);
        if (childValue != null) {
            errorCode = ((IntegerValue)childValue).toInt();
        }
        childValue = body.getChild(2);
        if (childValue != null) {
            List<String> childList = new ArrayList<String>();
            for(int i = 0; i < childValue.getChildCount(); i++) {
                childList.add(childValue.getChild(i).toString());
            }
            errorDetails = Collections.unmodifiableList(childList);
        }
    }

	public int getErrorCode() {
		return errorCode;
	}

	public List<String> getErrorDetails() {
		return errorDetails;
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

    /**
     * @see com.rsa.jsafe.cert.cmp.CMPMessage#getMessageType()
     */
    public CMPMessage.Type getMessageType() {
        return Type.ERROR_MESSAGE;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ErrorMessage:status ").append(statusInfo).append(ByteArrays.LINE_SEPARATOR);
        // -1 marks an absent error code, which is left out of the text.
        if (errorCode != -1)
            buffer.append("errorCode=").append(errorCode).append(ByteArrays.LINE_SEPARATOR);
        if (errorDetails != null) {
            // Each detail is followed by a comma, so details "a" and "b" print as "a,b,".
            for (String string : errorDetails) {
                buffer.append(string).append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * -1 stands for no error code in the message.
     */
    private int errorCode = -1;
	private StatusInfo statusInfo;
	private List<String> errorDetails;
}
