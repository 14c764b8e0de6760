/*
 * Wraps a provider-level SymmCipher in a stateful encrypt/decrypt object whose integer state
 * decides which calls are legal and when the underlying cipher is initialized or re-initialized.
 * The static getInstance factories resolve a transformation string or a DER algorithm identifier
 * against each requested device in turn, and return a PBE or plain implementation. Callers run
 * encryptInit or decryptInit (key setup is left to subclasses), then any number of update calls,
 * then a final call, and must call a ReInit method before the next message. IVs live in iv, and
 * backupIv holds a value set mid-operation until the next re-initialization. Key wrapping and
 * unwrapping reuse the same update/final path over encoded key bytes.
 */
package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.cryptoj.cms.CryptoConfigException;
import com.rsa.cryptoj.cms.KeyEncoder;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.ByteConversions;
import com.rsa.cryptoj.cms.ArrayClearer;
import com.rsa.cryptoj.cms.Pkcs8Codec;
import com.rsa.cryptoj.cms.SensitiveWipeable;
import com.rsa.cryptoj.cms.ByteArrays;
import com.rsa.cryptoj.cms.BufferChecks;
import com.rsa.cryptoj.cms.CipherAlgorithmSpec;
import com.rsa.cryptoj.cms.SecretKeyDecoder;
import com.rsa.cryptoj.cms.SymmetricCipherImpl;
import com.rsa.cryptoj.cms.PbeSymmetricCipherImpl;
import com.rsa.cryptoj.cms.AsymmetricKeyFactory;
import com.rsa.cryptoj.cms.KeyResolver;

import java.util.Arrays;

/**
 * Subclasses supply getDERAlgorithmID and the two key-preparation hooks; the state checks, IV
 * handling and key wrapping here all drive symmCipher through the protected fields.
 */
public abstract class JSAFE_SymmetricCipher extends JSAFE_Object {
   protected static final String unwrapNotInitMessage = "Cannot unwrap key, object needs new initialization.";
   protected static final String wrapNotInitMessage = "Cannot wrap key, object needs new initialization.";
   private static final String wrapBerErrorMessage = "Cannot wrap the given key into a BER.";
   private static final String nullWrapKeyMessage = "The key to wrap is null.";
   protected static final String reinitMessage = "Cannot re-initialize this object.";
   protected static final String notInitMessage = "Object not initialized.";
   private static final String ivMissingMessage = "IV missing.";
   private static final String notInitEncryptMessage = "Object not initialized for encryption.";
   private static final String notInitDecryptMessage = "Object not initialized for decryption.";
   protected static final String privateKeyBerTag = "PrivateKeyBER";
   static final String publicKeyBerTag = "PublicKeyBER";
   private static final String xtsMode = "XTS";
   private static final String ccmMode = "CCM";
   private static final String gcmMode = "GCM";
   private static final String ecbMode = "ECB";
   private static final String ctrMode = "CTR";
   private static final String bpsMode = "BPS";
   // Lifecycle state of the cipher, one of the state constants below.
   protected int state;
   /**
    * Within this class, state 2 or 6 is entered right after symmCipher.init or reInit for
    * encryption or decryption. State 3 or 7 means init is deferred until the first update call.
    * State 4 or 8 means updates have run, and state 5 or 9 means the final step has run. State 1
    * is the value after construction.
    */
   protected static final int stateNew = 1;
   protected static final int stateEncryptIvSet = 2;
   protected static final int stateEncryptReady = 3;
   protected static final int stateEncrypting = 4;
   protected static final int stateEncryptFinal = 5;
   protected static final int stateDecryptReady = 6;
   protected static final int stateDecryptIvSet = 7;
   protected static final int stateDecrypting = 8;
   protected static final int stateDecryptFinal = 9;
   private static final int optionOne = 1;
   private static final int optionTwo = 2;
   /**
    * Module the cipher was created from; getDevice reports its device type, and unwrapped keys are
    * bound to a module looked up from it.
    */
   protected CryptoModule cryptoModule;
   /**
    * Parsed algorithm description. Its mode string selects the IV rules, and its params object
    * carries the IV into symmCipher.init.
    */
   protected CipherAlgorithmSpec algorithmSpec;
   protected SymmCipher symmCipher;
   /**
    * Key handed to symmCipher.init on every deferred or full re-initialization; setIV re-inits the
    * cipher only once this is non-null.
    */
   protected SecretKey secretKey;
   // IV set while an operation was running; applied on the next re-initialization.
   protected byte[] backupIv;
   /**
    * Current IV, where null or empty means none is set; for GCM, generateIV grows it to 21 bytes.
    */
   protected byte[] iv;
   /**
    * Random from the last encryptInit or decryptInit, wrapped by RandomAdapter and reused on every
    * later init.
    */
   protected SecureRandom secureRandom;

   /**
    * Applies an IV already present in the spec's params through setIV and turns an IV failure into
    * JSAFE_UnimplementedException. setIV runs while state is still the default 0 and before any
    * key exists, so for plain modes it just stores the IV; state becomes 1 only afterwards.
    */
   protected JSAFE_SymmetricCipher(CryptoModule cryptoModule, SymmCipher symmCipher, CipherAlgorithmSpec algorithmSpec) throws JSAFE_UnimplementedException {
      super();
      this.cryptoModule = cryptoModule;
      this.symmCipher = symmCipher;
      this.algorithmSpec = algorithmSpec;
      byte[] presetIv = (byte[])algorithmSpec.getParams().get("iv");
      if(presetIv != null) {
         try {
            this.setIV(presetIv, 0, presetIv.length);
         } catch (JSAFE_IVException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
         }
      }

      this.state = 1;
   }

