/*
 * Sends one CMP message over TCP and returns the PKI response body. Each message carries a 7-byte
 * header: a 4-byte length, then a version, a flag and a message type. The private exchange opens
 * the socket if needed, writes the header and message, reads a full header and body, and passes
 * both to handleResponse. A pollRep response makes handleResponse sleep and call exchange again on
 * the same socket with a poll request. The public exchange closes the socket when everything is
 * done.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class TcpCmpTransport
  implements MessageExchanger
{
  /**
   * Written into header byte 4; a response whose version byte is lower is rejected.
   */
  private static final byte PROTOCOL_VERSION = 10;

  private static final int TYPE_PKI_REQUEST = 0;
  private static final int TYPE_POLL_REPLY = 1;
  private static final int TYPE_POLL_REQUEST = 2;
  private static final int TYPE_PKI_RESPONSE = 5;
  private static final int TYPE_ERROR = 6;

  private final TcpCMPServerConfig config;
  private Socket socket;
  
  private static final int HEADER_LENGTH = 7;
  
  public TcpCmpTransport(TcpCMPServerConfig config)
  {
    this.config = config;
  }
  
  public byte[] exchange(byte[] request)
  {
    try
    {
      return exchange(request, TYPE_PKI_REQUEST);
    }
    catch (CMPException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CMPException(e);
    }
    finally
    {
      // The socket is closed after every public call, including all the polling rounds in it, so
      // each request starts a new connection.
      closeSocket();
    }
  }
  
  private byte[] exchange(byte[] message, int type)
    throws IOException
  {
    // Reopening only when there is no open socket lets the polling rounds reuse the connection.
    if (socket == null || socket.isClosed())
    {
      socket = new Socket(config.getHost(), config.getPort());
    }

    byte[] header = buildHeader(message.length, type);
    byte[] request = new byte[header.length + message.length];
    System.arraycopy(header, 0, request, 0, header.length);
    System.arraycopy(message, 0, request, header.length, message.length);
    
    // Send request
    OutputStream out = socket.getOutputStream();
    out.write(request);
    out.flush();
    
    // Receive header
    InputStream in = socket.getInputStream();
    byte[] header2 = new byte[HEADER_LENGTH];
    int read = 0;
    int count;
    do
    {
      // A read returning -1 or 0 ends the loop early, and the count check below then fails.
      count = in.read(header2, read, HEADER_LENGTH - read);
      read += count;
    }
    while (count > 0 && read < HEADER_LENGTH);
    if (read != HEADER_LENGTH)
    {
      throw new CMPException("Unable to read CMP TCP header from server.");
    }

    // Receive response body
    int messageLength = ByteConversions.bytesToIntRange(header2, 0, 4) - 3;
    // The length field counts the three version, flag and type bytes as well as the body; for
    // example, 103 gives a body of 100 bytes.
    if (messageLength < 0)
    {
      throw new CMPException("Invalid CMP TCP header received from server.");
    }
    // The initial capacity is capped at 8192, so a large declared length does not allocate memory
    // before any data arrives.
    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(messageLength, 8192));
    byte[] chunk = new byte[8192];
    read = 0;
    while (read < messageLength)
    {
      count = in.read(chunk, 0, Math.min(chunk.length, messageLength - read));
      if (count <= 0)
      {
        break;
      }
      body.write(chunk, 0, count);
      read += count;
    }
    if (read != messageLength)
    {
      throw new CMPException("Unable to read CMP TCP body from server. Possibly the server is down.");
    }
    byte[] message2 = body.toByteArray();
    
    return handleResponse(header2, message2);
  }

  private byte[] handleResponse(byte[] header, byte[] message)
    throws IOException
  {
    byte[] result = null;

    // Header byte 4 is the peer's protocol version.
    if (header[4] < PROTOCOL_VERSION)
    {
      throw new CMPException("Unsupported version, the server uses RFC2510 style message.");
    }
    
    byte messageType = header[6];
    if (messageType == TYPE_POLL_REPLY)
    {
      // A pollRep body is exactly 8 bytes: a 4-byte reference number and then a 4-byte wait
      // interval in seconds.
      if (message.length != 8) // refNum (4 bytes) + interval (4 bytes)
      {
        throw new CMPException("Invalid pollRep message received from the server: 0x" + ByteArrays.toHex(message));
      }

      byte[] refNum = ByteArrays.copyRange(message, 0, 4);
      int interval = ByteConversions.bytesToIntRange(message, 4, 4);
      try
      {
        // The interval is in seconds, so 5 sleeps 5000 ms; an interrupt only cuts the wait short,
        // and polling goes on.
        Thread.sleep(interval * 1000);
      }
      catch (InterruptedException e) { /* this happens if some other thread interrupts the sleep */ }
      
      // Each further pollRep adds another level of recursion until a PKI response or an error
      // arrives.
      result = exchange(refNum, TYPE_POLL_REQUEST);
    }
    else if (messageType == TYPE_ERROR)
    {
      throwProtocolError(message);
    }
    else if (messageType == TYPE_PKI_RESPONSE)
    {
      result = message;
    }
    else
    {
      throw new CMPException("Unable to handle TCP-message, type: " + messageType);
    }
    
    return result;
  }
  
  private void throwProtocolError(byte[] message)
  {
    String errno = ByteArrays.toHex(message, 0, 2);
    // The error body holds a 2-byte error number, a 2-byte text length, that many text bytes, and
    // then the rest; only the error number and the rest appear in the thrown message.
    int textLength = ByteConversions.bytesToIntRange(message, 2, 2);

    byte[] text = new byte[textLength];
    if (textLength > 0)
    {
      System.arraycopy(message, 4, text, 0, text.length);
    }
    
    byte[] additional = new byte[message.length - (4 + textLength)];
    System.arraycopy(message, 4 + textLength, additional, 0, additional.length);
    String str;
    try
    {
      // The first two characters of the decoded remainder are left out of the message.
      str = new String(additional, "UTF8").substring(2);
    }
    catch (UnsupportedEncodingException e)
    {
      // never happens...
      str = new String(additional); // default charset
    }
    throw new CMPException("TCP-message level protocol error, errno: 0x" + errno + ", message: " + str);
  }
  
  private void closeSocket()
  {
    if (socket != null)
    {
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        // ignore
      }
    }
  }
  
  private byte[] buildHeader(int length, int type)
  {
    byte[] result = new byte[HEADER_LENGTH];
    // The length field is the body length plus 3; for a 100-byte message it is 103.
    ByteConversions.writeInt(3 + length, result, 0);
    result[4] = PROTOCOL_VERSION;
    result[5] = 1;
    result[6] = (byte)type; 
    return result;
  }
}
