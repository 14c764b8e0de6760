/*
 * Maps algorithm names to OID contents octets and back, filtered by algorithm class. Both lookups
 * scan TABLE in order, so when several rows share an OID the first row in the class wins. The DSA
 * OID is named "DSA", never "DSAX957", and the EC OID is "ECDH" in class 6 but "EC" in class 0.
 * OIDS holds each row's encoding at the same index and is built once when the class loads.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Algorithm names and their OIDs, by algorithm class: 1 signature, 2 RSA cipher, 3 private key, 4 public key,
 * 5 domain parameters and EC field types, 6 key agreement, 7 any symmetric cipher (8, 9 or 10),
 * 8 stream cipher, 9 block cipher, 10 PBE cipher, 11 digest, 12 MGF digest, 13 mask generation,
 * 14 OAEP label source, 15 MAC and key derivation, 16 named curve, 100 PKCS#11 key encoding.
 * Block and stream cipher names are matched on their algorithm and mode parts only.
 */
public final class OIDList {

	/** algorithm classes, name, OID; the first row of an OID gives its name */
	private static final String[][] TABLE = {
		{ "2 3 4", "RSA", "1.2.840.113549.1.1.1" },
		{ "2", "RSA/PKCS1V2OAEPPad", "1.2.840.113549.1.1.7" },
		{ "3 4 5", "DSA", "1.2.840.10040.4.1" },
		{ "3 4 5", "DSAX957", "1.2.840.10040.4.1" },
		{ "3 4 5", "EC", "1.2.840.10045.2.1" },
		{ "3 4 5 6", "DH", "1.2.840.113549.1.3.1" },
		{ "3 4 5 6", "X942DH", "1.2.840.10046.2.1" },
		{ "6", "ECDH", "1.2.840.10045.2.1" },
		{ "6", "ECDH", "1.3.132.1.12" },
		{ "5", "ECPRIME", "1.2.840.10045.1.1" },
		{ "5", "EC2SET", "1.2.840.10045.1.2" },
		{ "5", "EC2SETGN", "1.2.840.10045.1.2.3.1" },
		{ "5", "EC2SETTP", "1.2.840.10045.1.2.3.2" },
		{ "5", "EC2SETPP", "1.2.840.10045.1.2.3.3" },
		{ "8", "RC4", "1.2.840.113549.3.4" },
		{ "9", "DES/CBC/PKCS5Padding", "1.3.14.3.2.7" },
		{ "9", "3DES_EDE/CBC/PKCS5Padding", "1.2.840.113549.3.7" },
		{ "9", "DESX/CBC/PKCS5Padding", "1.2.840.113549.3.6" },
		{ "9", "RC2/CBC/PKCS5Padding", "1.2.840.113549.3.2" },
		{ "9", "RC5/CBC/PKCS5Padding", "1.2.840.113549.3.9" },
		{ "9", "AES128/ECB/NoPadding", "2.16.840.1.101.3.4.1.1" },
		{ "9", "AES128/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.2" },
		{ "9", "AES128/OFB/NoPadding", "2.16.840.1.101.3.4.1.3" },
		{ "9", "AES128/CFB/NoPadding", "2.16.840.1.101.3.4.1.4" },
		{ "9", "AES192/ECB/NoPadding", "2.16.840.1.101.3.4.1.21" },
		{ "9", "AES192/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.22" },
		{ "9", "AES192/OFB/NoPadding", "2.16.840.1.101.3.4.1.23" },
		{ "9", "AES192/CFB/NoPadding", "2.16.840.1.101.3.4.1.24" },
		{ "9", "AES256/ECB/NoPadding", "2.16.840.1.101.3.4.1.41" },
		{ "9", "AES256/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.42" },
		{ "9", "AES256/OFB/NoPadding", "2.16.840.1.101.3.4.1.43" },
		{ "9", "AES256/CFB/NoPadding", "2.16.840.1.101.3.4.1.44" },
		{ "10", "PBE/MD5/DES/CBC/PKCS5PBE", "1.2.840.113549.1.5.3" },
		{ "10", "PBE/MD5/RC2/CBC/PKCS5PBE", "1.2.840.113549.1.5.6" },
		{ "10", "PBE/SHA1/DES/CBC/PKCS5PBE", "1.2.840.113549.1.5.10" },
		{ "10", "PBE/SHA1/RC2/CBC/PKCS5PBE", "1.2.840.113549.1.5.11" },
		{ "10", "PBE/SHA1/RC4/PKCS12V1PBE-1-128", "1.2.840.113549.1.12.1.1" },
		{ "10", "PBE/SHA1/RC4/PKCS12V1PBE-1-40", "1.2.840.113549.1.12.1.2" },
		{ "10", "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-1-3", "1.2.840.113549.1.12.1.3" },
		{ "10", "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-1-2", "1.2.840.113549.1.12.1.4" },
		{ "10", "PBE/SHA1/RC2/CBC/PKCS12V1PBE-1-128", "1.2.840.113549.1.12.1.5" },
		{ "10", "PBE/SHA1/RC2/CBC/PKCS12V1PBE-1-40", "1.2.840.113549.1.12.1.6" },
		{ "1", "MD5/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.4" },
		{ "1", "SHA1/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.5" },
		{ "1", "SHA224/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.14" },
		{ "1", "SHA256/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.11" },
		{ "1", "SHA384/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.12" },
		{ "1", "SHA512/RSA/PKCS1Block01Pad", "1.2.840.113549.1.1.13" },
		{ "1", "SHA1/DSA/NoPad", "1.2.840.10040.4.3" },
		{ "1", "SHA224/DSA/NoPad", "2.16.840.1.101.3.4.3.1" },
		{ "1", "SHA256/DSA/NoPad", "2.16.840.1.101.3.4.3.2" },
		{ "1", "SHA1/ECDSA/NoPad", "1.2.840.10045.4.1" },
		{ "1", "SHA224/ECDSA/NoPad", "1.2.840.10045.4.3.1" },
		{ "1", "SHA256/ECDSA/NoPad", "1.2.840.10045.4.3.2" },
		{ "1", "SHA384/ECDSA/NoPad", "1.2.840.10045.4.3.3" },
		{ "1", "SHA512/ECDSA/NoPad", "1.2.840.10045.4.3.4" },
		{ "11 12", "SHA1", "1.3.14.3.2.26" },
		{ "11 12", "SHA224", "2.16.840.1.101.3.4.2.4" },
		{ "11 12", "SHA256", "2.16.840.1.101.3.4.2.1" },
		{ "11 12", "SHA384", "2.16.840.1.101.3.4.2.2" },
		{ "11 12", "SHA512", "2.16.840.1.101.3.4.2.3" },
		{ "11 12", "SHA512-224", "2.16.840.1.101.3.4.2.5" },
		{ "11 12", "SHA512-256", "2.16.840.1.101.3.4.2.6" },
		{ "11 12", "MD5", "1.2.840.113549.2.5" },
		{ "11 12", "RIPEMD160", "1.3.36.3.2.1" },
		{ "13", "MGF1", "1.2.840.113549.1.1.8" },
		{ "14", "SpecifiedParams", "1.2.840.113549.1.1.9" },
		{ "15", "HMAC/SHA1", "1.2.840.113549.2.7" },
		{ "15", "HMAC/SHA224", "1.2.840.113549.2.8" },
		{ "15", "HMAC/SHA256", "1.2.840.113549.2.9" },
		{ "15", "HMAC/SHA384", "1.2.840.113549.2.10" },
		{ "15", "HMAC/SHA512", "1.2.840.113549.2.11" },
		{ "15", "HMAC/SHA512-224", "1.2.840.113549.2.12" },
		{ "15", "HMAC/SHA512-256", "1.2.840.113549.2.13" },
		{ "15", "PBKDF2/SHA1/PKCS5V2", "1.2.840.113549.1.5.12" },
		{ "16", "P192", "1.2.840.10045.3.1.1" },
		{ "16", "P224", "1.3.132.0.33" },
		{ "16", "P256", "1.2.840.10045.3.1.7" },
		{ "16", "P384", "1.3.132.0.34" },
		{ "16", "P521", "1.3.132.0.35" },
		{ "16", "K163", "1.3.132.0.1" },
		{ "16", "B163", "1.3.132.0.15" },
		{ "16", "K233", "1.3.132.0.26" },
		{ "16", "B233", "1.3.132.0.27" },
		{ "16", "K283", "1.3.132.0.16" },
		{ "16", "B283", "1.3.132.0.17" },
		{ "16", "K409", "1.3.132.0.36" },
		{ "16", "B409", "1.3.132.0.37" },
		{ "16", "K571", "1.3.132.0.38" },
		{ "16", "B571", "1.3.132.0.39" },
		// no registered arc: a UUID-based OID (X.667)
		{ "100", "PKCS11Key", "2.25.42754414878579062721960152204618906077" },
	};

