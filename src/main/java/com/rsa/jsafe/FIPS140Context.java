package com.rsa.jsafe;

import com.rsa.cryptoj.cms.CryptoState;

/**
 * The FIPS 140 mode and role the JSAFE objects are created under.
 */
public interface FIPS140Context {
   /**
    * This returns the FIPS 140 mode and role the objects are created under.
    */
   CryptoState getCryptoState();
}
