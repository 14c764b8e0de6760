package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>An input stream that returns the encoding of the BER value at the current
 * position of a BER input stream, including the tag and length bytes. Once the
 * source has returned to the depth it started at, the stream returns
 * end-of-stream and closes the given underlying stream, if any.</p>
 * 
 * <p>When closed, this stream drains any of the content that wasn't
 * explicitly read out of the stream.</p>
 */
public final class ContentInputStream extends OpenCheckInputStream
{
    private final BerInputStream source;
    private final Closeable underlying;
    /**
     * Depth at which the value is finished: the start depth, less one when the value is
     * constructed. A constructed value seen at depth 3 ends when the source is back at depth 2; a
     * primitive one at depth 3 ends at 3.
     */
    private final int endPosition;
    
    private boolean open = true;
    /**
     * True when the next read must start with the header of the value the source now sits on.
     */
    private boolean needsFill = true;
    private boolean eof;
    private byte[] pending;
    private int pendingOffset;
    
    public ContentInputStream(BerInputStream source, Closeable underlying)
    {
        this.source = source;
        this.underlying = underlying;
        endPosition = source.getDepth() - (source.isConstructed() ? 1 : 0);
    }
    
    @Override
    public boolean isOpen()
    {
        return open;
    }

    /**
     * Drains through this stream's own read, so open must stay true until draining ends. It is
     * cleared in finally so the stream counts as closed even if draining fails. Draining to the
     * end also closes the underlying stream.
     */
    @Override
    public void close()
        throws IOException
    {
        if (! open)
        {
            return;
        }

        try
        {
            if (! eof)
            {
                CmsUtil.drainStream(this);
            }
        }
        finally
        {
            open = false;
        }
    }

    /**
     * Each call returns header bytes or content bytes, never both. A header longer than length is
     * split across calls; a 4-byte header with length 2 comes back as 2 bytes, then 2.
     */
    @Override
    public int read(byte[] buffer, int offset, int length)
        throws IOException
    {
        if (! open)
        {
            throw new IOException(CLOSED_MESSAGE);
        }

        if (eof)
        {
            return -1;
        }

        while (true)
        {
            if (needsFill)
            {
                // A new header is fetched only after the previous one has been fully handed out.
                assert (pending == null);

                needsFill = false;

                int available = source.getHeaderLength();

                if (available > length)
                {
                    // The caller's buffer doesn't have space for the header, so
                    // put it into pending and copy it out piece by piece

                    pending = source.getHeader();
                    pendingOffset = 0;
                }
                else if (available > 0)
                {
                    // The header fits, so copy it directly.
                    source.copyHeader(buffer, offset);

                    return available;
                }
            }

            if (pending != null)
            {
                int avail = Math.min(pending.length - pendingOffset, length);

                System.arraycopy(pending, pendingOffset, buffer, offset, avail);
                
                pendingOffset += avail;

                if (pendingOffset == pending.length)
                {
                    pending = null;
                    pendingOffset = 0;
                }

                return avail;
            }

            if (source.isContentOpen())
            {
                // If this is -1, it's the end of the content. Otherwise, we've
                // got bytes, so return them, or pull the next value

                int res = source.read(buffer, offset, length);

                if (res >= 0)
                {
                    return res;
                }
                else
                {
                    // End of this value's content. Closing it lets the source move on to the next
                    // header.
                    source.close();
                }
            }

            // The content has been drained. If we have returned to the starting
            // position, we're done. Otherwise, move to the next thing and
            // return it.

            while (true)
            {
                // eof is set before returning, so the underlying stream is closed only once.
                if (source.getDepth() == endPosition)
                {
                    eof = true;
                    
                    if (underlying != null)
                    {
                        underlying.close();
                    }
                    
                    return -1;
                }
                
                // Move to the next header

                boolean res = source.advance();

                // If we're at the next thing, we have something to return.
                // Otherwise keep advancing.

                if (res || (source.getHeaderLength() != 0))
                {
                    // The next pass of the outer loop starts by returning this header.
                    needsFill = true;

                    break;
                }
            }
        }
    }

    @Override
    public int read()
        throws IOException
    {
        byte[] buff = new byte[1];

        if (read(buff) == -1)
        {
            return -1;
        }

        // Masked to 0..255 so a 0xFF byte isn't read as end of stream.
        return buff[0] & 0xff;
    }
}
