/*
 * Holds one password-protected key entry: its alias, key bytes, an optional certificate chain, a
 * creation date kept as an encoded attribute, and one of two sets of password-based encryption
 * parameters. The date and the attribute stay in step: setDate writes the date as "Time " plus
 * milliseconds in UTF-8, and parseDate reads that form back, using the current time when the form
 * doesn't match. Parameters come either from load, which reads an AlgorithmIdentifier, or from
 * initialize. Setting one kind of parameters clears the other, and getParams returns whichever is
 * set.
 */
package com.rsa.cryptoj.cms;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.Date;

class PbeKeyEntry implements PbeKeyInfo
{
	/**
	 * Marks attribute bytes that carry a creation time; parseDate strips it and reads the rest as
	 * epoch milliseconds.
	 */
	private static final String timePrefix = "Time ";

	private Oid algorithm;
	private byte[] keyData;
	private final String name;
	private Pbkdf2KeyParams pbeParams;
	private Pkcs12KeyParams pkcs12Params;
	private Certificate[] certificates;
	private EncodedAttribute attributes;
	private Date date;

	PbeKeyEntry(String name, byte[] keyData, byte[] attributes)
	{
		this(name, keyData, attributes, null);
	}
	
	private PbeKeyEntry(String name, byte[] keyData, Certificate[] certificates)
	{
		this.name = name;
		this.keyData = keyData;
		if(certificates != null)
		{
			// The clone means later changes to the caller's array don't alter this entry's chain.
			this.certificates = certificates.clone();
		}
	}

	PbeKeyEntry(String name, byte[] keyData, byte[] attributes, Certificate[] certificates)
	{
		this(name, keyData, certificates);
		parseDate(attributes);
	}

	PbeKeyEntry(String name, byte[] keyData, Date date, Certificate[] certificates) throws UnsupportedEncodingException
	{
		this(name, keyData, certificates);
		setDate(date);
	}

	public Date getCreationDate() 
	{
		return (Date) this.date.clone();
	}

	private void setDate(Date date) throws UnsupportedEncodingException 
	{
		this.date = date;
		// For example, a date 1000 ms after the epoch becomes the text "Time 1000".
		String prefixedDate = timePrefix + this.date.getTime();
		byte[] utf8Attributes = prefixedDate.getBytes("UTF8");
		attributes = new EncodedAttribute(utf8Attributes);
	}

	private void parseDate(byte[] utf8Attributes) 
	{
		// A null array leaves no attributes and no date.
		if (utf8Attributes == null)
		{
			attributes = null;
			return;
		} 

		try
		{
			String decodedString = new String(utf8Attributes, "UTF8");
			// Example: "Time 1000" gives a date 1000 ms after the epoch; other text, or a suffix
			// that isn't a whole number, dates the entry now.
			if (decodedString.startsWith(timePrefix)) 
			{
				String timeString = decodedString.substring(timePrefix.length());
				this.date = new Date(Long.parseLong(timeString));
			} 
			else
			{
				this.date = new Date();
			}
		} 
		catch (NumberFormatException | UnsupportedEncodingException e) 
		{
			this.date = new Date();
		}
		// The bytes are kept as given whatever the date outcome, so getKeyId returns them
		// unchanged.
		attributes = new EncodedAttribute(utf8Attributes);
	}

	public String getAlias() 
	{
		return name;
	}

	Certificate getCertificate() 
	{
		// Returns null when there is no chain or the chain is empty, otherwise the first element.
		return certificates != null && certificates.length != 0 ? certificates[0] : null;
	}

	Certificate[] getCertificates() 
	{
		return certificates == null ? null : certificates.clone();
	}

	/**
	 * Reads the PBE parameters that belong to the key's algorithm.
	 */
	void load(AlgorithmIdentifier aid) throws Asn1Exception
	{
		algorithm = aid.getOid();
		byte[] params = aid.getParameterBytes();
		if (params == null) 
		{
			throw new Asn1Exception("Input key does not contain PBE parameters.");
		}
		// The pbes2 OID takes the raw parameter bytes; every other OID is decoded as
		// pkcs-12PbeParams.
		if (algorithm.equals(Oid.pbes2)) 
		{
			loadPkcs12(params);
		} 
		else 
		{
			loadPbkdf2(params);
		}
	}

	public void setPbkdf2Params(Pbkdf2KeyParams pbeParams) 
	{
		this.pbeParams = pbeParams;
		// Clearing the other kind leaves at most one set, which getParams relies on.
		this.pkcs12Params = null;
	}

	public void setPkcs12Params(Pkcs12KeyParams pkcs12Params) 
	{
		this.pbeParams = null;
		this.pkcs12Params = pkcs12Params;
	}

	private void loadPbkdf2(byte[] params) 
	{
		DerValue pbkdf2Params = Asn1Codec.decode("pkcs-12PbeParams", params, 0);
		this.setPbkdf2Params(new Pbkdf2KeyParams(pbkdf2Params));
	}	

	private void loadPkcs12(byte[] params) 
	{
		setPkcs12Params(new Pkcs12KeyParams(params));
	}

	/**
	 * This only initializes either pkcs12 or pbkdf2:
	 * pkcs12 given iv non null, pbkdf2 otherwise
	 */
	void initialize(Oid algorithm, byte[] salt, int iterations, byte[] iv) 
	{
		this.algorithm = algorithm;
		// A non-null iv picks the pkcs12 parameters; salt and iterations go to whichever kind is
		// built.
		if (iv != null) 
		{
			setPkcs12Params(new Pkcs12KeyParams(salt, iterations, iv));
		} 
		else 
		{
			setPbkdf2Params(new Pbkdf2KeyParams(salt, iterations));
		}
	}

	void addCertificate(Certificate certificate) 
	{
		if (certificates == null) 
		{
			certificates = new Certificate[0];
		}
		// Grows the array by one and appends, so the chain keeps the order certificates were
		// added.
		Certificate[] tmpCertificate = new Certificate[certificates.length+1];
		System.arraycopy(certificates, 0, tmpCertificate, 0, certificates.length);
		tmpCertificate[certificates.length] = certificate;
		certificates = tmpCertificate;
	}

	public EncodedAttribute getKeyId() 
	{
		return attributes;
	}
	
	public void setKeyData(byte[] keyData)
	{
		this.keyData = keyData;
	}
	
	byte[] getKeyData()
	{
		return keyData;
	}
	
	PbeParameters getParams()
	{
		// Returns null if neither kind of parameters has been set.
		return (pkcs12Params != null) ? pkcs12Params : pbeParams;
	}
	
	Oid getAlgorithm()
	{
		return algorithm;
	}

}
