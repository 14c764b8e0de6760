/*
 * Renders a byte range as a text dump of 16-byte rows, each with a four-digit hex offset, the
 * bytes in hex and a bracketed column of printable characters. toString runs formatDump, which
 * walks the position field from the start of the row holding offset to the end of the row after
 * the range. appendHexByte fills asciiColumn for each byte, and appendAsciiRow prints and clears
 * it at each row's end. Slots outside the range print as blanks in both columns.
 */
package com.rsa.cryptoj.cms;

public final class HexDumper
{
    private final byte[] data;
    private final int offset;
    private final int length;
    private final StringBuffer output = new StringBuffer();
    /**
     * Holds one character per slot of the current row and is reset to spaces after each row is
     * printed.
     */
    private final StringBuffer asciiColumn = new StringBuffer("                ");
    /**
     * Absolute index into data, shared by formatDump and the append helpers.
     */
    private int position;
    
    public HexDumper(byte[] data)
    {
        this(data, 0, data.length);
    }
    
    /**
     * Dumps from offset to the end of data.
     */
    public HexDumper(byte[] data, int offset)
    {
        this(data, offset, data.length - offset);
    }
    
    private HexDumper(byte[] data, int offset, int length)
    {
        this.offset = offset;
        this.length = length;
        this.data = data;
    }
    
    @Override
    public String toString()
    {
        formatDump();
        return this.output.toString();
    }
    
    private void formatDump()
    {
        // Both ends snap to 16-byte boundaries: offset 20 with length 5 starts at 16 and ends at
        // 32, giving one row headed 0010 with four blank slots, bytes 20 to 24, then seven blanks.
        this.position = (this.offset - this.offset % 16);
        int end = this.offset + this.length;
        if (end % 16 != 0) {
            end = end - end % 16 + 16;
        }
        while (this.position < end)
        {
            if (this.position % 16 == 0) {
                appendOffsetHeader();
            }
            if ((this.position >= this.offset) && (this.position < this.offset + this.length)) {
                appendHexByte();
            } else {
                this.output.append("   ");
            }
            if ((this.position + 1) % 16 == 0) {
                appendAsciiRow();
            }
            this.position += 1;
        }
    }
    
    private void appendOffsetHeader()
    {
        int alignedPos = this.position - this.position % 16;
        this.output.append("  ").append(toPaddedHex(alignedPos, 4)).append(": ");
    }
    
    private void appendHexByte()
    {
        this.output.append(toPaddedHex(this.data[this.position], 2)).append(" ");
        // The byte is signed, so values 0x80 and above fail the lower bound and print as '.', as
        // do control characters.
        if ((this.data[this.position] >= 32) && (this.data[this.position] < 127)) {
            this.asciiColumn.setCharAt(this.position % 16, (char)this.data[this.position]);
        } else {
            this.asciiColumn.setCharAt(this.position % 16, '.');
        }
    }
    
    private void appendAsciiRow()
    {
        this.output.append("[").append(this.asciiColumn).append("]\n");
        for (int i = 0; i < 16; i++) {
            this.asciiColumn.setCharAt(i, ' ');
        }
    }
    
    private String toPaddedHex(int value, int size)
    {
        // Masks to size hex digits, so a negative byte prints as its two low digits (-1 gives ff)
        // and offsets keep only their low 16 bits; shorter results are zero-padded on the left.
        String hex = Integer.toHexString(value & (1 << size * 4) - 1);
        if (hex.length() < size)
        {
            StringBuffer padding = new StringBuffer(hex);
            for (int i = 0; i < size - hex.length(); i++) {
                padding.insert(0, '0');
            }
            hex = padding.toString();
        }
        return hex;
    }
}
