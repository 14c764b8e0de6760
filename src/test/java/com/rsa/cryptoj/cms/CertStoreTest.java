package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertEquals;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.InputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/** The provider's CertStores, reached through CertStore.getInstance. */
public class CertStoreTest {

    static X509Certificate load(String name) throws Exception {
        try (InputStream in = CertStoreTest.class.getResourceAsStream("cert/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void collectionStoreSelectsBySubjectAndIssuer() throws Exception {
        X509Certificate ca = load("ca.pem");
        X509Certificate other = load("other.pem");
        List<Object> all = new ArrayList<Object>();
        all.add(ca);
        all.add(other);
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
        assertEquals(2, store.getCertificates(byIssuer).size());
    }
}
