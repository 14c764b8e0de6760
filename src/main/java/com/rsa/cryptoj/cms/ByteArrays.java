package com.rsa.cryptoj.cms;

/**
 * Static helpers for comparing byte ranges and writing fixed-width big-endian values into
 * caller-owned arrays.
 */
public class ByteArrays
{
    /**
     * Ranges of different length never match, even if one is a prefix of the other; indexes past
     * either array's end throw.
     */
    public static boolean regionEquals(byte[] region1, int offset1, int length1, byte[] region2, int offset2, int length2)
    {
        if (length1 != length2) {
            return false;
        }
        for (int i = 0; i < length1; i++){
            if (region1[(offset1 + i)] != region2[(offset2 + i)]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes 8 bytes big-endian at index..index+7, so 1L becomes 00 00 00 00 00 00 00 01.
     */
    public static void writeLong(long longVal, byte[] byteArray, int index)
    {
        byteArray[(index + 7)] = ((byte)(int)longVal);
        byteArray[(index + 6)] = ((byte)(int)(longVal >> 8));
        byteArray[(index + 5)] = ((byte)(int)(longVal >> 16));
        byteArray[(index + 4)] = ((byte)(int)(longVal >> 24));
        byteArray[(index + 3)] = ((byte)(int)(longVal >> 32));
        byteArray[(index + 2)] = ((byte)(int)(longVal >> 40));
        byteArray[(index + 1)] = ((byte)(int)(longVal >> 48));
        byteArray[index] = ((byte)(int)(longVal >> 56));
    }
}
