/*
 * Splits algorithm names on "/" and reads the numbers that follow a name inside one part, turning
 * number format errors into the JSAFE parameter exception for callers.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidParameterException;

import java.util.StringTokenizer;

public class StringSplitter {
    public static String[] splitTransformation(String name) {
        return split(name, "/");
    }

    public static String[] splitAlgorithm(String name) {
        return splitTransformation(name);
    }
    
    public static String[] split(String s, String delim) {
        // String.split treats delim as a regular expression and drops trailing empty strings, so
        // "AES/" gives one part.
        return s.split(delim);
    }
    
    public static int[] parseParameters(String algNameToParse) throws JSAFE_InvalidParameterException {
        int[] vals = null;
        try {
            vals = parseNumbers(algNameToParse);
        }
        catch (CryptoModuleException e) {
            // Only number format problems, raised by parseNumbers as CryptoModuleException, are
            // converted here.
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
        return vals;
      }
      
      // Parses the '-'-separated numbers after the leading name token; "0x"/"0X" marks hex
      public static int[] parseNumbers(String s)
      {
        StringTokenizer tok = new StringTokenizer(s, "-");
        // The tokenizer skips empty pieces, so "PKCS5V2PBE--2000" still yields {2000}; the first
        // token, the name, is read and dropped.
        int[] numArr = new int[tok.countTokens() - 1];
        int arrIndx = 0;
        tok.nextToken();
        while (arrIndx < numArr.length)
        {
          String numToParse = tok.nextToken();
          int radix = 10;
          if ((numToParse.startsWith("0x")) || (numToParse.startsWith("0X")))
          {
            radix = 16;
            // "0x10" becomes "10" parsed in base 16, giving 16, while a bare "0x" leaves an empty
            // string that fails to parse.
            numToParse = numToParse.substring(2, numToParse.length());
          }
          try
          {
            numArr[(arrIndx++)] = Integer.parseInt(numToParse, radix);
          }
          catch (NumberFormatException runtime)
          {
            throw new CryptoModuleException(runtime.getMessage());
          }
        }
        return numArr;
      }
}
