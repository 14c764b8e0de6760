/*
 * Tests the ASN.1 layer by decoding fixed DER bytes through templates of containers and encoding
 * them back. berDecode fills each container in place, and each EndContainer closes the most
 * recently opened sequence. The tests cover round trips of algorithm identifiers, name lookups,
 * including the identifiers in keys made by the JDK, an explicitly tagged ANY element, and
 * truncated or mismatched input, which must throw ASN_Exception.
 */
package com.rsa.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

import com.rsa.cryptoj.cms.ByteArrays;

public class ASN1Test {

	private static byte[] hex(String s) {
		return ByteArrays.hexToBytes(s);
	}

	/** sha256WithRSAEncryption, NULL parameters */
	private static final byte[] SHA256_RSA = hex("300d06092a864886f70d01010b0500");

	/** RSASSA-PSS: SHA-256, MGF1 with SHA-256, salt length 32 */
	private static final byte[] PSS = hex("304106092a864886f70d01010a3034a00f300d06096086480165030402010500"
			+ "a11c301a06092a864886f70d010108300d06096086480165030402010500a203020120");

	@Test
	public void algorithmIdentifierRoundTrip() throws ASN_Exception {
		SequenceContainer seq = new SequenceContainer(0);
		OIDContainer oid = new OIDContainer(0);
		EncodedContainer params = new EncodedContainer(0x1FF00);
		EndContainer end = new EndContainer();
		ASN1Container[] t = { seq, oid, params, end };
		// berDecode returns the number of bytes it read, so a count equal to the input length
		// means no bytes were left over.
		assertEquals(SHA256_RSA.length, ASN1.berDecode(SHA256_RSA, 0, t));
		// The encoder is given new containers built from the decoded oid and params slices, so a
		// byte-for-byte match shows that data, offset and length point at exactly the right
		// content.
		assertArrayEquals(SHA256_RSA, ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0),
				new OIDContainer(0, true, 0, oid.data, oid.dataOffset, oid.dataLen),
				new EncodedContainer(0x1FF00, true, 0, params.data, params.dataOffset, params.dataLen), end }));

		// explicit [0], [1] DEFAULT and [2] DEFAULT INTEGER; [3] trailerField absent
		OIDContainer hash = new OIDContainer(0, 11);
		OIDContainer mgf = new OIDContainer(0, 13);
		OIDContainer mgfHash = new OIDContainer(0, 12);
		IntegerContainer salt = new IntegerContainer(0xA20002);
		IntegerContainer trailer = new IntegerContainer(0xA20003);
		// There are five SequenceContainers and five EndContainers, and each end closes the latest
		// open level: the hash, then the inner MGF sequence, then the MGF, then the parameters,
		// then the outer sequence.
		ASN1Container[] pss = { seq, oid, new SequenceContainer(0), new SequenceContainer(0xA20000), hash,
				new EncodedContainer(0x1FF00), end, new SequenceContainer(0xA20001), mgf, new SequenceContainer(0),
				mgfHash, new EncodedContainer(0x1FF00), end, end, salt, trailer, end, end };
		ASN1.berDecode(PSS, 0, pss);
		assertEquals("SHA256", hash.transformation);
		assertEquals("MGF1", mgf.transformation);
		assertEquals("SHA256", mgfHash.transformation);
		assertEquals(32, salt.getValueAsInt());
		// The trailer is absent from the input, so its container holds no data, and the byte
		// comparison below shows that encoding leaves it out again.
		assertFalse(trailer.dataPresent);
		assertArrayEquals(PSS, ASN1.derEncode(pss));
	}

	@Test
	public void algorithmNames() throws Exception {
		byte[] sha256 = AlgorithmID.derEncodeAlgID("SHA256", 11, null, 0, 0);
		assertArrayEquals(hex("300d06096086480165030402010500"), sha256);
		// Decoding with the same number used for encoding gives back the name, so this name maps
		// to one identifier in both directions.
		assertEquals("SHA256", AlgorithmID.berDecodeAlgID(sha256, 0, 11, null));

		byte[] iv = hex("0410000102030405060708090a0b0c0d0e0f");
		byte[] aes = AlgorithmID.derEncodeAlgID("AES128/CBC/PKCS5Pad", 9, iv, 0, iv.length);
		EncodedContainer params = new EncodedContainer(0x1FF00);
		// The decoder returns the full name rather than the short "PKCS5Pad" passed to the
		// encoder, and it points params at the encoded IV.
		assertEquals("AES128/CBC/PKCS5Padding", AlgorithmID.berDecodeAlgID(aes, 0, 7, params));
		assertArrayEquals(iv, Arrays.copyOfRange(params.data, params.dataOffset, params.dataOffset + params.dataLen));
		// On a buffer that holds only one identifier, the offset after it equals the buffer
		// length.
		assertEquals(aes.length, AlgorithmID.findNextOffset(aes, 0, 7));

		// the AlgorithmIdentifier inside a PrivateKeyInfo and a SubjectPublicKeyInfo
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		assertEquals("EC", AlgorithmID.berDecodeAlgID(kp.getPrivate().getEncoded(), 0, 3, null));
		byte[] spki = kp.getPublic().getEncoded();
		OIDContainer curve = new OIDContainer(0, 16);
		BitStringContainer key = new BitStringContainer(0);
		EndContainer end = new EndContainer();
		ASN1.berDecode(spki, 0, new ASN1Container[] { new SequenceContainer(0), new SequenceContainer(0),
				new OIDContainer(0, 4), curve, end, key, end });
		assertEquals("P256", curve.transformation);
		// An uncompressed point on a 256-bit curve takes 65 bytes: the leading 4 followed by two
		// 32-byte coordinates.
		assertEquals(65, key.dataLen);
		assertEquals(4, key.data[key.dataOffset]);
	}

	@Test
	public void explicitlyTaggedAnyElement() throws ASN_Exception {
		// SEQUENCE { [0] EXPLICIT ANY } holding INTEGER 5
		byte[] in = hex("3005a003020105");
		EncodedContainer any = new EncodedContainer(0xA0FF00);
		ASN1Container[] t = { new SequenceContainer(0), any, new EndContainer() };
		assertEquals(in.length, ASN1.berDecode(in, 0, t));
		// The container holds the inner element's whole encoding, tag and length included, not
		// just the integer's value byte.
		assertArrayEquals(hex("020105"), Arrays.copyOfRange(any.data, any.dataOffset, any.dataOffset + any.dataLen));
		assertArrayEquals(in, ASN1.derEncode(t));
	}

	@Test
	public void badInput() throws ASN_Exception {
		// The first input is SHA256_RSA cut from 15 to 10 bytes; berDecode must throw on each
		// input rather than return a count.
		byte[][] inputs = { Arrays.copyOf(SHA256_RSA, 10), hex("0203010001"), hex("300b06092a864886f70d01010b") };
		for (byte[] in : inputs) {
			try {
				ASN1.berDecode(in, 0, new ASN1Container[] { new SequenceContainer(0), new OIDContainer(0),
						new IntegerContainer(0), new EndContainer() });
				fail();
			} catch (ASN_Exception expected) {
			}
		}
		try {
			// Passing 9 instead of the 11 that worked for SHA256 above makes the encoder refuse
			// with ASN_Exception.
			AlgorithmID.derEncodeAlgID("SHA256", 9, null, 0, 0);
			fail();
		} catch (ASN_Exception expected) {
		}
	}
}
