/*
 * Adapts the AES, DES, DESede and DESX block ciphers to the JCE cipher engine interface.
 * engineSetMode and engineSetPadding validate and normalise the mode and padding names, and
 * getAlgorithmName joins them into a name such as "AES/CBC/PKCS5Pad". engineSetPadding uses that
 * name to obtain the underlying cipher, so the mode must be set before the padding for it to reach
 * the cipher. During init, createParams turns the caller's parameter spec, or a freshly generated
 * IV, into the "iv" input of an AlgInputParams. In BPS mode each doFinal re-initialises the cipher
 * with the stored algParams.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.provider.BPSParameterSpec;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;
import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public abstract class AesDesCiphers extends CipherEngine {

    /**
     * Used until engineSetPadding picks another padding; it is the name the underlying cipher
     * expects, not the JCE name "PKCS5Padding".
     */
    private static final String DEFAULT_PADDING = "PKCS5Pad";

    private static final String MSG_INVALID_MODE = "Invalid mode.";
    private static final String MSG_ILLEGAL_FEEDBACK = "Illegal feedback size.";

    private static final int AES_BLOCK_SIZE = 16;
    /**
     * Package-visible so the three DES-family subclasses can return it from fixedBlockSize.
     */
    static final int DES_BLOCK_SIZE = 8;

    /**
     * Case-sensitive set that checkMode tests against; modes with a feedback size such as "CFB-8"
     * are checked by resolveMode instead.
     */
    private static final Set<String> VALID_MODES = new HashSet<String>(Arrays.asList(
        "BPS","CBC","CBC_CS1","CBC_CS2","CBC_CS3","CCM",
        "CFB","CTR","ECB","GCM","OFB","XTS"));

    /**
     * Holds the normalised mode name that getAlgorithmName and createParams use; ECB until
     * engineSetMode changes it.
     */
    String mode = "ECB";
    private String padding = DEFAULT_PADDING;

    public AesDesCiphers(String algorithm, CryptoState state, List<DeviceType> deviceTypes,
                         CryptoModule cryptoModule) {
        super(algorithm, state, deviceTypes, cryptoModule);
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        try {
            byte[] iv = engineGetIV();
            // Without an IV there is nothing to encode, so callers get null rather than empty
            // parameters.
            if (iv == null) return null;
            AlgorithmParameters ap = AlgorithmParameters.getInstance("IV",
                com.rsa.jsafe.provider.ProviderCache.get(config, providers));
            IvParameterSpec spec = new IvParameterSpec(iv);
            ap.init(spec);
            return ap;
        } catch (NoSuchAlgorithmException e) {
            // A missing "IV" parameters algorithm or a rejected spec is reported as no parameters
            // instead of an exception.
            return null;
        } catch (InvalidParameterSpecException e) {
            return null;
        }
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {

        // Any name starting with "nopad", in any case, is accepted: both "NoPadding" and "NOPAD"
        // become "NoPad".
        if (padding.toLowerCase().startsWith("nopad")) {
            this.padding = "NoPad";
        } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
            this.padding = "PKCS5Pad";
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            this.padding = "ISO10126Pad";
        } else {
            throw new NoSuchPaddingException("Invalid padding.");
        }

        try {
            // A module passed to the constructor (only AesCipher can do so) is asked directly;
            // otherwise ModuleFinder searches and its module is stored for later use by
            // createParams.
            if (cryptoModule != null) {
                this.cipher = cryptoModule.newSymmetricCipher(getAlgorithmName());
            } else {
                CryptoModule[] module = new CryptoModule[1];
                this.cipher = ModuleFinder.findSymmetricCipher(getAlgorithmName(), config, providers, module);
                this.cryptoModule = module[0];
            }
        } catch (com.rsa.crypto.NoSuchAlgorithmException e) {
            // The library's missing-algorithm exception becomes the JCE padding exception, since
            // the failing name includes the padding just chosen.
            throw new NoSuchPaddingException(e.getMessage());
        }
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        this.mode = mode;
        // Names longer than three characters carry a feedback size, except the ciphertext-stealing
        // modes such as "CBC_CS3", which are checked as whole names.
        if (mode.length() > 3 && mode.indexOf("_CS") < 0) {
            // Split a mode like "CFB-8" or "CFB8" into the base mode and the feedback size in bits
            String[] parts = mode.split("-");
            String feedbackStr;
            String baseMode;
            if (parts.length > 1) {
                baseMode = parts[0];
                feedbackStr = parts[1];
            } else {
                // Without a hyphen the first three characters are the base mode: "CFB8" gives
                // "CFB" and "8".
                baseMode = mode.substring(0, 3);
                feedbackStr = mode.substring(3);
            }
            this.mode = resolveMode(baseMode, feedbackStr);
        } else {
            checkMode();
        }
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int inoff, int inlen)
    throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = super.engineDoFinal(input, inoff, inlen);
        // In BPS mode the cipher is re-initialised with the same algParams after each final call,
        // so the next operation starts from the same parameters.
        if ("BPS".equals(mode))
            ((SymmCipher) cipher).reInit(this.algParams);
        return output;
    }

    @Override
    public int engineDoFinal(byte[] input, int inoff, int inlen, byte[] output,
                             int outoff) throws IllegalBlockSizeException, BadPaddingException {
        int rv = super.engineDoFinal(input, inoff, inlen, output, outoff);
        if ("BPS".equals(mode))
            ((SymmCipher) cipher).reInit(this.algParams);
        return rv;
    }

    // Checks the feedback size in bits for CFB or OFB and returns the resulting mode name
    private String resolveMode(String baseMode, String feedbackStr) throws NoSuchAlgorithmException {
        // A feedback part that is not a decimal number, as in "ECBX", is rejected as an illegal
        // feedback size.
        int feedback;
        try {
             feedback = Integer.parseInt(feedbackStr);
        } catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException(MSG_ILLEGAL_FEEDBACK);
        }
        // Uses fixedBlockSize while no cipher exists, so AES gives 128 bits and the DES family 64.
        int blockBits = this.engineGetBlockSize() * 8;
        String modeString = baseMode;
        if (baseMode.equals("CFB")) {
            // For example, on AES, "CFB8" passes (8 ≤ 128 and 8 % 8 == 0) and becomes "CFB-8",
            // while "CFB12" is rejected because 12 % 8 != 0.
            if (blockBits < feedback || 0 != feedback % 8)
                throw new NoSuchAlgorithmException(MSG_ILLEGAL_FEEDBACK +
                    ": CFB bits must be <= cipher block size and a multiple of 8.");
            modeString = baseMode + "-" + feedbackStr;
        } else if (baseMode.equals("OFB")) {
            // OFB takes only the full block: "OFB128" on AES passes and the mode becomes plain
            // "OFB", while "OFB64" is rejected.
            if (blockBits != feedback)
                throw new NoSuchAlgorithmException(MSG_ILLEGAL_FEEDBACK +
                    ": OFB bits must be equal to cipher block size.");
        } else {
            throw new NoSuchAlgorithmException(MSG_INVALID_MODE);
        }
        return modeString;
    }

    private void checkMode() throws NoSuchAlgorithmException {
        if (!VALID_MODES.contains(this.mode)) {
            throw new NoSuchAlgorithmException(MSG_INVALID_MODE);
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            if (params == null) {
                // A null spec lets createParams generate an IV when encrypting.
                engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
            } else {
                // Only an IV-style encoding is accepted here; other encodings fail and are
                // reported as invalid parameters.
                AlgorithmParameterSpec spec = params.getParameterSpec(IvParameterSpec.class);
                engineInit(opmode, key, spec, random);
            }
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }

    @Override
    protected void engineUpdateAAD(byte[] aad, int aadOffset, int aadLen) {
        ((SymmCipher) cipher).updateAAD(aad, aadOffset, aadLen);
    }

    @Override
    String getAlgorithmName() {
        return algorithmName + "/" + mode + "/" + padding;
    }

    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec paramSpec,
                                final com.rsa.crypto.SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException, InvalidKeyException {

        byte[] iv;

        // ECB takes no IV, so no input parameters are built and any spec passed in is ignored.
        if (mode.equals("ECB")) {
            return null;
        }
        if (paramSpec == null) {
            // CCM and XTS need parameters the caller supplies, and decryption needs the IV used
            // for encryption, so an IV is generated only when encrypting.
            if (mode.equals("CCM") || mode.equals("XTS")) {
                throw new InvalidAlgorithmParameterException("Algorithm parameters required.");
            }
            if (opMode != Cipher.ENCRYPT_MODE) {
                throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
            }
            iv = generateIv(secureRandom);
        } else {
            if (paramSpec instanceof IvParameterSpec) {
                iv = ((IvParameterSpec)paramSpec).getIV();
                // BPS mod card check
                if (mode.equals("BPS")) {
                    // In BPS mode ByteConversions.bytesToIntRange reads the first four IV bytes as
                    // the cardinality, which must lie in 2..127.
                    int cardinality = ByteConversions.bytesToIntRange(iv, 0, 4);
                    if (cardinality < 2 || cardinality > 127) {
                        throw new InvalidAlgorithmParameterException("Cardinality must be between 2 and 127.");
                    }
                }
            } else if (paramSpec instanceof CCMParameterSpec) {
                iv = ((CCMParameterSpec)paramSpec).convertToIV();
            } else {
                if (paramSpec instanceof GCMParameterSpec) {
                    iv = ((GCMParameterSpec)paramSpec).convertToIV();
                } else if (paramSpec instanceof XTSParameterSpec) {
                    iv = ((XTSParameterSpec)paramSpec).convertToIV();
                } else if (GcmParameterSpecs.isGcmSpec(paramSpec.getClass())) {
                    iv = GcmParameterSpecs.toBytes(paramSpec);
                } else if (paramSpec instanceof BPSParameterSpec) {
                    iv = ((BPSParameterSpec)paramSpec).convertToIV();
                } else {
                    throw new InvalidAlgorithmParameterException("Unsupported parameter spec: "
                        + paramSpec.getClass().getName());
                }
            }
        }

        AlgInputParams params;
        // Uses the same module that produced the cipher when there is one, so the parameters match
        // it.
        if (this.cryptoModule != null) {
            params = this.cryptoModule.newAlgInputParams();
        } else {
            params = ModuleFinder.findAlgInputParams(config, providers);
        }
        params.set("iv", iv);
        return params;
    }

    byte[] generateIv(final com.rsa.crypto.SecureRandom secureRandom) {
        // For GCM, eight random bytes are packed big-endian into a long: bytes 00 00 00 00 00 00
        // 01 02 give 258, and GCMParameterSpec(258) then builds the IV.
        if (mode.equals("GCM")) {
            byte[] counterBytes = new byte[8];
            secureRandom.nextBytes(counterBytes);
            long counter = 0L;
            for (int i = 0; i < counterBytes.length; i++) {
                counter = (counter << 8) | (counterBytes[i] & 0xFFL);
            }
            GCMParameterSpec gcm = new GCMParameterSpec(counter);
            return gcm.convertToIV();
        }
        // Other modes get a fully random IV one block long: 16 bytes for AES and 8 for the DES
        // family.
        byte[] iv = new byte[engineGetBlockSize()];
        secureRandom.nextBytes(iv);
        return iv;
    }

    @Override
    protected final int engineGetBlockSize() {
        // The cipher's own block size wins once engineSetPadding has created it; before that the
        // subclass's fixed value is used.
        if (cipher != null) {
            return cipher.getBlockSize();
        } else {
            return fixedBlockSize();
        }
    }

    /** Returns the block size used while no cipher has been created yet. */
    protected abstract int fixedBlockSize();

    public static final class DesxCipher extends AesDesCiphers {
        public DesxCipher(final CryptoState state, final List<DeviceType> deviceTypes) {
            super("DESX", state, deviceTypes, null);
        }

        @Override
        public int fixedBlockSize() {
            return DES_BLOCK_SIZE;
        }
    }

    public static final class DesedeCipher extends AesDesCiphers {
        public DesedeCipher(final CryptoState state, final List<DeviceType> deviceTypes) {
            super("DESede", state, deviceTypes, null);
        }

        @Override
        public int fixedBlockSize() {
            return DES_BLOCK_SIZE;
        }
    }

    public static final class DesCipher extends AesDesCiphers {
        public DesCipher(final CryptoState state, final List<DeviceType> deviceTypes) {
            super("DES", state, deviceTypes, null);
        }

        @Override
        public int fixedBlockSize() {
            return DES_BLOCK_SIZE;
        }
    }

    public static final class AesCipher extends AesDesCiphers {
        public AesCipher(final CryptoState state, final List<DeviceType> deviceTypes,
                         final CryptoModule cryptoModule) {
            // Unlike the DES-family constructors, this one accepts a module, which
            // engineSetPadding then uses instead of ModuleFinder.
            super("AES", state, deviceTypes, cryptoModule);
        }

        @Override
        public int fixedBlockSize() {
            return AES_BLOCK_SIZE;
        }
    }

}
