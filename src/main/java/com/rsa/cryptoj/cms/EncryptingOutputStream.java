package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to encrypt data to an output stream.
 */
public class EncryptingOutputStream extends OpenCheckOutputStream {
    
  /**
   * Encryption always uses CBC with PKCS5 padding, matching DecryptingInputStream.
   */
  private static final String PADDING = "PKCS5Padding";
  private static final String MODE = "CBC";
  
  /**
   * We assume that the stream is open when it is first constructed.
   */
  private boolean open = true;
  
  /**
   * Where we should write all the ciphertext.
   */
  private OutputStream out;
  
  /**
   * The cipher engine used for encryption, we need to hold on to this so that
   * we can release it.
   */
  private final CipherEngine cipher;
  
  /**
   * The parameterSpec, if any, used for this operation.
   */
  private AlgorithmParameterSpec parameterSpec;
  
  /**
   * The key. This may be null initially, but should be non-null once we start
   * writing ciphertext.
   */
  private SecretKey key;
 
  /**
   * The algorithm specification.
   */
  private final CipherSpecs.CipherSpec algorithm;
  
  /**
   * Object to close when this stream is closed, may be null.
   */
  private final Closeable underlying;

  /**
   * Creates a new instance of the encrypting output stream using a random key.
   * 
   * @param algName The name of the cms encryption algorithm.
   * @param keysize The size of the key to generate.
   * @param underlying This object will be closed when this stream is closed.
   * @param random SecureRandom to use for key generation
   * @param state the crypto state
   */
  public EncryptingOutputStream(String algName, int keysize, Closeable underlying, SecureRandom random, CryptoState state) throws CMSException {
    // A name or key size unknown to CipherSpecs gives an IllegalArgumentException, not a
    // CMSException.
    algorithm = CipherSpecs.findAlgorithmByName(algName, keysize);
    if (algorithm == null)
      throw new IllegalArgumentException("The algorithm " + algName + " with key length " + keysize + " is not supported.");
    this.underlying = underlying;
    // key is still null here, so createCipher generates a random key of the algorithm's size.
    cipher = createCipher(algorithm, random, state);
  }
  
  /**
   * Creates a new instance of the encrypting output stream.
   * 
   * @param algName The name of the JCE cipher algorithm to use.
   * @param key The key to use for encryption.
   * @param underlying This object will be closed when this stream is closed.
   * @param random SecureRandom to use for key generation
   * @param state the crypto state
   */
  public EncryptingOutputStream(String algName, SecretKey key, Closeable underlying, SecureRandom random, CryptoState state) throws CMSException {
    // The key size in bits comes from the encoded key: a 16-byte key selects the 128-bit variant.
    algorithm = CipherSpecs.findAlgorithmByName(algName, key.getEncoded().length * 8);
    if (algorithm == null)
      throw new IllegalArgumentException("The algorithm " + algName + " is not supported.");
    // key must be set before createCipher, or createCipher would replace it with a random one.
    this.key = key;
    this.underlying = underlying;
    cipher = createCipher(algorithm, random, state);
  }
  
  
  /**
   * Set the output stream to output our data into.
   * 
   * @param out OutputStream to accept the data.
   */
  public void setOutput(OutputStream out) {
    // Must be called before any write or close, since out is used without a null check.
    this.out = out;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    // A write after close throws, while close itself may be called again.
    if (!open) throw new IOException("Stream is closed."); // $NON-NLS-1
    // Ciphertext goes straight to out. The cipher may hold back part of a block until a later
    // write or close.
    encryptChunk(buf, off, len);
  }

  @Override
  public void close() throws IOException {
    // A second close returns at once, so the cipher is released and underlying closed only once.
    if (!open) return;
    try {
      // open is cleared first, so a failing doFinal cannot be repeated by a second close. The
      // finally block still releases the cipher and closes underlying.
      open = false;
      byte[] sz_buffer;
      try {
        // PKCS5 padding adds 1 to blockSize bytes, so this final output is never empty.
        sz_buffer = cipher.engineDoFinal(new byte[1], 0, 0);
      } catch(Exception ex) {
        throw new CMSException(ex);
      }
      // If this write or the close below throws, the finally block still releases the cipher and
      // closes underlying.
      out.write(sz_buffer);
      
      // This stream closes out, so setOutput hands over ownership of it.
      out.close();
    } finally {
      cipher.releaseCipher();
      // underlying is optional; a null one is skipped.
      if (underlying != null)
        underlying.close();
    }
    
  }

  @Override
  public boolean isOpen() {
    return open;
  }
  
  /**
   * @return the algorithm identifier
   */
  public Oid getCipherName() {
    return algorithm.getOid();
  }

  /**
   * @return the parameterSpec
   */
  public AlgorithmParameterSpec getCipherParameters() {
    // Null when the algorithm's newParameterSpec gave none, in which case the cipher was
    // initialized without a spec.
    return parameterSpec;
  }

  /**
   * @return the key
   */
  public SecretKey getKey() {
    // After the first constructor, this is the random key that constructor generated.
    return key;
  }

  private int encryptChunk(byte buf[], int off, int len) throws CMSException {
    try {
      final byte[] sz_buffer = cipher.engineUpdate(buf, off, len);
      // Whatever ciphertext the update releases is written now; an empty array writes nothing.
      out.write(sz_buffer);
      return sz_buffer.length;
    } catch (Exception ex) {
      throw new CMSException(ex);
    }
  }
  
  /**
   * Builds and keys the cipher. It fills key with random bytes when no key was given and sets
   * parameterSpec, so both getters return what this left.
   */
  private CipherEngine createCipher(CipherSpecs.CipherSpec algSpec, SecureRandom random, CryptoState state) throws CMSException {
    final String alg = algSpec.getAlgName();
    final CipherEngine ret;
    try {
      // Anything other than a CipherEngine fails the cast, and it is reported as a CMSException by
      // the catch below.
      ret = (CipherEngine)AlgorithmFactory.getCipher(alg, state, DeviceLists.DEFAULT);
      ret.engineSetMode(MODE);
      ret.engineSetPadding(PADDING);
      
      final int keySizeInBits = algSpec.getKeySize();
      if (key == null) {
        // Rounds bits up to whole bytes: 128 bits gives 16 bytes and 168 gives 21.
        final byte[] keyVal = new byte[(keySizeInBits + 7) / 8];
        random.nextBytes(keyVal);
        key = new SecretKeySpec(keyVal, alg);
      }
      
      // A fresh parameter spec is drawn from random for each stream. It is kept so
      // getCipherParameters can return it after construction.
      parameterSpec = algSpec.newParameterSpec(new int[] {keySizeInBits}, random);
      
      // A null spec means this algorithm takes no parameters from here, so the engine is keyed
      // with the key and random only.
      if (parameterSpec == null)
        ret.engineInit(Cipher.ENCRYPT_MODE, key, random);
      else 
        ret.engineInit(Cipher.ENCRYPT_MODE, key, parameterSpec, random);
    } catch (Exception ex) {
      // The cause is not chained, and its message is appended with no separator.
      throw new CMSException("Could not construct cipher for encryption." + ex.getMessage());
    } 
    
    return ret;
  }

  @Override
  public void write(int value) throws IOException {
    // Only the low 8 bits of value are kept, as OutputStream.write(int) specifies.
    final byte[] v = new byte[]{(byte)value};
    write(v);
  }
    
}
