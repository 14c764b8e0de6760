/*
 * Shared byte and object helpers for the package. The assertEquals overloads call bytesEqual and
 * rangeEquals, and on a mismatch they render both sides with formatBytes before fail throws.
 * objectsEqual sends arrays to deepArraysEqual and pairs of collections to collectionsEqual, and
 * mapsEqual and collectionsEqual call it back for their elements, so nested arrays compare by
 * content. The Java-version and vendor probes read system properties once and cache them in static
 * fields. concatenateRange and truncate pass the buffers they replace to
 * SensitiveWipeable.SensitiveDataWiper.clear.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helpers for byte-array comparison, hex text, copying, runtime checks and writing
 * fixed-width big-endian values into caller-owned arrays. The assert methods throw
 * SecurityException, so they run whatever the JVM's -ea flag is.
 */
public abstract class ByteArrays {
    /**
     * Read once when the class loads; NEWLINE and SEPARATOR are the same string under other names.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String NEWLINE = LINE_SEPARATOR;
    public static final String SEPARATOR = LINE_SEPARATOR;
    public static final String INDENT = "   ";
    public static final String INDENT_DOUBLE = "      ";
    /**
     * Cached specification version; 0.0F means it has not been read yet, which atLeastJavaVersion
     * checks on each call.
     */
    private static float javaSpecVersion;
    /**
     * Cached java.vendor value; null until isIbmVendor first runs, after which the property is not
     * read again.
     */
    private static String vendorName;
    
