/*
 * Splits a cipher transformation string into the algorithm, mode, padding and key size it names,
 * using case-sensitive substring, prefix and suffix tests; DES_EDE/CBC/PKCS5PADDING, for example,
 * gives DESede, CBC, PKCS5Padding and 192.
 */
package com.rsa.cryptoj.cms;

final class CipherStrings 
{	
    private static final String MODE_CBC = "CBC";
    private static final String MODE_CFB = "CFB";
    private static final String MODE_CTR = "CTR";
    private static final String MODE_OFB = "OFB";
    /**
     * This is the default block cipher mode for the JCE.
     */
    private static final String MODE_ECB = "ECB";
    
    private static final String ALGO_DESEDE = "DESede";
    private static final String ALGO_RC2 = "RC2";
    private static final String ALGO_AES = "AES";
    
    /**
     * Tests run in the order CBC, CFB, CTR, OFB and the first match wins; a string naming none of
     * them yields ECB.
     */
    public static String getMode(String transformation)
    {
	if (transformation.contains(MODE_CBC))
	{
	    return MODE_CBC;
	}
	if (transformation.contains(MODE_CFB))
	{
	    return MODE_CFB;
	}
	if (transformation.contains(MODE_CTR))
	{
	    return MODE_CTR;
	}
	if (transformation.contains(MODE_OFB))
	{
	    return MODE_OFB;
	}
	// We always default to the JCE default
	// choice, ECB.
	return MODE_ECB;
    }
    
    
    public static String getPadding(String transformation)
    {
	// Only the upper-case spelling matches; any other string yields an empty padding name.
	if (transformation.contains("PKCS5PADDING"))
	{
	    return "PKCS5Padding";
	}
	return "";
    }
    
    public static String getAlgorithm(String transformation)
    {
	if (transformation.startsWith("DES_EDE"))
	{
	    return ALGO_DESEDE;
	}
	if (transformation.startsWith("RC2"))
	{
	    return ALGO_RC2;
	}
	if (transformation.startsWith("AES"))
	{
	    return ALGO_AES;
	}
	return "";
    }
    
    public static int getKeySize(String transformation)
    {
	// 1024 stays for any prefix not handled below, RC2 included; AES takes its size from the
	// string's ending, so AES/CBC/PKCS5PADDING falls to 128.
	int sizeInBits=1024;
	
	if (transformation.startsWith("DES_EDE"))
	{
	    sizeInBits = 192;
	}
	if (transformation.startsWith("AES"))
	{
	    if (transformation.endsWith("256"))
	    {
		sizeInBits = 256;
	    }
	    else if (transformation.endsWith("192"))
	    {
		sizeInBits = 192;
	    }
	    else
	    {
		sizeInBits = 128;
	    }
	}
	return sizeInBits;
    }
}
