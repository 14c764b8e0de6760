/*
 * Builds and reads a CMS KEKRecipientInfo, in which the content-encryption key is wrapped under a
 * pre-shared symmetric key. On the sending side, a constructor keeps the shared key bytes, a key
 * identifier, and an optional date and other attribute, and resolves the wrap algorithm OID from
 * the key's algorithm and length. wrapKey then wraps a content key and encodes the whole
 * structure. On the receiving side, the DerValue constructor parses a received structure into the
 * parsed* fields, the key-encryption OID and the encrypted key, which decryptKey and unwrapKey
 * then use. The getters read values set only by that parsing constructor.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KekRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KekRecipient
  implements RecipientInfoCodec, KekRecipientInfo
{
  /**
   * Algorithm name of the shared key. On the sending side it picks the AES, RC2 or DESEDE branch
   * in the private wrapKey.
   */
  private String keyAlgorithm;
  private Oid wrapAlgorithm;
  /**
   * Encoded shared key on the sending side. It is the wrapping key, not the key being wrapped.
   */
  private byte[] keyBytes;
  /**
   * Key identifier supplied by the sender. parsedKekId holds the identifier read from DER instead.
   */
  private byte[] kekIdBytes;
  private byte[] parsedKekId;
  private CryptoState context;
  private byte[] encryptedKey;
  private Oid keyEncryptionOid;
  /**
   * RC2 effective key bits, set only when a parsed structure uses the CMS RC2 wrap. It is passed
   * to KeyWrap.unwrapRc2.
   */
  private int rc2EffectiveBits;
  private Date kekDate;
  private ObjectIdentifier parsedOtherAttrOid;
  private OctetStringValue otherAttr;
  private Date keyDate;
  private byte[] otherAttrValue;
  private Oid otherAttrId;
  
  public KekRecipient(byte[] kekid, SecretKey secretKey)
    throws CMSException
  {
    this.keyAlgorithm = secretKey.getAlgorithm();
    validateInput(kekid, secretKey);
    
    this.keyBytes = secretKey.getEncoded();
    
    this.kekIdBytes = CopyUtil.copyBytes(kekid);
    
    // The wrap OID is looked up from the algorithm name and the encoded key length in bytes. A
    // null result means that pair is unsupported, and construction fails.
    this.wrapAlgorithm = AlgorithmRegistry.getCipherOid(this.keyAlgorithm, this.keyBytes.length);
    if (this.wrapAlgorithm == null) {
      throw new CmsWrapperException("KEK recipient info: The encryption algorithm, " + this.keyAlgorithm + ", is not supported.");
    }
  }
  
  public KekRecipient(byte[] kekid, SecretKey secretKey, Date kekIdDate)
    throws CMSException
  {
    this.keyAlgorithm = secretKey.getAlgorithm();
    validateInput(kekid, secretKey);
    
    this.keyBytes = secretKey.getEncoded();
    
    this.kekIdBytes = CopyUtil.copyBytes(kekid);
    
    this.keyDate = kekIdDate;
    
    this.wrapAlgorithm = AlgorithmRegistry.getCipherOid(this.keyAlgorithm, this.keyBytes.length);
    if (this.wrapAlgorithm == null) {
      throw new CmsWrapperException("The encryption algorithm " + this.keyAlgorithm + " not supported.");
    }
  }
  
  /**
   * The other-attribute OID string is turned into an Oid here. wrapKey emits an OtherKeyAttribute
   * only when both the OID and the value are non-null.
   */
  public KekRecipient(byte[] kekid, SecretKey secretKey, Date kekIdDate, String kekIdOtherAttrOid, byte[] kekIdOtherAttr)
    throws CMSException
  {
    this.keyAlgorithm = secretKey.getAlgorithm();
    validateInput(kekid, secretKey);
    
    this.keyBytes = secretKey.getEncoded();
    
    this.kekIdBytes = CopyUtil.copyBytes(kekid);
    
    this.keyDate = kekIdDate;
    
    this.otherAttrId = (kekIdOtherAttrOid == null ? null : new Oid(kekIdOtherAttrOid));
    this.otherAttrValue = CopyUtil.copyBytes(kekIdOtherAttr);
    this.wrapAlgorithm = AlgorithmRegistry.getCipherOid(this.keyAlgorithm, this.keyBytes.length);
    if (this.wrapAlgorithm == null) {
      throw new CmsWrapperException("The encryption algorithm " + this.keyAlgorithm + " not supported.");
    }
  }
  
  /**
   * Parsing constructor. cf is kept for the cipher and key-wrap calls in unwrapKey, and the
   * identifier must be parsed before the algorithm so that the getters have their values.
   */
  public KekRecipient(DerValue info, CryptoState cf)
    throws CMSException
  {
    this.context = cf;
    
    DerValue kekId = info.getNamedElement("kekid");
    parseKekIdentifier(kekId);
    DerValue algId = info.getNamedElement("keyEncryptionAlgorithm");
    AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(algId);
    this.keyEncryptionOid = keyEncryptionAlgorithm.getOid();
    // A null name means the OID is not one AlgorithmIdentifier knows, so the structure is rejected
    // before any unwrapping.
    if (keyEncryptionAlgorithm.getName() == null) {
      throw new CmsWrapperException("The algorithm OID, " + this.keyEncryptionOid.toString() + ", is not supported");
    }
    // Reference comparison: it relies on AlgorithmIdentifier returning the shared Oid
    // constant for a known OID. Only that algorithm carries an integer parameter, converted to an
    // effective bit count for RC2 unwrapping.
    if (this.keyEncryptionOid == Oid.cmsRc2Wrap)
    {
      // The algorithm parameters are decoded as a DER INTEGER and turned into an effective bit
      // count for unwrapRc2.
      byte[] algParams = keyEncryptionAlgorithm.getParameterBytes();
      IntegerValue effectiveBits = (IntegerValue)Asn1Codec.decode(IntegerType.INSTANCE, algParams);
      this.rc2EffectiveBits = BitConverter.toEffectiveBits(effectiveBits.toInt());
    }
    // encryptedKey is required. Without it there is nothing for unwrapKey to recover.
    Asn1Digest encrKey = (Asn1Digest)info.getNamedElement("encryptedKey");
    if (encrKey == null) {
      throw new CMSException("The encryption key is not part of the PasswordRecipientInfoInternal ASN1Value passed in as input");
    }
    this.encryptedKey = encrKey.getBytes();
  }
  
  /**
   * The content key is wrapped with the stored shared key, using the algorithm fixed at
   * construction. keyAlg and keySize play no part here. The result is a KEKRecipientInfo with
   * version V4, the identifier and the wrapped key.
   */
  public DerValue wrapKey(SecretKey secretKey, String keyAlg, int keySize, SecureRandom randomNumberGenerator, CryptoState cf)
    throws IOException
  {
    IntegerValue version = new IntegerValue(CmsVersion.V4.value());
    
    byte[] wrappedKey = wrapKey(secretKey, cf, randomNumberGenerator);
    
    AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(this.wrapAlgorithm);
    Asn1Digest encryptedKey = new Asn1Digest(wrappedKey);
    
    // The date and other attribute are optional, so null is passed to the builder when they are
    // absent.
    GeneralizedTimeValue keyIdentifierDate = null;
    if (this.keyDate != null) {
      keyIdentifierDate = new GeneralizedTimeValue(this.keyDate);
    }
    DerValue kekIdOtherAttr = null;
    if ((this.otherAttrId != null) && (this.otherAttrValue != null))
    {
      OctetStringValue attrValueOs = new OctetStringValue(this.otherAttrValue);
      kekIdOtherAttr = Asn1Codec.build("OtherKeyAttribute", new Object[] { this.otherAttrId.getValue(), attrValueOs });
    }
    DerValue kekIdentifier = Asn1Codec.build("KEKIdentifier", new Object[] { new Asn1Digest(this.kekIdBytes), keyIdentifierDate, kekIdOtherAttr });
    
    DerValue kekRecipientInfo = Asn1Codec.build("KEKRecipientInfo", new Object[] { version, kekIdentifier, keyEncryptionAlgorithm.toDer(), encryptedKey });
    
    // Context tag [2] marks this as the kekri alternative of the RecipientInfo CHOICE.
    return kekRecipientInfo.withType(Asn1Codec.contextTag(2));
  }
  
  /**
   * The unwrap path is chosen from the registry name of the parsed key-encryption OID. Mode 4 is
   * Cipher.UNWRAP_MODE. Any failure, including the CMSExceptions thrown inside the try, is
   * rethrown wrapped in a new CMSException, and the finally block releases the AES cipher whenever
   * one was obtained.
   */
  public byte[] unwrapKey(SecretKey secretKey)
    throws CMSException
  {
    AesKeyWrapCiphers keyWrapCipher = null;
    try
    {
      String algName = AlgorithmRegistry.getSignatureAlgorithmName(this.keyEncryptionOid, null);
      if (algName == null) {
        throw new CMSException("Unsupported Key Encryption Algorithm used.");
      }
      byte[] unwrappedKey;
      if (algName.equals("AES"))
      {
        keyWrapCipher = (AesKeyWrapCiphers)AlgorithmFactory.getCipher(this.keyEncryptionOid
          .toString(), this.context, DeviceLists.DEFAULT);
        keyWrapCipher.engineInit(4, secretKey, null);
        unwrappedKey = keyWrapCipher.engineDoFinal(this.encryptedKey, 0, this.encryptedKey.length);
      }
      else if (algName.equals("RC2"))
      {
        // RC2 needs the effective bit count decoded in the parsing constructor. The field stays 0
        // if the OID was not the CMS RC2 wrap.
        unwrappedKey = KeyWrap.unwrapRc2(this.encryptedKey, secretKey.getEncoded(), this.rc2EffectiveBits, this.context);
      }
      else if (algName.equals("DESEDE"))
      {
        unwrappedKey = KeyWrap.unwrapDesede(this.encryptedKey, secretKey.getEncoded(), this.context);
      }
      else
      {
        throw new CMSException("Unsupported Key Encryption Algorithm used.");
      }
      return unwrappedKey;
    }
    catch (Exception ex)
    {
      throw new CMSException(ex);
    }
    finally
    {
      if (keyWrapCipher != null) {
        keyWrapCipher.releaseCipher();
      }
    }
  }
  
  /**
   * Returns the identifier read from DER, not the one given to a sending constructor.
   */
  public byte[] getKekId()
  {
    return CopyUtil.copyBytes(this.parsedKekId);
  }
  
  public Date getKekIdDate()
  {
    return this.kekDate;
  }
  
  public byte[] getKekIdOtherAttr()
  {
    return CopyUtil.copyBytes(this.otherAttr.getValue());
  }
  
  public String getKekIdOtherAttrOId()
  {
    return this.parsedOtherAttrOid.toString();
  }
  
  /**
   * Rejects a null or zero-length identifier and a null key with the same message.
   */
  private void validateInput(byte[] kekid, SecretKey secretKey)
    throws CMSException
  {
    if ((kekid == null) || (kekid.length == 0) || (secretKey == null)) {
      throw new CMSException("KEK Id and secret key cannot be empty.");
    }
  }
  
  /**
   * secretKey is the content key being wrapped, and a SecretKeySpec of keyBytes is the wrapping
   * key. Mode 3 is Cipher.WRAP_MODE. Every exception, including the unsupported-algorithm one,
   * leaves wrapped in a new CMSException.
   */
  private byte[] wrapKey(SecretKey secretKey, CryptoState cf, SecureRandom rand)
    throws CMSException
  {
    try
    {
      SecretKey workingKey = new SecretKeySpec(this.keyBytes, this.keyAlgorithm);
      if (this.keyAlgorithm.equalsIgnoreCase("AES"))
      {
        AesKeyWrapCiphers keyWrapCipher = (AesKeyWrapCiphers)AlgorithmFactory.getCipher(this.wrapAlgorithm.toString(), cf, DeviceLists.DEFAULT);
        keyWrapCipher.engineInit(3, workingKey, rand);
        return keyWrapCipher.engineWrap(secretKey);
      }
      if (this.keyAlgorithm.equalsIgnoreCase("RC2")) {
        return KeyWrap.wrapRc2(this.keyBytes, secretKey.getEncoded(), rand, cf);
      }
      if (this.keyAlgorithm.equalsIgnoreCase("DESEDE"))
      {
        // This comparison is case-sensitive, so the content key must report exactly "DESede",
        // while the shared key's algorithm is matched ignoring case.
        if (!secretKey.getAlgorithm().equals("DESede")) {
          throw new CMSException("DESede key wrapping can only be used for DESede keys");
        }
        return KeyWrap.wrapDesede(this.keyBytes, secretKey.getEncoded(), rand, cf);
      }
      throw new CMSException("Unsupported Key Encryption Algorithm used.");
    }
    catch (Exception ex)
    {
      throw new CMSException(ex);
    }
  }
  
  /**
   * keyIdentifier is required. date and other are optional, and their fields stay null when
   * absent.
   */
  private void parseKekIdentifier(DerValue kekId)
  {
    Asn1Digest kId = (Asn1Digest)kekId.getNamedElement("keyIdentifier");
    
    this.parsedKekId = kId.getBytes();
    
    DerValue kd = kekId.getNamedElement("date");
    if (kd != null) {
      this.kekDate = ((GeneralizedTimeValue)kd).toDate();
    }
    DerValue ko = kekId.getNamedElement("other");
    if (ko != null)
    {
      this.parsedOtherAttrOid = ((ObjectIdentifier)ko.getNamedElement("keyAttrId"));
      this.otherAttr = ((OctetStringValue)ko.getNamedElement("keyAttr"));
    }
  }
  
  /**
   * Only a SecretKey from the container is accepted. A container holding just a private or public
   * key is rejected.
   */
  public byte[] decryptKey(KeyContainer decryptionKey)
    throws CMSException
  {
    SecretKey secretKey = decryptionKey.getSecretKey();
    if (secretKey != null) {
      return unwrapKey(secretKey);
    }
    throw new CMSException("Invalid decryption key for KekRecipientInfo, expected byte[].");
  }
}
