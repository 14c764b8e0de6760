/*
 * Holds the shared encode and parse logic for CMS enveloped data. The static helpers build the
 * OriginatorInfo and RecipientInfos DER values: certificates and CRLs are wrapped as encoded
 * octets, and each recipient wraps the content-encryption key. The instance parsers fill the
 * certificates, crls and recipientInfos fields from decoded DER, rejecting unsupported CHOICE
 * alternatives and RecipientInfo versions. A separate byte array can be stored as a copy and wiped
 * through the SensitiveWipeable methods.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Abstract base class for CMS enveloped data objects.
 * 
 */
public abstract class EnvelopedDataBase 
  extends AttributeEncoder 
  implements SensitiveWipeable
{

  /**
   * Type names passed to Asn1Codec.create to pick the ASN.1 template used for encoding.
   */
  private static final String CERT_SET_TYPE =  "CertificateSet";
  private static final String REVOCATION_INFO_TYPE =  "RevocationInfoChoices";  

  static final String ORIGINATOR_INFO_TYPE = "OriginatorInfo";   
  
  /**
   * All three constants hold the same type name.
   */
  static final String AUTH_ATTRIBUTES_1 = "AuthAttributes";
  static final String AUTH_ATTRIBUTES_2 = "AuthAttributes";
  static final String AUTH_ATTRIBUTES_3 = "AuthAttributes";

  static final String RECIPIENT_INFOS_TYPE = "CMSRecipientInfos";
  
  /**
   * These remain null until parseOriginatorInfo or parseRecipientInfos fills them, and the getters
   * return the arrays themselves.
   */
  protected X509Certificate[] certificates;
  protected X509CRL[] crls;
  protected RecipientInfo[] recipientInfos;
  
  // implementation of SensitiveWipeable
  private byte[] sensitiveData;
  /**
   * Becomes true on the first setSensitiveData and is not reset by clearSensitiveData.
   */
  private boolean hasSensitiveData;
  
  public static DerValue toOriginatorInfo(Collection<? extends Certificate> certificates, 
                                          Collection<? extends CRL> crls) 
    throws CMSException
  {
    // With neither certificates nor CRLs there is no OriginatorInfo to encode, so callers receive
    // null.
    if (certificates == null && crls == null)
    {
      return null;
    }
    
    DerValue cert        = null;
    DerValue revocations = null;
    if (certificates != null)
    {
      try
      {
        DerValue[] certValues = new DerValue[certificates.size()];
        int count = 0;
        for (Certificate certificate : certificates)
        {
          // Each certificate's encoded bytes are wrapped as an OctetStringValue, so the array
          // keeps the collection's iteration order.
          certValues[count] = new OctetStringValue(certificate.getEncoded());
          count++;
        }
        
        cert = Asn1Codec.create(CERT_SET_TYPE, certValues);
        // The value is built under the CertificateSet template, and its [0]-tagged child is what
        // goes into OriginatorInfo as certs.
        cert = cert.getChildByTag(Asn1Codec.contextTag(0));
      }
      catch (CertificateEncodingException e)
      {
        throw new CMSException(e.getMessage());
      }
    }
    
    if (crls != null)
    {
      DerValue[] crlValues;
      try
      {
        crlValues = new DerValue[crls.size()];
        int count = 0;
        for (CRL crl : crls)
        {
          // Every CRL in the collection must be an X509CRL; any other type raises
          // ClassCastException.
          X509CRL ocrl = (X509CRL) crl;
          crlValues[count] = new OctetStringValue(ocrl.getEncoded());
          count++;
        }

        revocations = Asn1Codec.create(REVOCATION_INFO_TYPE, crlValues);
        // In the same way, the [1]-tagged child of the RevocationInfoChoices value becomes the
        // crls member.
        revocations = revocations.getChildByTag((Asn1Codec.contextTag(1)));
      }
      catch (CRLException e)
      {
        throw new CMSException(e.getMessage());
      }
    }
    
    // A null member stands for an absent certs or crls field.
    return Asn1Codec.create(ORIGINATOR_INFO_TYPE, 
                             new Object[]{cert, revocations});
  }
  
  public static DerValue toRecipientInfos(RecipientInfo[] recipientInfos, SecretKey cek, String alg, int keySize, 
                                          SecureRandom random, CryptoState state) throws IOException
  {
    // Output order matches the input array, and each element must be a RecipientInfoCodec that
    // wraps the same content-encryption key.
    DerValue[] vs = new DerValue[recipientInfos.length];
    for (int i = 0; i < recipientInfos.length; i++)
    {
      vs[i] = ((RecipientInfoCodec)recipientInfos[i]).wrapKey(cek, alg, keySize, random, state);
    }
    return Asn1Codec.create(RECIPIENT_INFOS_TYPE, vs);
  }

  public void parseOriginatorInfo(DerValue originatorInfo) throws CMSException 
  {
    try
    {
      DerValue certificates = originatorInfo.getNamedElement("certs");
      if (certificates != null)
      {
        int l = certificates.getChildCount();
        this.certificates = new X509Certificate[l];
        for (int i = 0; i < l; i++)
        {
          DerValue certificateChoice = certificates.getChild(i);
          int tag = Asn1Codec.tagNumber(certificateChoice.getType().getTag());
          // Tag numbers 0 to 3 belong to the non-certificate CertificateChoices alternatives and
          // are rejected; anything else is decoded as an X.509 certificate.
          if (tag < 0 || tag > 3)
          {
            byte[] encoding = ((OctetStringValue)certificateChoice).getBytes();
            this.certificates[i] = CertDecoder.parse(ByteBuffer.wrap(encoding));
          }
          else
          {
            throw new CMSException("Certificate is the only type of CertificateChoices supported. The ExtendedCertificate, v1AttrCert, v2AttrCert or other certificate types are not supported.");
          }
        }
      }

      DerValue crls = originatorInfo.getNamedElement("crls");
      if (crls != null)
      {
        int l = crls.getChildCount();
        this.crls = new X509CRL[l];
        for (int i = 0; i < l; i++)
        {
          DerValue crlChoice = crls.getChild(i);
          int tag = Asn1Codec.tagNumber(crlChoice.getType().getTag());
          // A CRL choice with tag number 1 is rejected; any other tag is re-encoded and parsed as
          // an X.509 CRL.
          if (tag != 1)
          {
            byte[] encoding = Asn1Codec.encode(crlChoice);
            this.crls[i] = CrlDecoder.parse(ByteBuffer.wrap(encoding));
          }
          else
          {
            throw new CMSException("CertificateList is the only type of RevocationInfoChoice supported");
          }
        }
      }
    }
    catch (Asn1Exception e)
    {
      // The specific ASN.1 decoding error is replaced with a generic message.
      throw new CMSException("Invalid originatorInfo data.");
    }
    catch (CertificateException e)
    {
      throw new CMSException(e);
    }
    catch (CRLException e)
    {
      throw new CMSException(e);
    }
  }
  
  private static final String ERROR_ILLEGAL_VERSION = "Unable to decode: Illegal RecipientInfo version ";

  public void parseRecipientInfos(DerValue recipientInfos, 
                                  CryptoState state) throws CMSException 
  {
    int l = recipientInfos.getChildCount();
    Vector recipients = new Vector();
    // Holds only the most recent per-recipient failure. Other exception types are not caught and
    // end the parse at once.
    CMSException ex = null;
    boolean recipientHasBeenCreated = false;
    
    for (int i = 0; i < l; i++)
    {
      try
      {
        DerValue recipientInfo = recipientInfos.getChild(i);
        // The version limit that applies depends on the CHOICE tag read next: 2 for key transport,
        // 3 for key agreement, 4 for KEK and 0 for password.
        int version = ((IntegerValue)recipientInfo.getNamedElement("version")).toInt();
        int type = Asn1Codec.tagNumber(recipientInfo.getType().getTag()); 

        // choice tags: SEQUENCE (16) for key transport, [1] key agreement, [2] KEK, [3] password
        if(type == 16)
        {
          if(version > 2)
          {
            throw new RecipientVersionException(ERROR_ILLEGAL_VERSION + version);
          }
          recipients.add(new KeyTransRecipientInfoImpl(recipientInfo, state));
        }
        else if(type == 1)
        {
          if(version > 3)
          {
            throw new RecipientVersionException(ERROR_ILLEGAL_VERSION + version);
          }
          // One key-agreement RecipientInfo can add several recipients, one per recipient key it
          // carries.
          KeyAgreeRecipientList tempList = new KeyAgreeRecipientList(recipientInfo, state);
          recipients.addAll(tempList.getRecipientInfos());
          
        }
        else if(type == 2)
        {
          if(version > 4)
          {
            throw new RecipientVersionException(ERROR_ILLEGAL_VERSION + version);
          }
          recipients.add(new KekRecipient(recipientInfo, state));
        }
        else if(type == 3)
        {
          if(version > 0)
          {
            throw new RecipientVersionException(ERROR_ILLEGAL_VERSION + version);
          }
          recipients.add(new PasswordKeyTransRecipient(recipientInfo, state));
        }
        else
        {
          throw new UnsupportedKeyManagementException("Unsupported key management algorithm");
        }

        // This is reached only when the current child was turned into at least one recipient.
        recipientHasBeenCreated = true;
      }
      catch(RecipientVersionException e)
      {
        ex = e;
      }
      catch(CmsWrapperException e)
      {
        ex = e;
      }
      catch(UnsupportedKeyManagementException e)
      {
        ex = e;
      }
    }
    // The parse fails only when no child succeeded, and then the last recorded error is thrown.
    // With no children at all, ex is null and throwing it raises NullPointerException.
    if(!recipientHasBeenCreated)
    {
      throw ex;
    }

    this.recipientInfos = new RecipientInfo[recipients.size()];
    this.recipientInfos = (RecipientInfo[])recipients.toArray(this.recipientInfos);
  }

  /**
   * Returns the recipients for this enveloped data pdu.
   * @return the recipients for this enveloped data pdu
   */
  public RecipientInfo[] getRecipientInfos()
  {
    return recipientInfos;
  }

  /**
   * Returns certificates for this enveloped data object.
   * @return a certificate array.
   */
  public X509Certificate[] getCertificates()
  {
    return certificates;
  }

  /**
   * Returns the crls for this enveloped data object.
   * @return a crl array
   */
  public X509CRL[] getCrls()
  {
    return crls;
  }
  
  // impl of SensitiveWipeable
  
  public void setSensitiveData(byte[] data)
  {
    // A copy is stored, so later changes to the caller's array do not reach this object.
    sensitiveData = CopyUtil.copyBytes(data);
    hasSensitiveData = true;    
  }
  
  public boolean isSensitiveDataSet()
  {
    return hasSensitiveData;
  }
  
  public byte[] getSensitiveData()
  {
    return sensitiveData;
  }
  
  public void clearSensitiveData()
  {
    // Wipes the stored bytes, while isSensitiveDataSet keeps returning true.
    SensitiveWipeable.SensitiveDataWiper.clear(sensitiveData);
  }
  
}
