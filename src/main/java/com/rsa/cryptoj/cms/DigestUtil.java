package com.rsa.cryptoj.cms;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for handling message digests of different algorithms.
 */
public final class DigestUtil
{
    private static final Map<String, byte[]> PREFIX_MAP;
    private static final int SHA1_LENGTH = 20;
    private static final int DIGEST_LENGTH_16 = 16;
    private static final int OTHER_DIGEST_LENGTH_16 = 16;
    private static final int SHA512_LENGTH = 64;
    private static final int SHA384_LENGTH = 48;
    private static final int SHA256_LENGTH = 32;
    private static final int SHA224_LENGTH = 28;
    private static final int RIPEMD160_LENGTH = 20;
    
    private DigestUtil() {}

    public static int getDigestLength(String algorithmName)
    {
        if( "SHA1".equals(algorithmName) )
        {
            return SHA1_LENGTH;
        }
        if( "SHA224".equals(algorithmName) )
        {
            return SHA224_LENGTH;
        }
        if( "SHA256".equals(algorithmName) )
        {
            return SHA256_LENGTH;
        }
        if( "SHA384".equals(algorithmName) )
        {
            return SHA384_LENGTH;
        }
        if( "SHA512".equals(algorithmName) )
        {
            return SHA512_LENGTH;
        }
        if("".equals(algorithmName))
        {
        	return DIGEST_LENGTH_16;
        }
        if("RIPEMD160".equals(algorithmName))
        {
        	return RIPEMD160_LENGTH;
        }
        if("".equals(algorithmName))
        {
        	return OTHER_DIGEST_LENGTH_16;
        }
        
        return 0;
    }
    
    public static int getPaddedLength(String algorithmName, int digestLength)
    {
    	return PREFIX_MAP.get(algorithmName).length + digestLength;
    }
    
    /**
     * Copies the prefixed bytes combined from source and appropriate prefix.
     * @param algorithmName The prefix algorithm that should be used.
     * @param src The source bytes to copy.
     * @param srcOff The offset into the source bytes.
     * @param length The length to copy.
     * @param dest The destination bytes to copy to.
     * @param destOff The offset into the destination bytes.
     * @return The number of bytes copied.
     */
    public static int copyWithPrefix(String algorithmName,
    		byte[] src, int srcOff, int length, byte[] dest, int destOff)
    {
    	// Copy digest info to destination buffer
    	byte[] prefix = PREFIX_MAP.get(algorithmName);
		System.arraycopy(prefix, 0, dest, destOff, prefix.length);
		System.arraycopy(src, srcOff, dest, destOff + prefix.length, length);
		
		return prefix.length + length;
    }

	private static Map<String, byte[]> createPrefixMap() 
	{
		Map<String, byte[]> prefixMap = new HashMap<String, byte[]>();
		prefixMap.put("SHA1", new byte[] { });
		prefixMap.put("SHA224", new byte[] { });
		prefixMap.put("SHA256", new byte[] { });
		prefixMap.put("SHA384", new byte[] { });
		prefixMap.put("SHA512", new byte[] { });
		prefixMap.put("RIPEMD160", new byte[] { });
		prefixMap.put("", new byte[] { });
		prefixMap.put("", new byte[] { });
		return prefixMap;
	}
	
	static {
		PREFIX_MAP = createPrefixMap();
	}

	/**
	 * Gets the digest name, given a digest info code.
	 * @param digestInfo Digest info bytes.
	 * @param defalt Default digest name to return in case of no match.
	 * @return The digest name.
	 */
	public static String getDigestName(byte[] digestInfo, String defalt) 
	{
		if(digestInfo == null)
			return defalt;
		int id = ByteConversions.bytesToIntRange(digestInfo, 0, digestInfo.length);
		return getDigestNameById(id, defalt);
	}
	
	public static String getDigestNameById(int id, String defalt) 
	{
		switch(id)
		{
			case 0x01: return "SHA1";
			case 0x02: return "SHA224";
			case 0x03: return "SHA256";
			case 0x04: return "SHA384";
			case 0x05: return "SHA512";
			default: return defalt;
		}
	}

	public static byte getDigestId(String digestName) 
	{
		if("SHA1".equals(digestName))
			return 1;
		if("SHA224".equals(digestName))
			return 2;
		if("SHA256".equals(digestName))
			return 3;
		if("SHA384".equals(digestName))
			return 4;
		if("SHA512".equals(digestName))
			return 5;

		return -1;
	}

	public static String getDigestNameByLength(int digestLength) 
	{
		if(digestLength <= SHA1_LENGTH)
			return "SHA1";
		if(digestLength <= SHA224_LENGTH)
			return "SHA224";
		if(digestLength <= SHA256_LENGTH)
			return "SHA256";
		if(digestLength <= SHA384_LENGTH)
			return "SHA384";
		if(digestLength <= SHA512_LENGTH)
			return "SHA512";

		return null;
	}
    
}
