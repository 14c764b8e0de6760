package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * A PKCS#12 key store whose encrypted contents are collected when the
 * store is loaded from a stream and only decrypted by a following
 * load(null, password) call. All other operations require the contents
 * to have been decrypted.
 */
public class Pkcs12CompatKeyStore extends Pkcs12KeyStore
{
    /**
     * loaded means a stream has been parsed. decrypted means its collected contents have been
     * processed. decrypted is only ever set while loaded is true, so there is never a decrypted
     * store that is not loaded.
     */
    private boolean decrypted, loaded;
    /**
     * Raw safe-contents chunks collected during a stream load. They are processed only by a later
     * load(null, password).
     */
    private final List<byte[]> chunks = new ArrayList<byte[]>();
    /**
     * The map handed to linkCertificateChains during a stream load. It is held until loadChunks
     * uses it, then dropped.
     */
    private Map attributes;

    public Pkcs12CompatKeyStore(CryptoState c, List<DeviceType> deviceTypes)
    {
        super(c, deviceTypes);
    }

    /**
     * Lists all the alias names of this keystore.
     *
     * @return Enumeration of the alias names
     */
    @Override
    public synchronized Enumeration engineAliases()
    {
        // Every key store operation first passes the splitEntries check, so all of them throw
        // IllegalStateException until the contents are decrypted.
        splitEntries();
        return super.engineAliases();
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @return true if the alias exists, false otherwise
     */
    @Override
    public synchronized boolean engineContainsAlias(String alias)
    {
        splitEntries();
        return super.engineContainsAlias(alias);
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias the alias name
     * @throws KeyStoreException if the entry cannot be removed.
     */
    @Override
    public synchronized void engineDeleteEntry(String alias) throws KeyStoreException
    {
        splitEntries();
        super.engineDeleteEntry(alias);
    }

    /**
     * Returns the certificate associated with the given alias.
     *
     * <p>If the given alias name identifies a
     * <i>trusted certificate entry</i>, the certificate associated with that
     * entry is returned. If the given alias name identifies a
     * <i>key entry</i>, the first element of the certificate chain of that
     * entry is returned, or null if that entry does not have a certificate
     * chain.
     *
     * @return the certificate, or null if the given alias does not exist or
     *         does not contain a certificate.
     */
    @Override
    public synchronized Certificate engineGetCertificate(String alias)
    {
        splitEntries();
        return super.engineGetCertificate(alias);
    }

    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     *
     * @param cert the certificate to match with.
     * @return the alias name of the first entry with matching certificate,
     *         or null if no such entry exists in this keystore.
     */
    @Override
    public synchronized String engineGetCertificateAlias(Certificate cert)
    {
        splitEntries();
        return super.engineGetCertificateAlias(cert);
    }

    /**
     * Returns the certificate chain associated with the given alias.
     *
     * @return the certificate chain, or null if the given
     *         alias does not exist or does not contain a certificate chain.
     */
    @Override
    public synchronized Certificate[] engineGetCertificateChain(String alias)
    {
        splitEntries();
        return super.engineGetCertificateChain(alias);
    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @param alias the alias name
     * @return the creation date of this entry, or null if the given alias does
     *         not exist
     */
    @Override
    public synchronized Date engineGetCreationDate(String alias)
    {
        splitEntries();
        return super.engineGetCreationDate(alias);
    }

    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it.
     *
     * @param alias    the alias name
     * @param password the password for recovering the key
     * @return the requested key, or null if the given alias does not exist or
     *         does not identify a <i>key-related</i> entry.
     * @throws NoSuchAlgorithmException   if the algorithm for recovering the
     *                                    key cannot be found
     * @throws UnrecoverableKeyException  if the key cannot be recovered
     *                                    (e.g., the given password is wrong).
     */
    @Override
    public synchronized Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        splitEntries();
        return super.engineGetKey(alias, password);
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * <i>trusted certificate entry</i>, and false otherwise.
     *
     * @return true if the entry identified by the given alias is a
     *         <i>trusted certificate entry</i>, false otherwise.
     */
    @Override
    public synchronized boolean engineIsCertificateEntry(String alias)
    {
        splitEntries();
        return super.engineIsCertificateEntry(alias);
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * <i>key entry</i>, and false otherwise.
     *
     * @return true if the entry identified by the given alias is a
     *         <i>key entry</i>, false otherwise.
     */
    @Override
    public synchronized boolean engineIsKeyEntry(String alias)
    {
        splitEntries();
        return super.engineIsKeyEntry(alias);
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * @param alias the alias name
     * @param cert  the certificate
     * @throws KeyStoreException if this operation fails.
     */
    @Override
    public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        splitEntries();
        super.engineSetCertificateEntry(alias, cert);
    }

    /**
     * Assigns the given key (that has already been protected) to the given
     * alias.
     *
     * @param alias the alias name
     * @param key   the key in protected format to be associated with the alias
     * @param chain the certificate chain for the key
     * @throws KeyStoreException if this operation fails.
     */
    @Override
    public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        splitEntries();
        super.engineSetKeyEntry(alias, key, chain);
    }

    /**
     * Assigns the given key to the given alias, protecting it with the
     * given password.
     *
     * @param alias    the alias name
     * @param key      the key to be associated with the alias
     * @param password the password used to protect the key
     * @param chain    the certificate chain for the key
     * @throws KeyStoreException if this operation fails.
     */
    @Override
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        splitEntries();
        super.engineSetKeyEntry(alias, key, password, chain);
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore.
     */
    @Override
    public synchronized int engineSize()
    {
        splitEntries();
        return super.engineSize();
    }

    /**
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     *
     * @param stream   the output stream to which this keystore is written.
     * @param password the password to generate the keystore integrity check
     * @throws IOException              if there was an I/O problem with data
     * @throws NoSuchAlgorithmException if the appropriate data integrity
     *                                  algorithm could not be found
     * @throws CertificateException     if any of the certificates in the
     *                                  keystore could not be stored
     */
    @Override
    public synchronized void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        splitEntries();
        super.engineStore(stream, password);
    }

    // Fails unless the key store contents have been decrypted.
    private void splitEntries()
    {
        // The only check is the decrypted flag. Nothing is split or loaded here.
        if (decrypted == false)
        {
            throw new IllegalStateException("PKCS12 key store contents have not been decrypted. A load(null, password) call is required.");
        }

    }

    @Override
    public synchronized void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A non-null stream always starts over. Its contents stay encrypted until load(null,
        // password) is called.
        if (in != null)
        {
            // The reset must come before parsing so that chunks and attributes from an earlier
            // stream are not mixed in. If parsing throws, both flags stay false.
            generateSalt();
            super.engineLoad(in, password);
            loaded = true;
        }
        else if (loaded && !decrypted)
        {
            // If loadChunks throws, decrypted stays false and the chunks are kept. Another
            // load(null, password) then processes them all again from the first chunk.
            loadChunks(password);
            decrypted = true;
        }
        else if (loaded && decrypted)
        {
            // A store that is already decrypted passes the null stream to the base class, and both
            // flags stay set.
            super.engineLoad(in, password);
        }
        else if (!loaded && !decrypted)
        {
            // With no earlier stream, a null load goes to the base class and the store is usable
            // at once.
            super.engineLoad(in, password);
            loaded = true;
            decrypted = true;
        }
    }

    // Resets the load state and drops any collected contents.
    private void generateSalt()
    {
        loaded = false;
        decrypted = false;
        attributes = null;
        chunks.clear();
    }

    @Override
    protected void loadSafeBags(byte[] chunk, char[] p, Map localAttributes)
    {
        // Only the raw chunk is kept. The password and attributes given here are ignored, and the
        // password from load(null, password) is used instead.
        chunks.add(chunk);
    }

    @Override
    protected void linkCertificateChains(Map attributes)
    {
        // The map is only recorded here. Linking happens in loadChunks, after every chunk has been
        // loaded.
        this.attributes = attributes;
    }

    private void loadChunks(char[] p) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        for (byte[] chunk:chunks)
        {
            byte[] sCont = decryptContentInfo(chunk, p);
            // The same attributes map is passed for every chunk, along with the password given to
            // load(null, password).
            loadSafeContents(sCont, attributes, p, true);
        }

        decrypted = true;
        // Chains are linked once, only after all chunks are in.
        super.linkCertificateChains(attributes);
        // Dropped so that a later null load in the decrypted state does not link again.
        attributes = null;
    }

}
