package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * Collects all written bytes in memory. The first close records the size and closes the wrapped
 * stream, and any later close does nothing.
 */
public class BufferingOutputStream extends OpenCheckOutputStream
{  
  /**
   * True while the stream is open, despite its name.
   */
  private boolean closedSize = true;
  private final Closeable wrapped;
  private int size = 0;
  private ByteArrayOutputStream buffer;
  
  public BufferingOutputStream(Closeable stream) throws CMSException
  {
    this.wrapped = stream;
    buffer = new ByteArrayOutputStream();
  }
  
  @Override
  public void close() throws IOException
  {
    if (closedSize)
    {
      this.size = buffer.size();
      closedSize = false;  
      if(wrapped != null)
      {
        wrapped.close();
      }
    }
  }
  
  /**
   * Get the number of bytes that were buffered.
   * The value is recorded when the stream is closed; while the stream
   * is still open this method returns 0.
   * @return the number of bytes written prior to closing the stream
   */
  public int getClosedSize()
  {
    return size;
  }

  /**
   * Returns the buffer used to hold the data as it is written.
   * @return the ByteArrayOutputStream serving as the buffer
   */
  public ByteArrayOutputStream getBuffer()
  {
    return buffer;
  }

  /**
   * Store bytes in {@link ByteArrayOutputStream}.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // Writing after close throws instead of growing the buffer.
    if(closedSize)
    {
      buffer.write(b, off, len);
    } else {
      throw new IOException("Stream is closed.");
    }
  }
  
  /**
   * Returns stream state.
   */
  @Override
  public boolean isOpen()
  {
    return closedSize;
  }

  @Override
  public void write(int b) throws IOException
  {
    byte[] t = {(byte)b};
    write(t, 0, t.length);    
  }

}
