package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.security.SecureRandom;

/** 
 * Processes a CMP request message and produces its response.
 */
public interface CmpMessageProcessor {
    /**
     * Process the request message.
     * @param request the incoming request.
     * @param protection the protection to be used.
     */
    void process(CMPRequestMessage request, MessageProtection protection, SecureRandom random);
    /** 
     * Return the response message for the processed request.
     */
    CMPResponseMessage createResponse(CMPServerConfig config);
}
