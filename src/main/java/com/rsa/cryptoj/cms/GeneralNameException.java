package com.rsa.cryptoj.cms;

/**
 * Thrown if a GeneralName is invalid for some reason.
 */
public class GeneralNameException extends RuntimeException {
  /**
   * Unchecked; getValue rethrows it as an Asn1Exception.
   */
  public GeneralNameException(String message) {
    super(message);
  }
}
