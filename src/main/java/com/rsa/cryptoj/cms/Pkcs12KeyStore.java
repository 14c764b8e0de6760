/*
 * Implements a Java KeyStoreSpi that keeps private-key and trusted-certificate entries in an
 * in-memory map keyed by lower-cased alias, and reads and writes them as a PKCS #12 PFX structure.
 * Loading decodes the PFX and walks each ContentInfo of the AuthenticatedSafe, decrypting
 * encrypted ones with the password. Bags become key entries or certificate candidates,
 * certificates are linked into chains by local key id and issuer name, and then the integrity MAC
 * is checked over the decoded AuthenticatedSafe. Storing splits entries into key bags and
 * certificate bags, re-encrypts keys whose protection differs from the configured PBE format,
 * encrypts the certificate safe and optionally appends a MAC. The PBE format, PBES2 or PKCS #12
 * triple-DES, is read from FipsConfig on each use, and keys stay encrypted in the map until
 * engineGetKey or a store re-encryption decrypts them.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyStore implementation backed by the PKCS #12 (PFX) format.
 */
public class Pkcs12KeyStore extends KeyStoreSpi
{
    /**
     * Maps the lower-cased alias to a PbeKeyEntry or a CertificateEntry; several methods cast its
     * values to PbeKeyInfo, so every value must be of that type. Each entry also keeps the alias
     * in its original case for output.
     */
    private final Map entries = new HashMap();
    /**
     * Passed to every AlgorithmFactory lookup and to SecureRandomHolder, so all ciphers, MACs, key
     * factories and random bytes come from this state.
     */
    private final CryptoState provider;
    /**
     * Handed along with the provider state on every algorithm lookup and to the certificate
     * factory.
     */
    private final List<DeviceType> providers;
    /**
     * Parses the DER bytes of X.509 certificate bags while loading.
     */
    private final X509CertificateFactory certificateFactory;
    /**
     * Last date handed out by nextTimestamp; null until the first key entry is created.
     */
    private Date lastTimestamp;
    private long timestampCounter = 1;

    /**
     * Static, so the numeric aliases made by aliasOrDefault keep counting across loads and across
     * every instance of the class.
     */
    private static int aliasCounter;

    private static final String DECRYPT_DATA_ERROR_MESSAGE = "Could not decrypt data.";
    /**
     * Same value as Cipher.ENCRYPT_MODE; used as the mode argument when encrypting keys and the
     * certificate safe.
     */
    private static final int ENCRYPT_MODE = 1;
    private static final String DECRYPT_KEY_ERROR_PREFIX = "Could not decrypt key: ";
    private static final String ADD_KEY_ERROR_PREFIX = "Error adding key to KeyStore ";
    /**
     * Name of the secret key factory that turns a bare password into a PKCS #12 PBE key; salt and
     * iterations are supplied later through PBEParameterSpec.
     */
    private static final String PBE_ALGORITHM = "PKCS12PBE";
    /**
     * Concatenated with a digest name to form the MAC name, for example "HmacPKCS12PBE" plus
     * "SHA1" gives "HmacPKCS12PBESHA1".
     */
    private static final String MAC_ALGORITHM_PREFIX = "HmacPKCS12PBE";
    private static final String DIGEST_ALGORITHM = "SHA1";
    private static final int PFX_VERSION = 3;
    private static final String PKCS12_DECODE_ERROR_MESSAGE = "Error decoding PKCS 12 input.";
    private static final String PASSWORD_REQUIRED_MESSAGE = "Password required.";
    private static final String PUBLIC_KEY_UNSUPPORTED_MESSAGE = "Key store does not support public-key protection of data.";
    private static final String INVALID_PASSWORD_MESSAGE = "Invalid password.";
    private static final String CERT_DATA = "Data";
    /**
     * Length of the random IV made for PBES2 encryption; 8 bytes matches the triple-DES block size
     * used by encryptPbes2.
     */
    private static final int SALT_SIZE = 8;
    /**
     * Length of every random salt this class writes, for key encryption, certificate-safe
     * encryption and the MAC alike.
     */
    private static final int DIGEST_SIZE = 20;

    /**
     * Iteration count written for every key, certificate safe and MAC produced here; loading
     * instead reads the count stored in the file.
     */
    private static final int ITERATION_COUNT = 1024;

    /**
     * Digest algorithm identifier written into MacData; it must agree with DIGEST_ALGORITHM used
     * to compute the MAC.
     */
    private static final Oid DEFAULT_PROTECTION = Oid.sha1Alg;

    /**
     * Starts empty; entries appear only through engineLoad or the engineSet methods.
     */
    public Pkcs12KeyStore(CryptoState state, List<DeviceType> deviceList)
    {
        this.provider = state;
        this.providers = deviceList;
        this.certificateFactory = new X509CertificateFactory(state, deviceList);
    }

    public synchronized Enumeration engineAliases()
    {
        // Copying into a Hashtable gives an enumeration over a snapshot, so later changes to the
        // map do not affect it; the keys are the lower-cased aliases.
        Hashtable<Object, Object> cert = new Hashtable<Object, Object>(entries);

        return cert.keys();
    }

    /**
     * Every lookup lower-cases the alias, so aliases differing only in case name the same entry; a
     * null alias throws NullPointerException.
     */
    public synchronized boolean engineContainsAlias(String alias)
    {
        return entries.get(alias.toLowerCase()) != null;
    }

    public synchronized void engineDeleteEntry(String alias) throws KeyStoreException
    {
        entries.remove(alias.toLowerCase());
    }

    /**
     * Returns null for an unknown alias; for a key entry it returns whatever
     * PbeKeyEntry.getCertificate gives, otherwise the trusted certificate.
     */
    public synchronized Certificate engineGetCertificate(String alias)
    {
        Object entry = entries.get(alias.toLowerCase());

        if (entry == null)
        {
            return null;
        }
        if (entry instanceof PbeKeyEntry)
        {
            return ((PbeKeyEntry)entry).getCertificate();
        }

        return ((CertificateEntry)entry).getCertificate();
    }

    /**
     * Linear scan with Certificate.equals; the first match in HashMap iteration order wins, and
     * the alias returned is the one kept in the entry, not the lower-cased map key.
     */
    public synchronized String engineGetCertificateAlias(Certificate cid)
    {
        if (cid == null)
        {
            return null;
        }

        Iterator iterator = entries.keySet().iterator();

        while (iterator.hasNext())
        {
            String alias = (String)iterator.next();
            PbeKeyInfo entry = (PbeKeyInfo)entries.get(alias);
            Certificate newCert = null;

            if (entry instanceof PbeKeyEntry)
            {
                newCert = ((PbeKeyEntry)entry).getCertificate();
            }
            else if (entry instanceof CertificateEntry)
            {
                newCert = ((CertificateEntry)entry).getCertificate();
            }

            if (cid.equals(newCert))
            {
                return entry.getAlias();
            }
        }

        return null;
    }

    /**
     * Only key entries carry a chain; trusted certificate entries and unknown aliases yield null.
     */
    public synchronized Certificate[] engineGetCertificateChain(String alias)
    {
        Object entry = entries.get(alias.toLowerCase());

        if (entry instanceof PbeKeyEntry)
        {
            return ((PbeKeyEntry)entry).getCertificates();
        }

        return null;
    }

    /**
     * Key entries get their date from nextTimestamp when set through engineSetKeyEntry.
     */
    public synchronized Date engineGetCreationDate(String alias)
    {
        PbeKeyInfo entry = (PbeKeyInfo)entries.get(alias.toLowerCase());

        if (entry == null)
        {
            return null;
        }

        return entry.getCreationDate();
    }

