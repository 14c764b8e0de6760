/*
 * Decrypts an AEAD (GCM or CCM) CMS content stream as it is read, and checks the authentication
 * tag only once the source is exhausted. The constructors resolve the cipher spec, build the
 * engine and feed it the AAD before any ciphertext. read() pushes each source chunk through
 * engineUpdate, and buffers any output that does not fit the caller's array in leftover. At end of
 * source, finishDecryption passes finalBlock to doFinal. When the tag fails, end of stream is
 * signalled with no further data, so callers must check isAuthenticated() after reading to -1.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class AeadDecryptingInputStream extends OpenCheckInputStream
{
  private static final String NO_PADDING = "NoPadding";
  private static final String GCM_MODE = "GCM";
  private static final String CCM_MODE = "CCM";
  /**
   * Taken from the second parameter name of the resolved cipher spec, and accepted only when it is
   * GCM or CCM, compared case-insensitively.
   */
  private final String mode;
  private boolean open = true;
  private final CipherEngine engine;
  private final InputStream source;
  private final Closeable underlying;
  private int aadLength = 0;
  private int tagLength = 0;
  /**
   * Starts as the macBytes constructor argument and is the only input given to doFinal, so the tag
   * check covers these bytes; setFinalBlock can replace it before the source runs out.
   */
  private byte[] finalBlock;
  private byte[] aad;
  /**
   * Decrypted bytes that did not fit into the caller's buffer. While non-null, they are served
   * from leftoverOffset before the source is read again.
   */
  private byte[] leftover;
  private int leftoverOffset;
  /**
   * Cleared once the source has ended and every decrypted byte, including doFinal output, has been
   * handed out; from then on read returns -1.
   */
  private boolean hasMore = true;
  private boolean sourceDone = false;
  /**
   * Set to true only when doFinal completed without a tag or block-size error.
   */
  private boolean authenticated = false;
  
  public AeadDecryptingInputStream(InputStream in,
                                   AlgorithmIdentifier algorithm,
                                   int tagLength,
                                   byte[] aad,
                                   byte[] macBytes,
                                   byte[] symmetricKey,
                                   ObjectIdentifier contentType,
                                   Closeable underlyingStream,
                                   CryptoState state)
  {
    this.source = in;
    CipherSpecs.CipherSpec c = CipherSpecs.findAlgorithm(algorithm.getOid());
    if (c == null)
    {
      throw new IllegalArgumentException("The algorithm " + algorithm.getOid() + " is not supported for CMS.");
    }
    mode = c.getParamNames()[1];
    this.tagLength = tagLength;
    if ((mode == null) || (!mode.equalsIgnoreCase("GCM") && !mode.equalsIgnoreCase("CCM")))
    {
      throw new IllegalArgumentException("The mode " + mode + " is not supported.");
    }
    
    if (aad != null)
    {
      this.aadLength = aad.length;
      this.aad = aad;
    }
    this.finalBlock = macBytes;
    
    // The AAD length and tag length go to the spec together with the encoded algorithm parameters,
    // so a null AAD is passed as length 0.
    AlgorithmParameterSpec aps = c.specFromEncoding(new int[] {aadLength, this.tagLength}, algorithm.getParameterBytes());
    engine = createEngine(c, symmetricKey, aps, state);

    underlying = underlyingStream;
  }
  
  public AeadDecryptingInputStream(InputStream in,
                                   int tagLength,
                                   byte[] authenticatedAttributes,
                                   byte[] macBytes,
                                   AlgorithmIdentifier algorithm,
                                   byte[] symmetricKey,
                                   ObjectIdentifier contentType,
                                   Closeable underlyingStream,
                                   CryptoState state)
  {
    this.source = in;
    CipherSpecs.CipherSpec c = CipherSpecs.findAlgorithm(algorithm.getOid());
    if (c == null)
    {
      throw new IllegalArgumentException("The algorithm " + algorithm.getOid() + " is not supported for CMS.");
    }
    mode = c.getParamNames()[1];
    this.tagLength = tagLength;
    if ((mode == null) || (!mode.equalsIgnoreCase("GCM") && !mode.equalsIgnoreCase("CCM")))
    {
      throw new IllegalArgumentException("The mode " + mode + " is not supported.");
    }
    // Unlike the other constructor, this one rejects CCM when no tag length is given.
    if (mode.equalsIgnoreCase("CCM") && (this.tagLength == 0))
    {
      throw new IllegalArgumentException("The CCM mode can only be used either with a BufferedDecoder or a CCMDecoder.");
    }
    if (authenticatedAttributes != null)
    {
      this.aadLength = authenticatedAttributes.length;
      this.aad = authenticatedAttributes;
    }
    this.finalBlock = macBytes;

    AlgorithmParameterSpec aps = c.specFromEncoding(new int[] {aadLength, this.tagLength}, algorithm.getParameterBytes());
    engine = createEngine(c, symmetricKey, aps, state);

    underlying = underlyingStream;
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (open && hasMore)
    {
      // A zero-length request returns 0 without reading the source or changing any state.
      if (len == 0)
      {
        return 0;
      }
      
      int bytesRead = 0;
      if (leftover != null)
      {
        // dump remaining buffer
        int remaining = leftover.length - leftoverOffset;
        int count = len > remaining ? remaining : len;
        System.arraycopy(leftover, leftoverOffset, b, off, count);
        leftoverOffset += count;
        // The stream ends here only if the source was already exhausted; otherwise the next call
        // goes back to reading the source.
        if (leftoverOffset == leftover.length)
        {
          if (sourceDone)
          {
            hasMore = false;
          }
          leftover = null;
          leftoverOffset = 0;
        }
        bytesRead = count;
      }
      else
      {
        try
        {
          do
          {
            // Each pass reads at most len source bytes, so one call never asks the source for more
            // than the caller's request.
            byte[] buf = new byte[len];
            int count = source.read(buf, 0, len);
            if (count == -1)
            {
              sourceDone = true;
              // Finish processing
              byte[] temp = finishDecryption();
              // finishDecryption returns null when the tag does not verify, and this becomes end
              // of stream with no further data.
              if (temp == null || temp.length <= 0)
              {
                bytesRead = -1;
              }
              else
              {
                int length = temp.length;
                int count2 = len > length? length : len;
                System.arraycopy(temp, 0, b, off, count2);
                // If doFinal yields 40 bytes and len is 16, then 16 are returned now and the other
                // 24 go to leftover; the leftover branch later clears hasMore, because sourceDone
                // is already set.
                if (length > len)
                {
                  // Still need to dump remaining buffer.
                  int remaining = length - count2;
                  leftover = new byte[remaining];
                  System.arraycopy(temp, count2, leftover, 0, remaining);
                }
                else if (length <= len)
                {
                  hasMore = false;
                }
                bytesRead = count2;
              }
            }
            else
            {
              // Update output may be shorter or longer than the input. When it is empty, bytesRead
              // stays 0 and the loop reads another chunk.
              byte[] decrypted = engine.engineUpdate(buf, 0, count);
              int length = decrypted.length;
              bytesRead = len > length ? length : len;
              System.arraycopy(decrypted, 0 , b, off, bytesRead);
              // Update output beyond len is kept for the next call.
              if (length != bytesRead)
              {
                leftover = new byte[length - bytesRead];
                leftoverOffset = 0;
                System.arraycopy(decrypted, bytesRead, leftover, 0, length - bytesRead);
              }
            }
          }
          while (bytesRead == 0);
        }
        catch (Exception e)
        {
          // Any failure, including a source read error, reaches the caller as a CMSException.
          throw new CMSException(e);
        }
      }
      
      return bytesRead == 0 ? -1 : bytesRead;
    }
    
    return -1;
  }

  @Override
  public int read() throws IOException
  {
    byte[] b = new byte[1];
    if (read(b) == -1)
    {
      return -1;
    }
    // Masking turns the signed byte into the 0–255 range, so a 0xFF byte is not mistaken for end
    // of stream.
    return b[0] & 0xFF;
  }
  
  @Override
  public void close() throws IOException
  {
    // The finally block releases the engine and closes the underlying stream even when closing the
    // source throws.
    if (open)
    {
      try
      {
        source.close();
        open = false;
      }
      finally
      {
        engine.releaseCipher();
        if (underlying != null)
        {
          underlying.close();
        }
      }
    }
  }
  
  /**
   * Returns stream state.
   */
  @Override
  public boolean isOpen()
  {
    return open;
  }
  
  private CipherEngine createEngine(CipherSpecs.CipherSpec c, byte[] key, AlgorithmParameterSpec aps, CryptoState state)
  {
    String alg = c.getAlgName();
    try
    {
      // The order is mode, then padding, then init, then AAD, because the engine must be
      // initialised before AAD can be supplied.
      CipherEngine engine = (CipherEngine)AlgorithmFactory.getCipher(alg, state, DeviceLists.DEFAULT);
      engine.engineSetMode(mode);
      engine.engineSetPadding(NO_PADDING);
      
      SecretKeySpec keySpec = new SecretKeySpec(key, alg);
      if (aps == null)
      {
        engine.engineInit(Cipher.DECRYPT_MODE, keySpec, null);
      }
      else
      {
        engine.engineInit(Cipher.DECRYPT_MODE, keySpec, aps, null);
      }
      // AAD has to be given before any ciphertext reaches engineUpdate, which is why it is fed
      // here at construction.
      if(aad != null)
      {
        ((AesDesCiphers) engine).engineUpdateAAD(aad, 0, aadLength);
      }
      
      return engine;
    }
    catch (Exception e)
    {
      // Every failure during creation, including a missing algorithm or a bad key size, is
      // reported as one IllegalArgumentException.
      throw new IllegalArgumentException("Problem with " + alg + " and/or key size. Check FIPS140 mode.");
    }
  }
  
  private byte[] finishDecryption() throws Exception
  {
    byte[] finalData = null;
    try
    {
      source.close();
      try
      {
        // For GCM and CCM, doFinal checks the tag; a mismatch is caught below and leaves finalData
        // null.
        finalData = engine.engineDoFinal(finalBlock, 0, finalBlock.length);
        authenticated = true;
      }
      catch(IllegalBlockSizeException | BadPaddingException e)
      {
        // A tag that does not match comes as BadPaddingException (AEADBadTagException).
        authenticated = false;
      }
    }
    finally
    {
      // The engine is released whether doFinal succeeded or failed, so no cipher work is possible
      // after end of source.
      engine.releaseCipher();
    }

    return finalData;
  }

  /**
   * Sets the bytes passed to the cipher in the final decryption step.
   */
  protected void setFinalBlock(byte[] key)
  {
    // This only takes effect if it is called before read reaches the end of the source, because
    // finishDecryption reads the field at that point.
    this.finalBlock = key;
  }

  /**
   * This method is used to determine whether or not the message has
   * been authenticated.
   * @return boolean
   */
  public boolean isAuthenticated()
  {
    return authenticated;
  }
}
