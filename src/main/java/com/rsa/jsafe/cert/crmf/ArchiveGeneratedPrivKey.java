package com.rsa.jsafe.cert.crmf;

/**
 * Whether the CA is to archive a private key it generates for the requester.
 */
public class ArchiveGeneratedPrivKey extends ArchiveOptions {

    private final boolean archive;

    public ArchiveGeneratedPrivKey(boolean archive) {
        // False is an explicit choice not to archive, distinct from leaving archive options unset.
        this.archive = archive;
    }

    public boolean isArchiveEnabled() {
        return archive;
    }
}
