package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses and enables access to the Extension objects contained in a certificate.
 *
 */
public class CertExtensionSet extends ExtensionTable {
    /**
     * Values for named key usage bits.
     */
    static final int KEY_CERT_SIGN = 4;
    static final int KEY_DATA_ENCIPHERMENT = 16;
    static final int KEY_AGREEMENT = 8;
    static final int KEY_ENCIPHERMENT = 32;
    
    private boolean hasCriticalExtension;

    /*
     * OID strings of the extensions; the Extension objects contain
     * the actual extension values.
     */
    private final Set<String>   criticalExtensionIds;
    private final Set<String>   nonCriticalExtensionIds;

    public CertExtensionSet(final DerValue extensions, final int category) {
        super(extensions, category);

        /*
         * Sort the extension OIDs into critical and non-critical sets.
         */
        criticalExtensionIds = new HashSet<String>();
        nonCriticalExtensionIds = new HashSet<String>();
            
        Extension ext;
        
        // Iteration order follows the LinkedHashMap in ExtensionTable, which is encoding order.
        final Set<Oid> s = this.extensions.keySet();
        for (final Oid o : s) {
            ext = this.extensions.get(o);
            if (ext.isCritical()) {
                criticalExtensionIds.add(ext.getOid().toString());
                
                // An extension flagged critical sets hasCriticalExtension only if its OID also
                // reports isUnknown().
                if (ext.getOid().isUnknown()) {
                    hasCriticalExtension = true;
                }
            } else {
                nonCriticalExtensionIds.add(ext.getOid().toString());
            }
        }
    }

    /**
     * Returns <code>true</code> if a critical extension is present whose
     * OID reports <code>isUnknown()</code>.
     *
     * @return <code>true</code> if such a critical extension is present.
     */
    public boolean isAnyCritical() {
        return hasCriticalExtension;
    }

    /**
     * Returns a Set containing the object identifiers (OIDs) of the critical
     * extensions in this certificate.  The objects in the Set are Strings.
     *
     * @return a Set containing the OIDs of the critical extensions
     * present in this certificate.
     */
    public Set getCriticalExtensionIds() {
        // Returns a copy each time, so callers cannot change the internal set.
        return new HashSet<String>(criticalExtensionIds);
    }

    /**
     * Returns a Set containing the object identifiers (OIDs) of the non-critical
     * extensions in this certificate.  The objects in the Set are Strings.
     *
     * @return a Set containing the OIDs of the non-critical extensions
     * present in this certificate.
     */
    public Set getNonCriticalExtensionIds() {
        return new HashSet<String>(nonCriticalExtensionIds);
    }

    /**
     * Returns the encoded value of a requested extension in this certificate.
     * The name is the String representation of the object identifier (OID) of
     * the extension.
     *
     * @param oid
     *        the object identifier (OID) of the extension.
     * @return
     *        the encoded value of the specified extension, or
     *        <code>null</code> if it is not present.
     */
    public byte[] getExtensionValue(final String oid) {
        // The OID string is resolved using this table's category before the lookup.
        final Extension entry = getEntry(OidRegistry.lookup(category, oid));

        if (entry == null) {
            return null;
        }

        return entry.getValueEncoded();
    }

    /**
     * Extracts the path length constraint specified in the basic constraints
     * extension in this certificate.
     *
     * @return
     *        the path length constraint.  <code>Integer.MAX_VALUE</code> means
     *        the CA flag is set but no constraint is given.  A value of -1 is
     *        returned if the extension or its cA field is missing, or if this
     *        certificate is not a CA certificate.
     */
    public int getPathLenConstraint()
    throws Asn1Exception {
        final Extension entry = extensions.get(Oid.basicConstraints);

        if (entry == null) {
            return -1;
        }

        final DerValue basicConstraints = entry.getParsedValue();
        final BooleanValue cA = (BooleanValue) basicConstraints.getNamedElement(
                "cA");

        // A missing cA field returns -1, the same as a certificate that is not a CA.
        if (cA == null) {
            return -1;
        }

        if (cA.isTrue()) {
            IntegerValue pathLenConstraint = (IntegerValue)basicConstraints.getNamedElement(
                    "pathLenConstraint");

            if (pathLenConstraint == null) {
                // Integer.MAX_VALUE means a CA certificate with no path length limit.
                return Integer.MAX_VALUE;
            }

            return pathLenConstraint.toInt();
        } else {
            return -1;
        }
    }

    /**
     * Gets the list of Object Identifiers (OIDs) in the extended key usage
     * extension in this certificate.
     *
     * @return
     *        a List of OID Strings, or null if the
     *        extended key usage extension is not present.
     */
    public List getExtendedKeyUsage()
    throws Asn1Exception {
        final Extension entry = extensions.get(Oid.extKeyUsage);

        if (entry== null) {
            return null;
        }

        final List list = new ArrayList();
        final DerValue keyUsage = entry.getParsedValue();

        // Every child is cast to ObjectIdentifier, so any other element type throws
        // ClassCastException.
        for (int i = 0; i < keyUsage.getChildCount(); i++) {
            list.add(((ObjectIdentifier) keyUsage.getChild(i)).toString());
        }

        return list;
    }

    /**
     * Returns a representation of the bits in the key usage extension of this
     * certificate.  If the i-th bit is set then the i-th element of the array
     * will be <code>true</code>.  If the i-th bit is not set then the
     * i-th element of the array will be <code>false</code>.
     *
     * @return
     *         an array of boolean values defining the bits
     *         in the key usage extension of this certificate.  If this
     *         certificate does not contain a key usage extension this
     *         method will return <code>null</code>.
     */
    public boolean[] getKeyUsage()
    throws Asn1Exception {
        final Extension entry = extensions.get(Oid.keyUsage);

        if (entry == null) {
            return null;
        }

        final BitStringValue bsv = (BitStringValue) entry.getParsedValue();

        return bsv.toBooleanArray();
    }

    public Collection getIssuerAltNames()
    throws Asn1Exception, GeneralNameException {
        return parseGeneralNames(Oid.issuerAltName);
    }

    public Collection getSubjectAltNames()
    throws Asn1Exception, GeneralNameException {
        return parseGeneralNames(Oid.subjectAltName);
    }

    /**
     * Parses a general names extension.
     *
     * @return
     *        An unmodifiable Collection containing List objects, or
     *        <code>null</code> if the extension is not present.  Each List
     *        contains two objects: an Integer representing the tag and
     *        the value of the name.
     */
    private Collection parseGeneralNames(Oid oid) {
        final Extension entry = extensions.get(oid);

        if (entry == null) {
            return null;
        }

        final DerValue seq = entry.getParsedValue();
        // Entries are placed in a HashSet, so duplicate (tag, value) pairs collapse into one and
        // the encoded order is lost.
        Set set = new HashSet();

        // Each entry is a two-element list: the tag first, then the name value.
        for (int n = seq.getChildCount(), i = 0; i < n; i++) {
            GeneralNameValue name = new GeneralNameValue(seq.getChild(i));
            Integer tag = name.getType();
            List p = new ArrayList();

            p.add(tag);
            p.add(name.getValue());
            set.add(p);
        }

        return Collections.unmodifiableCollection(set);
    }
}
