/*
 * Builds hash codes by chaining: each step multiplies the running seed by 11 and adds the new
 * value's contribution, so callers thread one result through successive calls. hashObject recurses
 * by reflection into arrays of any element type, hashCollection chains its elements in iteration
 * order, and hashMap sums per-entry hashes, so entry order does not matter.
 */
package com.rsa.cryptoj.cms;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class HashCodes
{
    public static final int MAP_ENTRY_SEED = 7;
    private static final int MULTIPLIER = 11;
    
    /**
     * hashBoolean(2, true) is 11 * 2 + 1 = 23.
     */
    public static int hashBoolean(int seed, boolean val)
    {
        return multiplyByPrime(seed) + (val ? 1 : 0);
    }
    
    public static int hashChar(int seed, char val)
    {
        return multiplyByPrime(seed) + val;
    }
    
    public static int hashInt(int seed, int val)
    {
        return multiplyByPrime(seed) + val;
    }
    
    /**
     * The two 32-bit halves are XORed into one int before the add.
     */
    public static int hashLong(int seed, long val)
    {
        return multiplyByPrime(seed) + (int)(val ^ val >>> 32);
    }
    
    public static int hashFloat(int seed, float value)
    {
        return hashInt(seed, Float.floatToIntBits(value));
    }
    
    public static int hashDouble(int seed, double value)
    {
        return hashLong(seed, Double.doubleToLongBits(value));
    }
    
    /**
     * Null contributes 0, and other objects add their hashCode. Arrays chain each element in index
     * order, with no step for the array itself, so an empty array returns seed unchanged. For seed
     * 1 and the int[] {2, 3}: 11 + 2 = 13, then 143 + 3 = 146.
     */
    public static int hashObject(int seed, Object value)
    {
        int result = seed;
        if (value == null) {
            result = hashInt(result, 0);
        } else if (isArray(value)) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result = hashObject(result, Array.get(value, i));
            }
        } else {
            result = hashInt(result, value.hashCode());
        }
        return result;
    }
    
    public static int hashCollection(int seed, Collection collection)
    {
        if (collection == null) {
            return hashInt(seed, 0);
        }
        int result = seed;
        for (Object current : collection)
        {
            result = hashObject(result, current);
        }
        return result;
    }
    
    /**
     * Each entry adds its key hash (0 for a null key) XORed with hashObject(MAP_ENTRY_SEED,
     * value); the sum is then chained into seed once.
     */
    public static int hashMap(int seed, Map m)
    {
        if (m == null) {
            return hashInt(seed, 0);
        }
        int sum = 0;
        for (Map.Entry e : (Set<Map.Entry>) m.entrySet())
        {
            sum += (e.getKey() == null ? 0 : e.getKey().hashCode()) ^ hashObject(MAP_ENTRY_SEED, e.getValue());
        }
        return hashInt(seed, sum);
    }
    
    private static int multiplyByPrime(int val)
    {
        return 11 * val;
    }
    
    private static boolean isArray(Object value)
    {
        return value.getClass().isArray();
    }
}