    /**
     * Throws SecurityException carrying message, which may be null, when condition is false;
     * returns normally otherwise.
     */
    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }
    
    /**
     * Fails with a null message, so the SecurityException carries no text.
     */
    public static void assertTrue(boolean condition) {
        assertTrue((String)null, condition);
    }
    
    /**
     * Every assert method ends here; SecurityException is unchecked, so callers need no throws
     * clause.
     */
    public static void fail(String message) {
        throw new SecurityException(message);
    }
    
    /**
     * Null matches only null. Otherwise expected.equals(actual) decides, so expected's equals is
     * the one used, and a null actual with a non-null expected fails.
     */
    public static void assertEquals(String message, Object expected, Object actual) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && expected.equals(actual)) {
            return;
        }
        failNotEquals(message, expected, actual);
    }
    
    /**
     * Builds, for example, "len expected:<3> but was:<4>" for the message "len"; with a null
     * message the prefix and its space are dropped.
     */
    private static void failNotEquals(String message, Object expected, Object actual) {
        String formatted = "";
        if (message != null) {
            formatted = message + " ";
        }
        fail(formatted + "expected:<" + expected + "> but was:<" + actual + ">");
    }

    public static void assertEquals(byte[] expected, byte[] actual) {
        assertEquals(null, expected, actual);
    }

    /**
     * Passes when both are null or when bytesEqual finds the same contents; a null on only one
     * side fails and is printed as "null" in the message.
     */
    public static void assertEquals(String message, byte[] expected, byte[] actual) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && bytesEqual(expected, actual)) {
            return;
        }
        failNotEqualsBytes(message, expected, actual);
    }

    /**
     * Offsets and lengths are not checked against the arrays, so when the lengths match, a range
     * that runs past either array ends in ArrayIndexOutOfBoundsException rather than
     * SecurityException.
     */
    public static void assertEquals(String message, byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && rangeEquals(expected, expectedOffset, expectedLength, actual, actualOffset, actualLength)) {
            return;
        }
        failNotEqualsRange(message, expected, expectedOffset, expectedLength, actual, actualOffset, actualLength);
    }

    /**
     * Null equals only null; two arrays match when rangeEquals finds the same length and the same
     * bytes over their whole length.
     */
    public static boolean bytesEqual(byte[] expected, byte[] actual) {
        if (expected != null && actual != null) {
            return rangeEquals(expected, 0, expected.length, actual, 0, actual.length);
        } else {
            return expected == null && actual == null;
        }
    }
    
    public static boolean areEqual(byte[] expected, byte[] actual) {
        return bytesEqual(expected, actual);
    }

    public static boolean regionsEqual(byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
        return rangeEquals(expected, expectedOffset, expectedLength, actual, actualOffset, actualLength);
    }

    public static boolean booleansEqual(boolean expected, boolean actual) {
        return expected == actual;
    }

    /**
     * Equal sizes plus a match for every entry of expected make the maps equal. A null value needs
     * the key to be present in actual with a null value, because get alone cannot tell an absent
     * key from a null mapping. Other values go through objectsEqual, so array values compare by
     * content.
     */
    public static boolean mapsEqual(Map expected, Map actual) {
        if (expected != null && actual != null) {
            if (expected.size() != actual.size()) {
                return false;
            }
            for (Map.Entry entry : (Set<Map.Entry>) expected.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    if (actual.get(key) != null || !actual.containsKey(key)) {
                        return false;
                    }
                } else if (!objectsEqual(value, actual.get(key))) {
                    return false;
                }
            }
            return true;
        } else {
            return expected == null && actual == null;
        }
    }

    /**
     * Each element of from is cloned with CopyUtil.copyBytes before it is added, so into holds no
     * array shared with from; null elements stay null. Returns into itself.
     */
    public static Collection<byte[]> copyAllInto(Collection<byte[]> into, Collection<byte[]> from) {
        for (byte[] bytes : from) {
            into.add(CopyUtil.copyBytes(bytes));
        }
        return into;
    }
    
    /**
     * Order-sensitive: the two iterators advance together, so two Sets holding the same elements
     * in different iteration orders can compare unequal. The size check comes first, so
     * actualIter.next() can run without its own hasNext test.
     */
    public static boolean collectionsEqual(Collection expected, Collection actual) {
        if (expected == actual) {
            return true;
        }
        if (expected == null || actual == null) {
            return expected == null && actual == null;
        }
        if (expected.size() != actual.size()) {
            return false;
        }
        Iterator expectedIter = expected.iterator();
        Iterator actualIter = actual.iterator();
        while (expectedIter.hasNext()) {
            if (!objectsEqual(expectedIter.next(), actualIter.next())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * When expected is an array, deepArraysEqual decides; when both are Collections,
     * collectionsEqual decides; otherwise expected.equals(actual) decides. A null expected matches
     * only a null actual.
     */
    public static boolean objectsEqual(Object expected, Object actual) {
        if (expected == null && actual == null) {
            return true;
        }
        if (expected != null) {
            if (expected.getClass().isArray()) {
                return deepArraysEqual(expected, actual);
            }
            if (expected instanceof Collection && actual instanceof Collection) {
                return collectionsEqual((Collection)expected, (Collection)actual);
            }
            return expected.equals(actual);
        } else {
            return false;
        }
    }
    
    /**
     * Only arrays of the same element type can match: byte[] against int[], or an array against
     * null, falls through to false. Object[] pairs use Arrays.deepEquals, so nested arrays compare
     * by content.
     */
    public static boolean deepArraysEqual(Object objectOne, Object objectTwo) {
        if (objectOne == null && objectTwo == null) {
            return true;
        }
        if (objectOne instanceof byte[] && objectTwo instanceof byte[]) {
            return Arrays.equals((byte[])objectOne, (byte[])objectTwo);
        }
        if (objectOne instanceof int[] && objectTwo instanceof int[]) {
            return Arrays.equals((int[])objectOne, (int[])objectTwo);
        }
        if (objectOne instanceof long[] && objectTwo instanceof long[]) {
            return Arrays.equals((long[])objectOne, (long[])objectTwo);
        }
        if (objectOne instanceof char[] && objectTwo instanceof char[]) {
            return Arrays.equals((char[])objectOne, (char[])objectTwo);
        }
        if (objectOne instanceof boolean[] && objectTwo instanceof boolean[]) {
            return Arrays.equals((boolean[])objectOne, (boolean[])objectTwo);
        }
        if (objectOne instanceof Object[] && objectTwo instanceof Object[]) {
            return Arrays.deepEquals((Object[])objectOne, (Object[])objectTwo);
        }
        if (objectOne instanceof float[] && objectTwo instanceof float[]) {
            return Arrays.equals((float[])objectOne, (float[])objectTwo);
        }
        if (objectOne instanceof double[] && objectTwo instanceof double[]) {
            return Arrays.equals((double[])objectOne, (double[])objectTwo);
        }
        if (objectOne instanceof short[] && objectTwo instanceof short[]) {
            return Arrays.equals((short[])objectOne, (short[])objectTwo);
        }
        return false;
    }
    
    /**
     * Same rules as the byte[] overload below: null matches only null, the lengths must agree, and
     * the scan runs from the last index down and stops at the first difference.
     */
    public static boolean rangeEquals(boolean[] expected, int expectedOffset, int expectedLength, boolean[] actual, int actualOffset, int actualLength) {
        if (expected != null && actual != null) {
            if (expectedLength != actualLength) {
                return false;
            }
            for (int i = expectedLength - 1; i >= 0; i--) {
                if (expected[expectedOffset + i] != actual[actualOffset + i]) {
                    return false;
                }
            }
            return true;
        } else {
            return expected == null && actual == null;
        }
    }
    
    /**
     * The outer lengths must match and each pair of inner arrays must satisfy bytesEqual, so a
     * null entry matches only a null entry at the same index.
     */
    public static boolean nestedArraysEqual(byte[][] expected, byte[][] actual) {
        if (expected != null && actual != null) {
            if (expected.length != actual.length) {
                return false;
            }
            for (int i = 0; i < expected.length; i++) {
                if (!bytesEqual(expected[i], actual[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return expected == null && actual == null;
        }
    }

    /**
     * Returns false when the lengths differ, before any index is read. The loop walks from index
     * expectedLength - 1 down to 0 and returns at the first differing byte; offsets are not
     * bounds-checked.
     */
    public static boolean rangeEquals(byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
        if (expected != null && actual != null) {
            if (expectedLength != actualLength) {
                return false;
            }
            for (int i = expectedLength - 1; i >= 0; i--) {
                if (expected[expectedOffset + i] != actual[actualOffset + i]) {
                    return false;
                }
            }
            return true;
        } else {
            return expected == null && actual == null;
        }
    }

    private static void failNotEqualsBytes(String message, byte[] expected, byte[] actual) {
        String formatted = "";
        if (message != null) {
            formatted = message + " ";
        }
        // Each side is formatted in non-source mode, or shown as "null".
        String expectedString = expected == null ? "null" : formatBytes(expected, 0, expected.length, false);
        String actualString = actual == null ? "null" : formatBytes(actual, 0, actual.length, false);
        fail(formatted + "expected:<" + expectedString + "> but was:<" + actualString + ">");
    }

    private static void failNotEqualsRange(String message, byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
        String formatted = "";
        if (message != null) {
            formatted = message + " ";
        }
        String expectedString = expected == null ? "null" : formatBytes(expected, expectedOffset, expectedLength, false);
        String actualString = actual == null ? "null" : formatBytes(actual, actualOffset, actualLength, false);
        fail(formatted + "expected:<" + expectedString + "> but was:<" + actualString + ">");
    }

    /**
     * Copies the range into a new array and formats that copy, so the range must lie inside data.
     */
    public static String formatBytes(byte[] data, int offset, int length, boolean source) {
        byte[] testData = new byte[length];
        System.arraycopy(data, offset, testData, 0, length);
        return formatBytes(testData, source);
    }

    /**
     * In source mode each byte becomes a Java literal, and every byte but the last is followed by
     * a comma: {0x05, 0xab} gives "(byte) 0x05, 0xab". Without source mode the digits from
     * Integer.toHexString are appended with no prefix, padding or separator. An empty array gives
     * the empty string.
     */
    public static String formatBytes(byte[] data, boolean source) {
        StringBuffer returnValue = new StringBuffer();
        int byteCount = data.length;
        int dataIndex = 0;
        while (byteCount > 0) {
            for (int displayIndex = 0; displayIndex < 8 && byteCount != 0; displayIndex++) {
                // Masking with 255 turns the signed byte into 0..255, so a negative byte prints as
                // two hex digits rather than as a sign-extended int.
                String tmp = Integer.toHexString(data[dataIndex] & 255);
                if (source) {
                    if (tmp.length() == 1) {
                        returnValue = returnValue.append("(byte) 0x0");
                    } else {
                        returnValue = returnValue.append(" 0x");
                    }
                }
                returnValue = returnValue.append(tmp);
                byteCount--;
                if (source && (byteCount != 0)) {
                    returnValue = returnValue.append(",");
                }

                dataIndex++;
            }
        }
        return returnValue.toString();
    }

    /**
     * Spaces are removed, then one leading "0x" is dropped; an odd digit count puts the first
     * digit alone in byte 0. For example, "0x1 2a b" becomes "12ab" and yields {0x12, 0xab}, and
     * "abc" yields {0x0a, 0xbc}. Any other non-hex character makes the method return null, and a
     * null input throws NullPointerException.
     */
    public static byte[] hexToBytes(String input) {
        if (input.equals("")) {
            return new byte[0];
        }

        byte tmp;
        StringTokenizer tokenizedInput = new StringTokenizer(input, " ");
        byte result[];
        StringBuffer tmpString = new StringBuffer();
        while (tokenizedInput.hasMoreTokens()) {
            tmpString.append(tokenizedInput.nextToken());
        }
        String fixedString = tmpString.toString();
        if (fixedString.startsWith("0x")) {
            fixedString = fixedString.substring(2);
        }
        // Rounds up so that an odd digit count leaves room for the lone leading digit; 3 digits
        // give 2 bytes.
        result = new byte[(fixedString.length() + 1) / 2];
        int i = 0;
        int j = 0;
        if (fixedString.length() % 2 != 0) {
            try {
                result[0] = Byte.parseByte("0" + fixedString.substring(0, 1), 16);
                i = 1;
                j = 1;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            for (; i < result.length; i++) {
                result[i] = Byte.parseByte(fixedString.substring(j, j + 1), 16);
                // The high digit is multiplied by 16 in byte arithmetic and cast back: for digit a
                // that is 160, stored as -96, and adding 11 for digit b gives -85, the bit pattern
                // 0xab.
                result[i] = (byte) (result[i] * ((byte) 16));
                tmp = Byte.parseByte(fixedString.substring(j + 1, j + 2), 16);
                result[i] = (byte) (result[i] + tmp);
                
                j += 2;
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }
    
    /**
     * Two lowercase digits per byte, high nibble first; a length of 0 returns "".
     */
    public static String toHex(byte[] data, int offset, int length) {
        char[] returnValue = new char[length * 2];
        for (int i = 0; i < length; i++) {
            returnValue[i * 2] = hexDigit(data[offset + i] >> 4);
            returnValue[i * 2 + 1] = hexDigit(data[offset + i]);
        }
        return new String(returnValue);
    }
    
    /**
     * Only the low four bits count, which discards the sign bits that data >> 4 carries for
     * negative bytes: for 0xab (-85), -85 >> 4 is -6, which masks to 10 and gives 'a'.
     */
    private static char hexDigit(int value) {
        value = value & 0x0f;
        return (char)(value < 10 ? '0' + value : 'a' + (value - 10));
    }
    
    /**
     * Reads and caches the version on first use. Android counts as 1.6 and a missing property as
     * 1.1. Other values go through Float.valueOf, so "1.8" gives 1.8F and "17" gives 17.0F, and
     * both are at least 1.7F. A property that is not a number throws NumberFormatException.
     */
    private static boolean atLeastJavaVersion(float requiredVersion) {
        if (javaSpecVersion == 0.0F) {
            if (!FipsConfig.isAndroid()) {
                String specVersion = System.getProperty("java.specification.version");
                if (specVersion == null) {
                    javaSpecVersion = 1.1F;
                } else {
                    javaSpecVersion = Float.valueOf(specVersion).floatValue();
                }
            } else {
                javaSpecVersion = (float)1.6;
            }
        }
        return javaSpecVersion >= requiredVersion;
    }

    public static boolean isJava15OrLater() {
        return atLeastJavaVersion(1.5F);
    }

    public static boolean isJava16OrLater() {
        return atLeastJavaVersion(1.6F);
    }

    public static boolean isJava17OrLater() {
        return atLeastJavaVersion(1.7F);
    }

    /**
     * Case-insensitive substring test, so any vendor string containing "ibm" in any case matches;
     * a missing property reads as "" and gives false.
     */
    public static boolean isIbmVendor() {
        if (vendorName == null) {
            vendorName = System.getProperty("java.vendor", "");
        }
        String vendorNameLower = vendorName.toLowerCase();
        return (vendorNameLower.indexOf("ibm") != -1);
    }

    /**
     * XOR of each signed byte times 31, so byte order does not change the result: {1, 2} gives 31
     * ^ 62 = 33, and so does {2, 1}. Null and empty arrays both give 0.
     */
    public static int computeHash(byte[] in) {
        if (in == null) {
            return 0;
        }
        int hashCode = 0;
        for (int i = 0; i < in.length; i++) {
            hashCode ^= in[i] * 31;
        }
        return hashCode;
    }

    /**
     * Null in gives null out; otherwise a new array holding the same bytes.
     */
    public static byte[] copy(byte[] source) {
        if (source == null) {
            return null;
        }
        return copyRange(source, 0, source.length);
    }

    /**
     * Null data gives null without the range being checked; otherwise the range must fit, or
     * System.arraycopy throws.
     */
    public static byte[] copyRange(byte[] data, int inOffset, int length) {
        byte[] result = null;
        if (data != null) {
            result = new byte[length];
            System.arraycopy(data, inOffset, result, 0, length);
        }
        return result;
    }

    public static char[] copyRange(char[] data, int inOffset, int length) {
        char[] result = null;
        if (data != null) {
            result = new char[length];
            System.arraycopy(data, inOffset, result, 0, length);
        }
        return result;
    }

    public static byte[] stripLeadingZeros(byte[] in) {
        return stripLeadingZeros(in, 0, in.length);
    }

    public static byte[] stripLeadingZeros(byte[] in, int offset, int length) {
        // Capping the count at length - 1 keeps at least one byte: {0, 0, 5} drops 2 and gives
        // {5}, while {0, 0} counts 1 and gives {0}. For length 0 the cap is 0, so the branch below
        // returns a one-byte zero array.
        int leadingZeros = Math.min(countLeadingZeros(in, offset), Math.max(length - 1, 0));
        byte[] output = null;
        // A range of only zeros yields a single zero byte.
        if (length - leadingZeros == 0) {
            output = new byte[1];
        } else {
            output = new byte[length - leadingZeros];
        }
        System.arraycopy(in, offset + leadingZeros, output, 0, length - leadingZeros);
        return output;
    }

    /**
     * Counts zero bytes from offset up to, but not including, the last byte of the whole array,
     * ignoring any range length. For {0, 0, 0, 7} at offset 1 it returns 2.
     */
    public static int countLeadingZeros(byte[] in, int offset) {
        int leadingZeros = offset;
        // Stops before the last byte, so an all-zero array keeps one byte.
        while ((leadingZeros < (in.length - 1)) && (in[leadingZeros] == 0)) {
            leadingZeros++;
        }
        return (leadingZeros - offset);
    }

    /**
     * Left-pads with zero bytes: {1, 2} padded to 4 octets gives {0, 0, 1, 2}. When the length
     * already matches, the same array is returned, not a copy. An input longer than noOctets makes
     * System.arraycopy throw on the negative destination index.
     */
    public static byte[] padToLength(byte[] integer, int noOctets) {
        byte[] returnVal;
        if (integer.length != noOctets) { 
            returnVal = new byte[noOctets];
            System.arraycopy(integer, 0, returnVal, 
                    returnVal.length - integer.length, integer.length);
        } else {
            returnVal = integer;
        }
        return returnVal;
    }
    
    /**
     * Each byte is written as an unsigned decimal and the values are joined with ", ": {1, -1}
     * gives "1, 255". A null or empty array returns "".
     */
    public static String toDecimalList(byte[] data, int offset, int length) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length - 1; i++) {
            result.append(data[i + offset] & 0xFF);  // unsigned
            result.append(", ");
        }
        result.append(data[offset + length - 1] & 0xFF);  // unsigned int
        return result.toString();
    }
    
    public static String toDecimalList(byte[] data) {
        return toDecimalList(data, 0, data.length);
    }

    /**
     * Appends inLength bytes of in, starting at inOffset, to a new copy of out,
     * optionally wiping out afterwards.
     */
    public static byte[] concatenateRange(byte[] out, byte[] in, int inOffset, int inLength, boolean wipeOriginal) {
        // A null in returns out itself, uncopied; a null out gives a fresh copy of the range. Only
        // when both exist is out wiped, and then only if wipeOriginal is set. For example, 3 bytes
        // of out plus an inLength of 2 give 5 bytes, with out first.
        byte[] result;
        if (in == null) {
            result = out;
        } else if (out == null) {
            result = new byte[inLength];
            System.arraycopy(in, inOffset, result, 0, inLength);
        } else {
            result = new byte[out.length + inLength];
            System.arraycopy(out, 0, result, 0, out.length);
            System.arraycopy(in, inOffset, result, out.length, inLength);
            if (wipeOriginal) {
                SensitiveWipeable.SensitiveDataWiper.clear(out);
            }
        }
        return result;
    }
    
    // Returns bytes itself if it already has length len; otherwise returns a
    // truncated copy and wipes the original array.
    public static byte[] truncate(int len, byte[] bytes) {
        if (bytes.length == len) {
            return bytes;
        } else {
            // A len larger than bytes.length makes System.arraycopy throw before the original is
            // wiped.
            byte[] result = new byte[len];
            System.arraycopy(bytes, 0, result, 0, len);
            SensitiveWipeable.SensitiveDataWiper.clear(bytes);
            return result;
        }
    }
    
    /**
     * Joins the first lens[i] bytes of each byte array into one array.
     */
    public static byte[] joinArrays(byte[][] arrays, int[] lens) {
        // The total comes from lens alone, and entries whose lens[i] is 0 are skipped, so such an
        // array may be null. Lens {2, 0, 3} give a 5-byte result; lens must have at least
        // arrays.length entries.
        int joinLength = 0;
        for (int i = 0; i < lens.length; i++) {
            joinLength += lens[i];
        }
        byte[] result = new byte[joinLength];
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            if (lens[i] != 0) {
                System.arraycopy(arrays[i], 0, result, offset, lens[i]);
                offset += lens[i];
            }
        }
        return result;
    }
    /**
     * Joins the given byte arrays whole; null entries count as empty.
     */
    public static byte[] joinArrays(byte[][] arrays) {
        int lens[] = new int[arrays.length];
        for (int i = 0; i < arrays.length; i++) {
            lens[i] = (arrays[i] == null) ? 0 : arrays[i].length;
        }
        return joinArrays(arrays, lens);
    }

    
    /**
     * A null or empty secondGroup returns firstGroup itself, uncopied. Otherwise every non-null
     * inner array of both groups is cloned, so the result shares no inner array with either input.
     */
    public static byte[][] concatArrays(byte[][] firstGroup, byte[][] secondGroup) {
        if (secondGroup == null || secondGroup.length == 0) {
            return firstGroup;
        }
        byte[][] arraysConcat = new byte[firstGroup.length + secondGroup.length][];
        for (int i = 0; i < firstGroup.length; i++) {
            arraysConcat[i] = firstGroup[i] != null ? (byte[])firstGroup[i].clone() : null;
        }
        int index = firstGroup.length;
        for (int i = 0; i < secondGroup.length; i++) {
            arraysConcat[index] = secondGroup[i] != null ? (byte[])secondGroup[i].clone() : null;
            ++index;
        }
        return arraysConcat;
    }

    
    public static byte[][] decodeTwoPart(byte[] encoded) {
        return decodeTwoPartRange(encoded, 0, encoded.length);
    }
    
    public static byte[][] decodeTwoPartRange(byte[] encoded, int  offset,int length) {
        // Only encodings whose first byte is 4 are split; any other leading byte returns null.
        if (encoded[offset] == 4) {
            // The encoding is 0x04|p1|p2, so each part is (length - 1) / 2 bytes.
            int keySpanSize = (length - 1) / 2;
            // For example, a length of 65 gives two 32-byte parts, read from offset + 1 and offset
            // + 33.
            byte[][] result = new byte[2][keySpanSize];
            System.arraycopy(encoded, offset+ 1, result[0], 0, keySpanSize);
            System.arraycopy(encoded, offset+ 1 + keySpanSize, result[1], 0, keySpanSize);
            return result;
        }
        return null;
    }
    

    /**
     * A one-element array comes back as the same object. Otherwise a new array of in[2], in[1],
     * in[0] is built, so the input needs at least three elements, and any elements past the third
     * are dropped.
     */
    public static int[] reverseThree(int[] in) {
        if(in.length == 1) {
            return in;            
        }
        int[] out = new int[]{in[2], in[1], in[0]};
        return out;
    }
    

    /** True when the JCE verifies provider jars in javax.crypto.JarVerifier.testSignatures. */
    public static boolean isJarVerifierJce() {
        try {
            // Any Throwable during the lookup, such as the class being absent or reflection being
            // refused, leads to false.
            for (java.lang.reflect.Method m : Class.forName("javax.crypto.JarVerifier").getDeclaredMethods()) {
                if (m.getName().equals("testSignatures")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // no such verifier
        }
        return false;
    }

    /** True when the JCE's classes carry short obfuscated names (javax.crypto.b is present). */
    public static boolean isObfuscatedJce() {
        try {
            Class.forName("javax.crypto.b");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Unlike rangeEquals, nulls are not handled and the scan runs forward once the lengths match.
     * Two zero-length regions compare equal without either array being read.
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
     * Big-endian: the value 0x0102 puts 0x01 at index + 6 and 0x02 at index + 7, with zeros before
     * them; the array needs eight bytes from index onward.
     */
    public static void writeLong(long longVal, byte[] byteArray, int index)
    {
        byteArray[(index + 7)] = ((byte)longVal);
        byteArray[(index + 6)] = ((byte)(longVal >> 8));
        byteArray[(index + 5)] = ((byte)(longVal >> 16));
        byteArray[(index + 4)] = ((byte)(longVal >> 24));
        byteArray[(index + 3)] = ((byte)(longVal >> 32));
        byteArray[(index + 2)] = ((byte)(longVal >> 40));
        byteArray[(index + 1)] = ((byte)(longVal >> 48));
        byteArray[index] = ((byte)(longVal >> 56));
    }
}
