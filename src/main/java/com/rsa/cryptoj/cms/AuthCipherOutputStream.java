/*
 * Encrypts streamed content with AES in GCM or CCM mode for an authenticated-enveloped message.
 * The constructor resolves the algorithm, creates a random content key and parameters, and feeds
 * any additional authenticated data to the cipher. setOutput must be called before the first
 * write, because each write passes the cipher's output straight to that stream. close finishes the
 * cipher, splits the last output into ciphertext and a 16-byte tag, then closes the output and the
 * optional closer; only after that does getTag return the real tag.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AuthCipherOutputStream extends OpenCheckOutputStream {

	private static final String NO_PADDING = "NoPadding";
	private static final String GCM_MODE = "GCM";
	private static final String CCM_MODE = "CCM";

	private boolean open = true;
	private OutputStream out;
	private final CipherEngine cipher;
	private AlgorithmParameterSpec params;
	private byte[] iv;
	private SecretKey key;
	private final CipherSpecs.CipherSpec algorithm;
	private final Closeable underlying;
	private byte[] aad;
	private int aadLength;
	private int tagLength;

	private final int blockSize = 16;
	private final String mode;
	/**
	 * Zero-filled until close replaces it. If the final cipher call yields nothing, this zero
	 * array is what getTag returns.
	 */
	byte[] tag = new byte[blockSize];

	public AuthCipherOutputStream(String encAlg, int keySize, byte[] aad,
			int tagLength, Closeable closer, SecureRandom random, CryptoState cryptoState)
			throws CMSException {
		algorithm = CipherSpecs.findAlgorithmByName(encAlg, keySize);
		this.tagLength = tagLength;
		if (algorithm == null) {
			throw new IllegalArgumentException("The algorithm " + encAlg
					+ " is not supported.");
		} else {
			// The spec's second parameter name is taken as the mode. An unknown algorithm, or a
			// mode other than GCM or CCM (compared case-insensitively), throws
			// IllegalArgumentException.
			mode = algorithm.getParamNames()[1];
			if ((mode != null) && (mode.equalsIgnoreCase(GCM_MODE) || mode.equalsIgnoreCase(CCM_MODE))) {
				underlying = closer;
				// A null aad leaves aadLength at 0, and that 0 is still passed into the parameter
				// spec.
				if (aad != null) {
					this.aad = aad;
					this.aadLength = aad.length;
				}
				cipher = createCipher(algorithm, random, cryptoState);
			} else {
				throw new IllegalArgumentException("The " + mode
						+ " mode is not supported.");
			}
		}
	}

	@Override
	public void close() throws IOException {
		if (open) {
			try {
				// open is cleared before any work, so a second close does nothing even if this one
				// failed.
				open = false;
				byte[] tagBytes = new byte[blockSize];
				try {
					// Zero input bytes are passed; the one-byte array only supplies a non-null
					// buffer. Example: a 48-byte result gives 32 bytes of ciphertext and a 16-byte
					// tag.
					byte[] result = cipher.engineDoFinal(new byte[1], 0, 0);
					if ((result != null) && (result.length > 0)) {
						// the final block ends with the authentication tag
						byte[] encData = new byte[result.length
								- tagBytes.length];

						System.arraycopy(result, 0, encData, 0, encData.length);
						System.arraycopy(result, encData.length, tagBytes, 0,
								tagBytes.length);
						tag = tagBytes;
						out.write(encData);
					}
				} 
				catch (Exception e) {
					throw new CMSException(e);
				}
				out.close();
			} finally {
				// Runs even when finishing or writing fails, so the cipher is released and the
				// closer is still invoked.
				cipher.releaseCipher();
				if (underlying != null)
					underlying.close();
			}
		}
	}

	private CipherEngine createCipher(CipherSpecs.CipherSpec alg,
			SecureRandom random, CryptoState cryptoState) throws CMSException {
		String jsafeAlg = alg.getAlgName();
		try {
			CipherEngine cmsCipher = (CipherEngine) AlgorithmFactory.getCipher(
					jsafeAlg, cryptoState, DeviceLists.DEFAULT);
			
			cmsCipher.engineSetMode(mode);
			cmsCipher.engineSetPadding(NO_PADDING);
			
			if (key == null) {
				// Rounds bits up to whole bytes, e.g. 256 gives 32 and 128 gives 16. key is null
				// on the only call, so a fresh random key is always made.
				int keyLength = (alg.getKeySize() + 7) / 8;
				byte[] keyBytes = new byte[keyLength];
				random.nextBytes(keyBytes);
				key = new SecretKeySpec(keyBytes, jsafeAlg);
			}

			// The ints are the 16-byte block size, the AAD length, and the tagLength given to the
			// constructor.
			params = alg.newParameterSpec(new int[] { blockSize, aadLength, tagLength },
					random);
			if (params == null)
				throw new CMSException(
						"Could not construct cipher for encryption. Parameters required.");
			// The 1 selects encryption. Init must come before the IV is read below.
			cmsCipher.engineInit(1, key, params, random);
			
			if (mode.equalsIgnoreCase(GCM_MODE)){ 
				// keep the IV bytes that follow the first 9 bytes
				iv = new byte[cmsCipher.engineGetIV().length-9];
				System.arraycopy(cmsCipher.engineGetIV(), 9, iv, 0, iv.length);
			}
			// The AAD is supplied after init and before any content update. The cast requires the
			// engine to be an AesDesCiphers.
			if (aad != null) {
				((AesDesCiphers) cmsCipher).engineUpdateAAD(aad, 0, aadLength);
			}

			return cmsCipher;
		} 
		catch (Exception ex) {
			throw new CMSException("Could not construct cipher for encryption."
					+ ex.getMessage());
		}
	}

	public byte[] getTag() {
		return tag;
	}

	public void setOutput(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(byte[] chunk, int offset, int length) throws IOException {
		if (!open)
			throw new IOException("Stream is closed.");
		encryptUpdate(chunk, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b });
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	public Oid getParameters() {
		return algorithm.getOid();
	}

	public AlgorithmParameterSpec getAlgorithmParameterSpec() {
		return params;
	}

	public byte[] getIv() {
		return iv;
	}

	public SecretKey getKey() {
		return key;
	}

	/**
	 * Returns how many ciphertext bytes were written; write does not use the count.
	 */
	private int encryptUpdate(byte[] buf, int start, int len)
			throws CMSException {
		try {
			// The cipher may hold input back (whole blocks, or all of it for CCM), so its output is
			// written as it comes; the tag comes only from the final block in close.
			byte[] ciphertext = cipher.engineUpdate(buf, start, len);
			out.write(ciphertext, 0, ciphertext.length);
			return ciphertext.length;
		} catch (Exception e) {
			throw new CMSException(e);
		}
	}
}
