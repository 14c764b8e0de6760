package com.rsa.cryptoj.cms;

import java.util.Arrays;

/**
 * This class holds the encoded value of a bag attribute.
 */
class EncodedAttribute 
{
    private final byte[] bytes;

    /**
     * The array is kept by reference, and getBytes returns that same array. Later changes to it
     * alter equals and hashCode.
     */
    EncodedAttribute(byte[] a)
    {
        super();
        bytes = a;
    }
    
    /**
     * Compares two value objects for equality.  We do this by (1)
     * verifying the other is an EncodedAttribute and (2) performing
     * component-wise comparison.
     *
     * @param other Other object to be compared with this.
     * @return true if the two objects are equal; false
     *         otherwise.
     */
    @Override
    public boolean equals(Object other)
    {
       if (!(other instanceof EncodedAttribute))
       {
           return false;
       }
       return Arrays.equals(bytes,((EncodedAttribute)other).bytes);
    }
    
    /**
     * Returns the encoded value content as a byte array.
     *
     * @return The encoded value content as a byte array.
     */
    public byte[] getBytes()
    {
        return bytes;
    }
    
    /**
     * Builds a hash code based on all the content.
     *
     * @return A hash code based on all the content.
     */
    @Override
    public int hashCode()
    {
        // The hash is the sum of the signed byte values. Equal arrays give equal sums, so this
        // stays consistent with equals. For example, {1, -1} and {} both hash to 0.
        int c = 0;
        for (int i = 0; i < bytes.length; ++i)
        {
            c = c + bytes[i];
        }
        return c;
    }    
}
