/*
 * Builds and parses CRMF certificate request messages and checks their proof of possession. The
 * decoding constructor parses a DER CertReqMsg into a template, controls, registration info and a
 * POP spec. The encoding constructor goes the other way: it takes a CRMFParameterSpec, builds the
 * ASN.1 tree, and signs or MACs it when the POP needs that. Each path finishes by installing a
 * PopValidator that matches the POP kind it found or built. validateRequest then hands off to that
 * validator, which reads key, signature and MAC data from its own fields and from the enclosing
 * request.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;
import com.rsa.jsafe.cert.ValidationFailedException;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.POPEncryptedKey;
import com.rsa.jsafe.cert.crmf.POPEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec;
import com.rsa.jsafe.cert.crmf.POPRAVerifiedSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;
import com.rsa.jsafe.cert.crmf.POPSubsequentMessage;
import com.rsa.jsafe.cert.crmf.ProofOfPossessionSpec;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;
import com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams;
import com.rsa.jsafe.cert.crmf.ValidateSignKeyParams;
import com.rsa.jsafe.provider.SensitiveData;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CrmfCertRequest implements CertRequest {

  /**
   * Context tags that pick the keyAgreement and keyEncipherment choices of ProofOfPossession.
   * loadPop maps choice indexes 2 and 3 back to the same key types.
   */
  private static final int agreementTag = Asn1Codec.contextTag(3);
  private static final int enciphermentTag = Asn1Codec.contextTag(2);
  /**
   * Length in bytes of a freshly generated PBM salt; 20 bytes give 160 bits.
   */
  private static final int saltLength = 20;
  private static final String signingErrorMessage = "Error signing request.";
  /**
   * Supplies algorithm lookup and the fallback SecureRandom. It is passed to every codec and
   * factory call.
   */
  private final CryptoState context;
  /**
   * Caller-supplied randomness for signing, salt generation and key-pair checks. It stays null
   * when no CRMFProofGenerationParams were given or they hold none.
   */
  private SecureRandom random;
  /**
   * Full DER CertReqMsg. The decoder keeps the input bytes here and the encoder stores its output;
   * getEncoded, equals and hashCode work on these bytes.
   */
  private byte[] encoded;
  /**
   * Set only by the decoding constructor. loadSigningKeyPop uses it as the signed data when the
   * POP carries no poposkInput.
   */
  private byte[] certRequestBytes;  // Used for signature validation.
  /**
   * Raw encoding of the template's public key field, set only when decoding.
   * SignaturePopValidator.validate compares it with the MAC input; when it is null that comparison
   * is skipped.
   */
  private byte[] subjectPublicKeyInfo;
  private BigInteger certReqId;
  private CertTemplateSpec certTemplate;
  private RegInfoSpec regInfo;
  private ControlsSpec controls;
  private ProofOfPossessionSpec pop;
  /**
   * Chosen by loadPop or buildPop for the POP kind present, and used by both validateRequest
   * overloads.
   */
  private PopValidator popValidator;

  // Decoding constructor.
  public CrmfCertRequest(final CryptoState context, final ByteBuffer data)
      throws CertRequestException {
    this.context = context;
    // The start position is recorded so the buffer can be read a second time after the full copy.
    int start = data.position();
    this.encoded = new byte[data.remaining()];
    data.get(this.encoded);
    // get() moved the position to the limit. It is set back to the original start so the header
    // can be parsed from the start.
    data.position(start);
    try {
      // Skip the outer header and keep the contents that follow.
      Asn1Codec.skipHeader(data);
      ByteBuffer content = Asn1Codec.contents(data);
      // These bytes must be extracted before decodeRequest runs, because loadSigningKeyPop may
      // read certRequestBytes during decoding.
      certRequestBytes = new byte[content.remaining()];
      content.get(certRequestBytes);
      decodeRequest();
    } catch (Asn1Exception e) {
      throw new CertRequestException("Could not decode request.", e);
    }
  }

  /**
   * Reads the CertReqMsg tree from the stored encoding: child 0 is the CertRequest (id, template,
   * controls), child 1 the POP and child 2 the regInfo. The optional children arrive as null, and
   * each loader returns early on null without setting its field.
   */
  private void decodeRequest() throws CertRequestException {
    DerValue certReqMsg = Asn1Codec.parse("CertReqMsg", this.encoded, 0);
    DerValue certReq = certReqMsg.getChild(0);

    this.certReqId = ((IntegerValue) certReq.getChild(0)).toBigInteger();
    loadTemplate(certReq.getChild(1));
    loadControls(certReq.getChild(2));
    loadPop(certReqMsg.getChild(1));
    loadRegInfo(certReqMsg.getChild(2));
  }

  private void loadControls(DerValue controls) throws CertRequestException {
    if (controls == null) {
      return;
    }

    this.controls = CrmfCodec.decodeControls(controls, this.context);
  }

  /**
   * Picks the POP spec and validator from the choice index of the ProofOfPossession element. Index
   * 0 is RA-verified, 1 is a signature, 2 is key encipherment and 3 is key agreement. An absent
   * POP leaves pop null and installs NoPopValidator, so validation reports insufficient
   * information rather than throwing a NullPointerException.
   */
  private void loadPop(DerValue pop)
      throws CertRequestException {
    if (pop == null) {
      this.popValidator = new NoPopValidator();
      return;
    }

    int choiceType = Asn1Codec.choiceIndex(pop.getType().getEffectiveTag());
    switch (choiceType) {
      case 0: {
        this.popValidator = new RaVerifiedPopValidator();
        this.pop = new POPRAVerifiedSpec();
        break;
      }
      case 1: {
        loadSigningKeyPop(pop);
        break;
      }
      case 2: {
        loadKeyPop(pop, POPPrivateKeySpec.KeyType.ENCIPHERMENT);
        break;
      }
      case 3: {
        loadKeyPop(pop, POPPrivateKeySpec.KeyType.KEY_AGREEMENT);
        break;
      }
      default: {
        throw new CertRequestException("Invalid POP.");
      }
    }
  }

  /**
   * Branches on the POPOPrivKey choice. Index 4 is an EnvelopedData key, 1 is a subsequent-message
   * flag and 0 is a BIT STRING holding an EncryptedValue. Indexes 2 and 3 are rejected. With index
   * 0, the bit string's octets are parsed again as a complete EncryptedValue.
   */
  private void loadKeyPop(DerValue encryptedKey, POPPrivateKeySpec.KeyType keyType)
      throws CertRequestException {
    int popType = Asn1Codec.choiceIndex(encryptedKey.getType().getImplicitTag());
    if ((popType == 2) || (popType == 3)) {
      throw new CertRequestException("Unsupported Pop type for key agreement keys.");
    }

    if (popType == 4) {
      // Unwraps the encryptedKey tagging to reach the EnvelopedData SEQUENCE. Its re-encoded bytes
      // go into the POPEncryptedKey spec.
      DerValue envelopedKey = encryptedKey.getChildByTagIndex(-1);
      envelopedKey = envelopedKey.getChildByTag(16);
      this.popValidator = new EnvelopedPopValidator();
      byte[] encoded = Asn1Codec.encodedBytes(envelopedKey);
      this.pop = new POPEncryptedKey(keyType, encoded);
    } else if (popType == 1) {
      // The integer must be 0 (encrypted certificate) or 1 (challenge-response), matching the
      // values buildSubsequentPop writes.
      int messageInt = ((IntegerValue) encryptedKey).toInt();
      POPSubsequentMessage.MessageType messageType;
      if (messageInt == 0) {
        messageType = POPSubsequentMessage.MessageType.ENCRYPTED_CERT;
      } else if (messageInt == 1) {
        messageType = POPSubsequentMessage.MessageType.CHALLENGE_RESPONSE;
      } else {
        throw new CertRequestException("Invalid POPOPrivKey SubsequentMessage identifier.");
      }

      this.popValidator = new SubsequentPopValidator();
      this.pop = new POPSubsequentMessage(keyType, messageType);
    } else if (popType == 0) {
      DerValue legacyKey = Asn1Codec.parse("EncryptedValue",
                                           ((BitStringValue) encryptedKey).getOctets(),
                                           0);
      loadLegacyKeyPop(legacyKey, keyType);
    }
  }

  /**
   * Fills a PopEncryptedKeyValidator from EncryptedValue children. Child 1 is the symmetric
   * algorithm, child 2 the wrapped symmetric key, child 3 the key-wrapping algorithm and child 5
   * the encrypted private key. buildLegacyPop reuses this method, so both the pop and popValidator
   * fields are replaced by values decoded from the EncryptedValue.
   */
  private void loadLegacyKeyPop(DerValue encryptedKey, POPPrivateKeySpec.KeyType keyType) {
    PopEncryptedKeyValidator validator = new PopEncryptedKeyValidator(this, keyType);

    DerValue namesChild = encryptedKey.getChild(1);
    if (namesChild != null) {
      AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(namesChild);
      Oid algorithm = algorithmId.getOid();
      byte[] params = algorithmId.getParameterBytes();
      // When the symmetric algorithm is not recognised, cipherInfo is null and symAlg stays null.
      // validate then reports the symmetric algorithm as unsupported.
      AlgorithmSpecs.CipherInfo cipherInfo =
          AlgorithmSpecs.applyCfbParameters(algorithm, params);
      if (cipherInfo != null) {
        validator.symAlg = cipherInfo.getNames();
      }
      validator.algParams = AlgorithmSpecs.getParameterSpec(algorithm, params);
    }
    BitStringValue keyChild = (BitStringValue) encryptedKey.getChild(2);
    if (keyChild != null) {
      validator.wrappedKey = keyChild.getOctets();
    }
    namesChild = encryptedKey.getChild(3);
    if (namesChild != null) {
      AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(namesChild);
      // A null name here leaves asymAlg unset, and validate turns that into
      // NoSuchAlgorithmException.
      validator.asymAlg =
          AlgorithmSpecs.getRsaAlgorithmName(algorithmId.getOid(), algorithmId.getParameterBytes());
    }
    validator.encryptedValue = ((BitStringValue) encryptedKey.getChild(5)).getOctets();
    this.popValidator = validator;

    this.pop =
        new POPEncryptedKeyLegacy(keyType, CrmfCodec.decodeEncryptedValue(encryptedKey));
  }

  /**
   * Reads POPOSigningKey: child 0 is the optional poposkInput, child 1 the signature algorithm and
   * child 2 the signature bits. Without poposkInput, the signature covers certRequestBytes. With
   * it, the signature covers poposkInput re-tagged as a SEQUENCE, and either a sender name or a
   * public-key MAC is recorded.
   */
  private void loadSigningKeyPop(DerValue signingKey) {
    SignaturePopValidator validator = new SignaturePopValidator(this);

    DerValue algNode = signingKey.getChild(1);
    AlgorithmIdentifier alg = new AlgorithmIdentifier(algNode);
    String algName = alg.getName();
    if (algName == null) {
      // With no registered name, the dotted OID text is stored and later passed to the signature
      // factory as the algorithm name.
      algName = alg.getOid().toString();
    }
    validator.signAlg = algName;

    BitStringValue signature = (BitStringValue) signingKey.getChild(2);
    validator.signature = signature.getOctets();

    OctetStringValue signedData = (OctetStringValue) signingKey.getChild(0);

    if (signedData == null) {
      validator.signedData = this.certRequestBytes;
      this.pop = new POPSigningKeySpec(algName);
    } else {
      // Here the signed data is the encoding of poposkInput as the untagged SEQUENCE it was
      // signed as (RFC 4211 4.1).
      validator.signedData = signedData.copyEncoded();
      DerValue signedDataVal = Asn1Codec.parse("POPOSigningKeyInputTagged", signedData.copyEncoded(), 0);
      // Overwrites the first byte, the context-specific tag of the copied element, with the DER
      // SEQUENCE tag. The bytes handed to the verifier then match the untagged form.
      validator.signedData[0] = 0x30;
      DerValue senderData = signedDataVal.getChild(0);

      // Choice index 0 is a sender GeneralName. Any other index is treated as a publicKeyMAC and
      // switches the validator into MAC mode.
      int senderChoiceIndex = Asn1Codec.choiceIndex(senderData.getType().getEffectiveTag());
      if (senderChoiceIndex == 0) {
        DerValue senderName = senderData;
        ByteBuffer dataBuffer = ByteBuffer.wrap(Asn1Codec.encodedBytes(senderName));
        // Strips the tagging header so GeneralName gets only the inner name encoding.
        Asn1Codec.skipHeader(dataBuffer);
        byte[] generalNameBytes = new byte[dataBuffer.remaining()];
        dataBuffer.get(generalNameBytes);
        GeneralName generalName = new GeneralName(generalNameBytes);
        this.pop = new POPSigningKeySpec(algName, generalName);
      } else {
        validator.usesMac = true;

        OctetStringValue macInput = (OctetStringValue) signedDataVal.getChild(1);
        validator.macInput = macInput.copyEncoded();
        AlgorithmIdentifier macAlgNode = new AlgorithmIdentifier(senderData.getChild(0));
        validator.macAlg = macAlgNode.getName();
        // Salt and iteration count are read only for password-based MAC, from PBMParameter
        // children 0 and 2. For any other algorithm, the salt is empty and macIterations keeps its
        // default of 0.
        if (macAlgNode.getOid().equals(Oid.passwordBasedMac)) {
          DerValue mozillaSigParam = Asn1Codec.parse("PBMParameter",
                                                     macAlgNode.getParameterBytes(), 0);
          Asn1Digest macDigest = (Asn1Digest) mozillaSigParam.getChild(0);
          validator.macSalt = macDigest.getDigestValue();
          IntegerValue macIterations = (IntegerValue) mozillaSigParam.getChild(2);
          validator.macIterations = macIterations.toInt();
        } else {
          validator.macSalt = new byte[0];
        }
        BitStringValue value = (BitStringValue) senderData.getChild(1);
        validator.macValue = value.getOctets();
        this.pop =
            new POPSigningKeySpec(algName, validator.macAlg, validator.macSalt,
                                  validator.macIterations);
      }
    }
    this.popValidator = validator;
  }

  private void loadRegInfo(DerValue regInfo) throws CertRequestException {
    if (regInfo == null) {
      return;
    }

    this.regInfo = CrmfCodec.decodeRegInfo(regInfo, this.context);
  }

  /**
   * Child 6 of the template is the public key. Its encoding is kept aside for the later MAC input
   * comparison.
   */
  private void loadTemplate(DerValue template) throws CertRequestException {
    DerValue pubKeyRaw = template.getChild(6);
    if (template.getChild(6) != null) {
      this.subjectPublicKeyInfo = ((OctetStringValue) pubKeyRaw).copyEncoded();
    }
    this.certTemplate = CrmfCodec.decodeCertTemplate(template, this.context);
  }

  // Encoding-constructor
  public CrmfCertRequest(final CryptoState context, CRMFParameterSpec certReqSpec,
                         CRMFProofGenerationParams popParams)
      throws CertRequestException {
    this.context = context;
    this.certReqId = certReqSpec.getCertReqId();
    this.certTemplate = certReqSpec.getCertTemplate();
    this.regInfo = certReqSpec.getRegInfo();
    this.controls = certReqSpec.getControls();
    this.pop = certReqSpec.getPOP();

    // The subject is normalised before encoding, so a serial number added here becomes part of the
    // encoded and signed template. The random source must be set before encodeRequest, because
    // salt generation and signing both read it.
    normalizeSubject();
    initRandom(popParams);
    encodeRequest(popParams);
  }

  public BigInteger getCertReqId() {
    return this.certReqId;
  }

  /**
   * Acts only when serial number auto-generation is enabled and a subject exists. It adds a serial
   * number attribute if the subject lacks one; otherwise it stores the same subject back.
   */
  private void normalizeSubject() {
    if (this.certTemplate.isSubjectSerialNumAutoGenEnabled()) {
      X500Principal subject = this.certTemplate.getSubject();
      if (subject == null) {
        return;
      }
      X500Principal newSubject;

      if (!KeyEncryptionUtil.hasAttribute(subject, Oid.serialNumber)) {
        newSubject = KeyEncryptionUtil.withSerialNumber(certTemplate.getSubject());
      } else {
        newSubject = subject;
      }
      this.certTemplate.setSubject(newSubject);
    }
  }

  private void initRandom(CRMFProofGenerationParams popParams) {
    if (popParams != null) {
      this.random = popParams.getRandom();
    }
  }

  /**
   * The CertRequest is built first because buildPop may need its encoding as the signed data. Null
   * controls and regInfo are passed as null for those optional fields.
   */
  private void encodeRequest(CRMFProofGenerationParams popParams) throws CertRequestException {
    DerValue certRequest = Asn1Codec.build("CertRequest",
                                           new Object[] {
                                               this.certReqId,
                                               CrmfCodec.encodeCertTemplate(this.certTemplate),
                                               this.controls == null
                                                   ? null
                                                   : CrmfCodec.encodeControls(this.controls)
                                           });
    DerValue certReqMsg =
        Asn1Codec.build("CertReqMsg",
                        new Object[] {
                            certRequest, buildPop(certRequest, popParams),
                            this.regInfo == null ? null : CrmfCodec.encodeRegInfo(this.regInfo)});

    this.encoded = Asn1Codec.encode(certReqMsg);
  }

  /**
   * The RA-verified check comes before the public key check, so an RA-verified request may omit
   * the public key. Every other POP kind needs one. keyTag maps ENCIPHERMENT to tag 2 and anything
   * else to tag 3. A POP spec of an unknown class falls through to the final exception.
   */
  private DerValue buildPop(DerValue certRequest, CRMFProofGenerationParams popParams)
      throws CertRequestException {
    if (this.pop == null) {
      this.popValidator = new NoPopValidator();
      return null;
    } else if (this.pop instanceof POPRAVerifiedSpec) {
      this.popValidator = new RaVerifiedPopValidator();
      // RA-verified POP is encoded as a NULL tagged [0].
      return new NullValue().getChildByTag(Asn1Codec.contextTag(0));
    } else if (this.certTemplate.getPublicKey() == null) {
      throw new CertRequestException(
          "Cannot create a Proof of Possession for an unspecified public key.");
    } else if (this.pop instanceof POPSigningKeySpec) {
      return buildSigningPop(certRequest, popParams);
    } else if (this.pop instanceof POPPrivateKeySpec) {
      int keyTag = ((POPPrivateKeySpec) this.pop).getKeyType() ==
                   POPPrivateKeySpec.KeyType.ENCIPHERMENT ? enciphermentTag : agreementTag;
      if (this.pop instanceof POPEncryptedKey) {
        return buildEncryptedKeyPop(keyTag);
      } else if (this.pop instanceof POPEncryptedKeyLegacy) {
        return buildLegacyPop(keyTag);
      } else if (this.pop instanceof POPSubsequentMessage) {
        return buildSubsequentPop(keyTag);
      }
    }
    throw new CertRequestException("Invalid Proof of Possession Spec.");
  }

  /**
   * Three cases choose the signed bytes. A template with a subject means the whole CertRequest is
   * signed and poposkInput is omitted (signInput stays null). Otherwise a sender name builds a
   * POPOSigningKeyInput. Otherwise a shared-secret PBM MAC over the public key builds it. A
   * private key from popParams is required in all three cases.
   */
  private DerValue buildSigningPop(DerValue certRequest, CRMFProofGenerationParams popParams)
      throws CertRequestException {
    if (popParams == null) {
      throw new CertRequestException(
          "The corresponding PrivateKey for the requested key is required to create the Proof of Possession.");
    }
    SignaturePopValidator validator = new SignaturePopValidator(this);
    POPSigningKeySpec signingKey = (POPSigningKeySpec) this.pop;
    byte[] signData = null;
    DerValue signInput = null;
    if (this.certTemplate.getSubject() != null) {
      signData = Asn1Codec.encodedBytes(certRequest);
    } else if (signingKey.getSender() != null) {
      DerValue encodedSender =
          Asn1Codec.parse("GeneralName", signingKey.getSender().getEncoded(), 0);

      DerValue senderName =
          Asn1Codec.build("RequestorName", new Object[] {encodedSender});
      // Keeps only the [0] sender alternative of the authInfo choice.
      senderName = senderName.getChildByTag(Asn1Codec.contextTag(0));

      DerValue publicKey =
          Asn1Codec.parse("SubjectPublicKeyInfo", this.certTemplate.getPublicKey().getEncoded(), 0);

      DerValue signInputVal = Asn1Codec.build(
          "POPOSigningKeyInput", new Object[] {senderName, publicKey});
      signInput = signInputVal.getChildByTag(Asn1Codec.contextTag(0));
      // RFC 4211 4.1: the signature covers the untagged POPOSigningKeyInput.
      signData = Asn1Codec.encodedBytes(signInputVal);
    } else {
      char[] sharedSecret = popParams.getSharedSecret();
      if (sharedSecret == null) {
        throw new CertRequestException(
            "Requests with unspecified Subject require shared secret for Proof of Possession");
      }

      // Only PBMHmacSHA1 is accepted, compared without regard to case; for example, "pbmhmacsha1"
      // passes.
      if (!signingKey.getMacAlg().equalsIgnoreCase("PBMHmacSHA1")) {
        throw new CertRequestException(
            "Unsupported MAC algorithm selected in CRMFPopSigningKeySpec");
      }

      byte[] macSalt = signingKey.getMacSalt();
      // With no salt supplied, a 20-byte salt is generated and the pop spec is rebuilt around it.
      // getParameters then reports the salt that was really used.
      if (macSalt == null) {
        macSalt = generateSalt();
        this.pop = new POPSigningKeySpec(signingKey.getSigningAlgorithm(), "PBMHmacSHA1", macSalt,
                                         signingKey.getMacIterationCount());
      }

      byte[] macValue =
          computePbmMac(signingKey.getMacAlg(), sharedSecret, this.certTemplate.getPublicKey()
              .getEncoded(),
                        macSalt, signingKey.getMacIterationCount());

      validator.usesMac = true;
      validator.macAlg = signingKey.getMacAlg();
      validator.macValue = macValue;
      validator.macSalt = macSalt;
      validator.macIterations = signingKey.getMacIterationCount();

      DerValue pubInfo =
          Asn1Codec.parse("SubjectPublicKeyInfo", this.certTemplate.getPublicKey().getEncoded(), 0);

      // The AlgorithmIdentifier carries a PBMParameter of salt, sha1Alg as one-way function,
      // iteration count and hmacSha1 as MAC, each algorithm with NULL parameters. The decoder
      // reads back child 0 as salt and child 2 as iteration count.
      DerValue macValueDer =
          Asn1Codec.build("PKMACValue",
                          new Object[] {
                              new Object[] {
                                  Oid.passwordBasedMac.getValue(),
                                  Asn1Codec.build(
                                      "PBMParameter",
                                      new Object[] {
                                          macSalt,
                                          new Object[] {Oid.sha1Alg.getValue(),
                                                        new NullValue()},
                                          signingKey.getMacIterationCount(),
                                          new Object[] {Oid.hmacSha1.getValue(),
                                                        new NullValue()}
                                      })},
                              macValue});

      DerValue macValueInput =
          Asn1Codec.build("POPOSigningKeyInput", new Object[] {macValueDer, pubInfo});
      signInput = macValueInput.getChildByTag(Asn1Codec.contextTag(0));
      signData = Asn1Codec.encodedBytes(macValueInput);
      // For a later MAC check the validator needs the same bytes the MAC covered, which are the
      // encoded public key.
      validator.macInput = this.certTemplate.getPublicKey().getEncoded();
    }

    byte[] signature = signRequest(signingKey.getSigningAlgorithm(), popParams.getPrivateKey(),
                                   signData);
    validator.signAlg = signingKey.getSigningAlgorithm();
    validator.signedData = signData;
    validator.signature = signature;
    this.popValidator = validator;

    // signInput is null in the subject case, which leaves the optional poposkInput out of
    // POPOSigningKey.
    return buildSigningKey(signInput, signingKey.getSigningAlgorithm(), signature);
  }

  /**
   * Parses the caller's EnvelopedData, wraps it as the encryptedKey [4] alternative of
   * POPOPrivKey, then tags the result with keyTag to choose encipherment or agreement.
   */
  private DerValue buildEncryptedKeyPop(int keyTag) {
    this.popValidator = new EnvelopedPopValidator();
    POPEncryptedKey encryptedKey = (POPEncryptedKey) this.pop;
    DerValue encodedEnvelopedData =
        Asn1Codec.parse("EnvelopedData", encryptedKey.getEncodedEnvelopedKey(), 0);

    DerValue envelopedKeyData = encodedEnvelopedData.getChildByTag(Asn1Codec.contextTag(4));

    // keyTag selects the ProofOfPossession choice for the key type.
    DerValue popOPrivKey =
        Asn1Codec.buildChoice(
            "POPOPrivKey",
            envelopedKeyData
        ).getChildByTagIndex(keyTag);
    DerValue pop =
        Asn1Codec.buildChoice(
            "ProofOfPossession",
            popOPrivKey);
    return pop;
  }

  private DerValue buildLegacyPop(int keyTag) {
    this.popValidator =
        new PopEncryptedKeyValidator(this, ((POPPrivateKeySpec) this.pop).getKeyType());

    // The EncryptedValue is encoded once. Its bytes go into the [0] BIT STRING with zero unused
    // bits, and its tree is handed to loadLegacyKeyPop to set up validation data.
    DerValue encValue =
        CrmfCodec.encodeEncryptedValue(((POPEncryptedKeyLegacy) this.pop).getEncryptedKey());

    loadLegacyKeyPop(encValue, ((POPEncryptedKeyLegacy) this.pop).getKeyType());

    // keyTag selects the ProofOfPossession choice for the key type.
    DerValue popOPrivKey =
        Asn1Codec.buildChoice(
            "POPOPrivKey",
            new BitStringValue(BitStringType.DISALLOW_EMPTY, 0,
                               Asn1Codec.encodedBytes(encValue))
                .getChildByTag(Asn1Codec.contextTag(0))
        ).getChildByTagIndex(keyTag);
    DerValue pop =
        Asn1Codec.buildChoice(
            "ProofOfPossession",
            popOPrivKey);
    return pop;
  }

  private DerValue buildSubsequentPop(int keyTag) {
    // ENCRYPTED_CERT is written as 0 and CHALLENGE_RESPONSE as 1, the values loadKeyPop accepts
    // when decoding.
    int popTypeValue = ((POPSubsequentMessage) this.pop).getMessageType() ==
                       POPSubsequentMessage.MessageType.ENCRYPTED_CERT ? 0 : 1;

    this.popValidator = new SubsequentPopValidator();

    // keyTag selects the ProofOfPossession choice for the key type.
    DerValue popOPrivKey =
        Asn1Codec.buildChoice(
            "POPOPrivKey",
            new IntegerValue(IntegerType.INSTANCE, popTypeValue)
                .getChildByTag(Asn1Codec.contextTag(1))
        ).getChildByTagIndex(keyTag);
    DerValue pop =
        Asn1Codec.buildChoice(
            "ProofOfPossession",
            popOPrivKey);
    return pop;
  }

  /**
   * Uses the caller's random when one was given, and otherwise the context's SecureRandom.
   */
  private byte[] generateSalt() {
    byte[] salt = new byte[saltLength]; // 160-bit salt.
    if (this.random == null) {
      SecureRandomHolder.getSecureRandom(this.context).nextBytes(salt);
    } else {
      this.random.nextBytes(salt);
    }
    return salt;
  }

  /**
   * Builds POPOSigningKey with an AlgorithmIdentifier carrying NULL parameters, then tags it [1]
   * for the signature alternative of ProofOfPossession.
   */
  private DerValue buildSigningKey(final DerValue signingInput, final String sigAlg,
                                   final byte[] signature) {
    Oid signingOid = AlgorithmRegistry.getSignatureOid(sigAlg);
    Object[] elements = new Object[] {signingInput,
                                      new Object[] {signingOid.getValue(), new NullValue()},
                                      signature
    };
    DerValue signingKey = Asn1Codec.build("POPOSigningKey", elements);
    signingKey = signingKey.getChildByTag(Asn1Codec.contextTag(1));
    return signingKey;
  }

  /**
   * Derives a key from the password through the MAC algorithm's SecretKeyFactory. It then runs the
   * MAC, initialised with the salt and iteration count, over the public key encoding. The finally
   * block clears the derived key and the engine on success and on failure alike.
   */
  private byte[] computePbmMac(final String macAlg, final char[] password, final byte[] publicKey,
                               final byte[] salt, final int iterationCount)
      throws CertRequestException {
    SecretKey key = null;
    MacEngine engine = null;

    try {
      AlgorithmParameterSpec algorithmSpec = new PBEParameterSpec(salt, iterationCount);
      engine = AlgorithmFactory.getMac(macAlg, this.context,
                                       DeviceLists.DEFAULT);
      PBEKeySpec keySpec = new PBEKeySpec(password);
      key = AlgorithmFactory.getSecretKeyFactory(macAlg, this.context,
                                                 DeviceLists.DEFAULT,
                                                 null).engineGenerateSecret(keySpec);
      engine.engineInit(key, algorithmSpec);
      engine.engineUpdate(publicKey, 0, publicKey.length);
      return engine.engineDoFinal();
    } catch (NoSuchAlgorithmException e) {
      throw new CertRequestException("Invalid Mac Algorithm", e);
    } catch (Exception e) {
      throw new CertRequestException("Error performing Mac: ", e);
    } finally {
      SensitiveData.clear(key);
      if (engine != null) {
        engine.clearSensitive();
      }
    }
  }

  /**
   * this.random may be null here when no proof generation params supplied a random source. All
   * three checked failures are wrapped with the same message.
   */
  private byte[] signRequest(String signingAlg, PrivateKey private1, byte[] signData)
      throws CertRequestException {
    try {

      Signature signature = AlgorithmFactory.getSignature(signingAlg, this.context,
                                                          DeviceLists.DEFAULT);

      signature.initSign(private1, this.random);
      signature.update(signData);
      return signature.sign();
    } catch (NoSuchAlgorithmException e) {
      throw new CertRequestException(signingErrorMessage, e);
    } catch (SignatureException e) {
      throw new CertRequestException(signingErrorMessage, e);
    } catch (InvalidKeyException e) {
      throw new CertRequestException(signingErrorMessage, e);
    }
  }

  /**
   * Returns a copy, so callers cannot change the stored encoding.
   */
  public byte[] getEncoded() {
    return CopyUtil.copyBytes(this.encoded);
  }

  /**
   * Built from the current fields, so it shows any spec that buildSigningPop or buildLegacyPop put
   * in place of the caller's pop.
   */
  public AlgorithmParameterSpec getParameters() {
    return new CRMFParameterSpec(this.certReqId, this.certTemplate, this.pop, this.regInfo,
                                 this.controls);
  }

  public X500Principal getSubject() {
    return this.certTemplate.getSubject();
  }

  public PublicKey getSubjectPublicKey() {
    return this.certTemplate.getPublicKey();
  }

  public String getType() {
    return "CRMF";
  }

  /**
   * The result depends on the installed validator: only signature POPs without a MAC can pass
   * here.
   */
  public void validateRequest()
      throws NoSuchAlgorithmException, ValidationFailedException,
             InsufficientValidationInfoException,
             InvalidAlgorithmParameterException {
    this.popValidator.validateWithoutParams();
  }

  public void validateRequest(ValidateParameters parameters)
      throws NoSuchAlgorithmException, ValidationFailedException,
             InsufficientValidationInfoException,
             InvalidAlgorithmParameterException {
    // Null parameters are rejected before delegation, so validators never receive null.
    if (parameters == null) {
      throw new InvalidAlgorithmParameterException("Input parameters cannot be null");
    }

    this.popValidator.validate(parameters);
  }

  /**
   * Optional parts (controls, pop, regInfo) appear only when present.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("CRMFCertRequest:").append(ByteArrays.LINE_SEPARATOR);
    buff.append("reqId: ").append(this.certReqId).append(ByteArrays.LINE_SEPARATOR);
    buff.append("certTemplate: ").append(this.certTemplate).append(ByteArrays.LINE_SEPARATOR);
    if (this.controls != null) {
      buff.append("controls: ").append(this.controls).append(ByteArrays.LINE_SEPARATOR);
    }
    if (this.pop != null) {
      buff.append("pop: ").append(this.pop).append(ByteArrays.LINE_SEPARATOR);
    }
    if (this.regInfo != null) {
      buff.append("regInfo: ").append(this.regInfo).append(ByteArrays.LINE_SEPARATOR);
    }
    return buff.toString();
  }

  /**
   * Two requests are equal exactly when their DER encodings match byte for byte, which keeps
   * equals consistent with hashCode.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof CrmfCertRequest)) {
      return false;
    }
    return Arrays.equals(this.encoded, ((CrmfCertRequest) other).getEncoded());
  }

  public int hashCode() {
    return HashCodes.hashObject(7, this.encoded);
  }

  /**
   * True for both decoded and built signature POPs, since both paths install
   * SignaturePopValidator.
   */
  public boolean hasSignaturePop() {
    return this.popValidator instanceof SignaturePopValidator;
  }

  public boolean hasEncryptedCertMessage() {
    if (this.pop instanceof POPSubsequentMessage) {
      return ((POPSubsequentMessage) this.pop).getMessageType() ==
             POPSubsequentMessage.MessageType.ENCRYPTED_CERT;
    }
    return false;
  }

  /**
   * RA-verified POP carries nothing to check, so both entry points report that validity is
   * unknown.
   */
  static class RaVerifiedPopValidator implements PopValidator {

    public void validateWithoutParams() throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
    }

    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
    }
  }

  /**
   * Installed when the request has no POP; both entry points report that validity is unknown.
   */
  static class NoPopValidator implements PopValidator {

    public void validateWithoutParams() throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: request does not contain a Proof-Of-Possession.");
    }

    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: request does not contain a Proof-Of-Possession.");
    }
  }

  /**
   * A subsequent-message POP defers proof to a later exchange, so nothing can be checked from this
   * request.
   */
  static class SubsequentPopValidator implements PopValidator {

    public void validateWithoutParams() throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: unable to validate request with POPOPrivKey using"
          + "the subsequentMessage indicator.");
    }

    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
      throw new InsufficientValidationInfoException(
          "Validity Unknown: unable to validate request with POPOPrivKey using"
          + "the subsequentMessage indicator.");
    }
  }

  /**
   * Unlike the other placeholder validators, this one throws an unchecked exception instead of
   * InsufficientValidationInfoException.
   */
  static class EnvelopedPopValidator implements PopValidator {

    public void validateWithoutParams() {
      throw new UnsupportedOperationException(
          "Validation of keys contained in EnvelopedData is not currently supported.");
    }

    public void validate(ValidateParameters params) {
      throw new UnsupportedOperationException(
          "Validation of keys contained in EnvelopedData is not currently supported.");
    }
  }

  /**
   * Holds signature and MAC inputs filled in either by loadSigningKeyPop or by buildSigningPop.
   * The signature is always checked against the template's public key through outer. When usesMac
   * is set, validate also recomputes the PBM MAC with a caller-supplied shared secret.
   */
  static class SignaturePopValidator implements PopValidator {

    final CrmfCertRequest outer;
    byte[] signedData;
    byte[] signature;
    String signAlg;
    String macAlg;
    boolean usesMac;
    byte[] macInput;
    byte[] macValue;
    /**
     * Stays 0 unless a password-based MAC parameter set supplied an iteration count.
     */
    int macIterations;
    byte[] macSalt;

    SignaturePopValidator(CrmfCertRequest outer) {
      this.outer = outer;
    }

    /**
     * MAC-protected requests need the shared secret, so this entry point refuses them before any
     * signature work.
     */
    public void validateWithoutParams()
        throws NoSuchAlgorithmException, ValidationFailedException,
               InsufficientValidationInfoException, InvalidAlgorithmParameterException {
      if (this.usesMac) {
        throw new InvalidAlgorithmParameterException(
            "Expected ValidateSignKeyParams to perform MAC. Use alternate validate method.");
      }
      verifySignature();
    }

    /**
     * Needs both a signature algorithm name and the request's public key. Any failed check or
     * provider error other than an unknown algorithm becomes ValidationFailedException, and
     * NoSuchAlgorithmException passes through unchanged.
     */
    private void verifySignature()
        throws NoSuchAlgorithmException, ValidationFailedException, InsufficientValidationInfoException {
      if (this.signAlg == null) {
        throw new NoSuchAlgorithmException("Signature algorithm not supported.");
      }
      PublicKey key = this.outer.getSubjectPublicKey();
      if (key == null) {
        throw new InsufficientValidationInfoException(
            "Proof-of-possession could not be validated: request did not contain a public key");
      }
      try {
        SignatureEngine sig = AlgorithmFactory.getSignature(this.signAlg, this.outer.context,
                                                            DeviceLists.DEFAULT);
        sig.engineInitVerify(key);
        sig.engineUpdate(this.signedData, 0, this.signedData.length);
        if (!sig.engineVerify(this.signature)) {
          throw new SignatureException("Signature verification failed.");
        }
      } catch (NoSuchAlgorithmException e) {
        throw e;
      } catch (GeneralSecurityException e) {
        throw new ValidationFailedException("Proof-of-possession could not be validated.", e);
      }
    }

    /**
     * The signature is verified first, and only then is the MAC mode checked. A request without a
     * MAC therefore fails here even after a good signature, and the caller is pointed to
     * validateWithoutParams.
     */
    public void validate(ValidateParameters params)
        throws NoSuchAlgorithmException, ValidationFailedException,
               InsufficientValidationInfoException, InvalidAlgorithmParameterException {
      if (!(params instanceof ValidateSignKeyParams)) {
        throw new InvalidAlgorithmParameterException(
            "Expected com.rsa.jsafe.cert.crmf.CRMFValidatePOPSignKeyParams.");
      }
      verifySignature();

      ValidateSignKeyParams signParams = (ValidateSignKeyParams) params;
      if (!this.usesMac) {
        throw new InvalidAlgorithmParameterException(
            "Request does not contain MAC for validation: validate parameters were not required."
            + " Use alternate method.");
      } else if (this.macAlg == null) {
        throw new NoSuchAlgorithmException("Mac algorithm not supported.");
      }

      SecretKey key = null;
      // The first byte of each encoding is skipped. Two encodings of the same key that differ only
      // in their tag byte therefore compare equal.
      if (this.outer.subjectPublicKeyInfo != null
          && !ByteArrays.rangeEquals(this.outer.subjectPublicKeyInfo, 1,
                                      this.outer.subjectPublicKeyInfo.length - 1,
                                      this.macInput, 1, this.macInput.length - 1)) {
        // Both encodings are compared without their first byte.
        throw new ValidationFailedException(
            "SubjectPublicKeyInfo in POPOSigningKeyInput did not match SubjectPublicKeyInfo"
            + " in the CertTemplate.");
      }
      try {
        // Repeats the derivation in computePbmMac: the secret and the stored salt and iterations
        // give the key, and the MAC runs over macInput. MessageDigest.isEqual then compares the
        // stored and computed values.
        AlgorithmParameterSpec algSpec = new PBEParameterSpec(this.macSalt, this.macIterations);
        PBEKeySpec keySpec = new PBEKeySpec(signParams.getSharedSecret());
        key = AlgorithmFactory.getSecretKeyFactory(this.macAlg, this.outer.context,
                                                   DeviceLists.DEFAULT,
                                                   null).engineGenerateSecret(keySpec);
        MacEngine engine = AlgorithmFactory.getMac(this.macAlg, this.outer.context,
                                                   DeviceLists.DEFAULT);
        engine.engineInit(key, algSpec);
        engine.engineUpdate(this.macInput, 0, this.macInput.length);
        byte[] computedMac = engine.engineDoFinal();
        if (!MessageDigest.isEqual(this.macValue, computedMac)) {
          throw new ValidationFailedException("MAC verify failed.");
        }
      } catch (NoSuchAlgorithmException e) {
        throw e;
      } catch (GeneralSecurityException e) {
        throw new ValidationFailedException("Error while computing MAC", e);
      } finally {
        SensitiveData.clear(key);
      }
    }
  }

  /**
   * Checks a legacy EncryptedValue POP. The caller's private key unwraps the symmetric key, which
   * decrypts a PKCS#8 private key. That key must then pair with the template's public key. keyType
   * decides how the pairing is tested.
   */
  static class PopEncryptedKeyValidator implements PopValidator {

    final CrmfCertRequest outer;
    final POPPrivateKeySpec.KeyType keyType;
    byte[] wrappedKey;
    byte[] encryptedValue;
    String asymAlg;
    AlgorithmParameterSpec algParams;
    /**
     * Either one name, or three entries: algorithm, mode and padding.
     */
    String[] symAlg;

    PopEncryptedKeyValidator(CrmfCertRequest outer, POPPrivateKeySpec.KeyType keyType) {
      this.outer = outer;
      this.keyType = keyType;
    }

    /**
     * Decryption needs the caller's private key, so there is no parameter-free check.
     */
    public void validateWithoutParams() throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException(
          "Validation parameters were expected (com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams)");
    }

    public void validate(ValidateParameters params)
        throws NoSuchAlgorithmException, ValidationFailedException,
               InsufficientValidationInfoException, InvalidAlgorithmParameterException {
      // The checks run in a fixed order: parameter type, then public key, then wrapping algorithm,
      // then symmetric algorithm. Each failure gets its own exception type.
      if (!(params instanceof ValidateEncryptedKeyParams)) {
        throw new InvalidAlgorithmParameterException(
            "Expected com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams");
      } else if (this.outer.getSubjectPublicKey() == null) {
        throw new InsufficientValidationInfoException(
            "Proof-of-possession could not be validated: request did not contain a public key");
      } else if (this.asymAlg == null) {
        throw new NoSuchAlgorithmException(
            "Asymmetric algorithm specified in request POP not supported for CRMF.");
      } else if (this.symAlg == null) {
        throw new NoSuchAlgorithmException(
            "Symmetric algorithm specified in request POP not supported for CRMF.");
      }

      ValidateEncryptedKeyParams encryptedParams = (ValidateEncryptedKeyParams) params;
      PrivateKey decryptKey = encryptedParams.getDecryptKey();
      try {
        BaseCipher asymCipher =
            (BaseCipher) AlgorithmFactory.getCipher(this.asymAlg, this.outer.context,
                                                          DeviceLists.DEFAULT);
        asymCipher.engineInit(Cipher.DECRYPT_MODE, decryptKey, null);
        byte[] symmKeyBytes = asymCipher.engineDoFinal(this.wrappedKey, 0, this.wrappedKey.length);
        SecretKey symKey = new SecretKeySpec(symmKeyBytes, this.symAlg[0]);

        CipherEngine cipher =
            (CipherEngine) AlgorithmFactory.getCipher(this.symAlg[0], this.outer.context,
                                                    DeviceLists.DEFAULT);
        // With three entries, index 1 sets the mode and index 2 the padding before init. With one
        // entry, the provider defaults apply.
        if (this.symAlg.length > 1) {
          cipher.engineSetMode(this.symAlg[1]);
          cipher.engineSetPadding(this.symAlg[2]);
        }
        if (this.algParams != null) {
          cipher.engineInit(Cipher.DECRYPT_MODE, symKey, this.algParams, null);
        } else {
          cipher.engineInit(Cipher.DECRYPT_MODE, symKey, null);
        }

        byte[] keyData = cipher.engineDoFinal(this.encryptedValue, 0, this.encryptedValue.length);
        // The key factory is chosen by the public key's algorithm, so the decrypted bytes must be
        // a PKCS#8 key of that same algorithm.
        PrivateKey privKey = AlgorithmFactory
            .getKeyFactory(this.outer.getSubjectPublicKey().getAlgorithm(),
                           this.outer.context, DeviceLists.DEFAULT, null)
            .engineGeneratePrivate(new PKCS8EncodedKeySpec(keyData));

        verifyKeyPair(this.outer.getSubjectPublicKey(), privKey);

      } catch (NoSuchAlgorithmException e) {
        throw e;
      } catch (ValidationFailedException f) {
        throw f;
      } catch (InvalidKeySpecException e) {
        throw new ValidationFailedException(
            "Decrypted value was not a valid private key", e);
      } catch (GeneralSecurityException e) {
        throw new ValidationFailedException("Encrypted key could not be validated.", e);
      }
    }

    /**
     * Proves that the two keys belong together by using them. RSA encipherment keys must
     * round-trip 20 zero bytes through encrypt and decrypt. EC keys must produce a verifiable
     * SHA1WithECDSA signature. For DH agreement, g^x mod p must equal y; for example, g=5, x=6,
     * p=23 gives 8, so y must be 8.
     */
    private void verifyKeyPair(final PublicKey pubKey, final PrivateKey privKey)
        throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
               BadPaddingException, SignatureException, ValidationFailedException {
      if (this.keyType == POPPrivateKeySpec.KeyType.ENCIPHERMENT) {
        if (pubKey instanceof RSAPublicKey) {
          byte[] testData = new byte[20];
          BaseCipher asymCipher =
              (BaseCipher) AlgorithmFactory.getCipher("RSA", this.outer.context,
                                                            DeviceLists.DEFAULT);
          asymCipher.engineInit(Cipher.ENCRYPT_MODE, pubKey, this.outer.random);
          byte[] enc = asymCipher.engineDoFinal(testData, 0, testData.length);
          asymCipher.engineInit(Cipher.DECRYPT_MODE, privKey, this.outer.random);
          if (!Arrays.equals(testData, asymCipher.engineDoFinal(enc, 0, enc.length))) {
            throw new InvalidKeyException(
                "Decrypted key was not a valid private key for the subject public key.");
          }
        } else if (pubKey instanceof ECPublicKey) {
          String algorithm = "SHA1WithECDSA";
          verifySignatureKeyPair(pubKey, privKey, algorithm);
        } else {
          throw new InvalidKeyException("Unsupported encipherment key.");
        }
      } else if (this.keyType == POPPrivateKeySpec.KeyType.KEY_AGREEMENT) {
        if (pubKey instanceof DHPublicKey) {
          BigInteger generator = ((DHPublicKey) pubKey).getParams().getG();
          BigInteger prime = ((DHPublicKey) pubKey).getParams().getP();
          BigInteger provisionalPublic =
              generator.modPow(((DHPrivateKey) privKey).getX(), prime);
          BigInteger publicKey = ((DHPublicKey) pubKey).getY();
          if (!provisionalPublic.equals(publicKey)) {
            throw new ValidationFailedException(
                "Decrypted key was not a valid private key for the subject public key.");
          }
        } else if (pubKey instanceof ECPublicKey) {
          String algorithm = "SHA1WithECDSA";
          verifySignatureKeyPair(pubKey, privKey, algorithm);
        } else {
          throw new InvalidKeyException("Unsupported key agreement key.");
        }
      }
    }

    /**
     * Signs 20 zero bytes with the private key and verifies them with the public key on the same
     * engine. A false verify means the keys do not match.
     */
    private void verifySignatureKeyPair(final PublicKey pubKey, final PrivateKey privKey,
                                        final String algorithm)
        throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
               ValidationFailedException {
      byte[] testData = new byte[20];
      SignatureEngine signatureEngine =
          AlgorithmFactory.getSignature(algorithm, this.outer.context,
                                        DeviceLists.DEFAULT);
      signatureEngine.engineInitSign(privKey, this.outer.random);
      signatureEngine.engineUpdate(testData, 0, testData.length);
      byte[] signature = signatureEngine.engineSign();
      signatureEngine.engineInitVerify(pubKey);
      signatureEngine.engineUpdate(testData, 0, testData.length);

      if (!signatureEngine.engineVerify(signature)) {
        throw new ValidationFailedException(
            "Decrypted key was not a valid private key for the subject public key.");
      }

    }
  }

  /**
   * Implemented by one class for each POP kind. validateWithoutParams covers requests that need no
   * extra input, and validate takes caller parameters such as a shared secret or a decryption key.
   */
  interface PopValidator {

    public void validateWithoutParams()
        throws NoSuchAlgorithmException, ValidationFailedException,
               InsufficientValidationInfoException,
               InvalidAlgorithmParameterException;

    public void validate(ValidateParameters params)
        throws NoSuchAlgorithmException, ValidationFailedException,
               InsufficientValidationInfoException,
               InvalidAlgorithmParameterException;
  }
}
