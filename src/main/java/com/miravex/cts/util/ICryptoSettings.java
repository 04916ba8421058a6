/*
 * Configuration contract for the crypto layer, with a default for every setting so that an
 * implementation overrides only what it uses. Settings with a fallback return constants from this
 * interface. Settings without one, such as connection addresses, credentials, key store paths and
 * the table key alias maps, throw NoSuchPropertyException, so reading them without an override
 * fails at the call. DCC initialisation and PII encryption both default to off, and the IV alias
 * map and the database key store default to null.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.exception.NoSuchPropertyException;

import java.io.InputStream;
import java.util.Map;

public interface ICryptoSettings {

	// variable for storing jwt signature algorithm
	static final String JWT_RSA_SIGNATURE_ALGORITHM = "SHA256withRSA";
	static final String CRYPTO_PROVIDER_SUN_JCE = "SunJCE";

	static final int DEFAULT_KMS_CONNECTION_TIMEOUT = 1000;
	static final int DEFAULT_KMS_SOCKET_TIMEOUT = 1000;
	static final int DEFAULT_HSM_RESPONSE_TIMEOUT = 20000;
	static final int DEFAULT_HSM_CONNECTION_TIMEOUT = 5000;
	static final int DEFAULT_HSM_BUFFER_LENGTH = 16384;
	static final int DEFAULT_RELOADKEYS_INTERVAL_IN_MINS = 30;
	static final int DEFAULT_RELOADKEYS_RETRY_INTERVAL_IN_MINS = 1;
	static final String DEFAULT_KMS_TYPE = "jceks";
	static final String DEFAULT_HSM_TYPE = "Thales";
	static final String DEFAULT_JWT_ISSUER = "Cubic DCC";
	static final int DEFAULT_JWT_EXPIRY_IN_MINS = 30;
	/**
	 * 240 * 60 = 14400 minutes, which is the 240 hours the inline note gives.
	 * getRefreshJwtExpiryInMins returns this value in minutes.
	 */
	static final int DEFAULT_REFRESH_JWT_EXPIRY_IN_MINS = 240 * 60;// 240 hours
	/**
	 * DccAppUtil.decrypt returns this in place of plaintext when decryption is skipped or fails.
	 */
	static final String DEFAULT_PII_DATA_MASKING_STRING = "ENCRYPTED";
	

	/**
	 * Off by default, so DccAppUtil.decrypt masks every non-empty value and
	 * JsonWebTokenValidator.validate accepts every request until an implementation returns true.
	 */
	default boolean isInitialiseDcc() {
		return false;
	}

	default Integer getReloadKeysRetryInterval() {
		return DEFAULT_RELOADKEYS_RETRY_INTERVAL_IN_MINS;
	}

	default Integer getReloadKeysInterval() {
		return DEFAULT_RELOADKEYS_INTERVAL_IN_MINS;
	}

	default String getHsmType() {
		return DEFAULT_HSM_TYPE;
	}

	default Integer getHsmBufferLength() {
		return DEFAULT_HSM_BUFFER_LENGTH;
	}

	default String getHsmIpAddress() {
		throw new NoSuchPropertyException();
	}

	default Integer getHsmPort() {
		throw new NoSuchPropertyException();
	}

	default Integer getHsmConnectionTimeOut() {
		return DEFAULT_HSM_CONNECTION_TIMEOUT;
	}

	default Integer getHsmResponseTimeOut() {
		return DEFAULT_HSM_RESPONSE_TIMEOUT;
	}

	default String getKmsType() {
		return DEFAULT_KMS_TYPE;
	}

	default String getKmsGetKeysUrl() {
		throw new NoSuchPropertyException();
	}

	default String getKmsGetLastKeyActivityTimeUrl() {
		throw new NoSuchPropertyException();
	}

	default Integer getKmsConnectionTimeout() {
		return DEFAULT_KMS_CONNECTION_TIMEOUT;
	}

	default Integer getKmsSocketTimeout() {
		return DEFAULT_KMS_SOCKET_TIMEOUT;
	}

	default String getKmsAuthUserName() {
		throw new NoSuchPropertyException();
	}

	default String getKmsAuthPassword() {
		throw new NoSuchPropertyException();
	}

	default String getHostDeviceId() {
		throw new NoSuchPropertyException();
	}

	default String getJceKeyStoreFilePath() {
		throw new NoSuchPropertyException();
	}

	default String getJceKeyStorePassword() {
		throw new NoSuchPropertyException();
	}

	/**
	 * Returns map containing keyName as Key and keyPassword as value
	 * 
	 * @return
	 */
	default Map<String, String> getJceKeyStoreDetailsMap() {
		throw new NoSuchPropertyException();
	}

	default String getCryptoProvider() {
		return CRYPTO_PROVIDER_SUN_JCE;
	}

	default String getJwtIssuer() {
		return DEFAULT_JWT_ISSUER;
	}

	default Integer getJwtExpiryInMins() {
		return DEFAULT_JWT_EXPIRY_IN_MINS;
	}

	default Integer getRefreshJwtExpiryInMins() {
		return DEFAULT_REFRESH_JWT_EXPIRY_IN_MINS;
	}

	default String getJwtRsaSignatureAlgorithm() {
		return JWT_RSA_SIGNATURE_ALGORITHM;
	}

	default String getJwtRsaKeyId() {
		throw new NoSuchPropertyException();
	}

	default Map<String, String> getJwtPolicyTypeMapping() {
		throw new NoSuchPropertyException();
	}

	/**
	 * While this is false, DccAppUtil resolves no IV, key id or digest key id for any table, so
	 * generateIv, getKeyName and getDigestKeyName return null.
	 */
	default boolean isPiiDataEncryptionOn() {
		return false;
	}

	/**
	 * Defaults to null instead of throwing. DccAppUtil.getConfiguredIv checks for null and then
	 * falls back to generating an IV.
	 */
	default Map<String, String> getPiiDataEncryptionTableIvAliasMap() {
		return null;
	}

	default Map<String, String> getPiiDataEncryptionTableKeyAliasMap() {
		throw new NoSuchPropertyException();
	}

	default Map<String, String> getPiiDataDigestTableKeyAliasMap() {
		throw new NoSuchPropertyException();
	}

	default Map<String, String> getPiiDataDigestForSearchTableKeyAliasMap() {
		throw new NoSuchPropertyException();
	}

	default String getPiiDataMaskingString() {
		return DEFAULT_PII_DATA_MASKING_STRING;
	}
	
	
	default InputStream getKeyStoreFromDatabase(){
		return null;
	}
}
