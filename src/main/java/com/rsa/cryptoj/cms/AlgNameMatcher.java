/*
 * String helpers for algorithm names: a prefix test that accepts only whole '-' separated
 * segments, and a '/' joiner.
 */
package com.rsa.cryptoj.cms;

public class AlgNameMatcher
{
    // True when altName equals prefix or continues it with a '-' separated segment.
    public static boolean matches(String altName, String prefix)
    {
        if (altName.startsWith(prefix))
        {
            if (altName.length() == prefix.length())
                return true;
            // E.g. with prefix "AES", "AES-128" passes here, while "AESX" fails.
            if (altName.charAt(prefix.length()) == '-')
                return true;
        }
        return false;
    }

    public static String join(String[] parts)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (; i < parts.length - 1; i++)
        {
            sb.append(parts[i]).append("/");
        }
        // The loop leaves the last part without a trailing slash, so {"a","b"} gives "a/b" and an
        // empty array gives "".
        if (i < parts.length) sb.append(parts[i]);
        return sb.toString();
    }
}
