package com.rsa.jsafe;

/**
 * A parameter is invalid or missing.
 */
public class JSAFE_InvalidParameterException extends JSAFE_Exception {
   public JSAFE_InvalidParameterException(String message) {
      super(message);
   }

   /**
    * This wraps a lower-level exception as the cause.
    */
   public JSAFE_InvalidParameterException(Throwable cause) {
      super(cause);
   }
}
