package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Output stream that computes digests of the data written through it.
 * 
 */
public class DigestComputingStream extends OpenCheckOutputStream {
  
  /**
   * The destination stream.
   */
  private final OutputStream out;
  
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
  
  public DigestComputingStream(OutputStream out, String digestAlg, Closeable closeable, CryptoState state) {
    this.out = out;
    this.closeable = closeable;
    List<String> digestAlgs = new ArrayList<String>();
    digestAlgs.add(digestAlg);
    addDigests(digestAlgs, state);
  }

  public DigestComputingStream(OutputStream out, List<String> digestAlgs, Closeable closeable, CryptoState state) {
    this.out = out;
    this.closeable = closeable;
    addDigests(digestAlgs, state);
  }
  
  private void addDigests(List<String> digestAlgs, CryptoState state) {
    for (String alg: digestAlgs) {
      try {
        final DigestEngine clone = AlgorithmFactory.getMessageDigest(alg, state, DeviceLists.DEFAULT);
        digests.put(alg, clone);
      }
      catch (NoSuchAlgorithmException ex) {
        // Unlike DigestVerifyingStream, an unknown digest always throws here. SecurityException is
        // not caught.
        throw new IllegalArgumentException("Digest algorithm " + alg + "is not a valid algorithm"); // $NON-NLS-1
      }
    }
  }
  
  @Override
  public void write(byte buf[], int off, int len) throws IOException {
    if (!open) throw new IOException("Stream is closed."); // $NON-NLS-1
    
    // The digests are updated before the write. If out.write throws, they already include these
    // bytes.
    for (DigestEngine clone : digests.values())
      clone.engineUpdate(buf, off, len);
    out.write(buf, off, len);
  }

  @Override
  public void write(int value) throws IOException {
    if (!open) throw new IOException("Stream is closed."); // $NON-NLS-1
    
    for (DigestEngine clone : digests.values())
      clone.engineUpdate((byte)value);
    out.write(value);
  }

  @Override
  public void close() throws IOException {
    if (open) { 
      open = false;
      try {
        out.close();
      }
      finally {
        if (closeable != null)
          closeable.close();
      }
    }
  }

  @Override
  public boolean isOpen() {
    return open;
  }
  
  public byte[] getDigest(String algorithm, boolean truncate) {
    // The digest is only complete once the stream is closed.
    if (open) throw new RuntimeException("Stream is still open"); // $NON-NLS-1
    
    byte[] ret = digestValues.get(algorithm);
    // The value is computed once and cached, since engineDigest finalises the engine. The
    // algorithm must be one given at construction.
    if (ret == null) {
      ret = digests.get(algorithm).engineDigest();
      digestValues.put(algorithm, ret);
    }
    
    // Only the returned copy is wrapped in a DigestInfo and the cached value stays bare, so
    // truncate may differ between calls.
    if (truncate) {
      final DigestEngine d = digests.get(algorithm);
      final byte[] truncRet = new byte[d.getOutputLength()];
      d.encode(ret, 0, truncRet, 0);
      ret = truncRet;
    }
    
    
    return ret;
  }

}
