/*
 * Fetches key details through KmsRestApiProxy. When an HSM interface is set, it decrypts each key
 * value on the HSM under the key's kekRef before returning it. getKeys maps the KMS records to
 * KeyDetailVO, runs convertKeysUsingHsm over one HSM connection, and copies each decrypted key
 * back by key id and version. isReloadRequired compares the KMS's last key activity time with the
 * caller's last load time, and deriveEncryptedKey runs the opposite HSM step, encrypting a clear
 * key under a given kek. The proxy must be set before getKeys or isReloadRequired is called.
 */
package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.KeyAlgo;
import com.miravex.cts.common.dcc.KeyDetail;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.hsm.HSMConnector;
import com.miravex.cts.common.dcc.hsm.HSMCryptoData;
import com.miravex.cts.common.dcc.hsm.HSMCryptoResult;
import com.miravex.cts.common.dcc.hsm.HSMInterface;
import com.miravex.cts.common.dcc.kms.KmsRestApiProxy;
import com.miravex.cts.common.dcc.kms.vo.KmsKeyDetailVO;
import com.miravex.cts.common.dcc.vo.KeyDetailVO;
import com.miravex.cts.util.ICryptoSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It loads keys from KMS server.
 *
 *
 */
public class KmsKeyLoadServiceImpl implements KeyLoadService {

	protected static final Logger logger = LogManager.getLogger(KmsKeyLoadServiceImpl.class);

	/**
	 * The format arguments are, in order: key id, HSM response code, response description.
	 */
	private static final String DECRYPTION_FAILED = "Decryption failed for key %s with errorcode %s and description %s";

	private static final String ENCRYPTION_FAILED = "Encryption failed for key errorcode %s and description %s";

	private KmsRestApiProxy kmsRestApiProxy;

	private HSMInterface hsmInterface;

	/**
	 * This method sets KMS REST API proxy instance.
	 *
	 * @param kmsRestApiProxy REST API proxy instance.
	 */
	public void setKmsRestApiProxy(KmsRestApiProxy kmsRestApiProxy) {
		this.kmsRestApiProxy = kmsRestApiProxy;
	}

	public void setHsmInterface(HSMInterface hsmInterface) {
		this.hsmInterface = hsmInterface;
	}

	@Override
	public void setCryptoSettings(ICryptoSettings cryptoSettings) {}

	@Override
	public List<KeyDetailVO> getKeys() throws DccException {
		List<KmsKeyDetailVO> kmsKeyDetails = kmsRestApiProxy.getKeys();
		// A null or empty KMS result gives a new empty list, never null.
		if (kmsKeyDetails != null && !kmsKeyDetails.isEmpty()) {
			List<KeyDetailVO> keyDetailVOs = kmsKeyDetails.stream().map(vo -> vo.toKeyDetailVO()).collect(Collectors.toList());
			// The KMS hands each key encrypted under its kekRef; the HSM's decrypted values replace them.
			if (hsmInterface != null) {
				Map<String, Map<Integer, KeyDetail>> decryptedKeys;
				try {
					// A DccException passes through unchanged and any other exception is wrapped,
					// so callers of getKeys see only DccException.
					decryptedKeys = convertKeysUsingHsm(keyDetailVOs);
				} catch (DccException e) {
					throw e;
				} catch (Exception e) {
					throw new DccException(e.getMessage(), e);
				}
				// Each record finds an entry by key id and version, because convertKeysUsingHsm
				// throws on the first failed decryption instead of skipping it.
				keyDetailVOs.forEach(vo -> vo.setKeyValue(decryptedKeys.get(vo.getKeyId()).get(vo.getKeyVersion()).getKey()));
			}
			return keyDetailVOs;
		}
		return new ArrayList<>();
	}

	@Override
	public boolean isReloadRequired(Date lastLoadDtm) throws DccException {
		Date lastKeyActivityTime = kmsRestApiProxy.getLastKeyActivityTime();
		if (lastKeyActivityTime != null) {
			// A null activity time means no reload. Otherwise only activity strictly later than
			// the last load triggers one.
			return lastKeyActivityTime.after(lastLoadDtm);
		}
		return false;
	}

