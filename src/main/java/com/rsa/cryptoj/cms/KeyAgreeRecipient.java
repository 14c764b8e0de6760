/*
 * Builds and reads a CMS KeyAgreeRecipientInfo, in which the content key is wrapped under a
 * key-encryption key derived from a Diffie-Hellman or ECDH shared secret. On the sending side, a
 * constructor records originator and recipient identities and picks the agreement algorithm and
 * OID from the recipient's public key. wrapKey then creates an ephemeral originator key pair when
 * no private key is held, computes the shared secret, sizes and derives the KEK from a fresh
 * 512-byte UKM, wraps the content key with AES or RC2, and encodes the result. On the receiving
 * side, the parsing constructor is called once per recipient by KeyAgreeRecipientList: it stores
 * the shared algorithms, UKM and KDF digest and hands itself to a RecipientEncryptedKey.
 * sharedSecret is instance state written by each agreement and read by deriveKek, so derivation
 * must always follow agreement.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyAgreeRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyAgreeRecipient
  implements RecipientInfoCodec, KeyAgreeRecipientInfo
{
  private byte[] origSubjectKeyId;
  private X500Principal origIssuer;
  private BigInteger origSerialNumber;
  /**
   * Originator private key on the sending side, or the one set by ephemeral generation. While it
   * is null, wrapKey generates a key pair.
   */
  private PrivateKey privateKey;
  /**
   * Set by a constructor, by a parsed OriginatorPublicKey or by ephemeral generation. unwrapKey
   * needs it to be non-null.
   */
  private PublicKey origPublicKey;
  private PublicKey recipientPublicKey;
  private X500Principal recipientIssuer;
  private BigInteger recipientSerial;
  private Oid keyAgreeOid;
  private CryptoState context;
  /**
   * Output of the most recent key agreement, consumed by deriveKek.
   */
  private byte[] sharedSecret;
  /**
   * "AES" or "RC2" when sending. When parsing, it is the registry name of the wrap OID;
   * unwrapWithPairwiseKey compares it to "AES" but tells RC2 and 3DES apart by OID.
   */
  private String wrapAlgorithm;
  private Oid wrapAlgorithmOid;
  private RecipientEncryptedKey recipientInfo;
  /**
   * RC2 effective bits from the parsed wrap parameters, passed to KeyWrap.unwrapRc2.
   */
  private int rc2Version;
  private String keyAgreeAlgorithm;
  private byte[] ukm;
  private Oid kdfAlgorithmOid;
  private static final String ISSUER_AND_SERIAL_NAME = "IssuerAndSerialNumber";
  private static final String NAME_TYPE = "Name";
  private static final String ORIGINATOR_ID_OR_KEY = "OriginatorIdentifierOrKey";
  private static final String ORIGINATOR_PUBLIC_KEY = "OriginatorPublicKey";
  private static final int SEED_LENGTH = 512;
  private static final int keySize256 = 32;
  private static final int keySize192 = 24;
  private static final int keySize128 = 16;
  private static final int rc2KeySize = 16;
  /**
   * Used for every EC recipient key, whatever purpose value setAlgorithmFromKey receives.
   */
  private static final Oid defaultKeyAgreeOid = Oid.ecdhStandardScheme5;
  private static final String ECDH_NAME = "ECDH";
  private static final int PURPOSE_SIGNING = 1;
  private static final int PURPOSE_AUTH = 2;
  
  /**
   * The originator is identified by the issuer and serial of its certificate, so buildOriginator
   * emits IssuerAndSerialNumber. A non-null privateKey means wrapKey uses it and generates no
   * ephemeral pair.
   */
  public KeyAgreeRecipient(X509Certificate originatorCert, PrivateKey privateKey, X509Certificate recipientCert)
    throws CMSException
  {
    this.origIssuer = originatorCert.getIssuerX500Principal();
    this.origSerialNumber = originatorCert.getSerialNumber();
    this.privateKey = privateKey;
    this.recipientPublicKey = recipientCert.getPublicKey();
    this.recipientIssuer = recipientCert.getIssuerX500Principal();
    this.recipientSerial = recipientCert.getSerialNumber();
    
    // 2 selects static-static DH (ssdh) for DH keys. The other constructors pass 1 (esdh).
    setAlgorithmFromKey(2);
  }
  
  /**
   * Without an originator key, wrapKey generates an ephemeral pair, and buildOriginator emits the
   * originator as an OriginatorPublicKey because no issuer is set.
   */
  public KeyAgreeRecipient(X509Certificate recipientCert)
    throws CMSException
  {
    this.recipientPublicKey = recipientCert.getPublicKey();
    this.recipientIssuer = recipientCert.getIssuerX500Principal();
    this.recipientSerial = recipientCert.getSerialNumber();
    
    setAlgorithmFromKey(1);
  }
  
  /**
   * No issuer or serial is set here, so the originator is encoded as an OriginatorPublicKey
   * holding originatorKey.
   */
  public KeyAgreeRecipient(PublicKey originatorKey, PrivateKey decryptionKey, X509Certificate recipientCert)
    throws CMSException
  {
    this.origPublicKey = originatorKey;
    this.privateKey = decryptionKey;
    this.recipientPublicKey = recipientCert.getPublicKey();
    this.recipientIssuer = recipientCert.getIssuerX500Principal();
    this.recipientSerial = recipientCert.getSerialNumber();
    
    setAlgorithmFromKey(1);
  }
  
  /**
   * The arguments come from KeyAgreeRecipientList and are the same for every recipient in one
   * KeyAgreeRecipientInfo. recipientInfo is the single RecipientEncryptedKey entry for this
   * instance.
   */
  public KeyAgreeRecipient(DerValue originator, String keyAgree, byte[] userKeyingMaterial, Oid algId, String wrap, Oid wrapAlgid, int rc2, DerValue recipientInfo, CryptoState cf)
    throws CMSException
  {
    this.keyAgreeAlgorithm = keyAgree;
    this.wrapAlgorithm = wrap;
    this.wrapAlgorithmOid = wrapAlgid;
    this.context = cf;
    this.rc2Version = rc2;
    this.ukm = userKeyingMaterial;
    this.kdfAlgorithmOid = algId;
    
    parseOriginator(originator);
    parseRecipient(recipientInfo);
  }
  
  public DerValue wrapKey(SecretKey secretKey, String keyAlg, int keySize, SecureRandom random, CryptoState cf)
    throws IOException
  {
    try
    {
      // Ephemeral generation sets both origPublicKey and privateKey, so later calls on the same
      // instance reuse that pair.
      if (this.privateKey == null) {
        generateEphemeralKeys(this.recipientPublicKey, cf, DeviceLists.DEFAULT);
      }
      KeyAgreementBase keyAgree = AlgorithmFactory.getKeyAgreement(this.keyAgreeAlgorithm, cf, DeviceLists.DEFAULT);
      
      // Context tag [0] holds the originator field.
      DerValue originator = buildOriginator().tagged(Asn1Codec.contextTag(0));
      
      // The same 512 random bytes are sent as the UKM [1] and fed to the KDF, which lets the
      // recipient derive the same KEK from the encoded UKM.
      byte[] seed = random.generateSeed(512);
      DerValue ukm = new Asn1Digest(seed).tagged(Asn1Codec.contextTag(1));
      
      keyAgree.engineInit(this.privateKey, random);
      keyAgree.engineDoPhase(this.recipientPublicKey, true);
      this.sharedSecret = keyAgree.engineGenerateSecret();
      
      // Key-encryption key size in bytes
      int kekSize;
      // AES wrap is chosen for content keys of at least 16 bytes whose length is a multiple of 8.
      // For example, a 24-byte key gives AES, while a 5-byte key gives RC2 with a 16-byte KEK. For
      // AES, the KEK size follows the shared-secret length: 16 bytes or fewer gives 16, up to 24
      // gives 24, and anything longer, such as 32 bytes, gives 32.
      if ((secretKey.getEncoded().length >= 16) && (secretKey.getEncoded().length % 8 == 0))
      {
        this.wrapAlgorithm = "AES";
        if (this.sharedSecret.length <= 16) {
          kekSize = 16;
        } else if (this.sharedSecret.length <= 24) {
          kekSize = 24;
        } else {
          kekSize = 32;
        }
      }
      else
      {
        kekSize = 16;
        this.wrapAlgorithm = "RC2";
      }
      Oid wrapAlg = AlgorithmRegistry.getCipherOid(this.wrapAlgorithm, kekSize);
      
      byte[] kek = null;
      // setAlgorithmFromKey sets keyAgreeAlgorithm only to "ECDH" or "DH", and each gets its own
      // KDF digest OID.
      if (this.keyAgreeAlgorithm.equalsIgnoreCase("ECDH"))
      {
        kek = deriveKek(wrapAlg, seed, kekSize, Oid.ecdhKdfDigest, cf);
      }
      else if (this.keyAgreeAlgorithm.equalsIgnoreCase("DH"))
      {
        kek = deriveKek(wrapAlg, seed, kekSize, Oid.dhKdfDigest, cf);
      }
      PrimitiveValue algParams;
      // The RC2 wrap carries an INTEGER parameter of 58. Readers of this structure pass that value
      // through BitConverter.toEffectiveBits. The AES wraps carry NULL.
      if (wrapAlg == Oid.cmsRc2Wrap) {
        algParams = new IntegerValue(58L);
      } else {
        algParams = new NullValue();
      }
      DerValue keyEncryptionAlgorithm = Asn1Codec.build("AlgorithmIdentifier", new Object[] { wrapAlg.getValue(), algParams });
      
      // The wrap AlgorithmIdentifier is nested as the parameters of the key-agreement
      // AlgorithmIdentifier. KeyAgreeRecipientList reads it back from there.
      DerValue keyAgreeAlgorithm = Asn1Codec.build("AlgorithmIdentifier", new Object[] { this.keyAgreeOid.getValue(), keyEncryptionAlgorithm });
      
      byte[] wrappedKey;
      if (this.wrapAlgorithm.equals("AES"))
      {
        SecretKey workingKey = new SecretKeySpec(kek, this.wrapAlgorithm);
        AesKeyWrapCiphers keyWrapCipher = (AesKeyWrapCiphers)AlgorithmFactory.getCipher(wrapAlg
          .toString(), cf, DeviceLists.DEFAULT);
        // Mode 3 is Cipher.WRAP_MODE, with the derived KEK as the AES key.
        keyWrapCipher.engineInit(3, workingKey, random);
        wrappedKey = keyWrapCipher.engineWrap(secretKey);
      }
      else
      {
        wrappedKey = KeyWrap.wrapRc2(kek, secretKey.getEncoded(), random, cf);
      }
      Asn1Digest encryptedKey = new Asn1Digest(wrappedKey);
      
      // Only one RecipientEncryptedKey is written, for the recipient certificate given to the
      // constructor.
      DerValue recipientKeys = buildRecipientKeys(encryptedKey);
      
      IntegerValue version = new IntegerValue(CmsVersion.V3.value());
      
      DerValue keyAgreeRecipientInfo = Asn1Codec.build("KeyAgreeRecipientInfo", new Object[] { version, originator, ukm, keyAgreeAlgorithm, recipientKeys });
      
      // Context tag [1] marks this as the kari alternative of the RecipientInfo CHOICE.
      return keyAgreeRecipientInfo.withType(Asn1Codec.contextTag(1));
    }
    catch (Exception ex)
    {
      throw new CMSException(ex);
    }
  }
  
  public X500Principal getOrigIssuer()
  {
    return this.origIssuer;
  }
  
  public BigInteger getOrigSerialNumber()
  {
    return this.origSerialNumber;
  }
  
  public byte[] getOrigSubjectKeyIdentifier()
  {
    return this.origSubjectKeyId;
  }
  
  public PublicKey getOrigPublicKey()
  {
    return this.origPublicKey;
  }
  
  /**
   * The agreement is redone on the receiving side with the originator's public key and the
   * recipient's private key. The KEK length is the wrap OID's key size in bits divided by 8; for
   * example, 192 bits gives a 24-byte KEK. The KEK is then derived from the stored UKM and KDF
   * digest, and every failure leaves wrapped in a new CMSException.
   */
  protected byte[] unwrapWithPairwiseKey(PublicKey origPublicKey, PrivateKey recipientPrivateKey, byte[] encryptedKey)
    throws CMSException
  {
    try
    {
      KeyAgreementBase keyAgree = AlgorithmFactory.getKeyAgreement(this.keyAgreeAlgorithm, this.context, DeviceLists.DEFAULT);
      keyAgree.engineInit(recipientPrivateKey, null);
      keyAgree.engineDoPhase(origPublicKey, true);
      this.sharedSecret = keyAgree.engineGenerateSecret();
      int kekSize = CipherSpecs.keySize(this.wrapAlgorithmOid) / 8;
      
      byte[] kek = deriveKek(this.wrapAlgorithmOid, this.ukm, kekSize, this.kdfAlgorithmOid, this.context);
      if (this.wrapAlgorithm.equals("AES"))
      {
        SecretKey workingKey = new SecretKeySpec(kek, this.wrapAlgorithm);
        AesKeyWrapCiphers keyWrapCipher = (AesKeyWrapCiphers)AlgorithmFactory.getCipher(this.wrapAlgorithmOid
          .toString(), this.context, DeviceLists.DEFAULT);
        // Mode 4 is Cipher.UNWRAP_MODE.
        keyWrapCipher.engineInit(4, workingKey, null);
        return keyWrapCipher.engineDoFinal(encryptedKey, 0, encryptedKey.length);
      }
      if (this.wrapAlgorithmOid == Oid.cmsRc2Wrap) {
        return KeyWrap.unwrapRc2(encryptedKey, kek, this.rc2Version, this.context);
      }
      if (this.wrapAlgorithmOid == Oid.cms3DesWrap)
      {
        byte[] unwrappedKey = null;
        try
        {
          unwrappedKey = KeyWrap.unwrapDesede(encryptedKey, kek, this.context);
        }
        catch (CMSException ex)
        {
          // Retry with the first 8 key bytes repeated as the last 8 bytes
          System.arraycopy(kek, 0, kek, 16, 8);
          unwrappedKey = KeyWrap.unwrapDesede(encryptedKey, kek, this.context);
        }
        return unwrappedKey;
      }
      throw new CMSException("Unknown wrapping algorithm used.");
    }
    catch (Exception ex)
    {
      throw new CMSException(ex);
    }
  }
  
  /**
   * Works only when the parsed originator carried its public key. An originator identified by
   * issuer and serial or by key identifier leaves origPublicKey null.
   */
  protected byte[] unwrapKey(PrivateKey recipientPrivateKey, byte[] encryptedKey)
    throws CMSException
  {
    if (this.origPublicKey == null) {
      throw new CMSException("The originator's public key is not available to create the pairwise key");
    }
    return unwrapWithPairwiseKey(this.origPublicKey, recipientPrivateKey, encryptedKey);
  }
  
  /**
   * Any recipient key algorithm starting with "EC", in any case, maps to ECDH with the default
   * OID. DH and DiffieHellman map to esdh for purpose 1 and ssdh for purpose 2, and any other
   * purpose value leaves keyAgreeOid null.
   */
  private void setAlgorithmFromKey(int purpose)
    throws CMSException
  {
    String recipientKeyAlgorithm = this.recipientPublicKey.getAlgorithm();
    if (recipientKeyAlgorithm.toUpperCase().startsWith("EC"))
    {
      this.keyAgreeOid = defaultKeyAgreeOid;
      this.keyAgreeAlgorithm = "ECDH";
    }
    else if ((recipientKeyAlgorithm.equalsIgnoreCase("DH")) || (recipientKeyAlgorithm.equalsIgnoreCase("DiffieHellman")))
    {
      this.keyAgreeAlgorithm = "DH";
      if (purpose == 1) {
        this.keyAgreeOid = Oid.esdh;
      } else if (purpose == 2) {
        this.keyAgreeOid = Oid.ssdh;
      }
    }
    else
    {
      throw new CMSException("The key agreement algorithm " + recipientKeyAlgorithm + " is not supported");
    }
  }
  
  /**
   * Issuer and serial are used only when both are set. Otherwise the originator's full encoded
   * public key is placed in a BIT STRING beside an AlgorithmIdentifier with NULL parameters and
   * tagged [1]. The parsing side decodes those bytes with X509EncodedKeySpec.
   */
  private DerValue buildOriginator()
  {
    DerValue originator;
    if ((this.origIssuer != null) && (this.origSerialNumber != null))
    {
      DerValue issuerName = Asn1Codec.buildFromBytes("Name", this.origIssuer.getEncoded(), 0);
      originator = Asn1Codec.build("IssuerAndSerialNumber", new Object[] { issuerName, this.origSerialNumber });
    }
    else
    {
      Oid oid = AlgorithmRegistry.getKeyPairOid(this.origPublicKey.getAlgorithm());
      DerValue algIdentifier = Asn1Codec.build("AlgorithmIdentifier", new Object[] { oid.getValue(), new NullValue() });
      DerValue publicKey = Asn1Codec.create(BitStringType.INSTANCE, this.origPublicKey.getEncoded());
      originator = Asn1Codec.build("OriginatorPublicKey", new Object[] { algIdentifier, publicKey }).withType(
        Asn1Codec.contextTag(1));
    }
    return Asn1Codec.build("OriginatorIdentifierOrKey", originator);
  }
  
  /**
   * The recipient is always identified by the issuer and serial number of its certificate, never
   * by a subject key identifier.
   */
  private DerValue buildRecipientKeys(DerValue encryptedKey)
  {
    DerValue recipientName = Asn1Codec.buildFromBytes("Name", this.recipientIssuer.getEncoded(), 0);
    
    DerValue recipientIdentifier = Asn1Codec.build("KeyAgreeRecipientIdentifier", Asn1Codec.build("IssuerAndSerialNumber", new Object[] { recipientName, this.recipientSerial }));
    
    DerValue recipientEncryptedKey = Asn1Codec.build("RecipientEncryptedKey", new Object[] { recipientIdentifier, encryptedKey });
    
    return Asn1Codec.build("RecipientEncryptedKeys", new Object[] { recipientEncryptedKey });
  }
  
  private void parseOriginator(DerValue originator)
    throws CMSException
  {
    // The tag index picks the CHOICE: 0 means subject key identifier, 1 means originator public
    // key, and anything else means issuer and serial. The alternative's own tag is read, not the
    // [0] EXPLICIT tag of the originator field around it.
    int nameType = originator.getType().getImplicitTag();
    nameType = Asn1Codec.indexOfTagNumber(nameType);
    if (nameType == 0)
    {
      Asn1Digest osid = (Asn1Digest)originator.getNamedElement("subjectKeyIdentifier");
      this.origSubjectKeyId = osid.getBytes();
    }
    else if (nameType == 1)
    {
      // The BIT STRING bytes are treated as an X.509-encoded public key and decoded by a key
      // factory chosen by the originator's algorithm name.
      BitStringValue keyBs = (BitStringValue)originator.getNamedElement("publicKey");
      byte[] encodedKey = keyBs.getBytes();
      AlgorithmIdentifier algId = new AlgorithmIdentifier(originator.getNamedElement("algorithm"));
      String keyAlgorithm = algId.getName();
      this.origPublicKey = createPublicKey(keyAlgorithm, encodedKey);
    }
    else
    {
      // The issuer Name is converted to a distinguished-name string before an X500Principal is
      // built from it.
      DerValue name = originator.getNamedElement("issuer");
      this.origIssuer = new X500Principal(Asn1Codec.toDistinguishedName(name));
      IntegerValue serialNumber = (IntegerValue)originator.getNamedElement("serialNumber");
      this.origSerialNumber = serialNumber.toBigInteger();
    }
  }
  
  /**
   * encryptedKey is required. The rid CHOICE index is read from its tag number, not from the
   * implicit tag used for the originator. Index 0 yields a subject key identifier, and any other
   * index yields issuer and serial. Exactly one identity form is passed to RecipientEncryptedKey,
   * and the others stay null.
   */
  private void parseRecipient(DerValue recipientInfo)
    throws CMSException
  {
    Asn1Digest encrKey = (Asn1Digest)recipientInfo.getNamedElement("encryptedKey");
    if (encrKey == null) {
      throw new CMSException("The encryption key is not part of the RecipientInfo");
    }
    byte[] encryptedKey = encrKey.getBytes();
    
    DerValue recipientID = recipientInfo.getNamedElement("rid");
    int type = recipientID.getType().getTagNumber();
    type = Asn1Codec.indexOfTagNumber(type);
    X500Principal origIssuer = null;
    BigInteger serialNum = null;
    byte[] subjectKeyId = null;
    
    if (type == 0)
    {
      Asn1Digest subjectKeyId2 = (Asn1Digest)recipientID.getNamedElement("subjectKeyIdentifier");
      subjectKeyId = subjectKeyId2.getBytes();
    }
    else
    {
      DerValue name = recipientID.getNamedElement("issuer");
      
      origIssuer = new X500Principal(Asn1Codec.toDistinguishedName(name));
      IntegerValue intSerialNum = (IntegerValue)recipientID.getNamedElement("serialNumber");
      serialNum = intSerialNum.toBigInteger();
    }
    this.recipientInfo = new RecipientEncryptedKey(this, encryptedKey, origIssuer, serialNum, subjectKeyId);
  }
  
  /**
   * Every failure is replaced by a CmsWrapperException with a fixed message, so the underlying
   * cause is not carried along.
   */
  private PublicKey createPublicKey(String keyAlgorithm, byte[] encodedKey)
    throws CMSException
  {
    try
    {
      return AlgorithmFactory.getKeyFactory(keyAlgorithm, this.context, DeviceLists.DEFAULT, null)
        .engineGeneratePublic(new X509EncodedKeySpec(encodedKey));
    }
    catch (Exception ex)
    {
      throw new CmsWrapperException("Key agreement recipient info: The key specification is invalid");
    }
  }
  
  /**
   * A private key is required. If the container has no originator public key, recoverKey is used;
   * otherwise agreeKey receives both keys.
   */
  public byte[] decryptKey(KeyContainer decryptionKey)
    throws CMSException
  {
    PrivateKey privateKey = decryptionKey.getPrivateKey();
    PublicKey originatorPubKey = decryptionKey.getPublicKey();
    if (privateKey != null)
    {
      if (originatorPubKey == null) {
        return this.recipientInfo.recoverKey(privateKey);
      }
      return this.recipientInfo.agreeKey(originatorPubKey, privateKey);
    }
    throw new CMSException("Invalid decryptionKey for KeyAgreeRecipientInfo, expected PrivateKey (and originator PublicKey if contained in a certificate).");
  }
  
  /**
   * These recipient getters read the RecipientEncryptedKey, which only the parsing constructor
   * creates.
   */
  public X500Principal getRecipientIssuer()
  {
    return this.recipientInfo.getIssuer();
  }
  
  public BigInteger getRecipientSerialNumber()
  {
    return this.recipientInfo.getSerialNumber();
  }
  
  public byte[] getRecipientSubjectKeyIdentifier()
  {
    return this.recipientInfo.getSubjectKeyId();
  }
  
  /**
   * sharedSecret must already hold the agreement output. ECDH runs the X9.63 KDF over a DER
   * ECC-CMS-SharedInfo, while DH passes the wrap OID and UKM straight to DhCmsKdf. Any other
   * algorithm name returns null.
   */
  private byte[] deriveKek(Oid wrapAlg, byte[] ukm, int keySize, Oid kdfAlgOid, CryptoState cf)
    throws CMSException
  {
    byte[] kek = null;
    if (this.keyAgreeAlgorithm.equalsIgnoreCase("ECDH"))
    {
      byte[] sharedInfoBytes = buildSharedInfo(wrapAlg, ukm, keySize);
      kek = X963Kdf.deriveKey(this.sharedSecret, sharedInfoBytes, keySize, kdfAlgOid, cf);
    }
    else if (this.keyAgreeAlgorithm.equalsIgnoreCase("DH"))
    {
      kek = DhCmsKdf.deriveKey(wrapAlg, ukm, this.sharedSecret, keySize, kdfAlgOid, cf);
    }
    return kek;
  }
  
  /**
   * The wrap AlgorithmIdentifier is built with absent parameters, the UKM goes under [0], and the
   * KEK length in bits goes as 4 bytes under [2]. For example, 16 bytes gives 128 bits, encoded as
   * 00 00 00 80. 24 bytes gives 00 00 00 C0. 32 bytes gives 256, which does not fit one byte, so
   * ks[2] is set to give 00 00 01 00.
   */
  private byte[] buildSharedInfo(Oid wrapOid, byte[] ukm, int keySize)
  {
    DerValue algIdentifier = Asn1Codec.build("AlgorithmIdentifier", new Object[] { wrapOid.getValue(), null });
    
    Asn1Digest ukmos = new Asn1Digest(ukm);
    // Key length in bits as a 4-byte big-endian value
    byte[] ks = new byte[4];
    int keySizeBits = keySize * 8;
    if (keySizeBits < 256) {
      ks[3] = ((byte)keySizeBits);
    } else {
      ks[2] = 1;
    }
    Asn1Digest keySizeOs = new Asn1Digest(ks);
    
    DerValue sharedInfoValue = Asn1Codec.build("ECC-CMS-SharedInfo", new Object[] { algIdentifier, ukmos
      .tagged(Asn1Codec.contextTag(0)), keySizeOs.tagged(Asn1Codec.contextTag(2)) });
    
    return Asn1Codec.encodeDer(sharedInfoValue);
  }
  
  // Creates an originator key pair on the domain parameters of the recipient's key
  private void generateEphemeralKeys(PublicKey recipientPublicKey, CryptoState cf, List<DeviceType> algorithms)
    throws CMSException
  {
    String algorithm = recipientPublicKey.getAlgorithm();
    try
    {
      KeyPair recipientKeyPair = null;
      if ((algorithm.equalsIgnoreCase("EC")) || (algorithm.equalsIgnoreCase("ECDH")) || (algorithm.equalsIgnoreCase("ECDSA")))
      {
        // The EC domain parameters are read from the recipient key and tried first as a
        // named-curve OID.
        byte[] params = new EcParameterReader(recipientPublicKey, cf, algorithms).getAlgorithmParameters();
        if (params == null) {
          throw new CMSException("Key Parameters not present in recipient certificate.");
        }
        ECParameterSpec spec = null;
        ObjectIdentifier oid;
        try
        {
          oid = (ObjectIdentifier)Asn1Codec.decode(Asn1OidType.INSTANCE, params);
        }
        catch (Exception ex)
        {
          // When the parameters are not an OID, the explicit ECParameterSpec of the recipient key
          // is used instead, and the method sets the key pair and returns early.
          spec = ((ECKey)recipientPublicKey).getParams();
          if (spec == null) {
            throw new CMSException("EC Parameters not present in recipient certificate.");
          }
          EcKeyPairGenerator gen = new EcKeyPairGenerator(cf, algorithms);
          gen.initialize(spec);
          KeyPair kp = gen.generateKeyPair();
          
          this.origPublicKey = kp.getPublic();
          this.privateKey = kp.getPrivate();
          
          return;
        }
        ECGenParameterSpec ecSpec = null;
        // Each supported NIST prime, binary and Koblitz curve OID maps to a generator name. Any
        // other OID is rejected.
        if (oid.equals(Oid.curveP192.getValue())) {
          ecSpec = new ECGenParameterSpec("p192");
        } else if (oid.equals(Oid.curveP224.getValue())) {
          ecSpec = new ECGenParameterSpec("p224");
        } else if (oid.equals(Oid.curveP256.getValue())) {
          ecSpec = new ECGenParameterSpec("p256");
        } else if (oid.equals(Oid.curveP384.getValue())) {
          ecSpec = new ECGenParameterSpec("p384");
        } else if (oid.equals(Oid.curveP521.getValue())) {
          ecSpec = new ECGenParameterSpec("p521");
        } else if (oid.equals(Oid.curveB163.getValue())) {
          ecSpec = new ECGenParameterSpec("b163");
        } else if (oid.equals(Oid.curveB233.getValue())) {
          ecSpec = new ECGenParameterSpec("b233");
        } else if (oid.equals(Oid.curveB283.getValue())) {
          ecSpec = new ECGenParameterSpec("b283");
        } else if (oid.equals(Oid.curveB409.getValue())) {
          ecSpec = new ECGenParameterSpec("b409");
        } else if (oid.equals(Oid.curveB571.getValue())) {
          ecSpec = new ECGenParameterSpec("b571");
        } else if (oid.equals(Oid.curveK163.getValue())) {
          ecSpec = new ECGenParameterSpec("k163");
        } else if (oid.equals(Oid.curveK233.getValue())) {
          ecSpec = new ECGenParameterSpec("k233");
        } else if (oid.equals(Oid.curveK283.getValue())) {
          ecSpec = new ECGenParameterSpec("k283");
        } else if (oid.equals(Oid.curveK409.getValue())) {
          ecSpec = new ECGenParameterSpec("k409");
        } else if (oid.equals(Oid.curveK571.getValue())) {
          ecSpec = new ECGenParameterSpec("k571");
        } else {
          throw new CMSException("Unknown EC Curve OID " + oid + " in the recipient certificate.");
        }
        EcKeyPairGenerator gen = new EcKeyPairGenerator(cf, algorithms);
        gen.initialize(ecSpec);
        recipientKeyPair = gen.generateKeyPair();
      }
      else if ((algorithm.equalsIgnoreCase("DH")) || (algorithm.equalsIgnoreCase("DiffieHellman")))
      {
        // The ephemeral DH pair reuses the recipient key's own DH parameters so the agreement is
        // on the same group.
        DHParameterSpec spec = ((DHKey)recipientPublicKey).getParams();
        DhKeyPairParamsGenerator gen = new DhKeyPairParamsGenerator(cf, algorithms);
        gen.initialize(spec);
        recipientKeyPair = gen.generateKeyPair();
      }
      else
      {
        throw new CMSException("Key algorithm " + algorithm + " not supported in this operation.");
      }
      this.origPublicKey = recipientKeyPair.getPublic();
      this.privateKey = recipientKeyPair.getPrivate();
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new CMSException(ex);
    }
    catch (InvalidAlgorithmParameterException ex)
    {
      throw new CMSException(ex);
    }
    catch (InvalidKeySpecException ex)
    {
      throw new CMSException(ex);
    }
  }
}
