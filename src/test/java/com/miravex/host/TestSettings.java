/*
 * Public mutable fields back the ICryptoSettings getters. Tests can set values before a context is
 * built, or change one between calls, as TokenTest does with the expiry. Defaults turn DCC and PII
 * encryption on, select the jceks key source and set a 30-minute token expiry, and every map
 * starts empty. A few getters return fixed values instead: the store password from TestKeyStore,
 * the device id, the HSM address and the JWT key id.
 */
package com.miravex.host;

import com.miravex.cts.util.ICryptoSettings;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings a host would hand in, with fields the tests change.
 */
public class TestSettings implements ICryptoSettings {

	public boolean initialiseDcc = true;
	public boolean piiDataEncryptionOn = true;
	public String keyStorePath;
	/**
	 * Used when keyStorePath is "database".
	 */
	public InputStream keyStoreFromDatabase;
	/**
	 * Numbered entries in the form TestKeyStore.entry writes.
	 */
	public Map<String, String> keyStoreDetails = new HashMap<>();
	/**
	 * Set to "kms" to load keys from kmsKeysUrl through the HSM instead of from a store file.
	 */
	public String kmsType = "jceks";
	public String kmsKeysUrl;
	public String kmsActivityUrl;
	public String kmsUser;
	public String kmsPassword;
	/**
	 * Stays null unless a test starts an HSM stub.
	 */
	public Integer hsmPort;
	public Map<String, String> tableKeys = new HashMap<>();
	public Map<String, String> tableIvs = new HashMap<>();
	public Map<String, String> digestKeys = new HashMap<>();
	public Map<String, String> searchKeys = new HashMap<>();
	/**
	 * Maps a policy type to a comma-separated list of policies.
	 */
	public Map<String, String> policyMapping = new HashMap<>();
	/**
	 * Tests set a negative value here to issue tokens that are already expired.
	 */
	public Integer jwtExpiryInMins = 30;

	@Override
	public boolean isInitialiseDcc() {
		return initialiseDcc;
	}

	@Override
	public String getJceKeyStoreFilePath() {
		return keyStorePath;
	}

	@Override
	public String getJceKeyStorePassword() {
		return TestKeyStore.PASSWORD;
	}

	@Override
	public Map<String, String> getJceKeyStoreDetailsMap() {
		return keyStoreDetails;
	}

	@Override
	public InputStream getKeyStoreFromDatabase() {
		return keyStoreFromDatabase;
	}

	@Override
	public String getKmsType() {
		return kmsType;
	}

	@Override
	public String getKmsGetKeysUrl() {
		return kmsKeysUrl;
	}

	@Override
	public String getKmsGetLastKeyActivityTimeUrl() {
		return kmsActivityUrl;
	}

	@Override
	public String getKmsAuthUserName() {
		return kmsUser;
	}

	@Override
	public String getKmsAuthPassword() {
		return kmsPassword;
	}

	@Override
	public String getHostDeviceId() {
		return "test-device";
	}

	@Override
	public String getHsmIpAddress() {
		return "127.0.0.1";
	}

	@Override
	public Integer getHsmPort() {
		return hsmPort;
	}

	@Override
	public String getJwtRsaKeyId() {
		// Base name of the signing key; the loaded alias jwt_1 is what appears as the token kid.
		return "jwt";
	}

	@Override
	public Integer getJwtExpiryInMins() {
		return jwtExpiryInMins;
	}

	@Override
	public Map<String, String> getJwtPolicyTypeMapping() {
		return policyMapping;
	}

	@Override
	public boolean isPiiDataEncryptionOn() {
		return piiDataEncryptionOn;
	}

	@Override
	public Map<String, String> getPiiDataEncryptionTableIvAliasMap() {
		return tableIvs;
	}

	@Override
	public Map<String, String> getPiiDataEncryptionTableKeyAliasMap() {
		return tableKeys;
	}

	@Override
	public Map<String, String> getPiiDataDigestTableKeyAliasMap() {
		return digestKeys;
	}

	@Override
	public Map<String, String> getPiiDataDigestForSearchTableKeyAliasMap() {
		return searchKeys;
	}
}
