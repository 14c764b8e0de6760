package com.rsa.jsafe.cert.crmf;

/**
 * The PKIArchiveOptions control of a CRMF request (RFC 4211 section 6.4); one subclass per choice.
 */
public abstract class ArchiveOptions {
}
