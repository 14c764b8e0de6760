package com.rsa.cryptoj.cms;

/**
 * The answer of a RevocationChecker: status 0 good, 1 revoked, 2 unknown; a message for a
 * failure; and the certificate extension the checker used, which then counts as processed.
 */
final class RevocationResult {

    /**
     * The constructor does not check that status is 0, 1 or 2.
     */
    final int status;
    final String message;
    final Oid checkedExtension;

    RevocationResult(int status, String message, Oid checkedExtension) {
        this.status = status;
        this.message = message;
        this.checkedExtension = checkedExtension;
    }
}
