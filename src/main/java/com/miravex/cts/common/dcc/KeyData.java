package com.miravex.cts.common.dcc;

/**
 * Class to hold key name, IV & data during encryption and decryption. Key name & IV are
 * associated with data
 */
public class KeyData {

    /** key name */
    private String keyName;

    /** data to encrypt or decrypt */
    private String data;

    /** initialization vector */
    private String iv;

    /**
     * Carries a ciphertext or plaintext with the IV and key name needed to reverse it. The key
     * name has the form keyId_version.
     */
    public KeyData() {

    }

    public KeyData(final String keyName, final String data, final String iv) {
        this.keyName = keyName;
        this.data = data;
        this.iv = iv;
    }

    /**
     * Leaves keyName null. It must be set before the object is passed to
     * CryptoManager.decryptData.
     */
    public KeyData(final String data, final String iv) {
        this.data = data;
        this.iv = iv;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getData() {
        return data;
    }

    public String getIv() {
        return iv;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

}