   /**
    * Uses the default crypto state from CertContextFactory; the FIPS140Context overload below uses
    * the context's own state instead.
    */
   public static JSAFE_SymmetricCipher getInstance(byte[] ber, int offset, String deviceList) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException {
      return newInstanceFromBer(ber, offset, deviceList, CertContextFactory.getDefault());
   }

   public static JSAFE_SymmetricCipher getInstance(byte[] ber, int offset, String deviceList, FIPS140Context context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException {
      return newInstanceFromBer(ber, offset, deviceList, context.getCryptoState());
   }

   /**
    * With a positive offset, the bytes from offset to the end are copied so the decoder can always
    * start at index 0. For example, a 40-byte array with offset 10 becomes a 30-byte copy, while
    * offset 0 passes the array through unchanged.
    */
   private static JSAFE_SymmetricCipher newInstanceFromBer(byte[] ber, int offset, String deviceList, CryptoState cryptoState) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      byte[] algorithmId = ber;
      if(offset > 0) {
         checkOffset(ber, offset);
         algorithmId = ByteArrays.copyRange(ber, offset, ber.length - offset);
      }

      return newInstance(null, algorithmId, deviceList, cryptoState);
   }

   /**
    * Delegates to CipherAlgorithmSpec.findOffset so callers can step past this encoded algorithm
    * identifier inside a larger buffer.
    */
   public static int getNextBEROffset(byte[] ber, int offset) throws JSAFE_UnimplementedException {
      return CipherAlgorithmSpec.findOffset(ber, offset);
   }

