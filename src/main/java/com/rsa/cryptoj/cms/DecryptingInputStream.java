package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to decrypt data, given the data, AlgorithmIdentifier, and the key.
 */
public class DecryptingInputStream extends OpenCheckInputStream {

  
  /**
   * The stream always decrypts in CBC mode with PKCS5 padding, whatever mode the algorithm
   * identifier implies.
   */
  private static final String PADDING = "PKCS5Padding";
  private static final String MODE = "CBC";
  
  /**
   * If this flag is true, {@code close()} hasn't been called yet.
   */
  private boolean open = true;
  
  /**
   * This is set to true when we've processed the end of the stream.
   */
  private boolean finished;
  
  /**
   * This is an array to hold any pending data that was buffered by the cipher.
   */
  private final byte[] pendingBuffer;
  
  /**
   * Index in the pending buffer of the next byte to return to the caller.
   */
  private int pendingPos;
  
  /**
   * Number of valid bytes in the pending buffer.
   */
  private int pendingLen;
  
  /**
   * The cipher engine used for decryption.
   */
  private final CipherEngine cipher;

  /**
   * Stream of encrypted data.
   */
  private final InputStream source;
  
  /**
   * Block size of the given cipher.
   */
  private final int blockSize;
  
  /**
   * Object to close when this stream is closed, may be null.
   */
  private final Closeable underlying;

  /**
   * Create a DecryptingInputStream
   * @param source Stream of data to decrypt.
   * @param algId The contentEncryptionAlgId, containing the OID to specify the encryption method and 
   * 						  containing a parameter to determine the IV.
   * @param key The decryption key.
   * @param underlying This object will be closed when this stream is closed.
   * @param state the crypto state
   */
  public DecryptingInputStream(InputStream source, AlgorithmIdentifier algId, byte[] key, Closeable underlying, CryptoState state) {
    this.source = source;
    final CipherSpecs.CipherSpec cipherSpec = CipherSpecs.findAlgorithm(algId.getOid());
    // An unknown OID fails here, at construction, before any data is read.
    if (cipherSpec == null)
      throw new IllegalArgumentException("The algorithm " + algId.getOid() + " is not supported for CMS.");
    // The parameter bytes from algId may yield a null spec, and createCipher then initialises the
    // cipher without one.
    final AlgorithmParameterSpec spec = cipherSpec.specFromEncoding(null, algId.getParameterBytes());
    this.cipher = createCipher(cipherSpec, key, spec, state);
    // The block size comes from the spec. It sizes both the pending buffer and the rounding of
    // each read.
    blockSize = cipherSpec.getBlockSize();
    // Surplus plaintext from one read is carried into the next through this one-block buffer.
    pendingBuffer = new byte[blockSize];
    this.underlying = underlying;
  }
  
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    // After close, reads report end of stream instead of throwing.
    if (!open) return -1;
    // A zero-length request returns 0 even at end of stream, and the source is not read.
    if (len == 0) return 0;
    
    int sz = 0;
    
    try {
      // Bytes held back from the previous call are returned before any more ciphertext is read.
      if (pendingLen > pendingPos) {
        // We've got data to send.
        
        final int size = pendingLen - pendingPos >= len ? len : pendingLen - pendingPos;
        
        System.arraycopy(pendingBuffer, pendingPos, buf, off, size);
        
        pendingPos += size;
        
        sz = size;
      }
      
      // Once the final block has been processed, only pending bytes remain, and -1 is returned
      // only when none were copied.
      if (finished) return sz > 0 ? sz : -1;
      
      // The pending bytes alone filled the request, so no ciphertext is read.
      if (sz == len)
        return sz;
  
      // Reaching here means every pending byte was copied, so the buffer can be reused from the
      // start.
      pendingPos = 0;
      pendingLen = 0;

      final int outLen = len - sz;
      // Rounds up to the next multiple of blockSize, adding a full extra block when already
      // aligned: with blockSize 16, outLen 20 gives 32 and outLen 32 gives 48.
      final int bufLen = outLen + blockSize - (outLen % blockSize);
      
      final byte[] inBuf = new byte[bufLen];
      do {
        final int inLen = source.read(inBuf, 0, bufLen);
        if (inLen == -1) {
          // We've hit the end of the stream.
          final byte[] sz_buffer = cipher.engineDoFinal(new byte[1], 0, 0);
          final int total = sz_buffer.length;
          final int size = outLen > total ? total : outLen;
          System.arraycopy(sz_buffer, 0, buf, off + sz, size);
          sz += size;
          // pendingBuffer holds blockSize bytes, so the surplus kept for the next call must fit in
          // one block.
          if (total != size) {
            System.arraycopy(sz_buffer, size, pendingBuffer, 0, total - size);
            pendingLen = total - size;
          }
          // Set even when output is left pending, so later calls drain pendingBuffer and only then
          // return -1.
          finished = true;
        }
        else {
          // We still have more to do.
          final byte[] sz_buffer = cipher.engineUpdate(inBuf, 0, inLen);
          final int total = sz_buffer.length;
          final int size = outLen > total ? total : outLen;
          System.arraycopy(sz_buffer, 0, buf, off + sz, size);
          sz += size;
          if (total != size) {
            System.arraycopy(sz_buffer, size, pendingBuffer, 0, total - size);
            pendingLen = total - size;
          }
        }
        
        // The cipher can buffer a whole chunk and return nothing, so reading continues until some
        // plaintext or the end is produced. This way a non-empty request never gets 0.
        if (sz != 0) break;
        
      } while (!finished);
    } catch (Exception ex) {
      // Failures from the source and from the cipher both surface as CMSException.
      throw new CMSException(ex);
    }
    
    // Here -1 means the loop stopped at end of stream without producing any plaintext.
    return sz == 0 ? -1 : sz;
  }

  @Override
  public void close() throws IOException {
    if (open) {
      try {
        source.close();
        // open is cleared only after source.close succeeds. The cipher is released and underlying
        // is closed either way.
        open = false;
      }
      finally {
        cipher.releaseCipher();
        if (underlying != null)
          underlying.close();
      }
    }
  }

  @Override
  public boolean isOpen() {
    return open;
  }
  
  private CipherEngine createCipher(CipherSpecs.CipherSpec cipherSpec, byte[] key,
      AlgorithmParameterSpec spec, CryptoState state) {
    final String alg = cipherSpec.getAlgName();
    final CipherEngine ret;
    try {
      // A failure here, including a failed cast, becomes the IllegalArgumentException below.
      ret = (CipherEngine)AlgorithmFactory.getCipher(alg, state, DeviceLists.DEFAULT);
      ret.engineSetMode(MODE);
      ret.engineSetPadding(PADDING);
      
      final SecretKeySpec sKey = new SecretKeySpec(key, alg);
      
      // In both calls the trailing null is the random source, which CBC decryption does not use.
      if (spec == null)
        ret.engineInit(Cipher.DECRYPT_MODE, sKey, null);
      else 
        ret.engineInit(Cipher.DECRYPT_MODE, sKey, spec, null);
    }
    catch (Exception ex) {
      // The original exception is not kept. Only the algorithm name reaches the message.
      throw new IllegalArgumentException(
          "Problem with " + alg + " and/or key size. Check FIPS140 mode."); // $NON-NLS-1
    }
    return ret;
  }

  @Override
  public int read() throws IOException {
    final byte buf[] = new byte[1];
    if (read(buf) == -1)
      return -1;
    // Masking gives 0..255, so a 0xFF byte is not mistaken for -1.
    return buf[0] & 0xFF;
  }  
}