	private Map<String, Map<Integer, KeyDetail>> convertKeysUsingHsm(List<KeyDetailVO> encryptedKeys) throws Exception {
		// One HSM connection serves the whole batch, and try-with-resources closes it even when a
		// decryption throws.
		try (HSMConnector connector = hsmInterface.connectToHSM()) {
			Map<String, Map<Integer, KeyDetail>> localDecryptedKeyMap = new HashMap<>();
			for (KeyDetailVO keyDetailVO : encryptedKeys) {
				// The encrypted key value bytes are turned into text and sent as the hex data to
				// decrypt under the key's kekRef.
				HSMCryptoData cryptoData = HSMCryptoData.builder().kekRef(keyDetailVO.getKekRef()).dataHex(new String(keyDetailVO.getKeyValue())).build();
				HSMCryptoResult decryptResult = hsmInterface.decryptKey(connector, cryptoData);
				if (decryptResult.isSuccessful()) {
					KeyDetail keyDetail = new KeyDetail();
					keyDetail.setKeyId(keyDetailVO.getKeyId());
					keyDetail.setKeyVersion(keyDetailVO.getKeyVersion());
					keyDetail.setKey(decryptResult.getData().getBytes());
					keyDetail.setIv(keyDetailVO.getIv());
					keyDetail.setSalt(keyDetailVO.getSalt());
					keyDetail.setKeyAlgo(new KeyAlgo());
					keyDetail.getKeyAlgo().setAlgorithm(keyDetailVO.getAlgorithm());
					keyDetail.getKeyAlgo().setMode(keyDetailVO.getMode());
					keyDetail.getKeyAlgo().setPaddingFormat(keyDetailVO.getPaddingFormat());

					// The outer map is keyed by key id and each inner map by version, which is the
					// shape getKeys reads back.
					if (localDecryptedKeyMap.get(keyDetail.getKeyId()) == null) {
						localDecryptedKeyMap.put(keyDetail.getKeyId(), new HashMap<Integer, KeyDetail>());
					}

					localDecryptedKeyMap.get(keyDetail.getKeyId()).put(keyDetail.getKeyVersion(), keyDetail);
					// The active version is also stored under Integer.MAX_VALUE, so the current
					// key can be found without knowing its number. For example, key K with
					// inactive v1 and active v2 gives {1: v1, 2: v2, MAX_VALUE: v2}.
					if (keyDetailVO.isActive()) {
						localDecryptedKeyMap.get(keyDetail.getKeyId()).put(Integer.MAX_VALUE, keyDetail);
					}
					logger.info(" convertKeysUsingHsm() - Key detail : " + keyDetail.toString());
				} else {
					logger.error(" convertKeysUsingHsm() - Error converting Keys Using HSM...");
					// The first failed decryption aborts the whole batch, and no partial map is
					// returned.
					throw new DccException(String.format(DECRYPTION_FAILED, keyDetailVO.getKeyId(), decryptResult.getResponseCode(), decryptResult.getResponseCodeInfo()));
				}
			}
			return localDecryptedKeyMap;
		}
	}

	public String deriveEncryptedKey(String kek, String clearKey) throws IOException, Exception {

		// This needs hsmInterface to be set, and the connection is closed when the method returns
		// or throws.
		try (HSMConnector connector = hsmInterface.connectToHSM()) {
			HSMCryptoData cryptoData = HSMCryptoData.builder().kekRef(kek).dataHex(clearKey).build();
			HSMCryptoResult encryptResult = hsmInterface.encryptKey(connector, cryptoData);

			// A failed encryption throws a DccException carrying the HSM response code and
			// description; on success the encrypted data string is returned as given.
			if (!encryptResult.isSuccessful()) {
				logger.error(" deriveEncryptedKey() - Error deriving encrypted Key: " + kek);
				throw new DccException(String.format(ENCRYPTION_FAILED, encryptResult.getResponseCode(), encryptResult.getResponseCodeInfo()));
			}
			String encryptedData = encryptResult.getData();
			logger.info(" deriveEncryptedKey() - Error deriving encrypted Key: " + encryptedData);
			return encryptedData;
		}
	}
}
