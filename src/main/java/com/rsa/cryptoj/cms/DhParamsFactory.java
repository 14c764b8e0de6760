package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

/**
 * Fixed Diffie-Hellman parameters loaded from a resource.
 */
public class DhParamsFactory
{
	/**
	 * Resource layout is fixed: indices 0-3 hold the 1024-bit set (p, g, subprime length, q), 4-7
	 * the 2048-bit set and 8-10 the 512-bit set, which has no q. Reordering the file breaks these
	 * indices.
	 */
	private static final byte[][] dhParamBlobs = ParamsResourceLoader.loadByteArrays("FixedDHParams.bin");
	private static final byte[] prime1024 = dhParamBlobs[0];
	private static final byte[] generator1024 = dhParamBlobs[1];
	private static final int subprimeLen1024 = ByteConversions.bytesToInt(dhParamBlobs[2]);
	private static final byte[] subprime1024 = dhParamBlobs[3];
	private static final byte[] prime2048 = dhParamBlobs[4];
	private static final byte[] generator2048 = dhParamBlobs[5];
	private static final int subprimeLen2048 = ByteConversions.bytesToInt(dhParamBlobs[6]);
	private static final byte[] subprime2048 = dhParamBlobs[7];
	private static final byte[] prime512 = dhParamBlobs[8];
	private static final byte[] generator512 = dhParamBlobs[9];
	private static final int subprimeLen512 = ByteConversions.bytesToInt(dhParamBlobs[10]);

	/**
	 * Returns null for any size other than 512, 1024 or 2048.
	 */
	public static final DHParams createDHParams(KeyBuilder kb, int numInArg) {
		DHParams resArg = null;
		switch (numInArg)
		{
			case 1024:
				resArg = kb.newDHParams(prime1024, generator1024, subprime1024, subprimeLen1024);
				break;
			case 2048:
				resArg = kb.newDHParams(prime2048, generator2048, subprime2048, subprimeLen2048);
				break;
			case 512:
				// The 512-bit set has no stored q, so null is passed.
				resArg = kb.newDHParams(prime512, generator512, null, subprimeLen512);	
				break;
			default:
				break;
		}
		return resArg;
	}
}