   public static JSAFE_SymmetricCipher getInstance(String transformation, String deviceList) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      return newInstance(transformation, null, deviceList, CertContextFactory.getDefault());
   }

   public static JSAFE_SymmetricCipher getInstance(String transformation, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      return newSessionInstance(transformation, session);
   }

   public static JSAFE_SymmetricCipher getInstance(String transformation, String deviceList, FIPS140Context context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      return newInstance(transformation, null, deviceList, context.getCryptoState());
   }

   /**
    * Exactly one of transformation and algorithmId is meant to be set; argument checks run only on
    * the transformation path. Devices are tried in the order parseDeviceList returns them, and the
    * first device that yields both a spec and a SymmCipher wins.
    */
   private static JSAFE_SymmetricCipher newInstance(String transformation, byte[] algorithmId, String deviceList, CryptoState cryptoState) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      if(algorithmId == null) {
         checkArguments(transformation, deviceList);
      }

      DeviceType[] devices = parseDeviceList(deviceList);
      int deviceCount = devices.length;

      for(int index = 0; index < deviceCount; ++index) {
         DeviceType device = devices[index];
         // A PKCS11 entry aborts the whole search at once, even if later devices in the list could
         // have served the request.
         if(device.equals(DeviceType.PKCS11)) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
         }

         try {
            CryptoModule module = CryptoModuleFactory.getModule(cryptoState, device);
            CipherAlgorithmSpec spec;
            if(algorithmId != null) {
               spec = CipherAlgorithmSpec.decodeFromDer(module, algorithmId, 0);
            } else {
               spec = CipherAlgorithmSpec.create(module, transformation);
            }

            SymmCipher cipher = module.newSymmetricCipher(spec.getName());
            // Password-based specs get the PBE implementation; every other spec gets the plain
            // one, both built over the same module, cipher and spec.
            if(spec.isPbe()) {
               return new PbeSymmetricCipherImpl(module, cipher, spec);
            }

            return new SymmetricCipherImpl(module, cipher, spec);
         } catch (CryptoConfigException e) {
            // try the next device
         } catch (CryptoException e) {
            // try the next device
         }
      }

      throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
   }

   /**
    * Builds from the session's own module and skips the device search; PBE specs and lookup
    * failures are both reported as unsupported algorithms.
    */
   private static JSAFE_SymmetricCipher newSessionInstance(String transformation, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      if(transformation == null) {
         throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
      } else {
         try {
            if(session == null) {
               throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
            } else {
               CryptoModule module = session.getCryptoModule();
               CipherAlgorithmSpec spec = CipherAlgorithmSpec.create(module, transformation);
               // PBE transformations are rejected on the session path, which only ever builds the
               // plain implementation.
               if(spec.isPbe()) {
                  throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
               } else {
                  SymmCipher cipher = module.newSymmetricCipher(spec.getName());
                  return new SymmetricCipherImpl(module, cipher, spec);
               }
            }
         } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
         } catch (CryptoConfigException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
         }
      }
   }

   public abstract byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException;

   public String getDevice() {
      return this.cryptoModule.getDeviceType();
   }

   /**
    * Returns an array whose length is algorithmSpec.getCipherType(), with every entry set to this
    * object's single device type.
    */
   public String[] getDeviceList() {
      String[] devices = new String[this.algorithmSpec.getCipherType()];
      Arrays.fill(devices, this.getDevice());
      return devices;
   }

   public String getEncryptionAlgorithm() {
      return this.algorithmSpec.getAlgorithmName();
   }

   public String getFeedbackMode() {
      return this.algorithmSpec.getMode();
   }

   public String getPaddingScheme() {
      return this.algorithmSpec.getPadding();
   }

   public String getDigestAlgorithm() {
      return this.algorithmSpec.getPbeDigest();
   }

   public String getPasswordStandard() {
      return this.algorithmSpec.getPbeScheme();
   }

   /**
    * A positive feedback size takes precedence over the cipher's block size, so a stream-like
    * feedback mode reports its feedback unit instead.
    */
   public int getBlockSize() {
      int feedbackSize = this.symmCipher.getFeedbackSize();
      if(feedbackSize > 0) {
         return feedbackSize;
      } else {
         int blockSize = this.symmCipher.getBlockSize();
         return blockSize;
      }
   }

   /**
    * Any failure while creating the key yields null rather than an exception, so callers must
    * check the result.
    */
   public JSAFE_SecretKey getBlankKey() {
      try {
         JSAFE_SecretKey key = KeyResolver.create(this.algorithmSpec.getCanonicalName(), this.cryptoModule);
         return key;
      } catch (Exception e) {
         return null;
      }
   }

   public int[] getAlgorithmParameters() {
      return this.algorithmSpec.getAlgorithmParameters();
   }

   public void setAlgorithmParameters(int[] params) throws JSAFE_InvalidParameterException {
      this.algorithmSpec.setParams(params);
   }

   /**
    * The feedback size is multiplied by 8, so a feedback size of 1 gives {8}; when there is no
    * feedback size, the result is an empty array.
    */
   public int[] getFeedbackParameters() {
      int feedbackSize = this.symmCipher.getFeedbackSize();
      if(feedbackSize > 0) {
         int[] feedbackBits = new int[]{feedbackSize * 8};
         return feedbackBits;
      } else {
         int[] none = new int[0];
         return none;
      }
   }

   public int[] getPaddingParameters() {
      int[] none = new int[0];
      return none;
   }

   /**
    * PBE numeric parameters are stored on and read from algorithmSpec, so changes affect later
    * inits that read the spec's params.
    */
   public int[] getPBEParameters() {
      return this.algorithmSpec.getNumericParams();
   }

   public void setPBEParameters(int[] params) throws JSAFE_InvalidParameterException {
      this.algorithmSpec.setNumericParams(params);
   }

   /**
    * RC4 specs make this a no-op. GCM is handled before the random check, so it works with a null
    * random, which getIV relies on. Other modes need a random, and BPS, CCM and XTS are refused
    * outright.
    */
   public void generateIV(java.security.SecureRandom random) throws JSAFE_IVException, JSAFE_InvalidUseException {
      if(!this.algorithmSpec.isRc4()) {
         int ivLength;
         if(this.algorithmSpec.getMode().equalsIgnoreCase("GCM")) {
            // An IV already grown to 21 bytes is left alone, which makes repeated calls
            // idempotent.
            if(this.iv != null && this.iv.length == 21) {
               return;
            }

            // The 21-byte GCM IV keeps up to 9 leading bytes from the current IV; with no IV, byte
            // 0 is set to 12 and bytes 1 to 8 stay zero. Bytes 9 to 20 are then filled from the
            // module's gcmIV operation.
            byte[] gcmIv = new byte[21];
            if(this.iv == null) {
               gcmIv[0] = 12;
            } else {
               System.arraycopy(this.iv, 0, gcmIv, 0, this.iv.length);
            }

            // The last 12 bytes come from the module's own IV generator.
            System.arraycopy((byte[])this.cryptoModule.getModuleOperations().perform("gcmIV", null), 0, gcmIv, 9, 12);
            this.iv = new byte[gcmIv.length];
            System.arraycopy(gcmIv, 0, this.iv, 0, gcmIv.length);
            return;
         }

         if(random == null) {
            throw new JSAFE_InvalidUseException("IV generation needs a random object.");
         }

         if(!this.algorithmSpec.getMode().equalsIgnoreCase("CCM") && !this.algorithmSpec.getMode().equalsIgnoreCase("XTS") && !this.algorithmSpec.getMode().equalsIgnoreCase("BPS")) {
            // ivLengthFor returns 0 for ECB, which leads to the IVException below; CTR gets 16
            // bytes and other modes get one block. For example, a cipher with an 8-byte block in
            // CBC gets 8 random bytes, which pass through setIV and its length check.
            ivLength = this.ivLengthFor(this.symmCipher.getBlockSize());
            if(ivLength > 0) {
               byte[] newIv = new byte[ivLength];
               random.nextBytes(newIv);
               this.setIV(newIv, 0, newIv.length);
               return;
            }

            throw new JSAFE_IVException("IV generation is not supported in this feedback mode");
         }

         throw new JSAFE_InvalidUseException("IV generation not supported for BPS, CCM or XTS modes");
      }
   }

   /**
    * RC4 specs ignore the call. An out-of-range offset or length is reported as JSAFE_IVException
    * rather than JSAFE_InputException.
    */
   public void setIV(byte[] ivData, int offset, int length) throws JSAFE_IVException {
      if(!this.algorithmSpec.isRc4()) {
         try {
            BufferChecks.checkInputRange(ivData, offset, length);
         } catch (JSAFE_InputException e) {
            throw new JSAFE_IVException("Invalid Parameter");
         }

         // The mode names here are compared case-sensitively, while generateIV compares them
         // ignoring case. Plain modes get a length check against the block size; CCM, GCM, XTS and
         // BPS IVs are stored without one.
         if(!this.algorithmSpec.getMode().equals("CCM") && !this.algorithmSpec.getMode().equals("GCM") && !this.algorithmSpec.getMode().equals("XTS") && !this.algorithmSpec.getMode().equals("BPS")) {
            this.checkIvLength(length);
            // Outside an active or finished operation, the IV takes effect at once and discards
            // any pending backup.
            if(this.state != 4 && this.state != 5 && this.state != 8 && this.state != 9) {
               this.iv = new byte[length];
               System.arraycopy(ivData, offset, this.iv, 0, length);
               this.backupIv = null;
               if(this.secretKey != null) {
                  // If a key is already set, the cipher is re-initialized with the new IV, in
                  // decrypt mode for states 6 and 7 and in encrypt mode for any other state.
                  this.symmCipher.init(this.state == 6 || this.state == 7 ? 2 : 1, this.secretKey, this.getAlgorithmInputParams(), this.secureRandom);
               }
            } else {
               // During or after an operation, the IV is parked in backupIv, and encryptReInit or
               // decryptReInit copies it into iv before the next run.
               this.backupIv = new byte[length];
               System.arraycopy(ivData, offset, this.backupIv, 0, length);
            }
         } else {
            this.iv = new byte[length];
            System.arraycopy(ivData, offset, this.iv, 0, length);
            int cardinality;
            // For BPS, the first four IV bytes are read as an integer cardinality that must lie
            // between 2 and 127 inclusive.
            if(this.algorithmSpec.getMode().equals("BPS")) {
               cardinality = ByteConversions.bytesToIntRange(this.iv, 0, 4);
               if(cardinality < 2 || cardinality > 127) {
                  throw new JSAFE_IVException("Cardinality must be between 2 and 127.");
               }
            }
         }

      }
   }

   /**
    * Prefers the IV the cipher currently reports, which may be one the cipher chose itself, and
    * stores it back into iv. An IllegalStateException from the cipher leaves the stored IV in
    * place.
    */
   public byte[] getIV() {
      try {
         AlgInputParams params = (AlgInputParams)this.symmCipher.getAlgorithmParams();
         if(params != null) {
            byte[] currentIv = (byte[])params.get("iv");
            if(currentIv != null && currentIv.length > 0) {
               this.iv = currentIv;
            }
         }
      } catch (IllegalStateException e) {
         // keep the stored IV
      }

      // A 9-byte GCM IV is treated as a prefix and completed to 21 bytes by generateIV(null); if
      // that fails, the 9-byte value is returned as it is.
      if("GCM".equals(this.algorithmSpec.getMode()) && this.iv != null && this.iv.length == 9) {
         try {
            this.generateIV(null);
         } catch (JSAFE_Exception e) {
            // return the IV as it is
         }
      }

      return CopyUtil.copyBytes(this.iv);
   }

   public void generateSalt(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
   }

   public void setSalt(byte[] salt, int offset, int length) {
   }

   public byte[] getSalt() {
      return null;
   }

   /**
    * Delegates to the cipher, so the size reflects both the new input and whatever the cipher is
    * already buffering.
    */
   public int getOutputBufferSize(int inputLength) {
      return this.symmCipher.getOutputSize(inputLength);
   }

   public void encryptInit(JSAFE_SecretKey key) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.encryptInit(key, null);
   }

   /**
    * A null random from the one-argument overload is passed to RandomAdapter.wrap as it is. If the
    * subclass hook returns key bytes, they are written back into the caller's JSAFE_SecretKey.
    */
   public void encryptInit(JSAFE_SecretKey key, java.security.SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.secureRandom = RandomAdapter.wrap(random);
      byte[] keyData = this.prepareEncryptKey(key.getCryptoKey(), this.secureRandom);
      if(keyData != null) {
         key.setSecretKeyData(keyData, 0, keyData.length);
      }

   }

   /**
    * Subclass hook that prepares the key for encryption; a non-null return replaces the key data
    * of the JSAFE_SecretKey passed to encryptInit.
    */
   protected abstract byte[] prepareEncryptKey(SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException;

   /**
    * RC4 cannot be re-initialized. A pending backupIv is applied first, so the restart below uses
    * the IV set mid-operation.
    */
   public void encryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
      if(this.algorithmSpec.isRc4()) {
         throw new JSAFE_InvalidUseException("Cannot re-initialize this object.");
      } else {
         if((this.state == 9 || this.state == 8 || this.state == 5 || this.state == 4) && this.backupIv != null) {
            System.arraycopy(this.backupIv, 0, this.iv, 0, this.backupIv.length);
            this.backupIv = null;
         }

         // States 8 and 9 need a full init, because the cipher is in decrypt mode; states 4 and 5
         // only need reInit with the current IV. State 2 is left unchanged, states 3, 6 and 7
         // defer init by moving to 3, and any other state is an error.
         if(this.state != 9 && this.state != 8) {
            if(this.state != 5 && this.state != 4) {
               if(this.state == 2) {
                  this.state = 2;
               } else {
                  if(this.state != 7 && this.state != 3 && this.state != 6) {
                     throw new JSAFE_InvalidUseException("Object not initialized.");
                  }

                  this.state = 3;
               }
            } else {
               this.symmCipher.reInit(this.getAlgorithmInputParams());
               this.state = 2;
            }
         } else {
            try {
               this.symmCipher.init(1, this.secretKey, this.getAlgorithmInputParams(), this.secureRandom);
               this.state = 2;
            } catch (InvalidAlgorithmParameterException e) {
               // Init failures on the switch from decryption are surfaced as
               // JSAFE_InvalidUseException.
               throw new JSAFE_InvalidUseException(e);
            } catch (InvalidKeyException e) {
               throw new JSAFE_InvalidUseException(e);
            }
         }

      }
   }

   public byte[] encryptUpdate(byte[] input, int offset, int length) throws JSAFE_InvalidUseException, JSAFE_IVException {
      return this.updateToArray(1, input, offset, length);
   }

   /**
    * In states 2 and 3, a cipher that needs an IV refuses to start without one, which catches a
    * missing setIV or generateIV before any data is processed.
    */
   public int encryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws JSAFE_InvalidUseException, JSAFE_IVException {
      if((this.state == 2 || this.state == 3) && this.symmCipher.isIVRequired() && (this.iv == null || this.iv.length == 0)) {
         throw new JSAFE_InvalidUseException("IV missing.");
      } else {
         // Deferred init from encryptReInit or decryptReInit happens here, on the first data, so
         // an IV set after the ReInit call is still picked up.
         if(this.state == 3) {
            this.symmCipher.init(1, this.secretKey, this.getAlgorithmInputParams(), this.secureRandom);
            this.state = 2;
         }

         // Moving to state 4 blocks wrapKeyCore and setIV's immediate re-init until the message is
         // finished and re-initialized.
         if(this.state == 2 || this.state == 4) {
            this.state = 4;
            int written = this.symmCipher.update(input, offset, length, output, outputOffset);
            return written;
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for encryption.");
         }
      }
   }

   public byte[] wrapPrivateKey(JSAFE_PrivateKey key, boolean asBer) throws JSAFE_InvalidUseException {
      return this.wrapPrivateKey(key, asBer, null);
   }

   /**
    * Formats ending in PEM or starting with SSLC go to the PEM hook. Any other non-null format
    * must appear among the key's supported formats and also end in BER. For example, a supported
    * "FooBER" passes, while a supported format without the BER suffix is rejected.
    */
   public byte[] wrapPrivateKey(JSAFE_PrivateKey key, boolean asBer, String format) throws JSAFE_InvalidUseException {
      if(key == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         if(format != null) {
            int index;
            if(format.endsWith("PEM") || format.startsWith("SSLC")) {
               try {
                  return this.wrapPrivateKeyPem(key, format);
               } catch (Exception e) {
                  throw new JSAFE_InvalidUseException(e);
               }
            }

            String[] formats = key.getSupportedGetFormats();
            // The loop stops at the first entry that both matches format and ends with BER; if no
            // entry does, index reaches formats.length.
            for(index = 0; index < formats.length && (!format.equals(formats[index]) || !format.endsWith("BER")); ++index) {
               ;
            }

            if(index >= formats.length) {
               throw new JSAFE_InvalidUseException("The format, " + format + ", is not valid for this key");
            }
         }

         try {
            return this.wrapKeyWithFormat(key, asBer, format);
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /**
    * Uses the key's default wrapping format; any failure during encoding or encryption becomes
    * JSAFE_InvalidUseException.
    */
   public byte[] wrapPublicKey(JSAFE_PublicKey key, boolean asBer) throws JSAFE_InvalidUseException {
      if(key == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         try {
            byte[] wrapped = this.wrapKey(key, asBer);
            return wrapped;
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   public byte[] wrapSecretKey(JSAFE_SecretKey key, boolean asBer) throws JSAFE_InvalidUseException {
      if(key == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         try {
            byte[] wrapped = this.wrapKey(key, asBer);
            return wrapped;
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   public byte[] encryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      return this.finalToArray(1);
   }

   /**
    * State 6 or 8 gets a more specific message, because the object is set up for the opposite
    * direction.
    */
   public int encryptFinal(byte[] output, int outputOffset) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      if(this.state != 2 && this.state != 4) {
         if(this.state != 6 && this.state != 8) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for encryption.");
         }
      } else {
         // State moves to 5 before doFinal runs, so even a padding or block-size failure leaves
         // the object needing encryptReInit.
         this.state = 5;

         try {
            int written = this.symmCipher.doFinal(output, outputOffset);
            return written;
         } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e);
         } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e);
         }
      }
   }

   public void decryptInit(JSAFE_SecretKey key) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.decryptInit(key, null);
   }

   /**
    * The decryption counterpart of encryptInit: the same random wrapping and the same write-back
    * of any key bytes returned by the hook.
    */
   public void decryptInit(JSAFE_SecretKey key, java.security.SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.secureRandom = RandomAdapter.wrap(random);
      byte[] keyData = this.prepareDecryptKey(key.getCryptoKey(), this.secureRandom);
      if(keyData != null) {
         key.setSecretKeyData(keyData, 0, keyData.length);
      }

   }

   /**
    * Subclass hook that prepares the key for decryption; a non-null return replaces the key data
    * of the JSAFE_SecretKey passed to decryptInit.
    */
   protected abstract byte[] prepareDecryptKey(SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException;

   /**
    * Mirrors encryptReInit with the directions swapped. States 4 and 5 need a full decrypt init,
    * states 8 and 9 only reInit, state 6 stays 6, states 2, 3 and 7 defer init by moving to 7, and
    * anything else is an error.
    */
   public void decryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
      if(this.algorithmSpec.isRc4()) {
         throw new JSAFE_InvalidUseException("Cannot re-initialize this object.");
      } else {
         if((this.state == 9 || this.state == 8 || this.state == 5 || this.state == 4) && this.backupIv != null) {
            System.arraycopy(this.backupIv, 0, this.iv, 0, this.backupIv.length);
            this.backupIv = null;
         }

         if(this.state != 5 && this.state != 4) {
            if(this.state != 9 && this.state != 8) {
               if(this.state == 6) {
                  this.state = 6;
               } else {
                  if(this.state != 3 && this.state != 7 && this.state != 2) {
                     throw new JSAFE_InvalidUseException("Object not initialized.");
                  }

                  this.state = 7;
               }
            } else {
               this.symmCipher.reInit(this.getAlgorithmInputParams());
               this.state = 6;
            }
         } else {
            this.symmCipher.init(2, this.secretKey, this.getAlgorithmInputParams(), this.secureRandom);
            this.state = 6;
         }

      }
   }

   public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrapped, int offset, int length, boolean isBer) throws JSAFE_InvalidUseException {
      return this.unwrapPrivateKey(wrapped, offset, length, isBer, null);
   }

   /**
    * Only state 6 is accepted, so a deferred state 7 after decryptReInit is refused here, unlike
    * in unwrapSecretKey. A null device list defaults to this cipher's own device.
    */
   public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrapped, int offset, int length, boolean isBer, String deviceList) throws JSAFE_InvalidUseException {
      if(this.state != 6) {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      } else {
         if(deviceList == null) {
            deviceList = this.getDevice();
         }

         if(isBer) {
            // For BER input, decodePkcs8 returns the offset and length of the encrypted content
            // inside the encoding, and these replace the caller's values.
            int[] range = Pkcs8Codec.decodePkcs8(wrapped, offset);
            offset = range[0];
            length = range[1];
         }

         try {
            JSAFE_PrivateKey key = this.unwrapPrivateKeyCore(wrapped, offset, length, deviceList);
            return key;
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   public JSAFE_PublicKey unwrapPublicKey(byte[] wrapped, int offset, int length, boolean isBer) throws JSAFE_InvalidUseException {
      return this.unwrapPublicKey(wrapped, offset, length, isBer, null);
   }

   /**
    * Same state rule and BER handling as unwrapPrivateKey; decryption and parsing happen inline,
    * and any JSAFE failure is wrapped as JSAFE_InvalidUseException.
    */
   public JSAFE_PublicKey unwrapPublicKey(byte[] wrapped, int offset, int length, boolean isBer, String deviceList) throws JSAFE_InvalidUseException {
      if(this.state != 6) {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      } else {
         if(deviceList == null) {
            deviceList = this.getDevice();
         }

         if(isBer) {
            int[] range = Pkcs8Codec.decodePkcs8(wrapped, offset);
            offset = range[0];
            length = range[1];
         }

         // The buffer is sized for the worst case and is not trimmed after decryption; the key
         // parser reads the encoding from offset 0.
         byte[] decrypted = new byte[this.getOutputBufferSize(length)];

         int updated;
         try {
            updated = this.decryptUpdate(wrapped, offset, length, decrypted, 0);
            this.decryptFinal(decrypted, updated);
            JSAFE_PublicKey key = this.unwrapPublicKeyData(decrypted, deviceList);
            return key;
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   public JSAFE_SecretKey unwrapSecretKey(byte[] wrapped, int offset, int length, boolean isBer, String algorithm) throws JSAFE_InvalidUseException {
      return this.unwrapSecretKey(wrapped, offset, length, isBer, algorithm, null);
   }

   public JSAFE_SecretKey unwrapSecretKey(byte[] wrapped, int offset, int length, boolean isBer, String algorithm, String deviceList) throws JSAFE_InvalidUseException {
      // Accepts both the ready state 6 and the deferred state 7, since decryptUpdate completes a
      // deferred init itself.
      if(this.state == 6 || this.state == 7) {
         if(deviceList == null) {
            deviceList = this.getDevice();
         }

         if(isBer) {
            int[] range = Pkcs8Codec.decodePkcs8(wrapped, offset);
            offset = range[0];
            length = range[1];
         }

         byte[] decrypted = null;

         JSAFE_SecretKey key;
         try {
            decrypted = new byte[this.getOutputBufferSize(length)];
            int decryptedLength = this.decryptUpdate(wrapped, offset, length, decrypted, 0);
            decryptedLength += this.decryptFinal(decrypted, decryptedLength);
            // The key is bound to a module for the first device in the list, looked up relative to
            // this cipher's module.
            CryptoModule module = CryptoModuleFactory.getModule(this.cryptoModule, parseDeviceList(deviceList)[0]);
            // BER input is decoded as a whole encoded key. Otherwise, the named algorithm creates
            // a blank key that receives exactly decryptedLength bytes, so trailing buffer space is
            // excluded.
            if(isBer) {
               key = SecretKeyDecoder.decode(module, decrypted, 0);
            } else {
               key = KeyResolver.create(algorithm, module);
               key.setSecretKeyData(decrypted, 0, decryptedLength);
            }
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         } finally {
            // The decrypted key bytes are wiped whether or not decoding succeeded.
            SensitiveWipeable.SensitiveDataWiper.clear(decrypted);
         }

         return key;
      } else {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      }
   }

   public byte[] decryptUpdate(byte[] input, int offset, int length) throws JSAFE_InvalidUseException, JSAFE_IVException {
      return this.updateToArray(2, input, offset, length);
   }

   /**
    * Same flow as encryptUpdate for decryption: the IV check in states 6 and 7, deferred init from
    * 7, and a move to state 8.
    */
   public int decryptUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws JSAFE_InvalidUseException, JSAFE_IVException {
      if((this.state == 6 || this.state == 7) && this.symmCipher.isIVRequired() && (this.iv == null || this.iv.length == 0)) {
         throw new JSAFE_InvalidUseException("IV missing.");
      } else {
         if(this.state == 7) {
            this.symmCipher.init(2, this.secretKey, this.getAlgorithmInputParams(), this.secureRandom);
            this.state = 6;
         }

         if(this.state == 6 || this.state == 8) {
            this.state = 8;
            int written = this.symmCipher.update(input, offset, length, output, outputOffset);
            return written;
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for decryption.");
         }
      }
   }

   public byte[] decryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      return this.finalToArray(2);
   }

   /**
    * State moves to 9 before doFinal, so any failure still requires decryptReInit before more data
    * can be processed.
    */
   public int decryptFinal(byte[] output, int outputOffset) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      if(this.state != 6 && this.state != 8) {
         if(this.state != 2 && this.state != 4) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for decryption.");
         }
      } else {
         this.state = 9;

         try {
            int written = this.symmCipher.doFinal(output, outputOffset);
            return written;
         } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e);
         } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e);
         }
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      JSAFE_SymmetricCipher copy = (JSAFE_SymmetricCipher)super.clone();
      copy.symmCipher = (SymmCipher)this.symmCipher.clone();
      copy.secureRandom = this.secureRandom == null?null:this.secureRandom.newInstance();
      copy.backupIv = CopyUtil.copyBytes(this.backupIv);
      copy.iv = CopyUtil.copyBytes(this.iv);
      copy.secretKey = (SecretKey)CopyUtil.copyCloneable(this.secretKey);
      copy.state = this.state;
      return copy;
   }

   @Override
   public void clearSensitiveData() {
      SensitiveWipeable.SensitiveDataWiper.clear(this.symmCipher);
   }

   // Runs an update (mode 2 decrypts, otherwise encrypts) and returns only the produced bytes.
   private byte[] updateToArray(int mode, byte[] input, int offset, int length) throws JSAFE_InvalidUseException, JSAFE_IVException {
      // Allocates the cipher's worst-case output size, then truncates the result to the bytes
      // actually written, which may be zero for buffered input.
      byte[] output = new byte[this.getOutputBufferSize(length)];
      int written;
      if(mode == 2) {
         written = this.decryptUpdate(input, offset, length, output, 0);
      } else {
         written = this.encryptUpdate(input, offset, length, output, 0);
      }

      return ByteArrays.truncate(written, output);
   }

   // Runs the final step (mode 2 decrypts, otherwise encrypts) and returns only the produced bytes.
   private byte[] finalToArray(int mode) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      // Sizing for zero new input leaves room only for the output the cipher still owes for data
      // it has buffered.
      byte[] output = new byte[this.getOutputBufferSize(0)];
      int written;
      if(mode == 2) {
         written = this.decryptFinal(output, 0);
      } else {
         written = this.encryptFinal(output, 0);
      }

      return ByteArrays.truncate(written, output);
   }

   /**
    * Overridable hook reached from wrapPrivateKey for PEM and SSLC formats; in this class it
    * produces an empty array.
    */
   protected byte[] wrapPrivateKeyPem(JSAFE_PrivateKey key, String format) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
      return new byte[0];
   }

   private byte[] wrapKey(JSAFE_Key key, boolean asBer) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      return this.wrapKeyWithFormat(key, asBer, null);
   }

   /**
    * A BER result needs the subclass's DER algorithm identifier; a null identifier stops the wrap
    * before any key data is read.
    */
   private byte[] wrapKeyWithFormat(JSAFE_Key key, boolean asBer, String format) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      byte[] algorithmId = null;
      int algorithmIdLength = 0;
      if(asBer) {
         algorithmId = this.getDERAlgorithmID();
         if(algorithmId == null) {
            throw new JSAFE_InvalidUseException("Cannot wrap the given key into a BER.");
         }

         algorithmIdLength = algorithmId.length;
      }

      return this.wrapKeyCore(key, asBer, format, algorithmId, 0, algorithmIdLength);
   }

   /**
    * Wrapping is only allowed in state 2 or 3, before any data has been encrypted. Because it runs
    * a full update and final, it leaves state 5, so wrapping another key needs encryptReInit
    * first.
    */
   byte[] wrapKeyCore(JSAFE_Key key, boolean asBer, String format, byte[] algorithmId, int algorithmIdOffset, int algorithmIdLength) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      if(this.state != 2 && this.state != 3) {
         throw new JSAFE_InvalidUseException("Cannot wrap key, object needs new initialization.");
      } else {
         byte[] encrypted = null;
         byte[][] keyData = null;

         byte[] result;
         int encryptedLength;
         try {
            if(format == null) {
               format = key.getKeyWrappingFormat(asBer);
            }

            // Only the first element of the key data is encrypted.
            keyData = key.getKeyData(format);
            encrypted = new byte[this.getOutputBufferSize(keyData[0].length)];
            encryptedLength = this.encryptUpdate(keyData[0], 0, keyData[0].length, encrypted, 0);
            encryptedLength += this.encryptFinal(encrypted, encryptedLength);
         } finally {
            SensitiveWipeable.SensitiveDataWiper.clear(keyData);
         }

         // Raw output is returned as the buffer itself when it is exactly filled; otherwise it is
         // trimmed to encryptedLength.
         if(!asBer) {
            if(encryptedLength == encrypted.length) {
               return encrypted;
            } else {
               result = new byte[encryptedLength];
               System.arraycopy(encrypted, 0, result, 0, encryptedLength);
               return result;
            }
         } else {
            // For BER output, the algorithm identifier and the ciphertext are combined by
            // Pkcs8Codec.encodePkcs8.
            result = Pkcs8Codec.encodePkcs8(algorithmId, algorithmIdOffset, algorithmIdLength, encrypted, 0, encryptedLength);
            return result;
         }
      }
   }

   /**
    * The algorithm name read from the decrypted encoding picks the key class, and the data format
    * is that name plus PrivateKeyBER; for example, "DSA" gives "DSAPrivateKeyBER". A module lookup
    * failure is reported as an unavailable device.
    */
   protected JSAFE_PrivateKey unwrapPrivateKeyData(byte[] keyBer, String deviceList) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      try {
         String algorithmName = KeyEncoder.decodeAlgorithmName(keyBer, 0, false);
         CryptoModule module = CryptoModuleFactory.getModule(this.cryptoModule, parseDeviceList(deviceList)[0]);
         JSAFE_PrivateKey key = AsymmetricKeyFactory.newPrivateKey(algorithmName, module);
         key.setKeyData(algorithmName + "PrivateKeyBER", new byte[][]{keyBer});
         return key;
      } catch (CryptoConfigException e) {
         throw new JSAFE_InvalidUseException("Device not available: " + deviceList);
      }
   }

   /**
    * Same as the private-key variant but with the public flag and a PublicKeyBER suffix. The
    * algorithm name is decoded outside the try, so its failures are not turned into the device
    * message.
    */
   private JSAFE_PublicKey unwrapPublicKeyData(byte[] keyBer, String deviceList) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      String algorithmName = KeyEncoder.decodeAlgorithmName(keyBer, 0, true);

      try {
         CryptoModule module = CryptoModuleFactory.getModule(this.cryptoModule, parseDeviceList(deviceList)[0]);
         JSAFE_PublicKey key = AsymmetricKeyFactory.newPublicKey(algorithmName, module);
         key.setKeyData(algorithmName + "PublicKeyBER", new byte[][]{keyBer});
         return key;
      } catch (CryptoConfigException e) {
         throw new JSAFE_InvalidUseException("Device not available: " + deviceList);
      }
   }

   /**
    * Adds "iv" to the spec's params only when an IV is present, so ciphers that choose their own
    * IV receive none.
    */
   protected AlgInputParams getAlgorithmInputParams() {
      AlgInputParams params = this.algorithmSpec.getParams();
      if(this.iv != null && this.iv.length > 0) {
         params.set("iv", this.iv);
      }

      return params;
   }

   /**
    * The update count is passed straight in as the final call's output offset, so both steps fill
    * one buffer. That buffer is cleared in the finally block on every exit path.
    */
   protected JSAFE_PrivateKey unwrapPrivateKeyCore(byte[] wrapped, int offset, int length, String deviceList) throws JSAFE_InvalidUseException, JSAFE_PaddingException, JSAFE_InputException, JSAFE_IVException, JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException {
      byte[] decrypted = null;

      try {
         decrypted = new byte[this.getOutputBufferSize(length)];
         this.decryptFinal(decrypted, this.decryptUpdate(wrapped, offset, length, decrypted, 0));
         JSAFE_PrivateKey key = this.unwrapPrivateKeyData(decrypted, deviceList);
         return key;
      } finally {
         ArrayClearer.clear(decrypted);
      }
   }

   /**
    * Used by generateIV to pick the random IV length: 0 for ECB, 16 for CTR, 21 for GCM, and
    * otherwise the block size.
    */
   private int ivLengthFor(int blockSize) {
      if(this.algorithmSpec.getMode().equalsIgnoreCase("ECB")) {
         return 0;
      } else if(this.algorithmSpec.getMode().equalsIgnoreCase("CTR")) {
         return 16;
      } else if(this.algorithmSpec.getMode().equalsIgnoreCase("GCM")) {
         return 21;
      } else {
         return blockSize;
      }
   }

   /**
    * Only ciphers that require an IV are checked, and the length must satisfy the spec's
    * matchesBlockSize rule for the cipher's block size.
    */
   private void checkIvLength(int length) throws JSAFE_IVException {
      if(this.symmCipher.isIVRequired() && !this.algorithmSpec.matchesBlockSize(length, this.symmCipher.getBlockSize())) {
         throw new JSAFE_IVException("Invalid IV length.");
      }
   }
}
