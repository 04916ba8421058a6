/*
 * Thin wrapper over CryptoManager that applies crypto only when both the key and the data are
 * non-empty, and otherwise returns the data unchanged. Unlike DccAppUtil, it works on key ids and
 * key names directly, with no settings maps, masking or token checks. Its decrypt throws
 * DccException instead of returning a masked value.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DccUtil  {

	private CryptoManager cryptoManager;

	public DccUtil() {
		//do nothing
	}
	
	/**
	 * Builds and initialises its own CryptoManager from the given settings. The no-argument
	 * constructor instead needs setCryptoManager to be injected before any method is called.
	 */
	public DccUtil(ICryptoSettings cryptoSettings) throws DccException {
		cryptoManager = new CryptoManager();
		cryptoManager.setCryptoSettings(cryptoSettings);
		cryptoManager.initialise();
	}

	@Autowired
	public void setCryptoManager(CryptoManager cryptoManager) {
		this.cryptoManager = cryptoManager;
	}

	public String getKeyName(String keyId) throws DccException {
		return cryptoManager.getKeyName(keyId);
	}

	public String generateIv(String keyId) throws DccException {
		return cryptoManager.generateIv(keyId);
	}

	public String encrypt(String keyName, String data, String iv) throws DccException {
		if(isCryptoRequired(keyName, data)) {
			return cryptoManager.encryptData(keyName, data, iv);
		}
		return data;
	}

	public String decrypt(String keyName, String data, String iv) throws DccException {
		if(isCryptoRequired(keyName, data)) {
			return cryptoManager.decryptData(keyName, data, iv);
		}
		return data;
	}

	public String hash(String keyAlgo, String data, String salt) throws DccException {
		if(isCryptoRequired(keyAlgo, data)) {
			return cryptoManager.hashData(keyAlgo, data, salt);
		}
		return data;
	}

	public String mac(String keyName, String data) throws DccException {
		if(isCryptoRequired(keyName, data)) {
			return cryptoManager.macData(keyName, data, null);
		}
		return data;
	}
	
	private boolean isCryptoRequired(String keyName, String data) {
		return !StringUtil.isEmpty(keyName) && !StringUtil.isEmpty(data);
	}

}
