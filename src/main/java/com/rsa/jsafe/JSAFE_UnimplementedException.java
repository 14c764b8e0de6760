package com.rsa.jsafe;

/**
 * The algorithm, format or device asked for is not supported.
 */
public class JSAFE_UnimplementedException extends JSAFE_Exception {
   public JSAFE_UnimplementedException() {
      super();
   }

   public JSAFE_UnimplementedException(String message) {
      super(message);
   }

   /**
    * Wraps a lower-level failure so that getCause() still reaches it.
    */
   public JSAFE_UnimplementedException(Throwable cause) {
      super(cause);
   }
}
