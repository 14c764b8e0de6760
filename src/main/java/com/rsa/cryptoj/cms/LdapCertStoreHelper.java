package com.rsa.cryptoj.cms;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.rsa.jcp.LDAPCertStoreParameters;

import java.io.ByteArrayInputStream;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Helper that searches an LDAP directory for certificates and CRLs.
 */
public class LdapCertStoreHelper {
    // Static constants
    private static final int CERT_TYPE = 0;

    /**
     * Passed to search to choose between certificate and CRL parsing.
     */
    private static final int CRL_TYPE = 1;

    // LDAP configuration object.
    private LDAPCertStoreParameters ldapParams;

    // Search attributes for certificates
    private final String[] certAttributes;

    // Search attributes for CRLs.
    private final String[] crlAttributes;

    // Factory for the certificates and CRLs parsed from the search
    // results; created on first use.
    private CertificateFactorySpi certFactory;

    // LDAP connection.
    private final LDAPConnection connection = new LDAPConnection();

    // Cert context used to create the X509 factory.
    private final CryptoState certContext;

    // Cert entries used to create the X509 factory.
    private final List<DeviceType> certEntries;

    /**
     * Constructor.
     * 
     * @param config
     *            the LDAPCertStoreParameters to be used to create this store.
     * @param context
     *            the CryptoState to use to create this store.
     * @param entries
     *            the DeviceType entries to use to create this store.
     */
    LdapCertStoreHelper(CertStoreParameters config, CryptoState context,
            List<DeviceType> entries) throws InvalidAlgorithmParameterException {
        certContext = context;
        certEntries = entries;
        // Only this provider's and the JDK's LDAP parameter types are accepted.
        if (config == null) {
            throw new InvalidAlgorithmParameterException(
                    "Configuration should not be null.");
        } else if (config instanceof LDAPCertStoreParameters) {
            ldapParams = (LDAPCertStoreParameters) config;
        } else if (config instanceof java.security.cert.LDAPCertStoreParameters) {
            // Only server name and port are carried over; every other setting keeps the defaults
            // of LDAPCertStoreParameters.
            try {
                ldapParams = new LDAPCertStoreParameters(
                        ((java.security.cert.LDAPCertStoreParameters) config)
                                .getServerName(),
                        ((java.security.cert.LDAPCertStoreParameters) config)
                                .getPort());
            } catch (UnknownHostException e) {
                // Only the message survives; the cause is not chained.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Unsupported configuration type found.");
        }

        // auth type 1 is simple authentication
        if (ldapParams.getAuthType() == 1) {
            // Simple bind needs both a DN and a password; checked here so the failure happens at
            // construction, not at the first search.
            if (ldapParams.getUserDN() == null
                    || ldapParams.getUserPassword() == null) {
                throw new InvalidAlgorithmParameterException(
                        "Neither userDN nor password can be null if "
                                + "auth type is LDAP_AUTH_SIMPLE.");
            }
        }

        // parses attribute names for cert and crl attributes
        certAttributes = splitAttributes(ldapParams.getCertificateAttrs());
        // Attribute lists are split once at construction; a null attribute string throws
        // NullPointerException here.
        crlAttributes = splitAttributes(ldapParams.getCertificateRevocationAttrs());

    }

    /**
     * Returns the certificates matching the specified Selector criteria.
     * 
     * @param certSelector
     *            the CertSelector.
     * @return A Collection of Certificates that match the specified selection
     *         criteria. If no certificates match the selection criteria, then
     *         an empty Collection will be returned.
     * @throws CertStoreException
     *             If an exception occurs.
     */
    Collection findCertificates(CertSelector certSelector)
            throws CertStoreException {
        // Check parameters.
        if (certSelector == null || !(certSelector instanceof X509CertSelector)) {
            // The null check is implied by instanceof but kept explicit.
            throw new CertStoreException("certSelector must be of type "
                    + "X509CertSelector.");
        }
        // get X500 Principal corresponding to the subject of the X509
        // certificate
        X500Principal x509principal = ((X509CertSelector) certSelector)
                .getSubject();
        // build a filter criteria from X500Principal
        String attributes = null;
        // An empty or missing subject leaves the filter null, so the search is unfiltered.
        if (x509principal != null && x509principal.getName() != null
                && x509principal.getName().length() != 0) {
            // Splitting on every comma also breaks RDN values containing escaped commas.
            String[] attrValuePairs = splitAttributes(x509principal.getName());
            attributes = buildFilter(attrValuePairs);
        }
        try {
            // Each lookup opens and closes its own connection; the finally block disconnects even
            // when the search throws.
            connectAndBind();
            return search(connection, ldapParams.getSearchRoot(), attributes,
                    certAttributes, CERT_TYPE, certSelector, null);
        } finally {
            disconnect();
        }
    }

    /**
     * Returns the CRLs matching the specified Selector criteria.
     * 
     * @param crlSelector
     *            the CRLSelector.
     * @return A Collection of CRLs that match the specified selection criteria.
     *         If no CRLs match the selection criteria, the returned Collection
     *         will be empty.
     * @throws CertStoreException
     *             If an exception occurs.
     */
    Collection findCRLs(CRLSelector crlSelector) throws CertStoreException {
        // Check parameters.
        if (crlSelector == null || !(crlSelector instanceof X509CRLSelector)) {
            throw new CertStoreException("crlSelector must be of type "
                    + "X509CRLSelector.");
        }
        try {
            connectAndBind();
            // CRL searches use no filter; selection happens only through crlSelector after
            // parsing.
            return search(connection, ldapParams.getSearchRoot(), null, crlAttributes, CRL_TYPE,
                    null, crlSelector);
        } finally {
            disconnect();
        }
    }

    /**
     * Separates a comma-separated list. For example,
     * 
     * <p>
     * <code>certificateAttrs = "userCertificate;Binary,userSMIMECertificate;Binary"</code>
     * </p>
     * is split into (<code>userCertificate;Binary</code>) and (
     * <code>userSMIMECertificate;Binary</code>).
     * 
     * An X500Principal name such as
     * 
     * <p>
     * <code>CN=Test User,O=Example Org,C=US</code>
     * </p>
     * is split into <code>CN=Test User</code>, <code>O=Example Org</code> and
     * <code>C=US</code>.
     * 
     * @param attrs
     *            the list of attributes.
     * @return An array of attributes.
     */
    private String[] splitAttributes(String attrs) {
        // Empty items are kept except trailing ones, which String.split removes.
        return attrs.split(",");
    }

    /*
     * Connects and authenticates to the LDAP Server.
     */
    private void connectAndBind() throws CertStoreException {
        // Returns early if already connected, so constraints and bind are not applied again.
        if (connection.isConnected()) {
            return;
        }
        try {
            connection.connect(ldapParams.getNetworkAddress().getHostName(),
                    ldapParams.getPortNumber());
        } catch (LDAPException e) {
            throw new CertStoreException(
                    "LDAP connect call failed.", e);
        }
        // set the search constraints
        LDAPSearchConstraints constraints = new LDAPSearchConstraints();
        // Time and size limits come from the parameters; exceeding them surfaces later as an
        // LDAPException in parseResults.
        constraints.setTimeLimit(ldapParams.getTimeLimit());
        constraints.setMaxResults(ldapParams.getSizeLimit());
        connection.setConstraints(constraints);
        // need to authenticate (auth type 1 is simple authentication)
        try {
            if (ldapParams.getAuthType() == 1) {
                // Password bytes use the platform default charset.
                connection.bind(LDAPConnection.LDAP_V3, ldapParams.getUserDN(),
                        ldapParams.getUserPassword().getBytes());
            }
        } catch (LDAPException e) {
            throw new CertStoreException(
                    "LDAP authenticate call failed.", e);
        }
    }

    /*
     * Disconnects from the LDAP Server.
     */
    private void disconnect() {
        if (!connection.isConnected()) {
            return;
        }
        // Errors on disconnect are swallowed so they cannot mask the result or exception of the
        // search.
        try {
            connection.disconnect();
        } catch (LDAPException e) {
            // ignore
        }
    }

    /*
     * Performs a search operation
     */
    private Collection search(LDAPConnection ldapConnection,
            String searchStartPoint, String filter, String[] attrs,
            int numParameter, CertSelector certSelector, CRLSelector crlSelector)
            throws CertStoreException {
        LDAPSearchResults results;
        try {
            // Subtree scope searches the whole tree below the search root; false requests
            // attribute values as well as names.
            results = ldapConnection.search(searchStartPoint,
                    LDAPConnection.SCOPE_SUB, filter, attrs, false);
        } catch (LDAPException e) {
            throw new CertStoreException(e);
        }
        return parseResults(results, attrs, numParameter, certSelector,
                crlSelector);
    }

    /*
     * Parses the search results and returns a collection of certificates
     * or CRLs.
     */
    private Collection parseResults(LDAPSearchResults res, String[] attrs,
            int certOrCrl, CertSelector certSelector, CRLSelector crlSelector)
            throws CertStoreException {
        if (res == null) {
            // Returns null, not an empty set, when the search yields no result object.
            return null;
        }
        Set set = new HashSet();
        LDAPEntry ldapEntry;
        LDAPAttribute attr;
        Certificate certificate;
        CRL crl = null;
        while (res.hasMore()) {
            try {
                // Per-entry errors are reported by next() as LDAPException and handled below.
                Object obj = res.next();
                if (obj == null) {
                    continue;
                }
                if (obj instanceof LDAPEntry) {
                    ldapEntry = (LDAPEntry) obj;
                    for (int i = 0; i < attrs.length; i++) {
                        attr = ldapEntry.getAttribute(attrs[i]);
                        if (attr != null) {
                            Enumeration enumeration = attr.getByteValues();
                            while (enumeration.hasMoreElements()) {
                                byte[] bytes = (byte[]) enumeration
                                        .nextElement();
                                if (bytes == null) {
                                    continue;
                                }
                                // The factory is created on first use and then reused for the
                                // helper's lifetime.
                                if (certFactory == null) {
                                    certFactory = new X509CertificateFactory(
                                            certContext, certEntries);
                                }
                                if (certOrCrl == CERT_TYPE) {
                                    try {
                                        ByteArrayInputStream bis = new ByteArrayInputStream(
                                                bytes);
                                        // Values that fail to parse or match are skipped, so bad
                                        // directory data never aborts the search.
                                        certificate = certFactory
                                                .engineGenerateCertificate(bis);
                                        if (certSelector.match(certificate)) {
                                            set.add(certificate);
                                        }
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                } else if (certOrCrl == CRL_TYPE) {
                                    try {
                                        ByteArrayInputStream bis = new ByteArrayInputStream(
                                                bytes);
                                        crl = certFactory
                                                .engineGenerateCRL(bis);
                                        if (crlSelector.match(crl)) {
                                            set.add(crl);
                                        }
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (LDAPException e) {
                // Only limit errors abort the search; any other result code skips that entry and
                // continues.
                switch (e.getResultCode()) {
                case LDAPException.TIME_LIMIT_EXCEEDED:
                    throw new CertStoreException(
                            "Time limit exceeded.", e);
                case LDAPException.SIZE_LIMIT_EXCEEDED:
                    throw new CertStoreException(
                            "Size limit exceeded.", e);
                case LDAPException.ADMIN_LIMIT_EXCEEDED:
                    throw new CertStoreException(
                            "Admin limit exceeded.", e);
                default:
                    continue;
                }
            }
        }
        return set;
    }

    /*
     * Builds up a filter criteria. For example, if the name (X500Principal) of
     * the certificate was: <i>CN=Test User,O=Example Org,C=US</i> the
     * generated filter string will be like this:
     * (|(CN=Test User)(O=Example Org)(C=US))
     */
    private String buildFilter(String[] attrs) {
        if (attrs == null) {
            return null;
        }
        StringBuffer filter = new StringBuffer();
        filter.append("(|");
        for (int i = 0; i < attrs.length; i++) {
            // Each part becomes a separate term of an OR, so a match on any single RDN value is
            // enough; e.g. "CN=A,C=US" gives (|(CN=A)(C=US)).
            filter.append('(').append(escapeFilterValue(attrs[i])).append(")");
        }
        filter.append(')');
        return new String(filter);
    }

    /*
     * Escapes the value after the first '=' (RFC 4515) so that it cannot
     * change the structure of the search filter.
     */
    private static String escapeFilterValue(String attr) {
        // With no '=' the index is -1, so the prefix is empty and the whole string is escaped.
        int eq = attr.indexOf('=');
        // The attribute name before '=' is copied unescaped.
        StringBuffer out = new StringBuffer(attr.substring(0, eq + 1));
        for (int i = eq + 1; i < attr.length(); i++) {
            char ch = attr.charAt(i);
            switch (ch) {
            // These five characters are the ones RFC 4515 requires to be escaped, each as a
            // backslash and two hex digits.
            case '*':
                out.append("\\2a");
                break;
            case '(':
                out.append("\\28");
                break;
            case ')':
                out.append("\\29");
                break;
            case '\\':
                out.append("\\5c");
                break;
            case '\0':
                out.append("\\00");
                break;
            default:
                out.append(ch);
            }
        }
        return out.toString();
    }
}
