/*
 * Holds the fields of an EncryptedValue as object identifiers and byte arrays, filled through
 * setters after the no-argument constructor. Every byte array goes through copy on the way in and
 * on the way out, so the stored arrays never share storage with the caller's. Null passes through
 * copy as null and marks a field as absent. Object identifiers are stored and returned as given.
 * Each algorithm setter replaces the identifier and its parameters together.
 */
package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ObjectID;

/**
 * An EncryptedValue of RFC 4211 section 6.4 (deprecated there, kept for older peers). Algorithm
 * parameters are DER; every field but the encrypted value is optional.
 */
public class EncryptedValue {

    private ObjectID intendedAlg;
    private byte[] intendedAlgParams;
    private ObjectID symmetricAlg;
    private byte[] symmetricAlgParams;
    private byte[] encryptedSymmKey;
    private ObjectID keyAlg;
    private byte[] keyAlgParams;
    private byte[] valueHint;
    /**
     * Null until setEncryptedValue is called.
     */
    private byte[] encryptedValue;

    public EncryptedValue() {
    }

    public void setIntendedAlg(ObjectID oid, byte[] params) {
        this.intendedAlg = oid;
        this.intendedAlgParams = copy(params);
    }

    public void setSymmetricAlg(ObjectID oid, byte[] params) {
        this.symmetricAlg = oid;
        this.symmetricAlgParams = copy(params);
    }

    public void setKeyAlg(ObjectID oid, byte[] params) {
        this.keyAlg = oid;
        this.keyAlgParams = copy(params);
    }

    public void setEncryptedSymmetricKey(byte[] encryptedSymmKey) {
        this.encryptedSymmKey = copy(encryptedSymmKey);
    }

    public void setValueHint(byte[] valueHint) {
        this.valueHint = copy(valueHint);
    }

    public void setEncryptedValue(byte[] encryptedValue) {
        this.encryptedValue = copy(encryptedValue);
    }

    public ObjectID getIntendedAlgObjectID() {
        return intendedAlg;
    }

    public byte[] getIntendedAlgParams() {
        return copy(intendedAlgParams);
    }

    public ObjectID getSymmetricAlgObjectID() {
        return symmetricAlg;
    }

    public byte[] getSymmetricAlgParams() {
        return copy(symmetricAlgParams);
    }

    public ObjectID getKeyAlgObjectID() {
        return keyAlg;
    }

    public byte[] getKeyAlgParams() {
        return copy(keyAlgParams);
    }

    public byte[] getEncryptedSymmKey() {
        return copy(encryptedSymmKey);
    }

    public byte[] getValueHint() {
        return copy(valueHint);
    }

    public byte[] getEncryptedValue() {
        return copy(encryptedValue);
    }

    /**
     * Null gives null, and an empty array gives a new empty array, so absence and emptiness stay
     * apart.
     */
    private static byte[] copy(byte[] b) {
        return b == null ? null : b.clone();
    }
}
