/*
 * Exercises two of the provider's CertStore types. A Collection store filters in-memory
 * certificates with X509CertSelector. An LDAP store reads a certificate and a CRL from an
 * in-memory directory that the test starts on a local port and shuts down afterwards. The
 * certificates and the CRL come from X509CertificateFactoryTest's resource helpers.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertEquals;

import com.rsa.jcp.LDAPCertStoreParameters;
import com.rsa.jsafe.provider.JsafeJCE;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/** The provider's CertStores, reached through CertStore.getInstance. */
public class CertStoreTest {

    @Test
    public void collectionStoreSelectsBySubjectAndIssuer() throws Exception {
        X509Certificate ca = X509CertificateFactoryTest.cert("ca.pem");
        X509Certificate other = X509CertificateFactoryTest.cert("other.pem");
        List<Object> all = new ArrayList<Object>();
        all.add(ca);
        all.add(other);
        // A non-certificate entry in the collection must not break selection.
        all.add("not a certificate");
        CertStore store = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(all), new JsafeJCE());

        X509CertSelector bySubject = new X509CertSelector();
        bySubject.setSubject(other.getSubjectX500Principal());
        Collection<?> found = store.getCertificates(bySubject);
        assertEquals(1, found.size());
        assertEquals(other, found.iterator().next());

        X509CertSelector byIssuer = new X509CertSelector();
        byIssuer.setIssuer(ca.getSubjectX500Principal());
        // Both certificates match the ca subject as issuer, so ca is its own issuer and other was
        // issued by it.
        assertEquals(2, store.getCertificates(byIssuer).size());
    }

    @Test
    public void ldapStoreReadsCertificateAndCrlFromDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema, the directory takes the entries below without checking their object
        // classes or attributes.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        try {
            X509Certificate leaf = X509CertificateFactoryTest.cert("leaf.der");
            X509CRL crl = (X509CRL) X509CertificateFactoryTest.factory().generateCRL(
                    new java.io.ByteArrayInputStream(X509CertificateFactoryTest.read("crl.pem")));
            directory.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"),
                    new Attribute("dc", "example")));
            // the store searches for the entries named by the subject's RDNs
            directory.add(new Entry("cn=leaf.example.com,dc=example,dc=com",
                    new Attribute("objectClass", "person"), new Attribute("cn", "leaf.example.com"),
                    new Attribute("userCertificate;binary", leaf.getEncoded())));
            // The CRL sits in its own entry; the empty X509CRLSelector used below matches any CRL.
            directory.add(new Entry("cn=ca,dc=example,dc=com", new Attribute("objectClass", "person"),
                    new Attribute("certificateRevocationList;binary", crl.getEncoded())));

            LDAPCertStoreParameters params = new LDAPCertStoreParameters("127.0.0.1",
                    directory.getListenPort());
            // Searches start from the base entry added above.
            params.setSearchRoot("dc=example,dc=com");
            CertStore store = CertStore.getInstance("LDAP", params, new JsafeJCE());

            X509CertSelector selector = new X509CertSelector();
            selector.setSubject(leaf.getSubjectX500Principal());
            Collection<?> certs = store.getCertificates(selector);
            assertEquals(1, certs.size());
            assertEquals(leaf, certs.iterator().next());
            // The empty X509CRLSelector matches any CRL, so the single result must be the one
            // stored above.
            Collection<? extends CRL> crls = store.getCRLs(new X509CRLSelector());
            assertEquals(1, crls.size());
            assertEquals(crl, crls.iterator().next());
        } finally {
            // Shutting down in finally frees the listening port even when an assertion fails.
            directory.shutDown(true);
        }
    }
}