	/**
	 * Static initialisers run in text order, so TABLE is already set when this array is sized and
	 * filled.
	 */
	private static final byte[][] OIDS = new byte[TABLE.length][];

	static {
		for (int i = 0; i < TABLE.length; i++) {
			OIDS[i] = encode(TABLE[i][2]);
		}
	}

	private OIDList() {
	}

	/**
	 * @return the contents octets of the algorithm's OID in the class, or null if it has none
	 */
	public static byte[] getOID(String name, int algClass) {
		// The match ignores case and goes through key, so in class 9 "aes128/cbc/NoPadding" finds
		// the row "AES128/CBC/PKCS5Padding"; padding is not compared.
		for (int i = 0; i < TABLE.length; i++) {
			if (inClass(i, algClass) && key(TABLE[i][1], algClass).equalsIgnoreCase(key(name, algClass))) {
				// Returns a clone so that callers cannot change the shared encoding.
				return OIDS[i].clone();
			}
		}
		return null;
	}

	/** The name of the OID (contents octets) in the class (0: any class), or null. */
	static String getName(byte[] oid, int offset, int len, int algClass) {
		for (int i = 0; i < TABLE.length; i++) {
			// Comparing lengths first keeps regionEquals inside the caller's range and stops a
			// shorter OID from matching a longer one's prefix.
			if (inClass(i, algClass) && OIDS[i].length == len && regionEquals(OIDS[i], oid, offset)) {
				return TABLE[i][1];
			}
		}
		return null;
	}

