/*
 * Supplies two shared strategies that turn a DER value into an X509Certificate through an
 * X509CertificateFactory built from the given provider and factory list. The plain loader parses
 * the value's encoded octet-string bytes directly and ignores the password. The encrypted loader
 * first decrypts an enveloped-data wrapper with the password, using the inherited decryptEnvelope,
 * and then parses the recovered content.
 */
package com.rsa.cryptoj.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class CertificateLoader
  extends EnvelopedDataReader
{
  static final CertificateLoader plainLoader = new PlainLoader();
  static final CertificateLoader encryptedLoader = new EncryptedLoader();
  
  abstract X509Certificate loadCertificate(DerValue content, char[] password, CryptoState provider, List<DeviceType> certFactories)
    throws CertificateException, IOException;
  
  private static class PlainLoader
    extends CertificateLoader
  {
    PlainLoader() {}
    
    X509Certificate loadCertificate(DerValue content, char[] password, CryptoState provider, List<DeviceType> certFactories)
      throws CertificateException, IOException
    {
      X509CertificateFactory factory = new X509CertificateFactory(provider, certFactories);
      // The content must be an OctetStringValue; any other DerValue fails this cast with
      // ClassCastException.
      return (X509Certificate)factory.engineGenerateCertificate(new ByteArrayInputStream(((OctetStringValue)content).getEncoded()));
    }
  }
  
  private static class EncryptedLoader
    extends CertificateLoader
  {
    EncryptedLoader() {}
    
    X509Certificate loadCertificate(DerValue content, char[] password, CryptoState provider, List<DeviceType> certFactories)
      throws CertificateException, IOException
    {
      X509CertificateFactory factory = new X509CertificateFactory(provider, certFactories);
      byte[] contentBytes = decryptEnvelope(password, provider, content);
      // When decryption yields null, this loader returns null instead of a certificate.
      if (contentBytes != null) {
        return (X509Certificate)factory.engineGenerateCertificate(new ByteArrayInputStream(contentBytes));
      }
      return null;
    }
  }
}
