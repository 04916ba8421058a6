/*
 * Test entity for the ACCOUNT table: the test expects its email column to hold a MAC of the
 * address and hashKeyName to hold the key used.
 */
package com.miravex.host.jpa;

import com.miravex.cts.common.dcc.annotation.Hashed;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ACCOUNT")
public class Account {

	@Id
	@GeneratedValue
	private Long id;

	@Hashed(keyColumn = "hashKeyName")
	private String email;

	/**
	 * There is no setter, yet the test reads this column back as "mac_1" after each write.
	 */
	private String hashKeyName;

	public Long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHashKeyName() {
		return hashKeyName;
	}
}
