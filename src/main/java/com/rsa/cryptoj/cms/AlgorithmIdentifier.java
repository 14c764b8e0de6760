/*
 * Represents an algorithm identifier as an OID, an optional raw parameter encoding and a name
 * looked up from both. It can be built from a decoded DER structure, from an OID alone, or from an
 * OID with a caller-given name. toDer re-encodes it with a parameters element chosen by the name
 * and OID rather than copied from the stored bytes. Equality compares the OID and the parameter
 * bytes, and a null name shows as "Unknown" in toString.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;

public final class AlgorithmIdentifier {
    private final Oid oid;
    private final String name;
    /**
     * Raw parameter encoding. It is null when the element is absent or has tag number 5, and the
     * two OID-based constructors leave it null.
     */
    private byte[] params;

    public AlgorithmIdentifier(DerValue value) {
        // The OID comes from the registry lookup of the "algorithm" element rather than being
        // wrapped directly.
        this.oid = OidRegistry.lookup(OidRegistry.ALGORITHMS, (ObjectIdentifier)value.getNamedElement("algorithm"));
        OctetStringValue parameters = (OctetStringValue)value.getNamedElement("parameters");
        // A parameters element with tag number 5 is stored as null, the same as no element. Such
        // identifiers therefore compare equal to ones with no parameters.
        if(parameters != null && parameters.getType().getTagNumber() != 5) {
            this.params = parameters.getBytes();
        } else {
            this.params = null;
        }

        this.name = AlgorithmRegistry.getSignatureAlgorithmName(this.oid, this.params);
    }

    public AlgorithmIdentifier(Oid oid) {
        this.oid = oid;
        // params has not been assigned yet, so the name is looked up with null parameters.
        this.name = AlgorithmRegistry.getSignatureAlgorithmName(this.oid, this.params);
    }

    public AlgorithmIdentifier(Oid oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public DerValue toDer() {
        // The stored bytes reach the encoding only through buildParameters, which uses them just
        // for the password-based MAC identifier.
        return Asn1Codec.encode("AlgorithmIdentifier", new Object[]{this.oid.getValue(), this.buildParameters()});
    }

    /**
     * Builds the parameters element for encoding: NULL for names ending in "RSA", decoded PBM
     * parameters for one identifier, a fixed integer for another, and none otherwise. A null name
     * never takes the "RSA" branch.
     */
    private DerValue buildParameters() {
        if(this.name != null && this.name.endsWith("RSA")) {
            return new NullValue();
        } else if(this.oid.equals(Oid.passwordBasedMac)) {
            return this.params != null?Asn1Codec.decode("PBMParameter", this.params, 0):null;
        } else if(this.oid.equals(Oid.cmsRc2Wrap)) {
            return new IntegerValue(58L);
        } else {
            return null;
        }
    }

    public byte[] getParameterBytes() {
        return CopyUtil.copyBytes(this.params);
    }

    public String getName() {
        return this.name;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof AlgorithmIdentifier)) {
            return false;
        } else {
            AlgorithmIdentifier other = (AlgorithmIdentifier)obj;
            // If both parameter arrays are present, the OID and the bytes are compared. Otherwise
            // the objects are equal only when the OIDs match and both arrays are null, so a null
            // array never equals a present one.
            if(this.params != null && other.params != null) {
                return this.oid.equals(other.oid) && Arrays.equals(this.params, other.params);
            } else {
                return this.oid.equals(other.oid) && this.params == null && other.params == null;
            }
        }
    }

    public int hashCode() {
        int hash = 0;
        // With parameters, the hash is the sum of 31 times each signed byte and ignores the OID;
        // for bytes {1, -2} it is 31 - 62 = -31. Without parameters it is the OID's hash. Either
        // way, equal objects get equal hashes.
        if(this.params != null) {
            for(int i = 0; i < this.params.length; ++i) {
                hash += 31 * this.params[i];
            }
        } else {
            hash ^= this.oid.hashCode();
        }

        return hash;
    }

    public Oid getOid() {
        return this.oid;
    }

    public String toString() {
        String name = this.name;
        StringBuffer buffer = new StringBuffer();
        if(name == null) {
            name = "Unknown";
        }

        buffer.append(name).append(" (").append(this.getOid().toString()).append(")");
        if(this.params != null) {
            // This only notes that parameters exist; their bytes are not printed.
            buffer.append(ByteArrays.LINE_SEPARATOR).append("    Parameters present");
        }

        return buffer.toString();
    }
}
