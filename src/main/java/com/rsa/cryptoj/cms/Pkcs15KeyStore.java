/*
 * Implements a JCE KeyStore over a PKCS #15 token carried in a CMS ContentInfo. Loading decodes
 * the token; when it is wrapped in AuthenticatedData, loading first recovers the authentication
 * key from a password recipient and verifies the MAC. loadFromBytes walks the private-key and
 * certificate objects. It keeps keys as PrivateKeyEntry values, puts non-trusted certificates in a
 * lookup map and sets trusted ones aside. Chains are then linked onto the key entries, and trusted
 * certificates are added last. All entries live in one map guarded by the synchronized engine
 * methods, and storing rebuilds the token from that map, MAC-protected when a password is
 * supplied.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentInfoDecoder;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Decoder;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.InfoObjectFactory;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.PasswordRecipientInfo;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Pkcs15KeyStore extends KeyStoreSpi
{
	private final static ContentType pkcs15ContentType;
	private final static String addKeyError = "Error adding key to KeyStore ";
	private final static String decryptKeyError = "Could not decrypt key: ";
	private final static String decodeError = "Error decoding PKCS 15 input.";
	private final static int privateKeyTag = Asn1Codec.contextTag(0);
	private final static int certificateTag = Asn1Codec.contextTag(4);
	/**
	 * Shared by every instance; each generated alias takes the next value, giving "0", "1" and so
	 * on.
	 */
	private static int aliasCounter = 0;
	/**
	 * PBKDF2 iteration count used when storing with a password; the static block below sets it.
	 */
	static int iterationCount;
	private final static int defaultIterations = 10000;
	private final static String ITERATION_COUNT_PROPERTY =
			"com.rsa.cryptoj.jce.pkcs15.iterationcount";
		
	static
	{
		pkcs15ContentType = ContentType.getContentType("1.2.840.113549.1.15.3.1");

		// Uses the security property when it is set and parseable. For example, "20000" gives
		// 20000, while "abc" throws NumberFormatException and falls back to 10000.
		try
		{
			iterationCount =
					Security.getProperty(ITERATION_COUNT_PROPERTY) == null
							? defaultIterations
							: Integer.parseInt(Security
									.getProperty(ITERATION_COUNT_PROPERTY));
		}
		catch (Exception e)
		{
			iterationCount = defaultIterations;
		}
	}

	/**
	 * Keys are lower-cased aliases or generated numeric aliases, and values are either
	 * PrivateKeyEntry or CertificateCredential.
	 */
	private final Map<String, Object> entries = new HashMap<String, Object>();
	private final CryptoState store;
	private final List<DeviceType> sources;
		
	public Pkcs15KeyStore(CryptoState store, List<DeviceType> sources)
	{
		this.store = store;
		this.sources = sources;
	}
	
	@Override
	public synchronized Enumeration<String> engineAliases()
	{
		// Copies the map into a Hashtable, so the enumeration is a snapshot unaffected by later
		// changes.
		return new Hashtable<String, Object>(entries).keys();
	}

	@Override
	public synchronized boolean engineContainsAlias(String alias)
	{
		// Aliases are lower-cased before every lookup, so lookups ignore case; a null alias throws
		// NullPointerException.
		return entries.get(alias.toLowerCase()) != null;
	}

	@Override
	public synchronized void engineDeleteEntry(String alias) throws KeyStoreException
	{
		entries.remove(alias.toLowerCase());
	}

	@Override
	public synchronized Certificate engineGetCertificate(String alias)
	{
		Object entry = entries.get(alias.toLowerCase());
		if (entry == null)
			return null;
		else if (entry instanceof PrivateKeyEntry)
		{
			return ((PrivateKeyEntry)entry).getLeafCertificate();
		}
		else
			return ((CertificateCredential)entry).getCertificate();
	}

	@Override
	public synchronized String engineGetCertificateAlias(Certificate cert)
	{
		if (cert == null)
			return null;
		
		// Returns the first match in HashMap order, which is unspecified when two entries hold the
		// same certificate. The result is the alias the entry reports, not the map key.
		for(String key : entries.keySet())
		{
			CredentialBase entry = (CredentialBase) entries.get(key);
			Certificate entryCmp = null;
			if (entry instanceof PrivateKeyEntry)
				entryCmp = ((PrivateKeyEntry)entry).getLeafCertificate();
			else if (entry instanceof CertificateCredential)
				entryCmp = ((CertificateCredential)entry).getCertificate();

			if (cert.equals(entryCmp))
				return entry.getAlias();
		}
		return null;
	}

	@Override
	public synchronized Certificate[] engineGetCertificateChain(String alias)
	{
		Object entry = entries.get(alias.toLowerCase());
		// Only key entries have chains; certificate entries and unknown aliases give null.
		if (entry instanceof PrivateKeyEntry)
		{
			return ((PrivateKeyEntry)entry).getCertificateChain();
		}
		else
			return null;
	}

	@Override
	public synchronized Date engineGetCreationDate(String alias)
	{
		CredentialBase entry = (CredentialBase) entries.get(alias.toLowerCase());
		if (entry == null)
			return null;
		
		return entry.getCreationDate();
	}

	@Override
	public synchronized java.security.Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Object object = entries.get(alias.toLowerCase());
		if (object instanceof PrivateKeyEntry)
		{
			PrivateKeyEntry keyEntry = (PrivateKeyEntry) object;
			try
			{
				// The password is used to rebuild the stored key; decoding and key errors all
				// become UnrecoverableKeyException carrying the cause's message.
				return keyEntry.buildPrivateKey(password);
			}
			catch (IOException e)
			{
				throw new UnrecoverableKeyException(decryptKeyError + e.getMessage());
			}
			catch (InvalidKeyException e)
			{
				throw new UnrecoverableKeyException(decryptKeyError + e.getMessage());
			}
			catch (InvalidKeySpecException e)
			{
				throw new UnrecoverableKeyException(decryptKeyError + e.getMessage());
			}
		}
		else
			return null;
	}

	@Override
	public synchronized boolean engineIsCertificateEntry(String alias)
	{
		return entries.get(alias.toLowerCase()) instanceof CertificateCredential;
	}

	@Override
	public synchronized boolean engineIsKeyEntry(String alias)
	{
		return entries.get(alias.toLowerCase()) instanceof PrivateKeyEntry;
	}

	@Override
	public synchronized void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// A null stream returns without clearing the existing entries.
		if (stream == null)
			return;
		
		// Entries are cleared before decoding, so a failed load does not restore the previous
		// contents.
		entries.clear();
		
		Decoder decoder;
		try
		{
			decoder = new ContentInfoStreamDecoder(stream, null, store);
			
			// Unprotected PKCS #15 content loads only when no password is given; a password here
			// raises IOException.
			if (decoder.getContentType().equals(pkcs15ContentType))
			{
				if (password != null)
					throw new IOException(
							"Integrity-protection not present.");
				
				loadFromBytes(decoder.getContentBytes(), password);
				return;
			}				
			else if (decoder.getContentType().equals(ContentType.AUTHENTICATED_DATA))
			{
				if (password == null)
				{
					// If we have no password, we cannot check the integrity
					// of data
					IOException ex = new IOException();
					ex.initCause(new UnrecoverableKeyException("Could not load keystore: integrity check failed"));
					throw ex;
				}
				
				AuthenticatedDataDecoder adDecoder = (AuthenticatedDataDecoder)((ContentInfoDecoder)decoder).getContentDecoder();
				
				if (!adDecoder.getContentType().equals(pkcs15ContentType))
					throw new IOException(decodeError);
				
				// Only the first PasswordRecipientInfo is tried: a wrong password fails at once,
				// and the break ends the loop after success. With no such recipient, authKeySet
				// stays 0 and the check below fails.
				RecipientInfo[] recipientInfos = adDecoder.getRecipientInfos();
				int authKeySet = 0;
				
				
				for (int i = 0; i < recipientInfos.length; i++)
				{
					RecipientInfo recipientInfo = recipientInfos[i];
					if (!(recipientInfo instanceof PasswordRecipientInfo))
						continue;
					
					try
					{
						adDecoder.decryptAuthenticationKey(recipientInfo, new KeyContainer(password));
						authKeySet = 1;
						
					}
					catch(com.rsa.jsafe.cms.CMSException e)
					{
						IOException ex = new IOException();
						ex.initCause(new UnrecoverableKeyException("Could not load keystore: invalid password"));
						throw ex;
					}
					break;
				}
				
				byte[] bytes = adDecoder.getContentBytes();

				// The content is parsed only after the authentication key was set and the MAC
				// verifies; otherwise the load fails as an integrity error.
				if (authKeySet == 1 && adDecoder.verify())
				{
					loadFromBytes(bytes, password);
					return;
				}
				
				IOException ex = new IOException();
				ex.initCause(new UnrecoverableKeyException("Could not load keystore: integrity check failed"));
				throw ex;				
			}				
		}
		catch (CMSException e)
		{
			throw new IOException(decodeError + e.getMessage());
		}
		catch (Asn1Exception e)
		{
			throw new IOException(decodeError + e.getMessage());
		}
		// Any other outer content type reaches this point and is rejected.
		throw new IOException(decodeError);
	}
	
	private void loadFromBytes(byte[] bytes, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{		
		try
		{
			// Child 2 of the decoded token holds the object list. Each item's explicit tag says
			// whether it carries private keys (context 0) or certificates (context 4); other kinds
			// are skipped.
			DerValue info = Asn1Codec.decode("PKCS15Token", bytes).getChild(2);
			int numObjects = info.getChildCount();
						
			Map<Object, X509Certificate> certMap =
				new HashMap<Object, X509Certificate>();
			
			HashMap<String, CertificateCredential> trustedCerts = new HashMap<String, CertificateCredential>();
			
			for(int i = 0; i < numObjects; ++i)
			{
				DerValue child = info.getChild(i);
				int tag = child.getType().getExplicitTag();
				
				if (tag != privateKeyTag && tag != certificateTag)
					continue;
												
				// An implicit context tag 0 means the objects are held directly. Context tag 2
				// means they are enveloped and must first be decrypted with the password, and a
				// null result skips the item.
				if (child.getType().getImplicitTag() == Asn1Codec.contextTag(0))
				{
					loadObjects(password, certMap, trustedCerts, child, tag);
				}					
				else if (child.getType().getImplicitTag() == Asn1Codec.contextTag(2))
				{
					byte[] data = EnvelopedDataReader.decryptEnvelope(password, store, child);
					if (data != null)
						loadObjects(password, certMap, trustedCerts, (Asn1Extensions) Asn1Codec.decode("ObjectTypeSequence", data), tag);
				}				
			}
			
			// Linking runs only after every item is read, because certMap fills as certificates
			// load. Trusted certificates go in last, so an alias clash with a key entry gives the
			// certificate a new alias rather than replacing the key.
			linkCertificateChains(certMap);
			addTrustedCertificates(trustedCerts);
		}
		catch(Asn1Exception e)
		{
			throw new IOException(decodeError + e.getMessage());
		}
	}
	
	private DerValue findObjectSequence(OctetStringValue oid, Asn1Type type)
	{		
		// Tries the sequence type with its universal tag replaced by context tag 0, then with an
		// explicit context tag 0. If both decodings fail, the second Asn1Exception propagates.
		Asn1Type uncompressed = type.withUniversalTag(Asn1Codec.contextTag(0));
	
		try
		{
			return Asn1Codec.decodeAs(uncompressed, oid.getEncoded());
		}
		catch(Asn1Exception e)
		{
			Asn1Type explicit = type.withExplicitTag(Asn1Codec.contextTag(0));
			return Asn1Codec.decodeAs(explicit, oid.getEncoded());
		}
	}
	
	private void loadObjects(char[] password, Map certMap,
			Map<String, CertificateCredential> trustedCerts, DerValue values, int tag)
			throws NoSuchAlgorithmException, IOException, CertificateException
	{		
		// If the sequence is still encoded, decode it first.
		if (values instanceof OctetStringValue)
		{
			OctetStringValue oid = (OctetStringValue) values;
			if (tag == privateKeyTag)
				values = findObjectSequence(oid, Asn1Schema.registry.getType("PrivateKeyTypeSequence"));
			else if (tag == certificateTag)
				values = findObjectSequence(oid, Asn1Schema.registry.getType("CertificateTypeSequence"));
		}
		
		int numValues = values.getChildCount();
		
		for (int key_i = 0; key_i < numValues; key_i++)
		{
			DerValue nextKey = values.getChild(key_i);
			
			// If the object is still encoded, decode the PKCS15Object
			// sequence.
			if (nextKey instanceof OctetStringValue)
			{
				OctetStringValue oid = (OctetStringValue) nextKey;
				nextKey = Asn1Codec.decode("PKCS15Object", oid.getEncoded());
			}
			
			String alias = null;
			
			// The alias comes from the first field of the object's first child, lower-cased to
			// match map keys; when that field is absent, a numeric alias is generated.
			DerValue realAlias = nextKey.getChild(0);
			realAlias = realAlias.getChild(0);
			if (realAlias == null)
				alias = nextAlias();
			else
				alias = realAlias.toString().toLowerCase();

			
			// Extract the encoded attributes and the object value
			OctetStringValue aidEncoded = (OctetStringValue) nextKey.getChild(1);			
			OctetStringValue objectValue = (OctetStringValue) nextKey.getChild(3);			
			
			if (tag == privateKeyTag)
				loadPrivateKey(nextKey, alias, aidEncoded, objectValue, password);
			else if (tag == certificateTag)
				loadCertificate(alias, aidEncoded, objectValue, certMap, trustedCerts, password);
		}
	}
	

	private String nextAlias()
	{
		return String.valueOf(aliasCounter++);
	}

	private void addTrustedCertificates(Map<String, CertificateCredential> trustedCerts)
	{
		Collection<CertificateCredential> values = trustedCerts.values();
		
		for (CertificateCredential credential : values)
		{
			if (entries.containsKey(credential.getAlias()))
				// If we already have a certificate with this alias, we want
				// to make sure that the certificate is still added, so
				// we generate a different alias.
				entries.put(nextAlias(), credential);
			else
				entries.put(credential.getAlias(), credential);
		}
	}

	private void linkCertificateChains(Map certMap)
	{
		// For each key entry, the certificate stored under the hex form of its key identifier
		// starts the chain, and each next link is looked up by issuer name. For example, leaf,
		// intermediate and a self-issued root add three certificates. The walk stops at a
		// self-issued certificate or when the issuer is not in the map.
		Iterator elements = entries.values().iterator();
		
		while (elements.hasNext())
		{
			Object object = elements.next();
			if (!(object instanceof PrivateKeyEntry))
				continue;
		
			PrivateKeyEntry entry = (PrivateKeyEntry) object;
			byte[] keyId = entry.getKeyIdentifier();
			
			X509Certificate cert = (X509Certificate)
				certMap.get(ByteArrays.toHex(keyId));

			while(cert != null)
			{
				entry.addCertificate(cert);
				
				if (cert.getIssuerX500Principal().equals(
						cert.getSubjectX500Principal()))
					break;

				cert = (X509Certificate)
					certMap.get(cert.getIssuerX500Principal());
			}
		}
	}

	private void loadCertificate(String alias, OctetStringValue id, OctetStringValue objectValue,
			Map certMap, Map<String, CertificateCredential> trustedCerts, char[] password)
			throws CertificateException, NoSuchAlgorithmException, IOException
	{				
		DerValue commonAttrs = Asn1Codec.decode("CommonCertificateAttributes", id.getEncoded());
				
		// Retrieve data we will need to put the certificate in the keystore.
		byte[] keyId = ((Asn1Digest) commonAttrs.getChild(0)).getOctets();
		// The trusted flag is implicitTrust, context tag 3; an absent flag means false.
		BooleanValue booleanWrapper = (BooleanValue) commonAttrs.getNamedElement("implicitTrust");
		boolean value = booleanWrapper == null ? false : booleanWrapper.booleanValue();
								
		// Retrieve the actual certificate
		X509Certificate cert = readCertificate(objectValue, password);
		
		if (cert == null)
			return;
		
		// Trusted certificates become standalone entries, and a later one with the same alias
		// replaces the earlier one. Others serve only as chain links, stored under both the hex
		// key identifier and the subject name, so leaf lookup and issuer lookup share one map.
		if (value)
		{
			CertificateCredential newCert = new CertificateCredential(cert, alias, store, sources);
			trustedCerts.put(alias.toLowerCase(), newCert);
		}
		else
		{
			certMap.put(ByteArrays.toHex(keyId), cert);
			certMap.put(cert.getSubjectX500Principal(), cert);
		}
	}
	
	private void loadPrivateKey(DerValue type, String alias, OctetStringValue id, DerValue keyValue, char[] password)
			throws NoSuchAlgorithmException, IOException
	{
		// The IMPLICIT tag determines the type of the key
		int keyTag = type.getType().getImplicitTag();
		
		String keyAlgorithm = keyAlgorithmName(keyTag);
		
		// Extract the keyIdentifier from the CommonKeyAttributes.
		DerValue seq = Asn1Codec.decode("CommonKeyAttributes", id.getEncoded());
		// This identifier, in hex, is what linkCertificateChains uses to find the entry's leaf
		// certificate.
		byte[] keyId = ((Asn1Digest) seq.getChild(0)).getOctets();

		// The algorithm's PrivateKeyEncoder rebuilds the stored key value from the loaded value
		// and the password before the entry is created.
		DerValue privKeyValue = PrivateKeyEncoder.forAlgorithm(keyAlgorithm).reEncrypt(keyValue, password, store);
		
		// Construct the PrivateKeyEntry.
		PrivateKeyEntry entry = new PrivateKeyEntry(keyAlgorithm, alias, null, privKeyValue, keyId, store, sources);
		
		// The chain starts as null and is filled by linkCertificateChains; an entry already under
		// this alias is replaced.
		entries.put(alias, entry);
	}
	
	private static String keyAlgorithmName(int tag) throws NoSuchAlgorithmException
	{
		// The tag number selects the name: 16 yields RSA, while 3 or any other unlisted number
		// raises NoSuchAlgorithmException.
		switch (Asn1Codec.tagNumber(tag))
		{
			case 1:
				return "DH";
			case 2:
				return "DSA";
			case 16:
				return "RSA";
			case 0:
				return "EC";
			default:
				throw new NoSuchAlgorithmException("Key type not supported");
		}		
	}
	
	private X509Certificate readCertificate(OctetStringValue objectValue,
			char[] password) throws CertificateException, IOException
	{
		// Explicit context tag 0 selects the plain loader and implicit context tag 2 the encrypted
		// loader, and both are given the password. Any other form returns null, which
		// loadCertificate treats as nothing to add.
		DerValue certType = Asn1Codec.decode(
				"X509CertificateAttributes", objectValue.getEncoded()).getChild(0);

		if (certType.getType().getExplicitTag() == Asn1Codec.contextTag(0))
		{
			return CertificateLoader.plainLoader.loadCertificate(certType, password, store, sources);
		}
		else if (certType.getType().getImplicitTag() == Asn1Codec.contextTag(2))
		{
			return CertificateLoader.encryptedLoader.loadCertificate(certType, password, store, sources);
		}
		return null;
	}

	@Override
	public synchronized void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException
	{			
		// A key entry cannot be replaced by a certificate, but an existing certificate entry can;
		// only X.509 certificates are accepted.
		Object old = entries.get(alias.toLowerCase());
		if (old != null && !(old instanceof CertificateCredential))
			throw new KeyStoreException("Can not override an entry which is not a trusted certificate entry.");

		if (!(cert instanceof X509Certificate))
			throw new KeyStoreException("Unsupported certificate class. Expected java.security.cert.X509Certificate");

		try
		{
			CertificateCredential credential = new CertificateCredential((X509Certificate) cert, alias, store, sources);
			entries.put(alias.toLowerCase(), credential);
		}
		catch (CertificateEncodingException e)
		{
			throw new KeyStoreException("Unable to encode certificate", e);
		}
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] certs)
			throws KeyStoreException
	{
		// Pre-encoded keys are refused in every case.
		throw new KeyStoreException(addKeyError + " Operation not supported");
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, java.security.Key key, char[] pwd, Certificate[] certs)
			throws KeyStoreException
	{			
		// An alias, a private key, a chain and a non-empty password are all required; the password
		// is handed to PrivateKeyEncoder.encryptKey.
		if (alias == null)
			throw new KeyStoreException("Alias must be present");
		
		if (!(key instanceof PrivateKey))
			throw new KeyStoreException("Only PrivateKey storage is supported.");

		if (certs == null)
			throw new KeyStoreException("Certificate chain is required");
	
		if (pwd == null || pwd.length == 0)
			throw new KeyStoreException("Password must be non-null and must not be of length 0.");
	
		try
		{
			DerValue encodedKey =
				PrivateKeyEncoder.forAlgorithm(key.getAlgorithm()).encryptKey(key, pwd, store);
				
			// No key identifier is set for entries added here, and any exception while encoding is
			// reported as KeyStoreException with its message.
			PrivateKeyEntry entry = new PrivateKeyEntry(key.getAlgorithm(), alias, certs,
					encodedKey, null, store, sources);
			entries.put(alias.toLowerCase(), entry);
		}
		catch (Exception e)
		{
			throw new KeyStoreException(addKeyError + e.getMessage());
		}		
	}

	@Override
	public synchronized int engineSize()
	{
		return entries.size();
	}

	@Override
	public synchronized void engineStore(OutputStream stream, char[] password)	throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// The token is version 0, with an empty second field and the object lists from
		// buildTokenContent.
		Integer version = 0;
		DerValue tokenContent = Asn1Codec.build("PKCS15Token", new Object[] { version, null, buildTokenContent() });
		byte[] data;
		
		// With a password, the token is wrapped as AuthenticatedData. A password recipient derives
		// the key with PBKDF2 over SHA-256 using iterationCount rounds, and the content is
		// authenticated with HMAC-SHA256.
		if (password != null)
		{
			Encoder encoder = new ContentInfoStreamEncoder(stream, null, store);
			OutputStream out = null;
			OutputStream os = null;
			try
			{		
				out = encoder.getContentOutputStream(ContentType.AUTHENTICATED_DATA);
				
				PasswordRecipientInfo pwdRecipInfo = InfoObjectFactory.
						newPasswordRecipientInfo(password, "PBKDF2WithSHA256", iterationCount);
				
				AuthenticatedDataParameters ap = (AuthenticatedDataParameters) ParameterFactory.newAuthenticatedDataParameters(
						new RecipientInfo[] {pwdRecipInfo}, "HmacSHA256");
		
				MacAuthenticatedDataEncoder adEncoder = new MacAuthenticatedDataEncoder(out, null, ap, store);
		
				os = adEncoder.getContentOutputStream(pkcs15ContentType);
		
				os.write(Asn1Codec.encode(tokenContent));
				// The inner stream is closed first, then the outer one, inside the try. The finally
				// block closes them again after any failure and ignores errors on close.
				os.close();
				out.close();
				// Setting out to null stops the finally block from closing the outer stream again
				// after success.
				out = null;
			}
			finally
			{
				if (out != null)
					try { out.close();} catch (Exception ex) {}
				if (os != null)
					try { os.close(); } catch (Exception ex) {}
			}
		}
		else
		{
			// Without a password, the output is a ContentInfo with the PKCS #15 content type
			// around the token child selected by context tag index 0.
			DerValue developerId = tokenContent.getChildByTagIndex(Asn1Codec.contextTag(0));
			
			DerValue blob = Asn1Codec.build("ContentInfo",
					new Object[]
					{
						pkcs15ContentType.getIdentifier(), 
						developerId,
					});
			
			data = Asn1Codec.encode(blob);
			
			stream.write(data);
		}
	}

	private List<DerValue> buildTokenContent() throws CertificateEncodingException, UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// Each key entry contributes its PKCS #15 object plus its chain's certificate objects;
		// each certificate entry contributes its attributes.
		List<Object> keys = new ArrayList<Object>();
		List<Object> certs = new ArrayList<Object>();

		Iterator elements = entries.keySet().iterator();
		
		while (elements.hasNext())
		{
			Object object = entries.get(elements.next());
			if (object instanceof PrivateKeyEntry)
			{
				PrivateKeyEntry keyEntry = (PrivateKeyEntry) object;
				keys.add(keyEntry.getPkcs15Object());
				List<?> entryCerts = keyEntry.getCertificateObjects();
				if (entryCerts != null)
					certs.addAll(entryCerts);
			}
			else if (object instanceof CertificateCredential)
			{
				certs.add(((CertificateCredential) object).getAttributes());
			}
		}
		
		// The built sequences are unwrapped through their context-tagged children to get the key
		// list (context 0) and the certificate list (context 4), the same tags loadFromBytes sorts
		// on.
		DerValue keyObjects =
			Asn1Codec.build("PrivateKeyTypeSequence", keys).getChildByTag(
					Asn1Codec.contextTag(0)).getChildByTagIndex(Asn1Codec.contextTag(0));
		
		
		DerValue certObjects =
			Asn1Codec.build("CertificateTypeSequence", certs).getChildByTag(Asn1Codec.contextTag(0)).
				getChildByTagIndex(Asn1Codec.contextTag(4));
		
		List<DerValue> content = new ArrayList<DerValue>();
		content.add(keyObjects);
		content.add(certObjects);
		return content;	
	}	
}
