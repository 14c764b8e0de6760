/*
 * Exposes the certificates and private keys on a PKCS #11 device as a Java KeyStore. engineLoad
 * must run first: loadEntries reads every device certificate into an alias-keyed map, matches RSA,
 * DSA and EC private keys to certificates by shared ID, and folds issuer certificates into each
 * key entry's chain. Later reads answer from that map. Writes check their input, delete the old
 * device objects, store new ones and then update the map. Duplicate labels, certificate IDs or key
 * IDs seen while loading make the store read-only, and the methods that touch shared state are
 * synchronized on the store.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class Pkcs11KeyStore
  extends KeyStoreSpi
{
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private final CryptoState provider;
  private final List<DeviceType> certFactories;
  /**
   * Kept as passed, possibly a LoggingCryptoModule, and used to build and wrap keys; only the PKCS
   * #11 key builder below comes from the unwrapped module.
   */
  private final CryptoModule cryptoModule;
  private final com.rsa.crypto.ncm.key.Pkcs11KeyBuilder pkcs11Device;
  /**
   * Alias to entry in insertion order, so engineAliases lists aliases in the order loading or set
   * calls added them.
   */
  private final Map<String, Pkcs11Entry> entries = new LinkedHashMap();
  /**
   * IDs of device private keys that matched no certificate; new entries whose IDs equal one of
   * these are refused.
   */
  private final List<byte[]> orphanKeyIds = new ArrayList();
  
  private boolean loaded = false;
  /**
   * Set during loading; any of these three flags makes checkWritable refuse every write until a
   * load finds none.
   */
  private boolean duplicateLabel = false;
  private boolean duplicateCertId = false;
  private boolean duplicateKeyId = false;
  
  public Pkcs11KeyStore(CryptoState provider, List<DeviceType> certFactories, CryptoModule cryptoModule)
  {
    this.provider = provider;
    this.certFactories = certFactories;
    this.cryptoModule = cryptoModule;
    // The logging wrapper is peeled off only for the cast below, which needs the device module's
    // own key builder; a builder of another type fails with ClassCastException.
    if ((cryptoModule instanceof LoggingCryptoModule)) {
      cryptoModule = ((LoggingCryptoModule)cryptoModule).getUnderlyingModule();
    }
    this.pkcs11Device = ((com.rsa.crypto.ncm.key.Pkcs11KeyBuilder)((CryptoModule)cryptoModule).getKeyBuilder());
  }
  
  private void loadEntries()
  {
    // Resetting state first means a load that throws part way leaves loaded false, so checkLoaded
    // rejects reads of the partial map.
    this.entries.clear();
    this.loaded = false;
    this.duplicateLabel = false;
    this.duplicateCertId = false;
    this.duplicateKeyId = false;
    
    // Groups certificates by label so that labels shared by several certificates can be detected
    // before aliases are chosen.
    Map<String, List<Pkcs11Entry>> labelToEntry = new LinkedHashMap();
    com.rsa.crypto.ncm.cert.Pkcs11CertificateIterator certs;
    try
    {
      certs = this.pkcs11Device.findCertificates(null, null);
      while (certs.hasNext())
      {
        com.rsa.crypto.ncm.cert.Pkcs11Certificate cert = (com.rsa.crypto.ncm.cert.Pkcs11Certificate)certs.next();
        
        byte[] certId = cert.getCertID();
        String certLabel = cert.getCertLabel();
        
        byte[] encodedCertificate = cert.getEncoded();
        // The device object's sensitive data is cleared once its encoding has been read; the entry
        // keeps the parsed certificate below.
        cert.clearSensitiveData();
        DeviceCertificate clientCert;
        try
        {
          // Parsing here uses DeviceLists.DEFAULT, while the write paths use certFactories; one
          // parse failure aborts the whole load.
          clientCert = CertDecoder.parseCached(this.provider, DeviceLists.DEFAULT, ByteBuffer.wrap(encodedCertificate));
        }
        catch (CertificateException ex)
        {
          throw new SecurityException("Failed to decode a certificate.");
        }
        // A certificate with neither label nor ID is skipped; one without a label gets an alias
        // from its ID, so ID bytes 0x61 0x62 give alias "ab".
        if (certLabel == null)
        {
          if (certId == null) {
            continue;
          }
          certLabel = aliasFromId(certId);
        }
        // Only certificates with an ID are kept, so a labelled certificate lacking an ID never
        // becomes an entry.
        if (certId != null)
        {
          boolean duplicate = false;
          // Linear scan over every grouped entry; at this stage each entry holds one ID, so
          // getCertId covers it. A later certificate with a repeated ID is dropped and marks the
          // store read-only.
          for (List<Pkcs11Entry> labelEntries : labelToEntry.values())
          {
            for (Pkcs11Entry existing : labelEntries)
            {
              byte[] keyCertId = existing.getCertId();
              if ((keyCertId != null) && (Arrays.equals(keyCertId, certId)))
              {
                duplicate = true;
                break;
              }
            }
            if (duplicate) {
              break;
            }
          }
          if (duplicate)
          {
            this.duplicateCertId = true;
          }
          else
          {
            List<Pkcs11Entry> entries = (List)labelToEntry.get(certLabel);
            if (entries == null)
            {
              entries = new ArrayList();
              labelToEntry.put(certLabel, entries);
            }
            entries.add(new Pkcs11Entry(certId, clientCert));
          }
        }
      }
      certs.clearSensitiveData();
    }
    catch (CryptoException ex)
    {
      throw new SecurityException("Error searching for PKCS11 certificates", ex);
    }
    Map<X500Principal, String> subjectToAlias = new HashMap();
    // Assigns final aliases and records, for each subject, the first alias carrying it, so
    // buildChain can find issuers by name.
    for (Map.Entry<String, List<Pkcs11Entry>> entry : labelToEntry.entrySet())
    {
      String alias = (String)entry.getKey();
      List<Pkcs11Entry> entryList = (List)entry.getValue();
      if (entryList.size() == 1)
      {
        Pkcs11Entry onlyEntry = (Pkcs11Entry)entryList.get(0);
        this.entries.put(alias, onlyEntry);
        X500Principal subject = onlyEntry.getCertificate().getSubjectX500Principal();
        if (!subjectToAlias.containsKey(subject)) {
          subjectToAlias.put(subject, alias);
        }
      }
      else
      {
        // Several certificates share this label, so each gets a label/issuer/serial alias, and one
        // that would clash with another label or a chosen alias is left out. For label "k", issuer
        // "cn=ca" and serial 7 the alias is "k/cn=ca/7".
        for (Pkcs11Entry candidate : entryList)
        {
          X509Certificate certificate = candidate.getCertificate();
          alias = buildAlias((String)entry.getKey(), certificate);
          if ((!labelToEntry.containsKey(alias)) && (!this.entries.containsKey(alias)))
          {
            this.entries.put(alias, candidate);
            
            X500Principal subject = certificate.getSubjectX500Principal();
            if (!subjectToAlias.containsKey(subject)) {
              subjectToAlias.put(subject, alias);
            }
          }
        }
        // Set for any shared label, even when every candidate received an alias.
        this.duplicateLabel = true;
      }
    }
    // Keys are matched only after all certificates are in place; because the types run one after
    // another, a key whose ID an earlier type already claimed counts as a duplicate key ID.
    loadKeysOfType("RSA", subjectToAlias);
    loadKeysOfType("DSA", subjectToAlias);
    loadKeysOfType("EC", subjectToAlias);
    
    this.loaded = true;
  }
  
  private void checkLoaded()
  {
    if (!this.loaded) {
      throw new SecurityException("Not loaded");
    }
  }
  
  private void checkWritable()
    throws KeyStoreException
  {
    if (this.duplicateLabel) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate label.");
    }
    if (this.duplicateCertId) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate id.");
    }
    if (this.duplicateKeyId) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 key id.");
    }
  }
  
  /**
   * With checkChain true every ID of every entry is compared, including issuer IDs folded into key
   * chains; with false only each entry's own leaf ID. A null ID never matches.
   */
  private Pkcs11Entry findEntry(byte[] certId, boolean checkChain)
  {
    if (certId == null) {
      return null;
    }
    for (Pkcs11Entry entry : this.entries.values())
    {
      if (checkChain)
      {
        for (byte[] id : entry.getCertIds()) {
          if (Arrays.equals(id, certId)) {
            return entry;
          }
        }
      }
      else if (Arrays.equals(entry.getCertId(), certId))
      {
        return entry;
      }
    }
    return null;
  }
  
  private boolean containsOrphanKeyId(byte[] keyId)
  {
    for (byte[] orphanKeyId : this.orphanKeyIds) {
      if (Arrays.equals(orphanKeyId, keyId)) {
        return true;
      }
    }
    return false;
  }
  
  // Uses the ID itself as alias when it is printable ASCII, otherwise its hex form.
  private String aliasFromId(byte[] keyId)
  {
    boolean ascii = true;
    byte[] idBytes = keyId;int j = idBytes.length;
    for (int i = 0; i < j; i++)
    {
      // Casting a byte to char sign-extends, so any byte above 0x7F becomes a char above '~' and
      // forces the hex form; only space through '~' count as printable.
      char c = (char)idBytes[i];
      if ((c < ' ') || (c > '~'))
      {
        ascii = false;
        break;
      }
    }
    if (ascii) {
      // With only printable ASCII bytes, UTF-8 decoding gives back each byte as one character.
      return new String(keyId, UTF8);
    }
    return "0x" + ByteArrays.toHex(keyId);
  }
  
  /**
   * Builds originalAlias/issuer/serial with the issuer in canonical X.500 form and the serial in
   * decimal, so serial 255 appears as "255"; engineSetKeyEntry reuses it with a subject name as
   * prefix.
   */
  private String buildAlias(String originalAlias, X509Certificate certificate)
  {
    X500Principal issuer = certificate.getIssuerX500Principal();
    return originalAlias + "/" + issuer.getName("CANONICAL") + "/" + certificate.getSerialNumber().toString();
  }
  
  /**
   * Walks issuer names upward from the entry's certificate until it reaches a self-issued
   * certificate, an issuer with no alias in subjectToAlias, or a null issuer. Each issuer found is
   * appended to the chain and removed from both entries and subjectToAlias. It then stops being a
   * separate alias and cannot join a second chain, and revisiting a removed subject ends the walk,
   * so mutually issued certificates cannot loop.
   */
  private void buildChain(Pkcs11Entry entry, Map<X500Principal, String> subjectToAlias)
  {
    X509Certificate certificate = entry.getCertificate();
    X500Principal issuer = certificate.getIssuerX500Principal();
    
    List<byte[]> certIds = new ArrayList();
    List<X509Certificate> chain = new ArrayList();
    while ((issuer != null) && (!issuer.equals(certificate.getSubjectX500Principal())))
    {
      String alias = (String)subjectToAlias.get(issuer);
      if (alias == null) {
        break;
      }
      Pkcs11Entry parentEntry = (Pkcs11Entry)this.entries.get(alias);
      
      certificate = parentEntry.getCertificate();
      certIds.add(parentEntry.getCertId());
      chain.add(certificate);
      
      this.entries.remove(alias);
      subjectToAlias.remove(issuer);
      
      issuer = certificate.getIssuerX500Principal();
    }
    entry.addChain(certIds, chain);
  }
  
  /**
   * Enumerates device private keys of one type and attaches each to the entry whose leaf
   * certificate ID equals the key ID.
   */
  private void loadKeysOfType(String keyType, Map<X500Principal, String> subjectToAlias)
  {
    try
    {
      com.rsa.crypto.ncm.key.Pkcs11PrivateKeyIterator iter = this.pkcs11Device.findPrivateKeys(keyType, null, null);
      while (iter.hasNext())
      {
        com.rsa.crypto.ncm.key.Pkcs11PrivateKey privateKey = (com.rsa.crypto.ncm.key.Pkcs11PrivateKey)iter.next();
        byte[] keyId = privateKey.getKeyID();
        ((PrivateKey)privateKey).clearSensitiveData();
        // Keys without an ID cannot be matched and are ignored.
        if (keyId != null)
        {
          Pkcs11Entry entry = findEntry(keyId, false);
          if (entry != null)
          {
            // The first key for an entry makes it a key entry: its subject leaves the issuer map
            // so no other chain absorbs it, then its own chain is built. A further key with the
            // same ID only sets the duplicate flag.
            if (entry.getAlgorithm() == null)
            {
              entry.setAlgorithm(keyType);
              subjectToAlias.remove(entry.getCertificate().getSubjectX500Principal());
              buildChain(entry, subjectToAlias);
            }
            else
            {
              this.duplicateKeyId = true;
            }
          }
          else if (!containsOrphanKeyId(keyId)) {
            // Each unmatched ID is recorded once, for checkKeyIdConflict.
            this.orphanKeyIds.add(keyId);
          }
        }
      }
      iter.clearSensitiveData();
    }
    catch (CryptoException ex)
    {
      throw new SecurityException("Error searching for PKCS11 keys or certs", ex);
    }
  }
  
  /**
   * Reads the device rather than a stream, so both arguments must be null. Calling it again
   * rebuilds the map from the device, and a loading failure is reported as IOException with the
   * cause attached.
   */
  public synchronized void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    if (stream != null) {
      throw new IOException("stream must be null");
    }
    if (password != null) {
      throw new IOException("password must be null");
    }
    try
    {
      loadEntries();
    }
    catch (SecurityException ex)
    {
      throw new IOException("Error initializing KeyStore", ex);
    }
  }
  
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    throw new UnsupportedOperationException();
  }
  
  public synchronized Enumeration<String> engineAliases()
  {
    checkLoaded();
    return Collections.enumeration(this.entries.keySet());
  }
  
  public synchronized boolean engineContainsAlias(String alias)
  {
    checkLoaded();
    return this.entries.containsKey(alias);
  }
  
  /**
   * An entry without an algorithm holds only a certificate; an unknown alias is neither kind.
   */
  public synchronized boolean engineIsCertificateEntry(String alias)
  {
    checkLoaded();
    
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if (entry != null) {
      return entry.getAlgorithm() == null;
    }
    return false;
  }
  
  public synchronized boolean engineIsKeyEntry(String alias)
  {
    checkLoaded();
    
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if (entry != null) {
      return entry.getAlgorithm() != null;
    }
    return false;
  }
  
  public synchronized int engineSize()
  {
    checkLoaded();
    return this.entries.size();
  }
  
  public synchronized Certificate engineGetCertificate(String alias)
  {
    checkLoaded();
    
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if (entry != null) {
      return entry.getCertificate();
    }
    return null;
  }
  
  /**
   * Compares the given certificate with each entry's leaf certificate using equals and returns the
   * first alias in map order; issuer certificates held inside chains are not matched.
   */
  public synchronized String engineGetCertificateAlias(Certificate certificate)
  {
    checkLoaded();
    for (Map.Entry<String, Pkcs11Entry> entry : this.entries.entrySet()) {
      if (((Pkcs11Entry)entry.getValue()).getCertificate().equals(certificate)) {
        return (String)entry.getKey();
      }
    }
    return null;
  }
  
  /**
   * Certificate-only entries have no chain here; a key entry yields its leaf followed by the
   * issuers that buildChain or engineSetKeyEntry recorded.
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias)
  {
    checkLoaded();
    
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if ((entry == null) || (entry.getAlgorithm() == null)) {
      return null;
    }
    return entry.getCertificateChain();
  }
  
  /**
   * Loads the device key by the entry's leaf certificate ID, since keys are stored under the same
   * ID as their certificate. Returns null for a null or certificate-only entry; an algorithm other
   * than RSA, DSA or EC raises SecurityException.
   */
  private com.rsa.crypto.ncm.key.Pkcs11PrivateKey loadPrivateKey(Pkcs11Entry entry)
  {
    if (entry == null) {
      return null;
    }
    byte[] keyId = entry.getCertId();
    String algorithm = entry.getAlgorithm();
    if (algorithm == null) {
      return null;
    }
    try
    {
      com.rsa.crypto.ncm.key.Pkcs11PrivateKey key;
      if ("RSA".equals(algorithm))
      {
        key = this.pkcs11Device.loadRSAPrivateKey(keyId);
      }
      else
      {
        if ("DSA".equals(algorithm))
        {
          key = this.pkcs11Device.loadDSAPrivateKey(keyId);
        }
        else
        {
          if ("EC".equals(algorithm)) {
            key = this.pkcs11Device.loadECPrivateKey(keyId);
          } else {
            throw new SecurityException("Unknown key algorithm: " + algorithm);
          }
        }
      }
      return key;
    }
    catch (CryptoException ex)
    {
      throw new SecurityException("Error loading PKCS11 key", ex);
    }
  }
  
  /**
   * The wrapper gets this.cryptoModule, which may be the logging module rather than the unwrapped
   * device module.
   */
  private PrivateKeyWrapper buildPrivateKey(Pkcs11Entry entry)
  {
    com.rsa.crypto.ncm.key.Pkcs11PrivateKey privKey = loadPrivateKey(entry);
    if (privKey != null) {
      return KeyWrapper.createPrivateKey(entry.getAlgorithm(), (PrivateKey)privKey, this.cryptoModule);
    }
    return null;
  }
  
  private com.rsa.crypto.ncm.cert.Pkcs11Certificate findCertificate(byte[] keyId)
  {
    try
    {
      return this.pkcs11Device.loadCertificate(keyId);
    }
    catch (CryptoException ex)
    {
      throw new SecurityException("Error loading PKCS11 certificate", ex);
    }
  }
  
  /**
   * Deletes an alias's objects from the device in this order: issuer certificates from the last
   * back to index 1, then the private key, then the leaf certificate. An alias not in the map
   * changes nothing.
   */
  private void removeEntry(String alias)
  {
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if (entry != null)
    {
      // The map entry goes first, so if a device deletion below throws, the alias is already gone
      // from this store's view.
      this.entries.remove(alias);
      if (entry.getAlgorithm() != null)
      {
        try
        {
          byte[][] certIds = entry.getCertIds();
          // Stops before index 0, the leaf, which is deleted last, after the key.
          for (int i = certIds.length - 1; i > 0; i--)
          {
            com.rsa.crypto.ncm.cert.Pkcs11Certificate clientCert = findCertificate(certIds[i]);
            clientCert.deleteCertFromDevice();
            clientCert.clearSensitiveData();
          }
        }
        catch (CryptoException ex)
        {
          throw new SecurityException("Error deleting certificate chain", ex);
        }
        try
        {
          com.rsa.crypto.ncm.key.Pkcs11PrivateKey privateKey = loadPrivateKey(entry);
          privateKey.deleteKeyFromDevice();
          ((PrivateKey)privateKey).clearSensitiveData();
        }
        catch (CryptoException ex)
        {
          throw new SecurityException("Error deleting private key", ex);
        }
      }
      try
      {
        com.rsa.crypto.ncm.cert.Pkcs11Certificate clientCert = findCertificate(entry.getCertId());
        clientCert.deleteCertFromDevice();
        clientCert.clearSensitiveData();
      }
      catch (CryptoException ex)
      {
        throw new SecurityException("Error deleting certificate", ex);
      }
    }
  }
  
  /**
   * Issuer certificates pass a null label and are stored with only an ID.
   */
  private void storeCertificate(byte[] certId, String certLabel, byte[] encodedCert)
    throws CryptoException
  {
    com.rsa.crypto.ncm.cert.Pkcs11Certificate clientCert = this.pkcs11Device.newCertificate(encodedCert, 0, encodedCert.length);
    clientCert.setCertID(certId);
    if (certLabel != null) {
      clientCert.setCertLabel(certLabel);
    }
    clientCert.store();
    clientCert.clearSensitiveData();
  }
  
  /**
   * Refuses a write when another entry already uses certId as its leaf or chain ID, but replacing
   * the entry at alias whose leaf ID is certId passes. Alias "k" holding ID "k" can be
   * overwritten, while alias "k" cannot be set when entry "m" holds ID "k" in its chain.
   */
  private void checkAliasConflict(byte[] certId, String alias)
    throws KeyStoreException
  {
    Pkcs11Entry oldEntry = (Pkcs11Entry)this.entries.get(alias);
    if (((oldEntry == null) || (!Arrays.equals(oldEntry.getCertId(), certId))) && (findEntry(certId, true) != null)) {
      throw new KeyStoreException("Unable to set entry. An existing certificate has the same PKCS #11 ID but a different label");
    }
  }
  
  private void checkKeyIdConflict(byte[] keyId)
    throws KeyStoreException
  {
    if (containsOrphanKeyId(keyId)) {
      throw new KeyStoreException("Unable to set entry. An existing private key without a certificate chain has same PKCS #11 ID");
    }
  }
  
  /**
   * Stores a trusted certificate whose device ID is the alias in UTF-8, so alias "ca" gets ID 0x63
   * 0x61, which a later load turns back into "ca" if the label is missing. Checks and parsing all
   * run before removeEntry, so a rejected call leaves the old entry intact.
   */
  public synchronized void engineSetCertificateEntry(String alias, Certificate certificate)
    throws KeyStoreException
  {
    checkLoaded();
    checkWritable();
    
    byte[] certId = alias.getBytes(UTF8);
    
    checkAliasConflict(certId, alias);
    checkKeyIdConflict(certId);
    if (engineIsKeyEntry(alias)) {
      throw new KeyStoreException("Unable to set certificate entry. The alias identifies a key entry");
    }
    
    byte[] encodedCert;
    DeviceCertificate clientCert;
    try
    {
      encodedCert = certificate.getEncoded();
      clientCert = CertDecoder.parseCached(this.provider, this.certFactories, ByteBuffer.wrap(encodedCert));
    }
    catch (CertificateException ex)
    {
      throw new KeyStoreException("Bad certificate", ex);
    }
    try
    {
      // The old certificate is deleted before the new one is stored, so if storing fails the alias
      // no longer exists.
      removeEntry(alias);
    }
    catch (SecurityException ex)
    {
      throw new KeyStoreException("Error while deleting current entry", ex);
    }
    try
    {
      storeCertificate(certId, alias, encodedCert);
    }
    catch (CryptoException ex)
    {
      throw new KeyStoreException("Error saving certificate", ex);
    }
    this.entries.put(alias, new Pkcs11Entry(certId, clientCert));
  }
  
  public Date engineGetCreationDate(String alias)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Only a null password is accepted; an unknown alias or a certificate-only entry yields null.
   */
  public synchronized Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    checkLoaded();
    if (password != null) {
      throw new NoSuchAlgorithmException("Password must be null");
    }
    return buildPrivateKey((Pkcs11Entry)this.entries.get(alias));
  }
  
  /**
   * Stores a private key and its chain. Checks, encodings and IDs are all worked out before
   * removeEntry deletes the current entry. Then the key is stored, then the certificates, and the
   * map is updated last.
   */
  public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException
  {
    try
    {
      checkLoaded();
      checkWritable();
      if (!(key instanceof java.security.PrivateKey)) {
        throw new KeyStoreException("Only PrivateKey storage is supported.");
      }
      if ((chain == null) || (chain.length < 1)) {
        throw new KeyStoreException("Certificate chain is required");
      }
      if (password != null) {
        throw new KeyStoreException("Password must be null");
      }
      // The key and the leaf certificate share this ID, which is how loadPrivateKey finds the key
      // later.
      byte[] certId = alias.getBytes(UTF8);
      checkAliasConflict(certId, alias);
      checkKeyIdConflict(certId);
      
      byte[][] encodedChain = new byte[chain.length][];
      X509Certificate[] chainEntries = new X509Certificate[chain.length];
      byte[][] chainIds = new byte[chain.length][];
      for (int i = 0; i < chain.length; i++) {
        if (!(chain[i] instanceof X509Certificate)) {
          throw new KeyStoreException("Unknown certificate type: " + chain[i].getClass().getName());
        }
        try
        {
          encodedChain[i] = chain[i].getEncoded();
          chainEntries[i] = CertDecoder.parseCached(this.provider, this.certFactories, ByteBuffer.wrap(encodedChain[i]));
          if (i >= 1)
          {
            // Each issuer gets ID subject/issuer/serial in UTF-8, such as "cn=ca/cn=root/3",
            // distinct from the leaf's alias-based ID. On a later load these unlabeled
            // certificates get aliases from their IDs, and buildChain folds them back into the
            // chain by subject.
            String entryAlias = buildAlias(chainEntries[i].getSubjectX500Principal().getName("CANONICAL"), chainEntries[i]);
            
            byte[] entryId = entryAlias.getBytes(UTF8);
            // Checked against the alias being replaced, so an issuer ID already used by another
            // entry stops the write.
            checkAliasConflict(entryId, alias);
            checkKeyIdConflict(entryId);
            chainIds[i] = entryId;
          }
          else
          {
            chainIds[i] = certId;
          }
        }
        catch (CertificateException ex)
        {
          throw new KeyStoreException("Failed to encode certificate chain", ex);
        }
      }
      PrivateKey key2 = null;
      try
      {
        removeEntry(alias);
      }
      catch (SecurityException ex)
      {
        throw new KeyStoreException("Error while deleting current entry", ex);
      }
      String algorithm;
      try
      {
        KeyBuilder kb = this.cryptoModule.getKeyBuilder();
        // A key already in this library's wrapper is converted to this module's form, or cloned
        // when conversion returns null.
        if ((key instanceof PrivateKeyWrapper))
        {
          algorithm = key.getAlgorithm();
          PrivateKey sourceKey = ((PrivateKeyWrapper)key).getKey();
          key2 = (PrivateKey)KeyConverter.convertKey(sourceKey, this.cryptoModule);
          if (key2 == null) {
            key2 = (PrivateKey)sourceKey.clone();
          }
        }
        else if ((key instanceof RSAPrivateKey))
        {
          algorithm = "RSA";
          // A CRT key passes all eight components and no extra primes; a plain RSA key passes only
          // modulus and private exponent.
          if ((key instanceof RSAPrivateCrtKey))
          {
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
            key2 = kb.newRSAPrivateKey(ByteConversions.toUnsignedBytes(rsaKey.getModulus()), ByteConversions.toUnsignedBytes(rsaKey.getPublicExponent()), ByteConversions.toUnsignedBytes(rsaKey.getPrivateExponent()), ByteConversions.toUnsignedBytes(rsaKey.getPrimeP()), ByteConversions.toUnsignedBytes(rsaKey.getPrimeQ()), ByteConversions.toUnsignedBytes(rsaKey.getPrimeExponentP()), ByteConversions.toUnsignedBytes(rsaKey.getPrimeExponentQ()), ByteConversions.toUnsignedBytes(rsaKey.getCrtCoefficient()), (byte[][])null);
          }
          else
          {
            RSAPrivateKey rsaKey = (RSAPrivateKey)key;
            key2 = kb.newRSAPrivateKey(ByteConversions.toUnsignedBytes(rsaKey.getModulus()), ByteConversions.toUnsignedBytes(rsaKey.getPrivateExponent()));
          }
        }
        else
        {
          if ((key instanceof DSAPrivateKey))
          {
            algorithm = "DSA";
            DSAPrivateKey dsaKey = (DSAPrivateKey)key;
            PQGParams params = kb.newPQGParams(ByteConversions.toUnsignedBytes(dsaKey.getParams().getP()), ByteConversions.toUnsignedBytes(dsaKey.getParams().getQ()), ByteConversions.toUnsignedBytes(dsaKey.getParams().getG()));
            
            key2 = kb.newDSAPrivateKey(ByteConversions.toUnsignedBytes(dsaKey.getX()), params);
          }
          else if ((key instanceof ECPrivateKey))
          {
            algorithm = "EC";
            ECPrivateKey ecKey = (ECPrivateKey)key;
            ECParams params = EcKeyFactory.toEcParamsFromSpec(ecKey.getParams(), kb);
            
            key2 = kb.newECPrivateKey(ByteConversions.toUnsignedBytes(ecKey.getS()), params);
          }
          else
          {
            throw new KeyStoreException("Unknown key type");
          }
        }
        // This cast needs the key builder to produce PKCS #11 keys; store writes the key to the
        // device under the certificate ID.
        com.rsa.crypto.ncm.key.Pkcs11PrivateKey pkcs11Key = (com.rsa.crypto.ncm.key.Pkcs11PrivateKey)key2;
        pkcs11Key.setKeyID(certId);
        pkcs11Key.store();
      }
      catch (CryptoException ex)
      {
        throw new KeyStoreException("Failed to save key", ex);
      }
      finally
      {
        // Key material is cleared whether storing succeeded or failed.
        if (key2 != null) {
          key2.clearSensitiveData();
        }
      }
      try
      {
        // The leaf carries the alias as label, while issuers are stored without one.
        storeCertificate(certId, alias, encodedChain[0]);
        for (int i = 1; i < chain.length; i++) {
          storeCertificate(chainIds[i], null, encodedChain[i]);
        }
      }
      catch (CryptoException ex)
      {
        throw new KeyStoreException("Failed to encode certificate", ex);
      }
      Pkcs11Entry newEntry = new Pkcs11Entry(chainIds, chainEntries);
      newEntry.setAlgorithm(algorithm);
      this.entries.put(alias, newEntry);
    }
    catch (Throwable thrown)
    {
      // Rethrows whatever was thrown unchanged, so callers see the original KeyStoreException or
      // runtime error.
      throw sneakyThrow(thrown);
    }
  }
  
  public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Only null protection is accepted; a certificate-only entry becomes a TrustedCertificateEntry
   * and a key entry becomes a PrivateKeyEntry with its full chain.
   */
  public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
  {
    checkLoaded();
    if (protParam != null) {
      throw new KeyStoreException("ProtectionParameter must be null");
    }
    Pkcs11Entry entry = (Pkcs11Entry)this.entries.get(alias);
    if (entry != null)
    {
      if (entry.getAlgorithm() == null) {
        return new KeyStore.TrustedCertificateEntry(entry.getCertificate());
      }
      return new KeyStore.PrivateKeyEntry(buildPrivateKey(entry), entry.getCertificateChain());
    }
    return null;
  }
  
  /**
   * Dispatches to the matching set method, which repeats the load and write checks; that nested
   * call re-enters the monitor already held.
   */
  public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
    throws KeyStoreException
  {
    checkLoaded();
    checkWritable();
    if (protParam != null) {
      throw new KeyStoreException("ProtectionParameter must be null");
    }
    if ((entry instanceof KeyStore.TrustedCertificateEntry))
    {
      engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate());
    }
    else if ((entry instanceof KeyStore.PrivateKeyEntry))
    {
      KeyStore.PrivateKeyEntry privEntry = (KeyStore.PrivateKeyEntry)entry;
      engineSetKeyEntry(alias, privEntry.getPrivateKey(), null, privEntry.getCertificateChain());
    }
    else
    {
      throw new KeyStoreException("Unsupported entry type");
    }
  }
  
  /**
   * An alias not in the map is ignored.
   */
  public synchronized void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    checkLoaded();
    checkWritable();
    removeEntry(alias);
  }
  
  // Rethrows any throwable unchanged, also checked ones the caller does not declare.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is erased at run time, so the object is thrown as is; the RuntimeException
    // return type only lets callers write throw sneakyThrow(x).
    throw (T)thrown;
  }
  
  /**
   * Holds a leaf certificate with its device ID at index 0 and, for key entries, issuer
   * certificates and IDs after it in chain order. A null algorithm marks a certificate-only entry,
   * while RSA, DSA or EC marks a key entry.
   */
  private static class Pkcs11Entry
  {
    private List<byte[]> certIds = new ArrayList();
    private List<X509Certificate> certificates = new ArrayList();
    private String algorithm;
    
    public Pkcs11Entry(byte[] certId, X509Certificate certificate)
    {
      this.certIds.add(certId);
      this.certificates.add(certificate);
    }
    
    /**
     * IDs and certificates are copied position by position; engineSetKeyEntry passes arrays of
     * equal length, so each ID lines up with its certificate.
     */
    public Pkcs11Entry(byte[][] certIds, X509Certificate[] chain)
    {
      byte[][] ids = certIds;int j = ids.length;
      for (int i = 0; i < j; i++)
      {
        byte[] certId = ids[i];
        this.certIds.add(certId);
      }
      X509Certificate[] certs = chain;j = certs.length;
      for (int i = 0; i < j; i++)
      {
        X509Certificate cert = certs[i];
        this.certificates.add(cert);
      }
    }
    
    public byte[] getCertId()
    {
      return (byte[])this.certIds.get(0);
    }
    
    public X509Certificate getCertificate()
    {
      return (X509Certificate)this.certificates.get(0);
    }
    
    /**
     * Returns a new array on each call, so callers cannot reorder the stored chain.
     */
    public X509Certificate[] getCertificateChain()
    {
      return (X509Certificate[])this.certificates.toArray(new X509Certificate[this.certificates.size()]);
    }
    
    public byte[][] getCertIds()
    {
      return (byte[][])this.certIds.toArray(new byte[this.certIds.size()][]);
    }
    
    public void addChain(List<byte[]> newCertIds, List<X509Certificate> chain)
    {
      this.certIds.addAll(newCertIds);
      this.certificates.addAll(chain);
    }
    
    public String getAlgorithm()
    {
      return this.algorithm;
    }
    
    public void setAlgorithm(String algorithm)
    {
      this.algorithm = algorithm;
    }
  }
}
