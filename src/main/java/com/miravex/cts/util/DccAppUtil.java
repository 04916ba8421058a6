/*
 * Implements ICryptoProcessor on top of CryptoManager, driven by the injected ICryptoSettings.
 * Table names are turned into key ids, key names and IVs through settings maps. Encrypt, hash and
 * mac return the data unchanged when the key or the data is empty. Decrypt also checks the
 * settings and the JWT policy for the key. Whenever it cannot decrypt, it returns the configured
 * masking string instead of plaintext and records the reason in the thread's DCCContext.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.service.CryptoFailureReason;
import com.miravex.cts.common.dcc.service.JsonWebTokenService;
import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.common.dcc.vo.ExportKeyVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DccAppUtil implements ICryptoProcessor {

	protected static final Logger logger = LogManager.getLogger(CryptoManager.class);

	private ICryptoSettings appSettings;

	@Autowired
	private CryptoManager cryptoManager;

	@Autowired
	private JsonWebTokenService jsonWebTokenService;

	public DccAppUtil() {
		super();
	}

	@Override
	public String generateIv(String tableName) throws DccException {
		// A configured IV for the table wins. Only when none is found does CryptoManager generate
		// one from the table's key id. Null comes back if encryption is off or the table has no
		// key.
		String iv = getConfiguredIv(tableName);
		if (iv != null) {
			return iv;
		}
		String keyId = getKeyId(tableName);
		if (keyId != null) {
			return cryptoManager.generateIv(keyId);
		}
		return null;
	}

	@Override
	public String getKeyName(String tableName) throws DccException {
		String keyId = getKeyId(tableName);
		if (keyId != null) {
			return cryptoManager.getKeyName(keyId);
		}
		return null;
	}

	@Override
	public String getDigestKeyName(String tableName) throws DccException {
		String keyId = getDigestKeyId(tableName);
		if (keyId != null) {
			return cryptoManager.getKeyName(keyId);
		}
		return null;
	}

	@Override
	public String encrypt(String keyName, String data, String iv) throws DccException {
		// An empty key name or empty data skips encryption, so such input comes back as is.
		if (isCryptoRequired(keyName, data)) {
			return cryptoManager.encryptData(keyName, data, iv);
		}
		return data;
	}

	@Override
	public String decrypt(String keyName, String data, String iv) {
		try {
			if (!isCryptoRequired(keyName, data)) {
				return data;
			}
			// If DCC is not initialised, or the token and policy check fails, control falls
			// through to the return of the masking string.
			if (!appSettings.isInitialiseDcc()) {
				handleDCCNotInitialized();
			} else if (jsonWebTokenService.isValidTokenAndPolicy(keyName)) {
				return cryptoManager.decryptData(keyName, data, iv);
			}
		} catch(Exception e) {
			logger.error(e);
			// Any failure here, including one from decryptData, is caught. The reason goes to the
			// thread's context and the caller still gets the masking string.
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.UNEXPECTED_ERROR.getErrorMessage());
		}
		return appSettings.getPiiDataMaskingString();
	}

	private void handleDCCNotInitialized() {
		DCCContext.getInstance().setFailureReason(CryptoFailureReason.UNEXPECTED_ERROR.getErrorMessage());
		logger.error("DCC is not initialized, please update the application setting 'initialize.dcc' to 'true'");
	}

	@Override
	public String hash(String keyAlgo, String data, String salt) throws DccException {
		if (isCryptoRequired(keyAlgo, data)) {
			return cryptoManager.hashData(keyAlgo, data, salt);
		}
		return data;
	}

	@Override
	public String mac(String keyName, String data) throws DccException {
		if (isCryptoRequired(keyName, data)) {
			return cryptoManager.macData(keyName, data, null);
		}
		return data;
	}

	@Override
	public String macForSearch(String tableName, String data) throws DccException {
		// Looks up the exact table name only, with none of the upper or lower case retries that
		// getKeyId makes.
		String keyName = appSettings.getPiiDataDigestForSearchTableKeyAliasMap().get(tableName);
		if (appSettings.isPiiDataEncryptionOn() && isCryptoRequired(keyName, data)) {
			return cryptoManager.macData(keyName, data, null);
		}
		return data;

	}

	@Override
	public ExportKeyVO exportKey(String keyName, String publicKey) throws DccException {
		return cryptoManager.exportKey(keyName, publicKey);
	}

	private boolean isCryptoRequired(String keyName, String data) {
		return !StringUtil.isEmpty(keyName) && !StringUtil.isEmpty(data);
	}

	private String getConfiguredIv(String tableName) {
		// The IV map can be absent, because its settings default returns null, so it is checked
		// before use.
		if (appSettings.isPiiDataEncryptionOn() && appSettings.getPiiDataEncryptionTableIvAliasMap() != null) {
			String iv = appSettings.getPiiDataEncryptionTableIvAliasMap().get(tableName);

			// Example: for table Customer, the keys Customer, CUSTOMER and customer are tried in
			// that order, and the first non-null value is used.
			if (iv == null) {
				iv = appSettings.getPiiDataEncryptionTableIvAliasMap().get(tableName.toUpperCase());
			}

			if (iv == null) {
				iv = appSettings.getPiiDataEncryptionTableIvAliasMap().get(tableName.toLowerCase());
			}

			return iv;
		}
		return null;
	}

	private String getKeyId(String tableName) {
		if (appSettings.isPiiDataEncryptionOn()) {
			String keyId = appSettings.getPiiDataEncryptionTableKeyAliasMap().get(tableName);
			if (keyId == null) {
				keyId = appSettings.getPiiDataEncryptionTableKeyAliasMap().get(tableName.toUpperCase());
			}

			if (keyId == null) {
				keyId = appSettings.getPiiDataEncryptionTableKeyAliasMap().get(tableName.toLowerCase());
			}

			return keyId;
		}

		return null;
	}

	private String getDigestKeyId(String tableName) {
		if (appSettings.isPiiDataEncryptionOn()) {
			// Digest keys are looked up by the exact table name, with no case retries.
			return appSettings.getPiiDataDigestTableKeyAliasMap().get(tableName);
		}

		return null;
	}

	public ICryptoSettings getAppSettings() {
		return appSettings;
	}

	@Autowired
	public void setAppSettings(ICryptoSettings appSettings) {
		this.appSettings = appSettings;
	}

}
