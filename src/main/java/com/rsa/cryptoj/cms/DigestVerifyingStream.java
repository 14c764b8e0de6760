package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input stream that computes digests of the data read through it. The digest
 * values are available once the stream is closed.
 * 
 */
public class DigestVerifyingStream extends OpenCheckInputStream {
  
  /**
   * The source stream.
   */
  private final InputStream source;
  
  /**
   * This map holds an engine for each digest type we need to compute.
   */
  private final Map<String, DigestEngine> digests = new HashMap<String, DigestEngine>();
  
  /**
   * This map holds a value for each digest type we need to compute, from the
   * digests map.
   */
  private final Map<String, byte[]> digestValues = new HashMap<String, byte[]>();
  
  /**
   * The state of this stream.
   */
  private boolean open = true;
  
  /**
   * Closeable to close when this stream is closed.
   */
  private final Closeable closeable;
  
  /**
   * If this is set then digests which are not supported will be ignored,
   * otherwise a CMSException will be thrown if any digest is not supported. 
   */
  private final boolean lenient;
  
  /**
   * This constructor is strict: any unsupported digest throws.
   */
  public DigestVerifyingStream(InputStream source, String digestAlg, Closeable closeable, CryptoState state) throws IOException {
    this.source = source;
    this.closeable = closeable;
    // lenient must be set before addDigests, which reads it.
    this.lenient = false;
    List<String> digestAlgs = new ArrayList<String>();
    digestAlgs.add(digestAlg);
    addDigests(digestAlgs, state);
  }

  /**
   * Construct a Digest Verifying stream; a digest that is not supported is
   * silently ignored and no value for it will be computed.
   * @param source the source stream
   * @param digestAlgs the digest algorithm names
   * @param closeable closed when this stream is closed, may be null
   * @param state the crypto state
   */
  public DigestVerifyingStream(InputStream source, List<String> digestAlgs, Closeable closeable, CryptoState state) throws IOException {
    this.source = source;
    this.closeable = closeable;
    // lenient must be set before addDigests, which reads it.
    this.lenient = true;
    addDigests(digestAlgs, state);
  }
  
  private void addDigests(List<String> digestAlgs, CryptoState state ) throws IOException {
    for (String alg: digestAlgs) {
      try {
        final DigestEngine clone = AlgorithmFactory.getMessageDigest(alg, state, DeviceLists.DEFAULT);

        // Engines are keyed by the name as given, so getDigest must be called with the same
        // string.
        digests.put(alg, clone);
      }
      catch (NoSuchAlgorithmException ex) {
        // Unsupported digest algorithm.
        if (!lenient)
          throw new CMSException("Unsupported digest algorithm: " + ex.getMessage());
      }
      catch (SecurityException ex) {
        // Algorithm not allowed.
        if (!lenient)
          throw new CMSException("Unsupported digest algorithm: " + ex.getMessage());
      }
    }    
  }
  
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    if (!open) throw new IOException("Stream is closed."); // $NON-NLS-1
    
    final int sz_buffer = source.read(buf, off, len);
    if (sz_buffer == -1) // EOF
      return -1;

    // Only the bytes actually returned by the source are digested.
    for (DigestEngine clone: digests.values())
      clone.engineUpdate(buf, off, sz_buffer);
    return sz_buffer;
  }
  
  @Override
  public int read() throws IOException {
    if (!open) throw new IOException("Stream is closed."); // $NON-NLS-1
    
    final int sz_buffer = source.read();
    if (sz_buffer == -1) // EOF
      return -1;

    for (DigestEngine clone: digests.values())
      clone.engineUpdate((byte)sz_buffer);
    return sz_buffer;
  }

  @Override
  public void close() throws IOException {
    if (open) {
      // open is cleared first, so a second close does not finalise the digests again.
      open = false;
      
      try {
        // Digest values are produced only if the source closes without error. Otherwise getDigest
        // returns null.
        source.close();
      
        // Generate all the digests.
        for (String digestAlg: digests.keySet()) {
          DigestEngine engine = digests.get(digestAlg);
          final byte digest[] = engine.engineDigest();
          digestValues.put(digestAlg, digest);
        }
      }
      finally {
        // closeable is closed even when closing the source or computing a digest fails.
        if (closeable != null)
          closeable.close();
      }
    }
  }

  @Override
  public boolean isOpen() {
    return open;
  }
  
  /**
   * Returns null before close, and for an algorithm skipped as unsupported or never requested.
   */
  public byte[] getDigest(String algorithm) {
    return digestValues.get(algorithm);
  }

}
