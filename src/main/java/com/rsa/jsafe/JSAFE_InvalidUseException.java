package com.rsa.jsafe;

/**
 * The object is used out of order or is not initialized.
 */
public class JSAFE_InvalidUseException extends JSAFE_Exception {
   public JSAFE_InvalidUseException(String message) {
      super(message);
   }

   /**
    * This wraps a lower-level exception as the cause.
    */
   public JSAFE_InvalidUseException(Throwable cause) {
      super(cause);
   }
}
