/*
 * Test entity for the CUSTOMER table. CryptoEntityListener encrypts email when it is written and
 * decrypts it on load. The key name and IV are stored in their own columns beside the email.
 */
package com.miravex.host.jpa;

import com.miravex.cts.common.dcc.annotation.Encrypted;
import com.miravex.cts.common.jpa.listener.CryptoEntityListener;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "CUSTOMER")
@EntityListeners(CryptoEntityListener.class)
public class Customer {

	@Id
	@GeneratedValue
	private Long id;

	@Encrypted
	private String email;

	/**
	 * The test reads this back as "pay_2". Passing it and cryptoIv to decryptData must give back
	 * the plaintext email.
	 */
	private String cryptoKeyName;

	private String cryptoIv;

	/**
	 * Transient, so it is never a column and lives only on the object in memory.
	 */
	@Transient
	private boolean encrypted;

	public Long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCryptoKeyName() {
		return cryptoKeyName;
	}

	public void setCryptoKeyName(String cryptoKeyName) {
		this.cryptoKeyName = cryptoKeyName;
	}

	public String getCryptoIv() {
		return cryptoIv;
	}

	public void setCryptoIv(String cryptoIv) {
		this.cryptoIv = cryptoIv;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
