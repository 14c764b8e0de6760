/*
 * Holds a salt and an iteration count for password-based key derivation, read from a decoded DER
 * value or given directly. encodeParams builds the matching AlgorithmIdentifier from a salt and
 * count.
 */
package com.rsa.cryptoj.cms;

final class Pbkdf2KeyParams implements PbeParameters
{
	private final byte[] salt;
	private final int iterations;

	Pbkdf2KeyParams(DerValue si) 
	{
		this(si, "iterations");
	}

	/**
	 * The field that holds the count is named by the caller, while the salt field is always named
	 * "salt".
	 */
	Pbkdf2KeyParams(DerValue si, String iterationName) 
	{
		this.salt = ((Asn1Digest) si.getNamedElement("salt")).getBytes();
		this.iterations = ((IntegerValue) si.getNamedElement(iterationName)).toInt();
	}

	Pbkdf2KeyParams(byte[] salt, int iterations) 
	{
		this.salt = salt;
		this.iterations = iterations;
	}

	public byte[] getSalt() 
	{
		return this.salt;
	}

	public int getIterationCount() 
	{
		return this.iterations;
	}

	/**
	 * These parameters carry no IV, so this always returns null.
	 */
	public byte[] getIv() 
	{
		return null;
	}
	
	public static DerValue encodeParams(byte[] salt, int iterations)
	{
		// Nests the salt and count as pkcs-12PbeParams inside an AlgorithmIdentifier tagged with
		// the pkcs12Des3Sha1 OID.
		return Asn1Codec.create("AlgorithmIdentifier", 
				new Object[]{Oid.pkcs12Des3Sha1.getValue(),
				Asn1Codec.create("pkcs-12PbeParams", new Object[] { salt, iterations })});
	}

	public String getPrf() {
		return "PBKDF2WithSHA1";
	}
}
