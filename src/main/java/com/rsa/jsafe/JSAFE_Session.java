package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;

/**
 * An open session on a device; objects created with it use the session's module.
 */
public interface JSAFE_Session {
   /**
    * The module of this session's device, shared by all objects made with it.
    */
   CryptoModule getCryptoModule();
}
