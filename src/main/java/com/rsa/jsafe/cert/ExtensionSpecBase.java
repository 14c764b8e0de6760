package com.rsa.jsafe.cert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the extension specs of certificates, requests, CRLs and CRL entries share: which
 * extensions are critical, and further extensions given already encoded.
 */
public abstract class ExtensionSpecBase {

    /**
     * Until this is set, no extension is critical.
     */
    private Set<ObjectID> criticalExtOIDs = Collections.emptySet();
    private List<byte[]> otherExtensions;

    /** @param oids the identifiers of the extensions to mark critical */
    public void setCriticalExtOIDS(Set<ObjectID> oids) {
        // The set is copied, so later changes to oids do not show here; a null set throws
        // NullPointerException.
        this.criticalExtOIDs = Collections.unmodifiableSet(new HashSet<ObjectID>(oids));
    }

    public Set<ObjectID> getCriticalExtOIDS() {
        return criticalExtOIDs;
    }

    /** @param extension the DER encoding of a whole Extension */
    public void addOtherExtension(byte[] extension) {
        if (otherExtensions == null) {
            otherExtensions = new ArrayList<byte[]>();
        }
        otherExtensions.add(extension.clone());
    }

    public List<byte[]> getOtherExtensions() {
        // Null until the first addOtherExtension call; after that, the encodings in the order they
        // were added.
        return otherExtensions;
    }
}