    /**
     * Returns null when the alias is unknown or names a certificate entry. The key is decrypted
     * with apw by the path that matches the algorithm stored in the entry, the plaintext is parsed
     * as PKCS #8 PrivateKeyInfo to learn the key algorithm, and a KeyFactory for that algorithm
     * rebuilds the PrivateKey.
     */
    public synchronized Key engineGetKey(String alias, char[] apw)
      throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        PbeKeyInfo entry = (PbeKeyInfo)entries.get(alias.toLowerCase());

        if (!(entry instanceof PbeKeyEntry))
        {
            return null;
        }

        PbeKeyEntry keyEntry = (PbeKeyEntry)entry;
        byte[] key;

        try
        {
            // PBES2 entries carry PRF, cipher name, salt, iterations, IV and key length; any other
            // algorithm is treated as PKCS #12 PBE with the algorithm OID string used as the
            // cipher name.
            if (keyEntry.getAlgorithm().equals(Oid.pbes2))
            {
                Pkcs12KeyParams params = (Pkcs12KeyParams)keyEntry.getParams();

                key = decryptWithParams(params.getPrf(),
                                                              params
                                                                .getCipherName(),
                                                              params.getSalt(),
                                                              params
                                                                .getIterationCount(),
                                                              apw,
                                                              keyEntry
                                                                .getKeyData(),
                                                              params.getIv(),
                                                              params
                                                                .getKeyLength());
            }
            else
            {
                key = decryptPbe(PBE_ALGORITHM,
                                                           keyEntry
                                                             .getAlgorithm()
                                                             .toString(),
                                                           keyEntry
                                                             .getParams()
                                                             .getSalt(),
                                                           keyEntry
                                                             .getParams()
                                                             .getIterationCount(),
                                                           apw,
                                                           keyEntry.getKeyData());
            }

            // A null name means the PrivateKeyInfo named an algorithm that AlgorithmIdentifier
            // could not map to a name.
            String keyAlgorithm = getKeyAlgorithm(key);

            if (keyAlgorithm == null)
            {
                throw new UnrecoverableKeyException(
                  "Unsupported key.");
            }

            // The PKCS8EncodedKeySpec receives the decrypted bytes directly.
            return AlgorithmFactory.getKeyFactory(keyAlgorithm,
                                                  provider,
                                                  providers,
                                                  null)
                     .engineGeneratePrivate(new PKCS8EncodedKeySpec(key));
        }
        catch (IOException e)
        {
            // Decryption failures arrive as IOException, for example "Could not decrypt data."
            // after a bad-padding error from a wrong password, and are reported with that message
            // appended.
            throw new UnrecoverableKeyException(
              DECRYPT_KEY_ERROR_PREFIX
              + e.getMessage());
        }
        catch (InvalidKeySpecException e)
        {
            throw new UnrecoverableKeyException(
              DECRYPT_KEY_ERROR_PREFIX
              + e.getMessage());
        }
    }

    public synchronized boolean engineIsCertificateEntry(String alias)
    {
        Object entry = entries.get(alias.toLowerCase());

        return (entry instanceof CertificateEntry);
    }

    public synchronized boolean engineIsKeyEntry(String alias)
    {
        Object entry = entries.get(alias.toLowerCase());

        return (entry instanceof PbeKeyEntry);
    }

    /**
     * Replaces an existing trusted certificate entry but refuses to overwrite a key entry, and
     * accepts only X509Certificate instances.
     */
    public synchronized void engineSetCertificateEntry(String alias,
                                                       Certificate cid)
      throws KeyStoreException
    {
        Object obj = entries.get(alias.toLowerCase());

        if ((obj != null) && (!(obj instanceof CertificateEntry)))
        {
            throw new KeyStoreException("Cannot override an entry which is not a trusted certificate entry.");
        }
        if (! (cid instanceof X509Certificate))
        {
            throw new KeyStoreException("Unsupported certificate class. "
                        + "Expected java.security.cert.X509Certificate");
        }
        // Trusted certificates carry no local key id, so on output they get only a friendly-name
        // attribute.
        CertificateEntry ce = new CertificateEntry((X509Certificate)cid, alias, null);

        entries.put(alias.toLowerCase(), ce);
    }

    /**
     * Takes a key that is already a DER EncryptedPrivateKeyInfo; the ciphertext is stored as given
     * and no password is involved, so the caller's protection is kept until store re-encrypts it.
     */
    public synchronized void engineSetKeyEntry(String alias,
                                               byte[] key,
                                               Certificate[] chain)
      throws KeyStoreException
    {
        try
        {
            DerValue keyInfo = Asn1Codec.decode("EncryptedPrivateKeyInfo", key, 0);
            AlgorithmIdentifier alg = new AlgorithmIdentifier(
                                              keyInfo.getNamedElement(
                                                "encryptionAlgorithm"));
            byte[] data = ((Asn1Digest)keyInfo
                                   .getNamedElement("encryptedData")).getBytes();
            PbeKeyEntry ke = new PbeKeyEntry(alias, data, nextTimestamp(), chain);

            // load reads the encryption algorithm and its parameters into the entry so
            // engineGetKey and buildKeyBag can later pick the right decryption path.
            ke.load(alg);
            entries.put(alias.toLowerCase(), ke);
        }
        catch (Asn1Exception e)
        {
            // Asn1Exception marks input that is not an EncryptedPrivateKeyInfo; every other
            // failure, including a bad algorithm identifier inside load, gets the generic prefix.
            throw new KeyStoreException("Input key bytes do not contain a valid EncryptedPrivateKeyInfo.");
        }
        catch (Exception e)
        {
            throw new KeyStoreException(
              ADD_KEY_ERROR_PREFIX + e.getMessage());
        }
    }

    /**
     * Accepts only PrivateKey instances and a non-empty password; the encoded key is encrypted
     * with apw under the configured PBE format before it is stored.
     */
    public synchronized void engineSetKeyEntry(String alias,
                                               Key key,
                                               char[] apw,
                                               Certificate[] chain)
      throws KeyStoreException
    {
        if (! (key instanceof PrivateKey))
        {
            throw new KeyStoreException(
                        "Only PrivateKey storage is supported.");
        }
        else if ((apw == null) || (apw.length == 0))
        {
            throw new KeyStoreException("Password must be non-null and must not be of length 0.");
        }

        try
        {
            // The salt is 20 random bytes; the IV is 8 random bytes under PBES2 and null under
            // PKCS #12 PBE, which needs none.
            byte[] salt = generateMacSalt();
            byte[] iv = generateSalt();
            // encryptKey checks the format again itself, so the algorithm argument matters only on
            // the PKCS #12 path.
            byte[] ke = encryptKey(getPbeFormat(),
                                                    salt,
                                                    ITERATION_COUNT,
                                                    apw,
                                                    key.getEncoded(),
                                                    iv);
            PbeKeyEntry ke_entry = new PbeKeyEntry(alias,
                                                   ke,
                                                   nextTimestamp(),
                                                   chain);

            // The entry must record exactly the salt, iterations and IV used for encryption,
            // otherwise engineGetKey and store would derive a different key.
            ke_entry.initialize(getPbeFormat(),
                                salt,
                                ITERATION_COUNT,
                                iv);
            entries.put(alias.toLowerCase(), ke_entry);
        }
        catch (IOException e)
        {
            throw new KeyStoreException(
              ADD_KEY_ERROR_PREFIX + e.getMessage());
        }
    }

    public synchronized int engineSize()
    {
        return entries.size();
    }

    /**
     * Requires a non-empty password. Builds an AuthenticatedSafe of two ContentInfos, a plain Data
     * one holding shrouded key bags that are each encrypted already and an EncryptedData one
     * holding all certificates, wraps it as Data inside a PFX and writes the DER bytes to the
     * stream.
     */
    public synchronized void engineStore(OutputStream stream,
                                         char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if ((password == null) || (password.length == 0))
        {
            throw new IOException("Password must be non-null and must not be of length 0.");
        }

        // Index 0 holds key entries, index 1 trusted certificates plus a certificate entry for
        // each member of each key's chain.
        List lists[] = splitEntries();

        // Building the key safe may re-encrypt stored keys with this password, which changes the
        // entries in the map.
        DerValue keysafe = buildKeyBagSafe(lists[0], password);
        DerValue certsafe = encryptCertificates(lists[1], password);
        // These exact bytes are both placed in the PFX content and fed to the MAC, which is what
        // verifyMac recomputes over on load.
        byte[] authenticatedSafe = Asn1Codec.toBytes(
                         Asn1Codec.encode("AuthenticatedSafe",
                                          new Object[]
                                          {
                                            keysafe,
                                            certsafe
                                          }));

        // The AuthenticatedSafe bytes are wrapped as an octet string, and the form returned for
        // context tag 0 becomes the content of a Data ContentInfo.
        DerValue content =
          Asn1Codec.encode(Asn1DigestType.INSTANCE,
                           authenticatedSafe);

        content = Asn1Codec.encode(
                        "ContentInfo",
                        new Object[]
                        {
                          Oid.pkcs7Data.getValue(),
                          content.getChildByTagIndex(
                            Asn1Codec.contextTag(0))
                        });

        DerValue macData = null;

        // Without MAC output macData stays null and the PFX has no MacData; engineLoad accepts
        // such files because it verifies only when MacData is present.
        if (FipsConfig.isOutputMac())
        {
            // The MAC uses a fresh 20-byte salt, SHA-1 and 1024 iterations with the store
            // password.
            byte[] salt = generateMacSalt();
            byte[] mac = computeMac(authenticatedSafe,
                                    DIGEST_ALGORITHM,
                                    salt,
                                    ITERATION_COUNT,
                                    password);

            // Nesting follows MacData: a DigestInfo of algorithm identifier with NULL parameters
            // and the MAC value, then the salt, then the iteration count.
            macData = Asn1Codec.encode(
                        "MacData",
                        new Object[]
                        {
                          new Object[]
                          {
                            new Object[]
                            {
                              DEFAULT_PROTECTION.getValue(),
                              Asn1Codec.encode(NullType.INSTANCE,
                                               (Object)null)
                            },
                            mac
                          },
                          salt,
                          ITERATION_COUNT
                        });
        }
        // Version 3 is the only version engineLoad accepts.
        byte[] aset = Asn1Codec.toBytes(
                        Asn1Codec.encode("PFX",
                                         new Object[]
                                         {
                                           PFX_VERSION,
                                           content,
                                           macData
                                         }));

        // The stream is neither flushed nor closed here; that is left to the caller.
        stream.write(aset);
    }

    /**
     * Encodes all certificate bags as one SafeContents, encrypts the DER bytes with the store
     * password under the configured format, and wraps the result as a version 0 EncryptedData
     * inside an encryptedData ContentInfo.
     */
    private DerValue encryptCertificates(List certificates, char[] password)
      throws CertificateEncodingException, IOException
    {
        // The password is passed along but is used only for key bags; certificate bags are not
        // encrypted individually.
        DerValue contents = buildSafeContents(certificates, Oid.pkcs12CertBag, password);
        byte[] salt = generateMacSalt();
        byte[] iv = generateSalt();

        // Salt and IV are fresh for each store and must be the same values that
        // buildEncryptionParams writes below, or loading cannot decrypt.
        byte[] encryptedContents = encryptKey(getPbeFormat(),
                                              salt,
                                              ITERATION_COUNT,
                                              password,
                                              Asn1Codec.encodeBytes(contents),
                                              iv);

        // EncryptedContentInfo carries content type Data, the algorithm identifier with its
        // parameters, and the ciphertext taken from the context tag 0 form of the octet string.
        DerValue data = Asn1Codec.encode("EncryptedData",
                                         new Object[]
                                         {
                                           0,
                                           new Object[]
                                           {
                                             Oid.pkcs7Data.getValue(),
                                             buildEncryptionParams(salt,
                                                                   ITERATION_COUNT,
                                                                   iv),
                                             Asn1Codec.encode(
                                               Asn1DigestType
                                                 .INSTANCE,
                                               encryptedContents)
                                               .getChildByTag(Asn1Codec.contextTag(0))
                                           }
                                         });

        // The EncryptedData is placed as the content of a ContentInfo typed as encryptedData,
        // which processContentInfo routes to decryption on load.
        return Asn1Codec.encode(
          "ContentInfo",
          new Object[]
          {
            Oid.pkcs7EncryptedData.getValue(),
            data.getChildByTagIndex(Asn1Codec.contextTag(0))
          });
    }

    /**
     * Encodes the algorithm identifier for the configured format: under PBES2 with salt,
     * iterations and IV via Pkcs12KeyParams, otherwise salt and iterations only via
     * Pbkdf2KeyParams.
     */
    private DerValue buildEncryptionParams(byte[] salt,
                                           int iterations,
                                           byte[] iv)
      throws IOException
    {
        if (getPbeFormat() == Oid.pbes2)
        {
            if (iv == null)
            {
                // A missing IV under PBES2 is replaced by 8 fresh random bytes.
                iv = generateSalt();
            }

            return Pkcs12KeyParams.encodeParams(salt, iterations, iv);
        }

        return Pbkdf2KeyParams.encodeParams(salt, iterations);
    }

    /**
     * Key entries go to the first list unchanged. Each certificate of a key's chain becomes a new
     * CertificateEntry aliased by the subject's X.500 name, and only the first, chain[0], gets the
     * key's id so loading can match it back to the key through localKeyId.
     */
    private List[] splitEntries()
    {
        List keys = new ArrayList();
        List keycerts = new ArrayList();
        Iterator iterator = entries.keySet().iterator();

        while (iterator.hasNext())
        {
            String alias = (String)iterator.next();
            Object entryObject = entries.get(alias);

            if (entryObject instanceof PbeKeyEntry)
            {
                keys.add(entryObject);

                PbeKeyEntry entry = (PbeKeyEntry)entryObject;
                Certificate[] chain = entry.getCertificates();

                // A key entry without a chain contributes only its key bag.
                if (chain == null)
                {
                    continue;
                }

                // A certificate shared by two chains is added once per chain, so it is written as
                // two bags.
                int length = chain.length;

                for (int z = 0; z < length; z++)
                {
                    X509Certificate certificate = (X509Certificate)chain[z];
                    byte[] keyId = (z == 0) ? entry.getKeyId().getBytes() : null;

                    keycerts.add(
                      new CertificateEntry(certificate,certificate
                        .getSubjectX500Principal().getName(), keyId));
                }
            }
            else if (entryObject instanceof CertificateEntry)
            {
                // Trusted certificate entries keep their own alias and null key id.
                keycerts.add(entryObject);
            }
        }

        return new List[]{keys,keycerts};
    }

    /**
     * Derives a PKCS #12 PBE key from the password alone, initialises an HMAC named from the
     * prefix and the digest name with the salt and iteration count, and MACs the whole content in
     * one update.
     */
    private byte[] computeMac(byte[] content,
                              String algorithm,
                              byte[] salt,
                              int iterations,
                              char[] password)
      throws IOException, NoSuchAlgorithmException
    {
        SecretKey key = null;
        MacEngine mac = null;

        try
        {
            PBEParameterSpec params = new PBEParameterSpec(salt, iterations);

            mac = AlgorithmFactory.getMac(MAC_ALGORITHM_PREFIX
                                                               + algorithm,
                                                             provider,
                                                             providers);
            PBEKeySpec pke = new PBEKeySpec(password);
            SecretKeyFactoryService factory =
              AlgorithmFactory.getSecretKeyFactory(PBE_ALGORITHM,
                                                   provider,
                                                   providers,
                                                   null);

            key = factory.engineGenerateSecret(pke);
            mac.engineInit(key, params);
            mac.engineUpdate(content, 0, content.length);

            return mac.engineDoFinal();
        }
        catch (NoSuchAlgorithmException e)
        {
            // NoSuchAlgorithmException is rethrown unchanged so callers can tell a missing
            // algorithm from other failures, which become IOException.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Error performing Mac: " + e.getMessage());
        }
        finally
        {
            // The derived key and the MAC state are cleared on success and on failure alike.
            SensitiveData.clear(key);

            if (mac != null)
            {
                mac.clearSensitive();
            }
        }
    }

    /**
     * The key safe is stored as plain Data because each shrouded key bag inside it is already
     * encrypted on its own.
     */
    private DerValue buildKeyBagSafe(List keyEntries, char[] password)
      throws CertificateEncodingException, IOException
    {
        DerValue keyBags = buildSafeContents(keyEntries, Oid.pkcs12ShroudedKeyBag, password);

        // The SafeContents DER is placed inside an octet string with explicit context tag 0 as the
        // ContentInfo content.
        return Asn1Codec.encode(
                         "ContentInfo",
                         new Object[]
                         {
                           Oid.pkcs7Data.getValue(),
                           Asn1Codec.encode(
                             Asn1DigestType.INSTANCE
                               .withExplicitTag(Asn1Codec.contextTag(0)),
                             Asn1Codec.toBytes(keyBags))
                         });
    }

    /**
     * Every bag in the list gets the same bag type oid, so callers pass lists holding one kind of
     * entry; the bag value itself is chosen by each entry's runtime type in buildSafeBag.
     */
    private DerValue buildSafeContents(List keyEntries,
                                       Oid oid,
                                       char[] password)
      throws CertificateEncodingException, IOException
    {
        List contents = new ArrayList();
        Iterator keys = keyEntries.iterator();

        while (keys.hasNext())
        {
            PbeKeyInfo entry = (PbeKeyInfo)keys.next();
            // Each SafeBag holds the type oid, the context tag 0 form of the bag value, and the
            // friendly-name and key-id attributes.
            DerValue newBag = Asn1Codec.encode(
                          "SafeBag",
                          new Object[]
                          {
                            oid.getValue(),
                            buildSafeBag(entry, password).getChildByTagIndex(
                              Asn1Codec.contextTag(0)),
                            buildBagAttributes(entry)
                          });

            contents.add(newBag);
        }

        return Asn1Codec.encode("SafeContents",
                                              contents);
    }

    /**
     * Always writes the entry's alias as a BMPString friendlyName; localKeyId is added only when
     * the entry has a key id, as with chain[0] certificates and key entries.
     */
    private Object[] buildBagAttributes(PbeKeyInfo entry)
    {
        DerValue names = Asn1Codec.encode(
                           "PKCS12Attribute",
                           new Object[]
                           {
                             Oid.friendlyName.getValue(),
                             new Object[]
                             {
                               new UriName(CharacterStringType.BMP, entry.getAlias())
                             }
                           });

        if (entry.getKeyId() == null)
        {
            return new Object[]{names};
        }

        DerValue keyIds = Asn1Codec.encode(
                            "PKCS12Attribute",
                            new Object[]
                            {
                              Oid.localKeyId.getValue(),
                              new Object[]
                              {
                                new Asn1Digest(entry.getKeyId().getBytes())
                              }
                            });

        return new Object[]{names,keyIds};
    }

    /**
     * certValue is the DER certificate wrapped in an octet string with explicit tag 0; loadCertBag
     * skips that header when reading it back.
     */
    private DerValue buildCertBag(CertificateEntry entry)
      throws CertificateEncodingException
    {
        return Asn1Codec.encode(
                         "CertBag",
                         new Object[]
                         {
                           Oid.x509CertType.getValue(),
                           Asn1Codec
                             .encode(
                               Asn1DigestType.INSTANCE
                                 .withExplicitTag(Asn1Codec.contextTag(0)),
                               entry.getCertificate().getEncoded())
                         });
    }

    private DerValue buildSafeBag(PbeKeyInfo obj,
                                  char[] password)
    	throws CertificateEncodingException, IOException
    {
        return (obj instanceof PbeKeyEntry)
                ? (buildKeyBag((PbeKeyEntry)obj, password))
                : buildCertBag((CertificateEntry)obj);
    }

    /**
     * Re-encrypts the key when its protection does not match the configured
     * PBE format, then encodes it as an EncryptedPrivateKeyInfo.
     */
    private DerValue buildKeyBag(PbeKeyEntry keyEntry,
                                 char[] password)
      throws IOException
    {
        // Under PBES2, an entry still protected by PKCS #12 PBE is decrypted with the store
        // password and re-encrypted under PBES2 with its old salt and iteration count plus a fresh
        // IV. The stored entry is changed in place, so it keeps the new protection after store
        // returns; a key protected with another password fails here with a decryption error.
        if ((getPbeFormat() == Oid.pbes2)
              && (keyEntry.getParams() instanceof Pbkdf2KeyParams))
        {
            try
            {
                Pbkdf2KeyParams oldParams =
                  (Pbkdf2KeyParams)keyEntry.getParams();
                byte[] key = decryptPbe(PBE_ALGORITHM,
                                                              keyEntry.getAlgorithm().toString(),
                                                              oldParams.getSalt(),
                                                              oldParams.getIterationCount(),
                                                              password,
                                                              keyEntry
                                                                .getKeyData());
                // PBES2 needs an IV for the CBC cipher; generateSalt returns 8 random bytes under
                // this format.
                byte[] iv = generateSalt();

                keyEntry.setKeyData(encryptPbes2(oldParams
                                                                           .getSalt(),
                                                                         oldParams
                                                                           .getIterationCount(),
                                                                         password,
                                                                         key,
                                                                         iv));
                // The parameters are updated only after the new ciphertext is set, so the entry
                // describes the data it now holds.
                keyEntry.initialize(Oid.pbes2, oldParams.getSalt(),
                                    oldParams.getIterationCount(), iv);
                SensitiveData.clear(key);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IOException(e.getMessage());
            }
        }

        // The reverse case: under PKCS #12 PBE, an entry protected by PBES2 is decrypted with its
        // own PRF, cipher, IV and key length and re-encrypted with triple-DES PKCS #12 PBE.
        if ((getPbeFormat() == Oid.pkcs12Des3Sha1)
              && (keyEntry.getParams() instanceof Pkcs12KeyParams))
        {
            try
            {
                Pkcs12KeyParams oldParams =
                  (Pkcs12KeyParams)keyEntry.getParams();
                byte[] key = decryptWithParams(oldParams.getPrf(),
                                                                 oldParams
                                                                   .getCipherName(),
                                                                 oldParams.getSalt(),
                                                                 oldParams
                                                                   .getIterationCount(),
                                                                 password,
                                                                 keyEntry
                                                                   .getKeyData(),
                                                                 oldParams
                                                                   .getIv(),
                                                                 oldParams
                                                                   .getKeyLength());

                keyEntry.setKeyData(encryptPkcs12(Oid.pkcs12Des3Sha1,
                                                                  oldParams
                                                                    .getSalt(),
                                                                  oldParams
                                                                    .getIterationCount(),
                                                                  password,
                                                                  key));
                // PKCS #12 PBE has no IV, so the entry records null.
                keyEntry.initialize(Oid.pkcs12Des3Sha1, oldParams.getSalt(),
                                    oldParams.getIterationCount(), null);
                SensitiveData.clear(key);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IOException(e.getMessage());
            }
        }

        // Encodes the entry's current parameters, possibly just rewritten above, together with its
        // ciphertext as an EncryptedPrivateKeyInfo.
        return Asn1Codec.encode(
                         "EncryptedPrivateKeyInfo",
                         new Object[]
                         {
                           buildEncryptionParams(keyEntry.getParams().getSalt(),
                                                        keyEntry
                                                          .getParams()
                                                          .getIterationCount(),
                                                        keyEntry.getParams().getIv()),
                           keyEntry.getKeyData()
                         });
    }

    public synchronized void engineLoad(InputStream stream,
                                        char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A null stream returns at once and leaves any existing entries in place, which is how an
        // empty keystore is initialised.
        if (stream == null)
        {
            return;
        }

        // Entries are cleared before parsing, so a load that fails midway leaves only what was
        // read before the failure.
        entries.clear();

        try
        {
            DerValue pfx = Asn1Codec.decode("PFX", Asn1Codec.readAll(stream));

            // Only version 3 PFX structures are accepted.
            if (((IntegerValue)pfx.getNamedElement("version"))
                  .getInt() != PFX_VERSION)
            {
                throw new IOException("PKCS #12 keystore must be in V3 format.");
            }

            // Fills entries as a side effect and returns the raw AuthenticatedSafe bytes for the
            // MAC check.
            byte[] authenticatedSafe =
              decryptAuthenticatedSafe(pfx.getNamedElement("authSafe"),
                                       password);

            // With a null password encrypted safes were skipped and the MAC is not checked; the
            // check runs after entries are loaded, so a failed check throws with those entries
            // still in the map.
            if (password != null)
            {
                DerValue mac = pfx.getNamedElement("macData");

                if (mac != null)
                {
                    verifyMac(authenticatedSafe, mac, password);
                }
            }
        }
        catch (Asn1Exception e)
        {
            // Only ASN.1 decoding errors get this generic message; other IOExceptions pass through
            // with their own.
            throw new IOException(PKCS12_DECODE_ERROR_MESSAGE);
        }
    }

    private byte[] randomBytes(int size)
    {
        byte[] salt = new byte[size];

        // Random bytes come from the SecureRandom bound to the provider state.
        SecureRandomHolder.getSecureRandom(provider).nextBytes(salt);

        return salt;
    }

    /**
     * Returns an 8-byte IV only under PBES2 and null under PKCS #12 PBE; an unsupported format
     * setting throws from getPbeFormat.
     */
    private byte[] generateSalt() throws IOException
    {
        if (getPbeFormat() == Oid.pbes2)
        {
            return randomBytes(SALT_SIZE);
        }

        return null;
    }

    /**
     * 20 bytes, the SHA-1 digest length; used for encryption salts as well as MAC salts.
     */
    private byte[] generateMacSalt()
    {
        return randomBytes(DIGEST_SIZE);
    }

    /**
     * Returns a creation date that differs from the dates handed out before.
     */
    private Date nextTimestamp()
    {
        // The first call returns the current time and records it.
        if (lastTimestamp == null)
        {
            lastTimestamp = new Date();

            return lastTimestamp;
        }

        // Makes each date differ from earlier ones. With last 1000 and counter 1, a call at 1000
        // returns 1001 and the counter becomes 2, another at 1000 returns 1002; a call at 1001
        // then lies below 1000 plus 3, so it returns 1003, records it and resets the counter to 1.
        long newTime = System.currentTimeMillis();

        // In the same millisecond lastTimestamp is not moved; only the counter grows, spacing
        // later results apart.
        if (newTime == lastTimestamp.getTime())
        {
            newTime += timestampCounter++;
        }
        else
        {
            // A clock that moved forward too little, or backwards, is pushed past every date
            // already handed out.
            if (newTime < (lastTimestamp.getTime() + timestampCounter))
            {
                newTime = lastTimestamp.getTime() + timestampCounter;
            }

            lastTimestamp = new Date(newTime);
            timestampCounter = 1;
        }

        // A new Date is returned so callers cannot change lastTimestamp through it.
        return new Date(newTime);
    }

    /**
     * Parses decrypted key bytes as PKCS #8 PrivateKeyInfo and returns the name of its algorithm,
     * which may be null for an algorithm without a known name.
     */
    private String getKeyAlgorithm(byte[] data)
      throws UnrecoverableKeyException
    {
        try
        {
            DerValue info = Asn1Codec.decode("PrivateKeyInfo", data, 0);
            AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(
                                                       info.getNamedElement(
                                                         "privateKeyAlgorithm"));

            return keyAlgorithm.getName();
        }
        catch (Asn1Exception e)
        {
            // Bytes that do not parse, as after decrypting with a wrong password without a padding
            // error, are reported as an invalid private key.
            throw new UnrecoverableKeyException("Key was not a valid PrivateKey.");
        }
    }

    /**
     * The configured format decides the path; the algorithm oid is used only for PKCS #12 PBE, and
     * iv only for PBES2.
     */
    private byte[] encryptKey(Oid algorithm,
                              byte[] salt,
                              int iterationCount,
                              char[] password,
                              byte[] key,
                              byte[] iv)
      throws IOException
    {
        if (getPbeFormat() == Oid.pbes2)
        {
            return encryptPbes2(salt, iterationCount, password, key, iv);
        }

        return encryptPkcs12(algorithm,
                                           salt,
                                           iterationCount,
                                           password,
                                           key);
    }

    /**
     * PBES2 here is fixed to PBKDF2 with SHA-1, triple-DES EDE in CBC mode with PKCS #5 padding
     * and a 192-bit derived key; iv must be 8 bytes.
     */
    private byte[] encryptPbes2(byte[] salt,
                                int iterationCount,
                                char[] password,
                                byte[] key,
                                byte[] iv)
        throws IOException
    {
        try
        {
            return cipherWithParams(ENCRYPT_MODE,
                                        "PBKDF2WithSHA1",
                                        "DES_EDE/CBC/PKCS5PADDING",
                                        salt,
                                        iterationCount,
                                        password,
                                        key,
                                        iv,
                                        192);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm is reported as IOException with the original exception as cause.
            throw new IOException(e);
        }
    }

    /**
     * Derives a PKCS #12 PBE key from the password and encrypts with the cipher named by the
     * algorithm oid string, passing salt and iterations through PBEParameterSpec.
     */
    private byte[] encryptPkcs12(Oid algorithm,
                                 byte[] salt,
                                 int iterationCount,
                                 char[] password,
                                 byte[] key)
      throws IOException
    {
        CipherEngine cipher = null;
        SecretKey k = null;

        try
        {
            PBEKeySpec mySpec = new PBEKeySpec(password);
            SecretKeyFactoryService keyFactory =
              AlgorithmFactory.getSecretKeyFactory(PBE_ALGORITHM,
                                                   provider,
                                                   providers,
                                                   null);

            k = keyFactory.engineGenerateSecret(mySpec);

            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            cipher = (CipherEngine)AlgorithmFactory.getCipher(algorithm
                                                           .toString(), provider, providers);
            cipher.engineInit(ENCRYPT_MODE, k, paramSpec, null);

            return cipher.engineDoFinal(key, 0, key.length);
        }
        catch (Exception e)
        {
            // Every failure, including a missing algorithm, becomes IOException carrying only the
            // original message.
            throw new IOException(e.getMessage());
        }
        finally
        {
            // The cipher is released and the derived key cleared whether encryption succeeded or
            // not.
            if (cipher != null)
            {
                cipher.releaseCipher();
            }

            SensitiveData.clear(k);
        }
    }

    /**
     * Mirror of encryptPkcs12 for decryption, with the PBE key factory name and cipher name given
     * by the caller.
     */
    private byte[] decryptPbe(String pbeAlgorithm,
                              String cipherAlgorithm,
                              byte[] salt,
                              int iterationCount,
                              char[] password,
                              byte[] data)
      throws IOException, NoSuchAlgorithmException
    {
        CipherEngine cipher = null;
        SecretKey k = null;

        try
        {
            PBEKeySpec mySpec = new PBEKeySpec(password);
            SecretKeyFactoryService keyFactory =
              AlgorithmFactory.getSecretKeyFactory(pbeAlgorithm,
                                                   provider,
                                                   providers,
                                                   null);

            k = keyFactory.engineGenerateSecret(mySpec);

            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            cipher = (CipherEngine)AlgorithmFactory.getCipher(
                                cipherAlgorithm,
                                provider,
                                providers);
            cipher.engineInit(Cipher.DECRYPT_MODE, k, paramSpec, null);

            return cipher.engineDoFinal(data, 0, data.length);
        }
        catch (BadPaddingException e)
        {
            // A padding failure, the usual sign of a wrong password, becomes IOException "Could
            // not decrypt data." with an UnrecoverableKeyException "Invalid password." as cause.
            IOException ex = new IOException(DECRYPT_DATA_ERROR_MESSAGE);

            ex.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MESSAGE
            ));
            throw ex;
        }
        catch (NoSuchAlgorithmException e)
        {
            // Missing algorithms and security exceptions pass through unchanged; every other
            // failure becomes the generic decryption IOException.
            throw e;
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(DECRYPT_DATA_ERROR_MESSAGE);
        }
        finally
        {
            if (cipher != null)
            {
                cipher.releaseCipher();
            }

            SensitiveData.clear(k);
        }
    }

    /**
     * Decrypt-mode wrapper over cipherWithParams, used for PBES2 keys and PBES2-encrypted content.
     */
    private byte[] decryptWithParams(String prfAlgorithm,
                                     String cipherAlgorithm,
                                     byte[] salt,
                                     int iterationCount,
                                     char[] password,
                                     byte[] data,
                                     byte[] iv,
                                     int keyLength)
      throws IOException, NoSuchAlgorithmException
    {
        return cipherWithParams(Cipher.DECRYPT_MODE,
                                prfAlgorithm,
                                cipherAlgorithm,
                                salt,
                                iterationCount,
                                password,
                                data,
                                iv,
                                keyLength);
    }

    /**
     * Derives key bytes in two steps: the PRF's factory turns password, salt, iterations and key
     * length into a key, and its raw bytes are re-imported as a key for the base cipher algorithm.
     * The cipher is then given the mode and padding parsed from the transformation string, for
     * example "DES_EDE/CBC/PKCS5PADDING", and run once over the data with the IV.
     */
    private byte[] cipherWithParams(int mode,
                                     String prfAlgorithm,
                                     String cipherAlgorithm,
                                     byte[] salt,
                                     int iterationCount,
                                     char[] password,
                                     byte[] data,
                                     byte[] iv,
                                     int keyLength)
            throws IOException, NoSuchAlgorithmException
    {
        CipherEngine cipher = null;
        SecretKey k = null;
        SecretKey key = null;
        byte[] encodedKey = null;

        try
        {
            // The base algorithm is the first part of the transformation string; mode and padding
            // are set separately below.
            String cipherAlg = CipherStrings.getAlgorithm(cipherAlgorithm);

            if (keyLength == -1)
            {
                // -1 selects the default key size of the cipher
                keyLength = CipherStrings.getKeySize(cipherAlgorithm);
            }

            // The key length goes in bits, as PBEKeySpec expects; 192 gives 24 bytes of triple-DES
            // key.
            PBEKeySpec keyspec = new PBEKeySpec(password,
                                                salt,
                                                iterationCount,
                                                keyLength);

            SecretKeyFactoryService skf =
              AlgorithmFactory.getSecretKeyFactory(prfAlgorithm,
                                                   provider,
                                                   providers,
                                                   null);

            k = skf.engineGenerateSecret(keyspec);

            skf = AlgorithmFactory.getSecretKeyFactory(
                          cipherAlg,
                          provider,
                          providers,
                          null);
            encodedKey = k.getEncoded();
            // The encoded bytes are kept in a variable so they can be cleared in the finally
            // block.
            key = skf.engineGenerateSecret(new SecretKeySpec(encodedKey, cipherAlg));

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher = (CipherEngine)AlgorithmFactory.getCipher(
                                cipherAlg,
                                provider,
                                providers);
            // Mode and padding must be set before engineInit.
            cipher.engineSetMode(CipherStrings.getMode(cipherAlgorithm));
            cipher.engineSetPadding(CipherStrings.getPadding(
              cipherAlgorithm));
            cipher.engineInit(mode, key, ivSpec, null);

            return cipher.engineDoFinal(data, 0, data.length);
        }
        catch (BadPaddingException e)
        {
            IOException ex = new IOException(DECRYPT_DATA_ERROR_MESSAGE);

            ex.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MESSAGE
            ));
            throw ex;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(DECRYPT_DATA_ERROR_MESSAGE);
        }
        finally
        {
            // The cipher is released and all three copies of key material cleared whether the
            // operation succeeded or not.
            if (cipher != null)
            {
                cipher.releaseCipher();
            }

            SensitiveData.clear(k);
            SensitiveData.clear(encodedKey);
            SensitiveData.clear(key);
        }
    }

    /**
     * Reads the digest algorithm, expected MAC, salt and iterations from MacData, recomputes the
     * MAC over the AuthenticatedSafe bytes with the password, and throws when the two differ.
     */
    private void verifyMac(byte[] encodedData,
                           DerValue macData, char[] password)
      throws IOException, NoSuchAlgorithmException
    {
        if (password == null)
        {
            throw new IOException(PASSWORD_REQUIRED_MESSAGE);
        }

        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
                                        macData.getNamedElement("mac")
                                          .getNamedElement("digestAlgorithm"));
        String algorithm = digestAlgorithm.getName();
        byte[] mac = ((Asn1Digest)macData.getNamedElement("mac")
                           .getNamedElement("digest")).getBytes();
        byte[] salt = ((Asn1Digest)macData.getNamedElement("macSalt")).getBytes();
        IntegerValue iterationValue = (IntegerValue)macData.getNamedElement("iterations");
        int iterations;

        // PKCS #12 defines the MacData iteration count as DEFAULT 1, so an absent field means one
        // iteration.
        if (iterationValue == null)
        {
            iterations = 1;
        }
        else
        {
            iterations = iterationValue.getInt();
        }

        byte[] computedMac = computeMac(encodedData,
                                                          algorithm,
                                                          salt,
                                                          iterations,
                                                          password);

        // A mismatch is reported like a wrong password, IOException with an
        // UnrecoverableKeyException cause, since a wrong password gives a different MAC.
        if (! MessageDigest.isEqual(mac, computedMac))
        {
            IOException e = new IOException("Failed PKCS12 integrity "
                                            + "checking.");
            e.initCause(new UnrecoverableKeyException());
            throw e;
        }
    }

    /**
     * Accepts only a Data outer ContentInfo, that is password integrity mode, decodes the
     * AuthenticatedSafe it holds, loads every inner ContentInfo, links the collected certificates
     * into chains and returns the AuthenticatedSafe bytes for the MAC check.
     */
    private byte[] decryptAuthenticatedSafe(DerValue stuff, char[] password)
      throws IOException, CertificateException, NoSuchAlgorithmException
    {
        ObjectIdentifier oid = (ObjectIdentifier)stuff.getNamedElement("contentType");

        // Public-key integrity mode, any other content type, is rejected.
        if (! oid.equals(Oid.pkcs7Data.getValue()))
        {
            throw new IOException(PUBLIC_KEY_UNSUPPORTED_MESSAGE);
        }

        // The content field is re-decoded as an octet string to get the AuthenticatedSafe DER
        // bytes.
        byte[] content = ((OctetStringValue)stuff.getNamedElement("content")).getEncoded();
        byte[] encodedContent = ((Asn1Digest)Asn1Codec
                                   .decode(Asn1DigestType.INSTANCE,
                                           content,
                                           0)).getBytes();
        Map chains = new HashMap();
        DerValue authenticatedSafe =
          Asn1Codec.decode("AuthenticatedSafe",
                           encodedContent,
                           0);

        // The chains map is shared by every safe because key bags and certificate bags usually sit
        // in different ContentInfos.
        for (int i = 0; i < authenticatedSafe.getChildCount(); i++)
        {
            processContentInfo(authenticatedSafe.getChild(i),
                               password,
                               chains);
        }

        // Linking runs only after all safes are read, so every certificate is available whatever
        // the order of the safes.
        linkCertificateChains(chains);

        return encodedContent;
    }

    /**
     * Routes a ContentInfo by type: plain Data is read with strict off, EncryptedData is decrypted
     * and read with strict on, and any other type throws.
     */
    private void processContentInfo(DerValue contentInfo,
                                    char[] password,
                                    Map chains)
      throws IOException, NoSuchAlgorithmException, CertificateException
    {
        ObjectIdentifier type = (ObjectIdentifier)contentInfo.getNamedElement(
          "contentType");
        byte[] content = ((OctetStringValue)contentInfo.getNamedElement(
          "content")).getContents();

        if (type.equals(Oid.pkcs7Data.getValue()))
        {
            loadSafeContents(((Asn1Digest)Asn1Codec.decode(CERT_DATA, content, 0)).getBytes(), chains, password, false);
        }
        else if (type.equals(Oid.pkcs7EncryptedData.getValue()))
        {
            // Without a password encrypted safes are skipped silently, so their certificates and
            // keys are absent after load.
            if (password != null)
            {
                loadSafeBags(content, password, chains);
            }
        }
        else
        {
            throw new IOException(PUBLIC_KEY_UNSUPPORTED_MESSAGE);
        }
    }

    /**
     * Decrypts one EncryptedData safe with the store password and loads its bags in strict mode.
     */
    protected void loadSafeBags(byte[] content, char[] password, Map chains)
      throws IOException, NoSuchAlgorithmException, CertificateException
    {
        byte[] data = decryptContentInfo(content, password);

        loadSafeContents(data, chains, password, true);
    }

    /**
     * Attaches the loaded certificate chains to the key entries; certificates
     * not used by any chain become trusted certificate entries.
     */
    protected void linkCertificateChains(Map chains)
    {
        // At this point entries holds only key entries, since engineLoad cleared it and loading
        // puts only keys into it; chains holds certificates keyed both by local key id and by
        // subject principal, and the key-id lookup relies on key-id objects comparing equal.
        Iterator it = entries.values().iterator();

        while (it.hasNext())
        {
            PbeKeyEntry pke = ((PbeKeyEntry)it.next());
            CertificateEntry entry = (CertificateEntry)chains
              .get(pke.getKeyId());

            // Walks from the certificate matching the key id up through issuers by subject name.
            // For example leaf issued by CA1, CA1 by Root, and Root self-issued give a chain of
            // three; the walk also stops when an issuer is not among the loaded certificates.
            while (entry != null)
            {
                pke.addCertificate(entry.getCertificate());
                // Marking prevents the certificate from also becoming a trusted certificate entry
                // below.
                entry.markLoaded();

                if (entry.getCertificate().getIssuerX500Principal().equals(
                      entry.getCertificate().getSubjectX500Principal()))
                {
                    break;
                }

                entry = (CertificateEntry)chains.get(entry
                  .getCertificate().getIssuerX500Principal());
            }
        }

        // A certificate with a key id appears twice in the values, once per map key, but is the
        // same object put under the same alias.
        it = chains.values().iterator();

        while (it.hasNext())
        {
            CertificateEntry entry = (CertificateEntry)it.next();

            // Certificates used by no chain, including those whose key id matched no key, become
            // trusted certificate entries under their lower-cased alias.
            if (! entry.isLoaded())
            {
                entries.put(entry.getAlias().toLowerCase(), entry);
            }
        }
    }

    /**
     * Parses an EncryptedData, requires its content type to be Data and picks decryption by the
     * algorithm oid: PBES2, or otherwise PKCS #12 PBE with the oid string as cipher name.
     */
    protected byte[] decryptContentInfo(byte[] data, char[] password)
      throws IOException, NoSuchAlgorithmException
    {
        DerValue contentInfo = Asn1Codec.decode("EncryptedData", data, 0);
        contentInfo = contentInfo.getNamedElement("encryptedContentInfo");
        ObjectIdentifier type = (ObjectIdentifier)contentInfo
                                          .getNamedElement("contentType");

        if (! type.equals(Oid.pkcs7Data.getValue()))
        {
            throw new IOException("Only Data is supported as encrypted content.");
        }

        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(
                                                  contentInfo.getNamedElement(
                                                    "contentEncryptionAlgorithm"));

        if (algorithmId.getOid().equals(Oid.pbes2))
        {
            return decryptPbes2Content(password,
                                               contentInfo,
                                               algorithmId);
        }

        return decryptPkcs12Content(password,
                                              contentInfo,
                                              algorithmId);
    }

    private byte[] decryptPbes2Content(char[] password,
                                       DerValue contentInfo,
                                       AlgorithmIdentifier algorithmId)
      throws IOException, NoSuchAlgorithmException
    {
        // PBES2 parameters, PRF, cipher, salt, iterations, IV and key length, are parsed by
        // Pkcs12KeyParams from the identifier's parameter bytes.
        Pkcs12KeyParams oldParams = new Pkcs12KeyParams(
                                      algorithmId.getParameterBytes());
        Asn1Digest content = (Asn1Digest)contentInfo.getNamedElement(
          "encryptedContent");

        // The encrypted content field is optional in the structure, so its absence is reported
        // explicitly.
        if (content == null)
        {
            throw new IOException("No encrypted content is present.");
        }

        byte[] encryptedContent = content.getBytes();

        return decryptWithParams(oldParams.getPrf(),
                                                    oldParams.getCipherName(),
                                                    oldParams.getSalt(),
                                                    oldParams.getIterationCount(),
                                                    password,
                                                    encryptedContent,
                                                    oldParams.getIv(),
                                                    oldParams.getKeyLength());
    }

    private byte[] decryptPkcs12Content(char[] password,
                                        DerValue contentInfo,
                                        AlgorithmIdentifier algorithmId)
      throws IOException, NoSuchAlgorithmException
    {
        // PKCS #12 PBE parameters hold only salt and iteration count.
        DerValue params = Asn1Codec.decode("pkcs-12PbeParams",
                                                         algorithmId.getParameterBytes(),
                                                         0);
        Pbkdf2KeyParams oldParams = new Pbkdf2KeyParams(params);
        Asn1Digest content = (Asn1Digest)contentInfo.getNamedElement("encryptedContent");

        if (content == null)
        {
            throw new IOException("No encrypted content is present.");
        }

        byte[] encryptedContent = content.getBytes();

        return decryptPbe(PBE_ALGORITHM,
                                                algorithmId.getOid().toString(),
                                                oldParams.getSalt(),
                                                oldParams.getIterationCount(),
                                                password,
                                                encryptedContent);
    }

    /**
     * Reads each SafeBag by type: certificate bags go to chains, shrouded key bags and, only when
     * strict, plain key bags become key entries, nested SafeContents bags recurse with the same
     * flags, and unknown bag types are skipped.
     */
    protected void loadSafeContents(byte[] contents, Map chains, char[] password, boolean strict)
      throws CertificateException, IOException
    {
        DerValue safeContents;

        try
        {
            safeContents = Asn1Codec.decode("SafeContents", contents, 0);
        }
        catch (Asn1Exception e)
        {
            // A decode failure is reported like a wrong password, the same
            // IOException-with-UnrecoverableKeyException shape as the bad-padding case in the
            // decrypt helpers, because content decrypted with a wrong key usually fails to parse.
            IOException ex = new IOException("Invalid password.");
            ex.initCause(new UnrecoverableKeyException());
            throw ex;
        }

        for(int i=0;i<safeContents.getChildCount();i++)
        {
            DerValue bag = safeContents.getChild(i);
            ObjectIdentifier bagId = (ObjectIdentifier)bag.getNamedElement("bagId");
            OctetStringValue bagValue =
                (OctetStringValue)bag.getNamedElement("bagValue");
            DerValue bagAttributes = bag.getNamedElement("bagAttributes");

            if (bagId.equals(Oid.pkcs12CertBag.getValue()))
            {
                loadCertBag(bagValue, bagAttributes, chains);
            }
            else if (bagId.equals(
              Oid.pkcs12ShroudedKeyBag.getValue()))
            {
                loadShroudedKeyBag(bagValue, bagAttributes);
            }
            else if (strict && bagId.equals(
              Oid.pkcs12KeyBag.getValue()))
            {
                // Plain key bags are accepted only from encrypted safes; one found in a plain Data
                // safe is ignored.
                loadEncryptedKeyBag(bagValue, bagAttributes, password);
            }
            else if (bagId.equals(
              Oid.pkcs12SafeContentsBag.getValue()))
            {
                // The nested bag's bytes are read as another SafeContents with the same chains
                // map, password and strict flag.
                loadSafeContents(bagValue.getEncoded(), chains, password, strict);
            }
        }
    }

    /**
     * A plain PKCS #8 key bag is encrypted here with the store password under the configured
     * format, so it is kept encrypted like every other key entry and later decrypts with that
     * password.
     */
    private void loadEncryptedKeyBag(OctetStringValue bagValue, DerValue bagAttributes, char[] password) throws IOException
    {
        try
        {
            byte[] salt = generateMacSalt();
            byte[] iv = generateSalt();
            byte[] encryptedData = encryptKey(getPbeFormat(),
                         salt,
                         ITERATION_COUNT,
                         password,
                         bagValue.getEncoded(),
                         iv);
            // A name is taken from the attributes, or a numeric alias is drawn even when the entry
            // is then dropped.
            PbeKeyEntry ke_entry = createKeyEntry(encryptedData, bagAttributes);

            // Keys without a localKeyId are dropped silently, since no certificate could be linked
            // to them.
            if (ke_entry.getKeyId() != null)
            {
                ke_entry.initialize(getPbeFormat(),
                        salt,
                        ITERATION_COUNT,
                        iv);
                entries.put(ke_entry.getAlias().toLowerCase(), ke_entry);
            }
        }
        catch (Exception e)
        {
            // Any failure, including encryption or format errors, becomes one generic IOException
            // without a cause.
            throw new IOException("Error loading key into keystore.");
        }
    }

    /**
     * Builds a key entry from stored ciphertext, using the friendlyName attribute or a numeric
     * alias and the localKeyId, which may be null.
     */
    private PbeKeyEntry createKeyEntry(byte[] data,
            DerValue bagAttributes)
    {
        Object[] nameAndKeyId = readBagAttributes(bagAttributes);
        String name = aliasOrDefault((String)nameAndKeyId[0]);
        byte[] keyId = (byte[])nameAndKeyId[1];

        return new PbeKeyEntry(name, data, keyId);
    }

    /**
     * Keeps the ciphertext and its algorithm identifier as found in the file; nothing is decrypted
     * until engineGetKey or store.
     */
    private void loadShroudedKeyBag(OctetStringValue bagValue, DerValue bagAttributes) throws IOException
    {
        try
        {
            DerValue keyBag = Asn1Codec.decode("PKCS8ShroudedKeyBag", bagValue.getEncoded(), 0);
            AlgorithmIdentifier alg = new AlgorithmIdentifier(
                                           keyBag.getNamedElement("encryptionAlgorithm"));
            byte[] data = ((Asn1Digest)keyBag.getNamedElement("encryptedData")).getBytes();
            PbeKeyEntry ke_entry = createKeyEntry(data, bagAttributes);

            // As with plain key bags, a key without localKeyId is not stored.
            if (ke_entry.getKeyId() != null)
            {
                ke_entry.load(alg);
                entries.put(ke_entry.getAlias().toLowerCase(), ke_entry);
            }
        }
        catch (Exception e)
        {
            throw new IOException("Error loading key into keystore.");
        }
    }

    /**
     * Ignores certificate bags that are not X.509. The certificate is registered in chains under
     * its key id when present and always under its subject principal, so a later certificate with
     * the same subject replaces the earlier one under that key.
     */
    private void loadCertBag(OctetStringValue bagValue, DerValue bagAttributes, Map chains) throws CertificateException
    {
        DerValue certBag = Asn1Codec.decode("CertBag", bagValue.getEncoded(), 0);
        ObjectIdentifier certId = (ObjectIdentifier)certBag.getNamedElement("certId");

        if (! certId.equals(Oid.x509CertType.getValue()))
        {
            return;
        }

        ByteBuffer buffer = ((OctetStringValue)certBag.getNamedElement("certValue"))
                              .asByteBuffer();

        // Skips the octet string header written around the DER certificate so only the certificate
        // bytes reach the factory.
        Asn1Codec.skipHeader(buffer);

        byte[] bytes = new byte[buffer.remaining()];

        buffer.get(bytes);

        InputStream stream = new ByteArrayInputStream(bytes);
        X509Certificate cert = (X509Certificate)certificateFactory.engineGenerateCertificate(stream);
        Object[] nameAndKeyId = readBagAttributes(bagAttributes);
        String name = aliasOrDefault((String)nameAndKeyId[0]);
        byte[] keyId = (byte[])nameAndKeyId[1];
        CertificateEntry ce = new CertificateEntry(cert, name, keyId);

        if (keyId != null)
        {
            chains.put(ce.getKeyId(), ce);
        }

        chains.put(cert.getSubjectX500Principal(), ce);
    }

    /**
     * A null name becomes the next counter value as a string, "0" for the first nameless bag since
     * the class was loaded, then "1" and so on.
     */
    private String aliasOrDefault(String name)
    {
        if (name == null)
        {
            return String.valueOf(aliasCounter++);
        }
        else
        {
            return name;
        }
    }

    /**
     * Returns a two-element array of friendly name and local key id, either of which may be null;
     * other attribute types are ignored, only the first value of each attribute is read, and a
     * repeated attribute overrides an earlier one.
     */
    private Object[] readBagAttributes(DerValue bagAttributes)
    {
        if (bagAttributes == null)
        {
            return new Object[]{null,null};
        }

        String name = null;
        byte[] keyId = null;

        for (int i = 0; i < bagAttributes.getChildCount(); i++)
        {
            DerValue attribute = bagAttributes.getChild(i);
            ObjectIdentifier type = (ObjectIdentifier)attribute
                                              .getNamedElement("type");
            DerValue values = attribute.getNamedElement("values");

            if (type.equals(Oid.friendlyName.getValue()))
            {
                if (values.getChildCount() != 0)
                {
                    byte[] encodedValue =
                      ((OctetStringValue)values.getChild(0)).getEncoded();

                    name = ((UriName)Asn1Codec.decode(CharacterStringType.BMP,
                      encodedValue,
                      0)).toString();
                }
            }
            else if (type.equals(
              Oid.localKeyId.getValue()))
            {
                // An empty localKeyId value set leaves any key id already read in place.
                if (values.getChildCount() == 0)
                {
                    continue;
                }

                byte[] encodedValue =
                  ((OctetStringValue)values.getChild(0)).getEncoded();

                keyId = ((Asn1Digest)Asn1Codec
                  .decode(Asn1DigestType.INSTANCE,
                          encodedValue,
                          0)).getBytes();
            }
        }

        return new Object[]{name,keyId};
    }

    /**
     * Re-reads the FipsConfig setting on every call, matching "PBES2" or "PKCS12PBE" without
     * regard to case; any other value makes the calling encrypt or store operation fail with
     * IOException.
     */
    private Oid getPbeFormat() throws IOException
    {
        if (FipsConfig.getDefaultPbe().equalsIgnoreCase("PBES2"))
        {
            return Oid.pbes2;
        }
        else if (FipsConfig.getDefaultPbe().equalsIgnoreCase("PKCS12PBE"))
        {
            return Oid.pkcs12Des3Sha1;
        }
        else
        {
            throw new IOException("Unsupported PBE format");
        }
    }
}
