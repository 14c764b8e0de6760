package com.rsa.jsafe.cms;

import java.util.Date;

/**
 * A recipient sharing a symmetric key-encryption key with the originator, named by a key
 * identifier.
 */
public interface KekRecipientInfo extends RecipientInfo {

    /**
     * The identifier that names the shared key-encryption key.
     */
    byte[] getKekId();

    Date getKekIdDate();

    byte[] getKekIdOtherAttr();

    String getKekIdOtherAttrOId();
}
