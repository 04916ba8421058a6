/*
 * Mutable holder for one key record: id and version, raw key bytes, an active flag, size and
 * cipher settings, a KEK reference, IV and salt as strings, policy names, and optional public and
 * private key objects. Each setter stores the value as given, so primitives left unset keep Java
 * defaults: keyVersion and keySize 0, active false.
 */
package com.miravex.cts.common.dcc.vo;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

public class KeyDetailVO {
    
    private String keyId;
    
    private int keyVersion;
    
    /**
     * The getter and setter share this array reference rather than copying it, so a caller that
     * changes the returned bytes changes the record's key value.
     */
    private byte[] keyValue;
    
    /**
     * Primitive flag, so a record never set active reads as inactive.
     */
    private boolean active;   
    
    private int keySize;
    
    private String algorithm;
    
    private String mode;
    
    private String paddingFormat;
    
    private String kekRef;
    
    private String iv;
    
    private String salt;
    
    /**
     * Stored and returned as the same List instance, so changes made through either side show in
     * the other.
     */
    private List<String> policies;
    
    private PublicKey publicKey;
    
    private PrivateKey privateKey;

    public KeyDetailVO() {
    }

    /**
     * Prints only keyId and keyVersion, so the key bytes, IV, salt and key objects stay out of any
     * string built from this record.
     */
    @Override
    public String toString() {
        return "KeyDetailVO [keyId=" + keyId + ", keyVersion=" + keyVersion + "]";
    }

    public String getKeyId() {
        return keyId;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }

    public boolean isActive() {
        return active;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getMode() {
        return mode;
    }

    public String getPaddingFormat() {
        return paddingFormat;
    }

    public String getKekRef() {
        return kekRef;
    }

    public String getIv() {
        return iv;
    }

    public String getSalt() {
        return salt;
    }

    public List<String> getPolicies() {
        return policies;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setKeyValue(byte[] keyValue) {
        this.keyValue = keyValue;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPaddingFormat(String paddingFormat) {
        this.paddingFormat = paddingFormat;
    }

    public void setKekRef(String kekRef) {
        this.kekRef = kekRef;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setPolicies(List<String> policies) {
        this.policies = policies;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
    
}
