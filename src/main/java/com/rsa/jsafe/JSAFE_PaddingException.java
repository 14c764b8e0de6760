package com.rsa.jsafe;

/**
 * The padding of decrypted data is invalid.
 */
public class JSAFE_PaddingException extends JSAFE_Exception {
   /**
    * Only a cause constructor exists, so the underlying padding failure is always attached.
    */
   public JSAFE_PaddingException(Throwable cause) {
      super(cause);
   }
}
