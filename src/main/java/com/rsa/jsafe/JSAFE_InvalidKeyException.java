package com.rsa.jsafe;

/**
 * A key is invalid for the operation.
 */
public class JSAFE_InvalidKeyException extends JSAFE_Exception {
   public JSAFE_InvalidKeyException(String message) {
      super(message);
   }

   /**
    * This keeps the underlying exception as the cause. setSessions uses it to wrap an
    * unimplemented format.
    */
   public JSAFE_InvalidKeyException(Throwable cause) {
      super(cause);
   }
}
