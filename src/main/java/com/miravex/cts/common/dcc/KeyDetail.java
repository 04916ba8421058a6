package com.miravex.cts.common.dcc;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

/**
 * One loaded key version. The same instance may sit in the map under its own version and under the
 * Integer.MAX_VALUE active slot.
 */
public class KeyDetail {

    /** uniquely identify the key */
    private String keyId;

    /** key version */
    private int keyVersion;

    /** key in plain state. This value lives in heap */
    private byte[] key;

    /** private key of asymmetric encryption */
    private PrivateKey privateKey;

    /** public key of asymmetric encryption */
    private PublicKey publicKey;

    /** iv of the key. This value lives in heap */
    private String iv;

    /** salt of the key. This value lives in heap */
    private String salt;

    /** algorithm along with mode and padding format to encrypt or decrypt */
    private KeyAlgo keyAlgo;

    private List<String> policies;

    /** true if key version is active else false */
    private boolean active;

    /**
     * Leaves out key bytes, private key, IV, salt and policies, so logging a KeyDetail never
     * prints key material.
     */
    @Override
    public String toString() {
        return "KeyDetail [keyId=" + keyId + ", keyVersion=" + keyVersion + ", keyAlgo=" + keyAlgo + "]";
    }

    public String getKeyId() {
        return keyId;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public byte[] getKey() {
        return key;
    }

    public PrivateKey getPrivateKey() { return privateKey; }

    public PublicKey getPublicKey() {  return publicKey;  }
    
    public String getIv() {
        return iv;
    }

    public String getSalt() {
        return salt;
    }

    public KeyAlgo getKeyAlgo() {
        return keyAlgo;
    }

    /**
     * May be null. Policy lookups in CryptoManager skip keys without policies.
     */
    public List<String> getPolicies() {
        return policies;
    }

	/**
	 * Set from the loaded key data. CryptoManager lets only active versions encrypt with a named
	 * key.
	 */
	public boolean isActive() {
        return active;
    }

    
    public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public void setKeyAlgo(KeyAlgo keyAlgo) {
		this.keyAlgo = keyAlgo;
	}

	public void setPolicies(List<String> policies) {
		this.policies = policies;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
