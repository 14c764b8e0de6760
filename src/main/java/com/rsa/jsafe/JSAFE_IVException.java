package com.rsa.jsafe;

/**
 * An initialization vector is invalid.
 */
public class JSAFE_IVException extends JSAFE_Exception {
   /**
    * Only a message constructor exists; no cause can be attached.
    */
   public JSAFE_IVException(String message) {
      super(message);
   }
}
