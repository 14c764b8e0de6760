package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

/**
 * Implementation of the {@link BerWriter} interface which encodes all of
 * the bytes written into a {@link WritableByteChannel} or {@link OutputStream}.
 * If an I/O error occurs, then this class will throw an {@link Asn1Exception}.
 */
public final class BerStreamEncoder
    implements BerWriter
{
    
    /**
     * Fits the largest header: 1 identifier octet, up to 5 tag-number octets for a 32-bit tag
     * number, 1 length-form octet and up to 8 length octets (1 + 5 + 1 + 8 = 15).
     */
    static final int HEADER_BUFFER_SIZE = 15;

    private static final int LONG_TAG_MARKER = 31;
    private static final int CONSTRUCTED_BIT = 32;
    private static final int SHORT_LENGTH_MAX = 127;
    private static final int LONG_FORM_BIT = 0x80;
    private static final int CLASS_SHIFT = 6;
    private static final byte INDEFINITE_LENGTH_BYTE = -0x80;
    
    private OutputStream out;
    private byte[] header = new byte[HEADER_BUFFER_SIZE];
    private long bytesWritten = 0;
    
    private static final int INITIAL_LENGTH_STACK_SIZE = 100;
    /**
     * Each entry holds the absolute bytesWritten value where an open constructed value must end,
     * or -1 for indefinite length. The stack grows by doubling in pushLength.
     */
    private long[] lengthStack = new long[INITIAL_LENGTH_STACK_SIZE];
    private int depth = 0;
    
    private boolean inPrimitive = false;
    /**
     * This is an absolute offset in bytesWritten terms, not a remaining count, so update and end
     * checks compare it directly with bytesWritten.
     */
    private long primitiveEnd;
        
    /**
     * Creates an encoder over the given output channel.
     * 
     * @param   channel     A valid WritableByteChannel object.
     */
    public BerStreamEncoder(WritableByteChannel channel)
    {
        // The channel is adapted to a stream, so all writes go through the single OutputStream
        // path below.
        this(Channels.newOutputStream(channel));
    }

    /**
     * Creates an encoder over the given output stream.
     * 
     * @param   out     A valid OutputStream object.
     * 
     * @throws  IllegalArgumentException    out is null.
     */
    public BerStreamEncoder(OutputStream out)
    {
        if (out == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }
        this.out = out;
    }

    /**
     * Begin a Primitive Tag.
     * 
     * @param   tag     the tag of the Primitive Value.
     * @param   length  the length of the Primitive Value.
     * 
     * @throws  Asn1Exception             if called after Primitive Tag has been started
     *                                    or if an I/O error occurred.
     */
    public void beginPrimitive2(int tag, int length)
    {
        if (inPrimitive) {
            throw new Asn1Exception(
                    "Call to beginPrimitive() while already processing a primitive." +
            " (tag: " + Asn1Codec.tagToString(tag) + ", length: " + length + ")");
        }        
        try {
            // The header is written before the primitive becomes open. If the write fails,
            // inPrimitive stays false and primitiveEnd is left unchanged.
            bytesWritten += writeHeader(false, tag, length);
            inPrimitive = true;
            // Example: if bytesWritten is 10 after a 2-byte header and length is 5, primitiveEnd
            // is 15.
            primitiveEnd = bytesWritten + length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * Should be called multiple times to update the content parts of the Primitive Value
     * between a call to beginPrimitive and endPrimitive.
     * 
     * @param   b   the byte array that contains the BER Encoded Data.
     * @param   off the offset in the byte array.
     * @param   len the number of bytes to add to Primitive Tag.
     * 
     * @throws  Asn1Exception   if called before beginPrimitive has been called,
     *                          if too many bytes were written between 
     *                          beginPrimitive and endPrimitive calls,
     *                          or if an I/O error occurred.
     */
    public void updatePrimitiveContent2(byte[] b, int off, int len)
    {
        if (!inPrimitive) {
            throw new Asn1Exception("Call to updatePrimitiveContent() without a previous corresponding call to beginPrimitive().");
        }
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
        // The count is raised only after the write succeeds, and the overrun check follows it. By
        // then any excess bytes have already reached the stream.
        bytesWritten += len;
        if (bytesWritten > primitiveEnd) {
            throw new Asn1Exception("Too many content bytes provided in call to updatePrimitiveContent().");
        }
    }

    /**
     * Should be called multiple times to update the content parts of the Primitive Value
     * between a call to beginPrimitive and endPrimitive.
     * 
     * @param   contentBuffer   the ByteBuffer that contains the BER Encoded Data.
     * 
     * @throws  Asn1Exception   if called before beginPrimitive has been called,
     *                          if too many bytes were written between 
     *                          beginPrimitive and endPrimitive calls,
     *                          or if an I/O error occurred.
     */
    public void updatePrimitiveContentFromBuffer(ByteBuffer contentBuffer)
    {
        byte[] contentBytes = contentBuffer.array();
        // This passes the backing array, so the buffer must be array-backed. The length is
        // remaining(), starting at position().
        updatePrimitiveContent2(contentBytes, contentBuffer.arrayOffset() + contentBuffer.position(),
                contentBuffer.remaining());
    }

    /**
     * Ends the Primitive Tag.
     * 
     * Must be called after beginPrimitive and updatePrimitiveContent.
     * 
     * @throws  Asn1Exception   if called before beginPrimitive has been called,
     *                          or if number of bytes written between 
     *                          beginPrimitive and endPrimitive doesn't match
     *                          the defined 'length' in beginPrimitive.
     */
    public void endPrimitive2()
    {
        if (!inPrimitive) {
            throw new Asn1Exception("Call to endPrimitive() without a previous corresponding call to beginPrimitive().");
        }
        // Content written in several updates must add up exactly to the length given to
        // beginPrimitive2. Too few bytes is caught here.
        if (bytesWritten != primitiveEnd) {
            throw new Asn1Exception(
                    "Incorrect number of content bytes provided for primitive BER Data Value.");
        }
        inPrimitive = false;
    }

    /**
     * Add a Primitive Tag in its entirety.
     * 
     * @param   tag     the tag of the Primitive Value.
     * @param   b       the byte array that contains the BER Encoded Data.
     * @param   off     the offset in the byte array.
     * @param   len     the number of bytes to add to Primitive Tag.
     * 
     * @throws  Asn1Exception   if called between beginPrimitive and endPrimitive,
     *                          or if an I/O error occurred.
     */
    public void writePrimitive(int tag, byte[] b, int off, int len)
    {
        if (inPrimitive) {
            throw new Asn1Exception(
                    "Call to primitive() while already processing a primitive." +
            " (tag: " + Asn1Codec.tagToString(tag) + ", length: " + len + ")");
        }

        try {
            bytesWritten += writeHeader(false, tag, len);
            out.write(b, off, len);
            bytesWritten += len;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * Add a Primitive Tag in its entirety.
     * 
     * @param   tag     the tag of the Primitive Value.
     * @param   buf     the ByteBuffer that contains the BER Encoded Data.
     * 
     * @throws  Asn1Exception   if called between beginPrimitive and endPrimitive,
     *                          or if an I/O error occurred.
     */
    public void writePrimitiveFromBuffer(int tag, ByteBuffer buf)
    {
        byte[] b = Asn1Util.toBytes(buf);
        // Asn1Util.toBytes supplies a fresh array, so the whole array is written starting at
        // offset 0.
        writePrimitive(tag, b, 0, b.length);
    }

    /**
     * Begin a Constructed Tag.
     * 
     * @param   tag     the tag of the Constructed Value.
     * @param   length  the length of the Constructed Value, or -1 for indefinite length.
     * 
     * @throws  IllegalArgumentException  if the length is invalid.
     * @throws  Asn1Exception             if called during a Primitive Tag
     *                                    or if an I/O error occurred.
     */
    public void beginConstructed2(int tag, long length)
    {
        if (inPrimitive) {
            throw new Asn1Exception("Call to beginConstructed() while processing a primitive." +
            " (tag: " + Asn1Codec.tagToString(tag) + ", length: " + length + ")");           
        }

        // The only negative value accepted is -1, which means indefinite length. Any other
        // negative value is rejected before anything is written.
        if (length < 0 && length != -1) {
            throw new IllegalArgumentException("Invalid length: " + length);
        }

        try {
            bytesWritten += writeHeader(true, tag, length);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
        // The recorded end is taken after the header, so it covers only the content. For example,
        // a 3-byte header written at offset 0 with length 100 records 103.
        pushLength(length == -1 ? -1 : bytesWritten + length);
    }

    /**
     * Ends a Constructed Tag.
     * 
     * @throws  Asn1Exception   if called during a Primitive Tag, if called before
     *                          beginConstructed has been called, or if an I/O error occurred.
     */
    public void endConstructed2()
    {
        if (inPrimitive) {
            throw new Asn1Exception("Call to endConstructed() while processing a primitive.");
        }
        // Values close in last-in, first-out order. With no open constructed value, popLength
        // throws.
        long declaredLength = popLength();
        if (declaredLength != -1) {
            // For a definite length, the children written must end exactly at the recorded offset.
            if (declaredLength != bytesWritten) {
                throw new Asn1Exception("Incorrect length supplied for Constructed BER Data Value.");
            }
        } else {
            try {
                // These are the two zero end-of-contents octets that close an indefinite-length
                // value. bytesWritten is increased for them.
                out.write(new byte[] { 0, 0 });
                bytesWritten += 2;
            } catch (IOException e) {
                throw new Asn1Exception(e);
            }
        }
    }
    
    /**
     * Copies the given data directly into the Constructed or Primitive Tag.<BR>
     * Use with caution. Must be added in such a way that does not violate the definite
     * length assumptions of the constructed tag. Intended use is for including
     * AlgorithmIdentifiers or other miscellaneous encoded data.
     * 
     * @param   b       the byte array that contains the BER Encoded Data.
     * @param   off     the offset in the byte array.
     * @param   len     the number of bytes to add to Tag.
     * 
     * @throws  Asn1Exception   if called during Primitive Tag or if an I/O error occurred.
     */
    public void writePreEncoded(byte[] b, int off, int len)
    {
        if (inPrimitive) {
            throw new Asn1Exception("Call to preEncoded() while processing a primitive.");
        }        
        try {
            out.write(b, off, len);
            // This counts toward any open definite-length constructed value, so pre-encoded bytes
            // must fit within its declared length.
            bytesWritten += len;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }        
    }

    /**
     * The number of bytes that have been used in this encoder so far. Useful
     * for length calculations.
     * 
     * @return  the number of bytes used so far.
     */
    public long getBytesWritten()
    {
        return bytesWritten;
    }

    private int writeHeader(boolean isConstructed, int tag, long length) throws IOException
    {
        // encodeHeader requires a zeroed buffer, so bytes left from an earlier header are cleared
        // first.
        Arrays.fill(header, (byte) 0);
        int headerLen = encodeHeader(isConstructed, tag, length, header);
        out.write(header, 0, headerLen);
        return headerLen;
    }

    private void pushLength(long len)
    {
        if (depth == lengthStack.length) {
            // The capacity doubles (100, 200, 400, ...), so nesting depth is not fixed.
            long[] newStack = new long[lengthStack.length * 2];
            System.arraycopy(lengthStack, 0, newStack, 0, depth);
            lengthStack = newStack;
        }
        lengthStack[depth++] = len;
    }

    private long popLength()
    {
        if (depth == 0) {
            throw new Asn1Exception("Unexpected call to endConstructed().");
        }
        return lengthStack[--depth];
    }

    /**
     * Writes a tag into the byte array.
     * 
     * @param constructed  whether the value is constructed.
     * @param tag          the tag of the value.
     * @param length       the content length, or -1 for indefinite length.
     * @param header  a byte array, must be at least HEADER_BUFFER_SIZE bytes long.
     *                Must be filled with zeros initially.
     * 
     * @return the length of the tag written in the array.
     */
    static int encodeHeader(boolean constructed, int tag, long length, byte[] header)
    {
        int i = 0;
        
        int clazz = Asn1Codec.getTagClass(tag);
        int tagno = Asn1Codec.getTagNumber(tag);
        // Identifier octet: the class goes in bits 7-6, the constructed flag in bit 5, and the tag
        // number or 31 in bits 4-0. The value 31 means the number follows in base-128 octets.
        header[i++] = (byte) ((clazz << CLASS_SHIFT) |      
                (constructed ? CONSTRUCTED_BIT : 0) |
                (tagno < LONG_TAG_MARKER ? tagno : LONG_TAG_MARKER));        
        if (tagno >= LONG_TAG_MARKER ) {
            int shift = 28;
            while (shift >= 7 && ((tagno >>> shift) & 0x7f) == 0) shift -= 7;
            while (shift >= 7) {
                // The high bit is set on every tag-number octet except the last, which marks where
                // the number continues.
                header[i++] = (byte) ((tagno >>> shift) | 0x80);
                shift -= 7;
            }
            header[i++] = (byte) (tagno & 0x7f);
        }

        if (length == -1) {
            header[i++] = INDEFINITE_LENGTH_BYTE;
        } else if (length <= SHORT_LENGTH_MAX) {
            header[i++] = (byte) length;            
        } else {
            // In long form, the first octet is 0x80 plus the count, followed by big-endian octets.
            // For example, length 300 becomes 0x82 0x01 0x2C.
            int numLengthOctets = lengthOfLength(length);
            header[i++] = (byte) (LONG_FORM_BIT | numLengthOctets);
            do {
                header[i++] = (byte) (length >>> (numLengthOctets - 1) * 8);
            } while (--numLengthOctets > 0);
        }
        return i;
    }

    /**
     * Writes a tag into the byte buffer.
     * 
     * @param constructed  whether the value is constructed.
     * @param tag          the tag of the value.
     * @param length       the content length, or -1 for indefinite length.
     * @param outBuf       the buffer the tag is written to.
     */
    static void encodeHeaderToBuffer(boolean constructed, int tag, long length, ByteBuffer outBuf)
    {
        int clazz = Asn1Codec.getTagClass(tag);
        int tagno = Asn1Codec.getTagNumber(tag);
        outBuf.put((byte) ((clazz << CLASS_SHIFT) |      
                (constructed ? CONSTRUCTED_BIT : 0) |
                (tagno < LONG_TAG_MARKER ? tagno : LONG_TAG_MARKER)));        
        if (tagno >= LONG_TAG_MARKER ) {
            int shift = 28;
            while (shift >= 7 && ((tagno >>> shift) & 0x7f) == 0) shift -= 7;
            while (shift >= 7) {
                outBuf.put((byte) ((tagno >>> shift) | 0x80));
                shift -= 7;
            }
            outBuf.put((byte) (tagno & 0x7f));
        }

        if (length == -1) {
            outBuf.put(INDEFINITE_LENGTH_BYTE);
        } else if (length <= SHORT_LENGTH_MAX) {
            outBuf.put((byte) length);            
        } else {
            int numLengthOctets = lengthOfLength(length);
            outBuf.put((byte) (LONG_FORM_BIT | numLengthOctets));
            do {
                outBuf.put((byte) (length >>> (numLengthOctets - 1) * 8));
            } while (--numLengthOctets > 0);
        }
    }

    /**
     * Calculates the size (in bytes) for a tagged value, including length and number octets.
     * 
     * @param   tag     the tag of the Constructed Value.
     * @param   length  the length of the Constructed Value.
     * 
     * @return  the number of bytes for the tagged value with given size.
     */
    public static long encodedLength(int tag, long length)
    {
        // An indefinite length has no fixed size, so it cannot be counted here.
        if (length == -1) {
            throw new IllegalArgumentException("The length parameter is invalid.");
        }
        int headLen = 2; // one identifier octet and one length octet
        int tagno = Asn1Codec.getTagNumber(tag);
        if (tagno >= LONG_TAG_MARKER) {
            // This adds the extra tag-number octets beyond the identifier, derived from the bit
            // length given by Asn1Util.tagNumberLength.
            headLen += Asn1Util.tagNumberLength(tagno)/7 + 1;
        }
        if (length > SHORT_LENGTH_MAX) {
            // In long form, the octet count is added to the form octet that is already counted in
            // the base of 2.
            headLen += lengthOfLength(length);
        }
        // For example, a short tag with length 300 gives 2 + 2 + 300 = 304.
        return headLen + length;
    }

    /**
     * Returns the minimum number of big-endian octets for n: 0 to 255 gives 1, 256 gives 2, and
     * 2^32 gives 5. Negative n is rejected.
     */
    static int lengthOfLength(long n) {
        int l = 1;
        if (n < 0) {
            throw new IllegalArgumentException("Parameter n is negative. (n=" + n + ")");
        }
        if (n > 0xffffffffL) {
            n >>>= 32;
            l += 4;
        }
        if (n > 0xffff) {
            n >>>= 16;
            l += 2;
        }
        if (n > 0xff) l++;
        return l;
    }
}
