/*
 * Null-preserving copy helpers: each returns null for null input and otherwise a new array made by
 * clone. Clones are shallow, so copyStrings shares the String objects, while copyByteArrays and
 * copyByteArrayList copy each inner byte array through copyBytes. copyCloneable delegates to the
 * object's own JCMCloneable.clone.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.JCMCloneable;

import java.util.ArrayList;
import java.util.List;

public class CopyUtil
{
    public static final String CLONE_ERROR_MSG = "Object.clone() unexpectedly threw CloneNotSupportedException.";
    
    public static boolean[] copyBooleans(boolean[] original)
    {
        return original == null ? null : (boolean[])original.clone();
    }
    
    public static String[] copyStrings(String[] original)
    {
        return original == null ? null : (String[])original.clone();
    }
    
    public static char[] copyChars(char[] original)
    {
        return original == null ? null : (char[])original.clone();
    }
    
    public static byte[] copyBytes(byte[] original)
    {
        return original == null ? null : (byte[])original.clone();
    }
    
    /**
     * Null inner arrays stay null; the outer array and each non-null inner array are new.
     */
    public static byte[][] copyByteArrays(byte[][] original)
    {
        if (original == null) {
            return (byte[][])null;
        }
        byte[][] newArray = new byte[original.length][];
        for (int i = 0; i < original.length; i++) {
            newArray[i] = copyBytes(original[i]);
        }
        return newArray;
    }
    
    public static short[] copyShorts(short[] original)
    {
        return original == null ? null : (short[])original.clone();
    }
    
    public static int[] copyInts(int[] original)
    {
        return original == null ? null : (int[])original.clone();
    }
    
    public static long[] copyLongs(long[] original)
    {
        return original == null ? null : (long[])original.clone();
    }
    
    /**
     * A non-null input always yields a new ArrayList, whatever List type was passed in.
     */
    public static List<byte[]> copyByteArrayList(List<byte[]> original)
    {
        if (original == null) {
            return null;
        }
        List<byte[]> newList = new ArrayList();
        for (byte[] a : original) {
            newList.add(copyBytes(a));
        }
        return newList;
    }
    
    public static Object copyCloneable(JCMCloneable original)
    {
        return original == null ? null : original.clone();
    }
}
