package com.rsa.jsafe.cert.crmf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The regInfo of a CRMF request (RFC 4211 section 7): name/value pairs (utf8Pairs), a replacement
 * certificate request (certReq), and other entries kept as DER AttributeTypeAndValue.
 */
public class RegInfoSpec {

    private Map<String, String> nameValuePairs;
    private BigInteger certRequestId;
    private CertTemplateSpec certRequestTemplate;
    private ControlsSpec certRequestControls;
    private List<byte[]> otherRegInfos;

    public RegInfoSpec() {
    }

    /** The name/value pairs in their order, or null. */
    public Map<String, String> getNameValuePairs() {
        // Returns the stored map itself, so changes by the caller change this spec.
        return nameValuePairs;
    }

    public void setNameValuePairs(Map<String, String> nameValuePairs) {
        // Copied into a LinkedHashMap so the caller's iteration order is kept and later changes to
        // the caller's map do not show; a HashMap argument brings its own unspecified order.
        this.nameValuePairs = nameValuePairs == null ? null : new LinkedHashMap<String, String>(nameValuePairs);
    }

    /**
     * The three parts are set together; the template and controls are kept by reference.
     */
    public void setCertRequest(BigInteger certRequestId, CertTemplateSpec template, ControlsSpec controls) {
        this.certRequestId = certRequestId;
        this.certRequestTemplate = template;
        this.certRequestControls = controls;
    }

    public BigInteger getCertRequestID() {
        return certRequestId;
    }

    public CertTemplateSpec getCertRequestTemplate() {
        return certRequestTemplate;
    }

    public ControlsSpec getCertRequestControls() {
        return certRequestControls;
    }

    /** Adds an entry given as a DER AttributeTypeAndValue. */
    public void addOtherRegInfo(byte[] attributeTypeAndValue) {
        // Created lazily, so getOtherRegInfos returns null until the first entry; each encoding is
        // copied and null throws.
        if (otherRegInfos == null) {
            otherRegInfos = new ArrayList<byte[]>();
        }
        otherRegInfos.add(attributeTypeAndValue.clone());
    }

    /** The other entries (DER AttributeTypeAndValue each), or null. */
    public List<byte[]> getOtherRegInfos() {
        return otherRegInfos;
    }
}
