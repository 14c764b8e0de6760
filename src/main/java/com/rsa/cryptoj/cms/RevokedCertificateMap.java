/*
 * Indexes a CRL's revoked entries in two levels, by issuer and then by serial number, so a
 * certificate can be looked up with the issuer and serial it carries. The constructor walks the
 * entries in order and carries the effective issuer forward. An entry without its own
 * certificateIssuer therefore inherits the last one named, starting from the CRL issuer.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class RevokedCertificateMap {
    /**
     * Maps an X500Principal issuer to an inner map from BigInteger serial to RevokedCertEntry.
     */
    private final Map entriesByIssuer = new HashMap();
    private final X500Principal defaultIssuer;

    RevokedCertificateMap(int version, X500Principal issuer, DerValue derRevokedCerts) throws CRLException {
        defaultIssuer = issuer;
        X500Principal previousCertIssuer = null;
        for (int i = 0; i < derRevokedCerts.getChildCount(); i++) {
            DerValue revokedCertValue = derRevokedCerts.getChild(i);
            RevokedCertEntry revokedCert = new RevokedCertEntry(version, revokedCertValue, previousCertIssuer);
            previousCertIssuer = revokedCert.getCertificateIssuer();
            // A null issuer means none has been named yet, so the entry is filed under the CRL
            // issuer. For entries A (no extension), B (names X) and C (no extension), A goes under
            // the CRL issuer and both B and C go under X.
            if (previousCertIssuer == null) {
                previousCertIssuer = defaultIssuer;
            }
            Map byIssuer = (Map) entriesByIssuer.get(previousCertIssuer);
            if (byIssuer == null) {
                byIssuer = new HashMap();
                entriesByIssuer.put(previousCertIssuer, byIssuer);
            }
            // A repeated serial under the same issuer replaces the earlier entry.
            byIssuer.put(revokedCert.getSerialNumber(), revokedCert);
        }
    }

    /**
     * Searches only the CRL issuer's bucket.
     */
    X509CRLEntry findBySerial(BigInteger serial) {
        return findByIssuerAndSerial(defaultIssuer, serial);
    }

    X509CRLEntry findByIssuerAndSerial(X500Principal issuer, BigInteger serial) {
        Map byIssuer = (Map) entriesByIssuer.get(issuer);
        if (byIssuer == null) {
            return null;
        }
        return (X509CRLEntry) byIssuer.get(serial);
    }

    Set getAllEntries() {
        // Flattens all buckets into a new set; the set uses RevokedCertEntry.equals, so entries
        // with identical encodings collapse to one.
        Set result = new HashSet();
        for (Iterator issuerIt = entriesByIssuer.keySet().iterator(); issuerIt.hasNext(); ) {
            Map byIssuer = (Map) entriesByIssuer.get(issuerIt.next());
            result.addAll(byIssuer.values());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        for (Iterator issuerIt = entriesByIssuer.keySet().iterator(); issuerIt.hasNext(); ) {
            Map byIssuer = (Map) entriesByIssuer.get(issuerIt.next());
            for (Iterator entryIt = byIssuer.values().iterator(); entryIt.hasNext(); ) {
                RevokedCertEntry entry = (RevokedCertEntry) entryIt.next();
                s.append("[ ").append(ByteArrays.LINE_SEPARATOR);
                s.append(entry.toString());
                s.append("]");
            }
        }
        return s.toString();
    }
}
