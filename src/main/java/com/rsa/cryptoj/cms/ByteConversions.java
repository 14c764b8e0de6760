/*
 * Converts between BigInteger, byte, char, int and long forms, and every multi-byte integer form
 * is big-endian, with the most significant byte first. toFixedLengthBytes builds on
 * toUnsignedBytes, and bytesToInt, bytesToLong and bytesToIntArray all go through the two range
 * accumulators.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

public abstract class ByteConversions
{
    /**
     * BigInteger.toByteArray adds a zero sign byte when a positive value's top bit is set, and
     * that byte is dropped here, so 255 gives {0xff} rather than {0x00, 0xff}. Zero stays {0x00},
     * and negative values keep their two's-complement bytes.
     */
    public static byte[] toUnsignedBytes(BigInteger v)
    {
        if (v == null) {
            return null;
        }
        byte[] tmp = v.toByteArray();
        if (tmp[0] != 0) {
            return tmp;
        }
        if (tmp.length == 1) {
            return tmp;
        }
        byte[] rl = new byte[tmp.length - 1];
        System.arraycopy(tmp, 1, rl, 0, rl.length);
        return rl;
    }
    
    public static byte[] toFixedLengthBytes(BigInteger v, int length)
    {
        // Left-pads with zeros: 255 at length 4 gives {0, 0, 0, 0xff}. A value that needs more
        // than length bytes throws CryptoModuleException.
        byte[] uv = toUnsignedBytes(v);
        if (uv.length > length) {
            throw new CryptoModuleException("Length Too Small For Fixed Length Octet String.");
        }
        byte[] fv = new byte[length];
        System.arraycopy(uv, 0, fv, length - uv.length, uv.length);
        
        return fv;
    }
    
    public static char[] bytesToChars(byte[] b)
    {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            // Each byte maps to a char from 0 to 255, with no charset involved.
            c[i] = ((char)(b[i] & 0xFF));
        }
        return c;
    }
    
    public static byte[] charsToBytes(char[] c)
    {
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            // Keeps only the low eight bits of each char, so the char 0x141 becomes the byte 0x41.
            b[i] = ((byte)c[i]);
        }
        return b;
    }
    
    public static int bytesToInt(byte[] bytes)
    {
        return bytesToIntRange(bytes, 0, bytes.length);
    }
    
    /**
     * Shifts in one byte at a time, most significant first: {1, 2} gives 258. Past four bytes, the
     * earlier bytes are shifted out of the int; a length of 0 gives 0.
     */
    public static int bytesToIntRange(byte[] bytes, int offset, int length)
    {
        int toReturn = 0;
        for (int i = 0; i < length; i++) {
            toReturn = (toReturn << 8) + (bytes[(i + offset)] & 0xFF);
        }
        return toReturn;
    }
    
    public static long bytesToLong(byte[] bytes)
    {
        return bytesToLongRange(bytes, 0, bytes.length);
    }
    
    /**
     * Same accumulation in a long, so up to eight bytes fit before earlier bytes are shifted out.
     */
    public static long bytesToLongRange(byte[] bytes, int offset, int length)
    {
        long toReturn = 0L;
        for (int i = 0; i < length; i++) {
            toReturn = (toReturn << 8) + (bytes[(i + offset)] & 0xFF);
        }
        return toReturn;
    }
    
    /**
     * length must be a multiple of 4, or the result is null; 8 bytes give two ints, each read
     * big-endian.
     */
    public static int[] bytesToIntArray(byte[] bytes, int offset, int length)
    {
        if (length % 4 != 0) {
            return null;
        }
        int[] toReturn = new int[length / 4];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = bytesToIntRange(bytes, offset + i * 4, 4);
        }
        return toReturn;
    }
    
    /**
     * 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        
        bytes[0] = ((byte)(value >>> 24));
        bytes[1] = ((byte)(value >> 16 & 0xFF));
        bytes[2] = ((byte)(value >> 8 & 0xFF));
        bytes[3] = ((byte)(value & 0xFF));
        
        return bytes;
    }
    
    /**
     * Writes the same four bytes as intToBytes into array, at start through start + 3.
     */
    public static void writeInt(int value, byte[] array, int start)
    {
        array[start + 3] = ((byte)value);
        array[start + 2] = ((byte)(value >> 8));
        array[start + 1] = ((byte)(value >> 16));
        array[start] = ((byte)(value >> 24));
    }
    
    public static byte[] longToBytes(long value)
    {
        byte[] bytes = new byte[8];
        
        bytes[0] = ((byte)(value >>> 56));
        bytes[1] = ((byte)(value >> 48 & 0xFF));
        bytes[2] = ((byte)(value >> 40 & 0xFF));
        bytes[3] = ((byte)(value >> 32 & 0xFF));
        bytes[4] = ((byte)(value >> 24 & 0xFF));
        bytes[5] = ((byte)(value >> 16 & 0xFF));
        bytes[6] = ((byte)(value >> 8 & 0xFF));
        bytes[7] = ((byte)(value & 0xFF));
        
        return bytes;
    }
    
    public static void writeLongBigEndian(long value, byte[] array, int start)
    {
        array[(start + 7)] = ((byte)value);
        array[(start + 6)] = ((byte)(value >> 8));
        array[(start + 5)] = ((byte)(value >> 16));
        array[(start + 4)] = ((byte)(value >> 24));
        array[(start + 3)] = ((byte)(value >> 32));
        array[(start + 2)] = ((byte)(value >> 40));
        array[(start + 1)] = ((byte)(value >> 48));
        array[start] = ((byte)(value >> 56));
    }
    
    /**
     * For a non-negative value, uses the fewest bytes, judged by the thresholds 2^24 - 1, 65535
     * and 255: 256 gives {1, 0}, 255 gives {0xff} and 0 gives {0}.
     */
    public static byte[] intToMinimalBytes(int value)
    {
        int size = 4;
        if (value <= 16777215)
        {
            size--;
            if (value <= 65535)
            {
                size--;
                if (value <= 255) {
                    size--;
                }
            }
        }
        byte[] toReturn = new byte[size];
        for (int i = 0; i < size; i++) {
            toReturn[i] = ((byte)(value >>> 8 * (size - i - 1)));
        }
        return toReturn;
    }
    
    /**
     * Null, empty or odd-length input gives null. Otherwise each pair of digits becomes one int
     * from 0 to 255, so "0aff" gives {10, 255}. A pair that is not hex throws
     * NumberFormatException.
     */
    public static int[] hexToInts(String hexString)
    {
        if ((hexString == null) || (hexString.length() == 0)) {
            return null;
        }
        int[] ret = (int[])null;
        if (hexString.length() % 2 == 0)
        {
            ret = new int[hexString.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return ret;
    }
}
