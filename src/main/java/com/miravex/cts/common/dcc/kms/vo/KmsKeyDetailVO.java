/*
 * Carries one key as received from the KMS, with its id, version, value, algorithm settings, KEK
 * reference, IV, salt, policies and key pair. It can convert itself into the shared KeyDetailVO.
 */
package com.miravex.cts.common.dcc.kms.vo;

import com.miravex.cts.common.dcc.vo.KeyDetailVO;

import java.util.List;

public class KmsKeyDetailVO {
	
	private String keyId;
	
	/**
	 * keyVersion and keySize default to 0, and active defaults to false, when the source does not
	 * set them.
	 */
	private int keyVersion;
	
	private String keyValue;
	
	private boolean active;
	
	private int keySize;

	private String algorithm;
	
	private String mode;
	
	private String paddingFormat;
	
	private String kekRef;
	
	private String iv;
	
	private String salt;
	
	/**
	 * toKeyDetailVO does not carry policies, publicKey or privateKey into KeyDetailVO.
	 */
	private List<String> policies;
	
	private String publicKey;
	
	private String privateKey;
	
	/**
	 * Prints only the id and version under the label KeyDetailVO, so logging a list of these shows
	 * no key value or key pair.
	 */
	@Override
	public String toString() {
		return "KeyDetailVO [keyId=" + keyId + ", keyVersion=" + keyVersion + "]";
	}
	
	/**
	 * Copies each field except policies and the two keys into a new KeyDetailVO. keyValue is
	 * turned into bytes using the platform default charset, so a null keyValue throws
	 * NullPointerException here.
	 */
	public KeyDetailVO toKeyDetailVO() {
		KeyDetailVO keyDetailVO = new KeyDetailVO();
		keyDetailVO.setKeyId(this.keyId);
		keyDetailVO.setKeyVersion(this.keyVersion);
		keyDetailVO.setKeyValue(this.keyValue.getBytes());
		keyDetailVO.setActive(this.active);
		keyDetailVO.setKeySize(this.keySize);
		keyDetailVO.setAlgorithm(this.algorithm);
		keyDetailVO.setMode(this.mode);
		keyDetailVO.setPaddingFormat(this.paddingFormat);
		keyDetailVO.setKekRef(this.kekRef);
		keyDetailVO.setIv(this.iv);
		keyDetailVO.setSalt(this.salt);
		return keyDetailVO;
	}

	public String getKeyId() {
		return keyId;
	}

	public int getKeyVersion() {
		return keyVersion;
	}

	public String getKeyValue() {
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

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}

	public void setKeyValue(String keyValue) {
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

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
	
}
