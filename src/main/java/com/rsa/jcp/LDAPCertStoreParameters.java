package com.rsa.jcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertStoreParameters;

/**
 * The settings of an LDAP CertStore: the directory server, how to bind, where to search and
 * which attributes hold certificates and CRLs (comma-separated names).
 */
public class LDAPCertStoreParameters implements CertStoreParameters {

    /** No bind: anonymous searches. */
    public static final int LDAP_AUTH_NONE = 0;
    /** A simple bind with a DN and a password. */
    public static final int LDAP_AUTH_SIMPLE = 1;

    private final InetAddress networkAddress;
    private final int portNumber;
    private int authType = LDAP_AUTH_NONE;
    private String userDN;
    private String userPassword;
    private String searchRoot = "";
    /**
     * These are comma-separated attribute names, each with the ";binary" option.
     */
    private String certificateAttrs = "userCertificate;binary,cACertificate;binary";
    private String certificateRevocationAttrs =
            "certificateRevocationList;binary,authorityRevocationList;binary";
    private int timeLimit;
    private int sizeLimit;

    /**
     * @param serverName the host name or address of the directory server
     * @param portNumber its port
     * @throws UnknownHostException if the name does not resolve
     */
    public LDAPCertStoreParameters(String serverName, int portNumber) throws UnknownHostException {
        // The name is resolved once, here, so an unknown host fails at construction and not at
        // search time. Later searches use this fixed address.
        this.networkAddress = InetAddress.getByName(serverName);
        // The port is stored without any range check.
        this.portNumber = portNumber;
    }

    public InetAddress getNetworkAddress() {
        return networkAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /** Binds with a simple bind as the given DN. */
    public void setSimpleAuthentication(String userDN, String userPassword) {
        // Once this is called, no shown method sets the type back to LDAP_AUTH_NONE.
        this.authType = LDAP_AUTH_SIMPLE;
        this.userDN = userDN;
        this.userPassword = userPassword;
    }

    public int getAuthType() {
        return authType;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getUserPassword() {
        return userPassword;
    }

    /** @param searchRoot the DN under which the whole subtree is searched ("" by default) */
    public void setSearchRoot(String searchRoot) {
        this.searchRoot = searchRoot;
    }

    public String getSearchRoot() {
        return searchRoot;
    }

    public String getCertificateAttrs() {
        return certificateAttrs;
    }

    public String getCertificateRevocationAttrs() {
        return certificateRevocationAttrs;
    }

    /** The server's search time limit in milliseconds, 0 for none. */
    public int getTimeLimit() {
        return timeLimit;
    }

    /** The largest number of results, 0 for no limit. */
    public int getSizeLimit() {
        return sizeLimit;
    }

    @Override
    public Object clone() {
        try {
            // This is a shallow copy. The primitives and the immutable Strings need no copying,
            // and the InetAddress is shared.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
