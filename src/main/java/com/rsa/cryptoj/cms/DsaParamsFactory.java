/*
 * Builds DSA domain parameter objects for fixed key sizes from entries read once, at class
 * initialization, from a bundled resource. createDSAParams picks entries by bit size: 1024, 2048
 * and 3072 also pass the generation seed, counter and digest name to newDSAParams, while 512
 * passes only p, q and g to newPQGParams.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

/**
 * Fixed DSA parameters loaded from a resource.
 */
public class DsaParamsFactory
{
	/**
	 * Fixed layout: 0-2 hold the 512-bit p, q, g; each larger size then uses six consecutive
	 * entries (p, q, g, seed, counter, digest id) starting at index 3, 9 and 15.
	 */
	private static final byte[][] dsaParamBlobs = ParamsResourceLoader.loadByteArrays("FixedDSAParams.bin");
	/**
	 * The resource must hold at least 21 entries; a missing resource or a shorter one makes these
	 * initializers throw, so the class fails to initialize.
	 */
	private static final byte[] prime512 = dsaParamBlobs[0];
	private static final byte[] subprime512 = dsaParamBlobs[1];
	private static final byte[] generator512 = dsaParamBlobs[2];
	private static final byte[] prime1024 = dsaParamBlobs[3];
	private static final byte[] subprime1024 = dsaParamBlobs[4];
	private static final byte[] generator1024 = dsaParamBlobs[5];
	private static final byte[] seed1024 = dsaParamBlobs[6];
	/**
	 * The counter is kept as raw bytes and converted with ByteConversions.bytesToInt each time
	 * parameters are built.
	 */
	private static final byte[] counter1024 = dsaParamBlobs[7];
	private static final byte[] digestId1024 = dsaParamBlobs[8];
	private static final byte[] prime2048 = dsaParamBlobs[9];
	private static final byte[] subprime2048 = dsaParamBlobs[10];
	private static final byte[] generator2048 = dsaParamBlobs[11];
	private static final byte[] seed2048 = dsaParamBlobs[12];
	private static final byte[] counter2048 = dsaParamBlobs[13];
	private static final byte[] digestId2048 = dsaParamBlobs[14];
	private static final byte[] prime3072 = dsaParamBlobs[15];
	private static final byte[] subprime3072 = dsaParamBlobs[16];
	private static final byte[] generator3072 = dsaParamBlobs[17];
	private static final byte[] seed3072 = dsaParamBlobs[18];
	private static final byte[] counter3072 = dsaParamBlobs[19];
	private static final byte[] digestId3072 = dsaParamBlobs[20];

	public static final PQGParams createDSAParams(KeyBuilder kb, int numInArg) {
		PQGParams resArg = null;
		switch (numInArg)
		{
			case 1024:
				// The stored digest id is turned into a name by DigestUtil.getDigestName, with
				// "SHA1" given as its second argument.
				resArg = kb.newDSAParams(prime1024, subprime1024, generator1024, seed1024, ByteConversions.bytesToInt(counter1024), DigestUtil.getDigestName(digestId1024, "SHA1"));
				break;
			case 2048:
				resArg = kb.newDSAParams(prime2048, subprime2048, generator2048, seed2048, ByteConversions.bytesToInt(counter2048), DigestUtil.getDigestName(digestId2048, "SHA1"));
				break;
			case 3072:
				resArg = kb.newDSAParams(prime3072, subprime3072, generator3072, seed3072, ByteConversions.bytesToInt(counter3072), DigestUtil.getDigestName(digestId3072, "SHA1"));
				break;
			case 512:
				resArg = kb.newPQGParams(prime512, subprime512, generator512);	
				break;
			// Any other size, such as 4096, leaves the result null, so callers must check for
			// null.
			default:
				break;
		}
		return resArg;
	}
}