	private static boolean inClass(int row, int algClass) {
		// Spaces pad the list so that a class matches only whole entries, so "1" does not match
		// inside "11" or "100".
		String classes = " " + TABLE[row][0] + " ";
		// Class 7 is the union of the stream, block and PBE cipher classes.
		if (algClass == 7) {
			return classes.contains(" 8 ") || classes.contains(" 9 ") || classes.contains(" 10 ");
		}
		// Class 0 accepts every row.
		return algClass == 0 || classes.contains(" " + algClass + " ");
	}

	/** Cipher names are compared on the algorithm (stream) or algorithm and mode (block) parts. */
	private static String key(String name, int algClass) {
		// Only classes 8 and 9 are trimmed; class 7 lookups compare the full name.
		if (algClass != 8 && algClass != 9) {
			return name;
		}
		int slash = name.indexOf('/');
		// A block cipher is cut at the second slash, so "DES/CBC/PKCS5Padding" becomes "DES/CBC".
		// A stream cipher keeps what precedes its first slash, and a name with no slash stays
		// whole.
		if (algClass == 9 && slash >= 0) {
			slash = name.indexOf('/', slash + 1);
		}
		return slash < 0 ? name : name.substring(0, slash);
	}

	/**
	 * Compares all of a against b from offset; the caller guarantees that b holds a.length bytes
	 * there.
	 */
	private static boolean regionEquals(byte[] a, byte[] b, int offset) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[offset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns dotted OID text into contents octets: each arc is written base 128, and every byte but
	 * the arc's last has the high bit set.
	 */
	private static byte[] encode(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starts at the second arc because the first two arcs share one value, 40 times the first
		// plus the second.
		for (int i = 1; i < arcs.length; i++) {
			BigInteger arc = new BigInteger(arcs[i]);
			if (i == 1) {
				// Example: "1.2.840" gives 42 (0x2A) for the first two arcs.
				arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
			}
			// The first shift is the highest multiple of 7 below the bit length. For 840 (10 bits)
			// it is 7, which writes 0x80|6 = 0x86. BigInteger lets an arc exceed a long.
			for (int shift = (arc.bitLength() - 1) / 7 * 7; shift > 0; shift -= 7) {
				out.write(0x80 | arc.shiftRight(shift).intValue() & 0x7F);
			}
			// The last group goes out without the continuation bit, so 840 ends with 0x48. An arc
			// of 0 has bit length 0, so the loop is skipped and one 0x00 is written.
			out.write(arc.intValue() & 0x7F);
		}
		return out.toByteArray();
	}
}
