/*
 * Holds a key's token flags, key-usage bits and validity times, and maps the flags and usage bits
 * to lists of numbered boolean attribute entries. encodeAttributes maps one attribute set.
 * mergeAttributes combines an encryption set and a signing set by testing each bit on both sides,
 * so a bit in either input counts. Both methods return null when given nothing to map.
 */
package com.rsa.jsafe;

import com.rsa.cryptoj.cms.AttributeEntry;

import java.util.ArrayList;
import java.util.List;

public class JSAFE_KeyAttributes {
    /**
     * tokenFlag bits; of these, only TF_PRIVATE is read by the encoding methods.
     */
    public static final int TF_RESIDE_ON_TOKEN  = 0x01; /* key resides on device */
    public static final int TF_PRIVATE          = 0x02;

    /**
     * keyUsage bits, each a distinct power of two so they can be ORed together; the encoders test
     * each with (usage & bit) == bit.
     */
    public static final int CF_DIGITAL_SIGNATURE = 0x100;
    public static final int CF_NON_REPUDIATION   = 0x80;
    public static final int CF_KEY_ENCIPHERMENT  = 0x40;
    public static final int CF_DATA_ENCIPHERMENT = 0x20;
    public static final int CF_KEY_AGREEMENT     = 0x10;
    public static final int CF_KEY_CERT_SIGN     = 0x08;
    public static final int CF_CRL_SIGN          = 0x04;
    public static final int CF_ENCIPHER_ONLY     = 0x02;
    public static final int CF_DECIPHER_ONLY     = 0x01;

    public int tokenFlag;    
    public int keyUsage;
    
    /** Start time of the key pair
    */
    public long start;
    
    /** End time of the key pair
    */
    public long end;
    
    /**
     * Stores the values as given, with no range or bit checks.
     */
    public JSAFE_KeyAttributes(int tokenFlag, int keyUsage, long start, long end) {
        this.tokenFlag = tokenFlag;
        this.keyUsage = keyUsage;
        this.start = start;
        this.end =  end;
    }
    
    /**
     * A null argument counts as all-zero flags and usage, so either side may be omitted. Example:
     * encrypt usage 0x40 and sign usage 0x100, both without TF_PRIVATE, give entries 354=true,
     * 266=true, 267=true, 262=true in that order.
     */
    static List<AttributeEntry> mergeAttributes(JSAFE_KeyAttributes keyAttributeEncrypt, JSAFE_KeyAttributes keyAttributeSign) {
        if (keyAttributeEncrypt == null&&keyAttributeSign==null) {
        	return null;
        }
        
        List<AttributeEntry> attributeList = new ArrayList<AttributeEntry>();
        
        int encryptFlag = 0;
        int encryptUsage = 0;
        if (keyAttributeEncrypt!=null) {
            encryptFlag = keyAttributeEncrypt.getTokenFlag();
        	encryptUsage = keyAttributeEncrypt.getKeyUsage();
        }
        
        int signFlag = 0;
        int signUsage = 0;
        if (keyAttributeSign!=null) {
            signFlag = keyAttributeSign.getTokenFlag();
        	signUsage = keyAttributeSign.getKeyUsage();
            } 
        
        // Entry 354 is always added first: false when either side has TF_PRIVATE, true otherwise.
        if ((encryptFlag & JSAFE_KeyAttributes.TF_PRIVATE) == JSAFE_KeyAttributes.TF_PRIVATE || (signFlag & JSAFE_KeyAttributes.TF_PRIVATE) == JSAFE_KeyAttributes.TF_PRIVATE) {
            attributeList.add(new AttributeEntry(354, false));
        } 
        else {
            attributeList.add(new AttributeEntry(354, true));
        }
        
        // Any of the four signing-type bits on either side adds 266 and 267, both true.
        if ((encryptUsage & JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE) == JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE ||
                (signUsage & JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE) == JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE ||
                (encryptUsage & JSAFE_KeyAttributes.CF_NON_REPUDIATION) == JSAFE_KeyAttributes.CF_NON_REPUDIATION ||
                (signUsage & JSAFE_KeyAttributes.CF_NON_REPUDIATION) == JSAFE_KeyAttributes.CF_NON_REPUDIATION ||
                (encryptUsage & JSAFE_KeyAttributes.CF_KEY_CERT_SIGN) == JSAFE_KeyAttributes.CF_KEY_CERT_SIGN ||
                (signUsage & JSAFE_KeyAttributes.CF_KEY_CERT_SIGN) == JSAFE_KeyAttributes.CF_KEY_CERT_SIGN ||
                (encryptUsage & JSAFE_KeyAttributes.CF_CRL_SIGN) == JSAFE_KeyAttributes.CF_CRL_SIGN ||
                (signUsage & JSAFE_KeyAttributes.CF_CRL_SIGN) == JSAFE_KeyAttributes.CF_CRL_SIGN) {
            attributeList.add(new AttributeEntry(266, true));
            attributeList.add(new AttributeEntry(267, true));
        }
        
        if ((encryptUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT || (signUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) {
            attributeList.add(new AttributeEntry(262, true));
        } 
        
        // The three encipherment cases are exclusive and tried in this order: data encipherment
        // gives 260 and 261 true, encipher-only gives 260 true and 261 false, decipher-only gives
        // 260 false and 261 true. Usage 0x03 therefore takes the encipher-only branch.
        if ((encryptUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT || (signUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) {
            attributeList.add(new AttributeEntry(260, true));
            attributeList.add(new AttributeEntry(261, true));
        } 
        else if ((encryptUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY || (signUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) {
            attributeList.add(new AttributeEntry(260, true));
            attributeList.add(new AttributeEntry(261, false));
        } 
        else if ((encryptUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY || (signUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY) {
            attributeList.add(new AttributeEntry(260, false));
            attributeList.add(new AttributeEntry(261, true));
        } 
        
        return attributeList;
	}
    

    
    /**
     * Single-set form of mergeAttributes. It does not test the signing bits, so 266 and 267 never
     * appear. Example: tokenFlag 0 and usage 0x22 give 354=true, 260=true, 261=true, with the
     * encipher-only bit hidden by the data-encipherment branch.
     */
    static List<AttributeEntry> encodeAttributes(JSAFE_KeyAttributes keyAttribute) {
        if(keyAttribute == null){
            return null;
        }
        List<AttributeEntry> attributeList = new ArrayList<AttributeEntry>();
        int tf = keyAttribute.getTokenFlag();
        int keyUsage = keyAttribute.getKeyUsage();
        if((tf & JSAFE_KeyAttributes.TF_PRIVATE) == JSAFE_KeyAttributes.TF_PRIVATE) {
            attributeList.add(new AttributeEntry(354, false));
        }
        else {
            attributeList.add(new AttributeEntry(354, true));
        }
       
        if((keyUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) {
            attributeList.add(new AttributeEntry(262, true));
        }
        
        if((keyUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) {
            attributeList.add(new AttributeEntry(260, true));
            attributeList.add(new AttributeEntry(261, true));
        }
        else if((keyUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) {
            attributeList.add(new AttributeEntry(260, true));
            attributeList.add(new AttributeEntry(261, false));
        }
        else if((keyUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY) {
            attributeList.add(new AttributeEntry(260, false));
            attributeList.add(new AttributeEntry(261, true));
        }
        
        return attributeList;
    }

    private long getEnd() {
        return end;
    }

    private int getKeyUsage() {
        return keyUsage;
    }

    private long getStart() {
        return start;
    }

    private int getTokenFlag() {
        return tokenFlag;
    }
    
}
