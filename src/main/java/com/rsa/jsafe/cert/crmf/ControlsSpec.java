package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The controls of a CRMF request (RFC 4211 section 6): registration token, authenticator,
 * publication information, archive options, old certificate ID, protocol encryption key, and
 * other controls kept as DER AttributeTypeAndValue.
 */
public class ControlsSpec {

    /** SinglePubInfo pubMethod; id() is the encoded value. */
    public enum PubMethod {
        /**
         * Do not reorder: id() is the ordinal, so DONT_CARE is 0 and LDAP is 3.
         */
        DONT_CARE, X500, WEB, LDAP;

        public int id() {
            return ordinal();
        }
    }

    /** Where the certificate is to be published. */
    public static class SinglePubInfo {
        private final PubMethod pubMethod;
        private final GeneralName pubLocation;

        public SinglePubInfo(PubMethod pubMethod) {
            this(pubMethod, null);
        }

        public SinglePubInfo(PubMethod pubMethod, GeneralName pubLocation) {
            this.pubMethod = pubMethod;
            this.pubLocation = pubLocation;
        }

        public PubMethod getPubMethod() {
            return pubMethod;
        }

        /** The location, or null. */
        public GeneralName getPubLocation() {
            return pubLocation;
        }
    }

    private String registrationToken;
    private String authenticator;
    /**
     * Separate from publicationInfos, because publication information may be set with a null list;
     * this flag tells a set value from none.
     */
    private boolean publicationInformationSpecified;
    private boolean publicationAction;
    private List<SinglePubInfo> publicationInfos;
    private ArchiveOptions archiveOptions;
    private GeneralName oldCertIdIssuer;
    private BigInteger oldCertIdSerialNumber;
    private PublicKey protocolEncryptionKey;
    private List<byte[]> otherControls;

    public ControlsSpec() {
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(String authenticator) {
        this.authenticator = authenticator;
    }

    public boolean isPublicationInformationSpecified() {
        return publicationInformationSpecified;
    }

    /** The action: true to publish, false for no publication. */
    public boolean getPublicationInformationAction() {
        return publicationAction;
    }

    /** The publication entries, or null. */
    public List<SinglePubInfo> getPublicationInfos() {
        return publicationInfos;
    }

    public void setPublicationInformation(boolean publish, List<SinglePubInfo> pubInfos) {
        // Once set there is no way to clear it; the flag stays true.
        this.publicationInformationSpecified = true;
        this.publicationAction = publish;
        // The list is copied and then wrapped, so the caller's later changes do not show; the
        // entries themselves are not copied.
        this.publicationInfos = pubInfos == null ? null
                : Collections.unmodifiableList(new ArrayList<SinglePubInfo>(pubInfos));
    }

    public ArchiveOptions getArchiveOptions() {
        return archiveOptions;
    }

    public void setArchiveOptions(ArchiveOptions archiveOptions) {
        this.archiveOptions = archiveOptions;
    }

    /**
     * Issuer and serial are set together because both are needed to name the certificate; either
     * may be null.
     */
    public void setOldCertID(GeneralName issuer, BigInteger serialNumber) {
        this.oldCertIdIssuer = issuer;
        this.oldCertIdSerialNumber = serialNumber;
    }

    public GeneralName getOldCertIDIssuer() {
        return oldCertIdIssuer;
    }

    public BigInteger getOldCertIDSerialNumber() {
        return oldCertIdSerialNumber;
    }

    public PublicKey getProtocolEncryptionKey() {
        return protocolEncryptionKey;
    }

    public void setProtocolEncryptionKey(PublicKey protocolEncryptionKey) {
        this.protocolEncryptionKey = protocolEncryptionKey;
    }

    /** Adds a control given as a DER AttributeTypeAndValue. */
    public void addControl(byte[] attributeTypeAndValue) {
        // Created lazily, so getOtherControls returns null, not an empty list, until the first
        // add.
        if (otherControls == null) {
            otherControls = new ArrayList<byte[]>();
        }
        // Each encoding is copied on add; null throws NullPointerException, and no DER check is
        // made here.
        otherControls.add(attributeTypeAndValue.clone());
    }

    /** The other controls (DER AttributeTypeAndValue each), or null. */
    public List<byte[]> getOtherControls() {
        // Returns the live list: adds and removes by the caller change this spec, and the arrays
        // are not copied.
        return otherControls;
    }
}
