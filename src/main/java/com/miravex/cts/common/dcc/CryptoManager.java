package com.miravex.cts.common.dcc;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.exception.KeyNotFoundException;
import com.miravex.cts.common.dcc.service.JceksKeyLoadServiceImpl;
import com.miravex.cts.common.dcc.service.KeyLoadService;
import com.miravex.cts.common.dcc.util.CipherUtil;
import com.miravex.cts.common.dcc.util.HashingUtil;
import com.miravex.cts.common.dcc.util.MacUtil;
import com.miravex.cts.common.dcc.util.MiscUtil;
import com.miravex.cts.common.dcc.vo.ExportKeyVO;
import com.miravex.cts.common.dcc.vo.KeyDetailVO;
import com.miravex.cts.util.ICryptoSettings;

import java.security.Signature;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

/**
 * Holds every loaded key in memory by key id and version, and reloads them on a schedule when the
 * key load service reports a change.
 */
@Component
@Configuration
public class CryptoManager {

    private static final String KEY_DETAILS_NOT_FOUND = "Key Detail not found for Key Id %s";

    private static final String KEY_DETAIL_NOT_FOUND = "Key Detail not found for Key Id %s and version %s";

    private static final String ENCRYPTING_WITH_OLD_KEY_VERSION = "Encrypting with old key version is not allowed - Key Name %s";

    private static final String KEY_SEPERATOR = "_";

    private static final String FAILED_TO_EXPORT = "Failed to export key : ";

    private static final String DCC_NOT_ENABLED = "Crypto service is unavailable";

    protected static final Logger logger = LogManager.getLogger(CryptoManager.class);

    private Date lastLoadDtm;

    /**
     * Key id to (version to detail). Each id also has an entry under Integer.MAX_VALUE pointing at
     * its active version. Reloads assign a whole new map, so readers see either the old map or the
     * new one.
     */
    private transient volatile Map<String, Map<Integer, KeyDetail>> decryptedKeyMap = Collections.emptyMap();

    @Autowired
    private KeyLoadService keyLoadService;

    @Autowired
    private ICryptoSettings cryptoSettings;

    private CipherUtil cipherUtil = new CipherUtil();

    private HashingUtil hashingUtil = new HashingUtil();

    private MacUtil macUtil = new MacUtil();

    private Semaphore semaphore = new Semaphore(1);

    public void setKeyLoadService(KeyLoadService keyLoadService) {
        this.keyLoadService = keyLoadService;
    }

    public void setCryptoSettings(ICryptoSettings cryptoSettings) {
        this.cryptoSettings = cryptoSettings;
    }

    /**
     * Initialise key details
     * 
     * @throws DccException
     *             if failed to initialise
     */
    @PostConstruct
    public void initialise() throws DccException {
        // When DCC initialisation is off, nothing is loaded and the map stays empty, so every key
        // lookup fails.
        if (cryptoSettings.isInitialiseDcc()) {
            // Falls back to the JCEKS loader when no KeyLoadService was injected or set.
            if (keyLoadService == null) {
                keyLoadService = new JceksKeyLoadServiceImpl();
                keyLoadService.setCryptoSettings(cryptoSettings);
            }
            logger.info("Initialise process triggered ");
            final List<KeyDetailVO> keyDetailVOs = keyLoadService.getKeys();
            final List<String> policies;
            // On an empty or null load, the current map, lastLoadDtm and app token are left as they
            // were.
            if (keyDetailVOs == null || keyDetailVOs.isEmpty()) {
                return;
            } else {
                decryptedKeyMap = createKeysMap(keyDetailVOs);
                lastLoadDtm = new Date();
                // Gathers each distinct policy across all key versions. These become the policies
                // of the internal app token.
                policies = keyDetailVOs.stream()
                        .filter(keyDetailVO -> keyDetailVO.getPolicies() != null)
                        .map(keyDetailVO -> keyDetailVO.getPolicies())
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            }
            InternalJWTokenManager.createInternalAppJWToken(policies);
            logger.info("Initialise process completed");
        }
    }

    /**
     * To get all key versions matching any of the given policies
     *
     * @param policiesToMatch
     *            policies to match
     * @return map of key name to Base64 encoded key
     * @throws DccException
     *             declared for callers; errors are logged
     */

    public Map<String, String> getKeysForPolicies(final List<String> policiesToMatch) throws DccException {
        final HashMap<String, String> keyMap = new HashMap<>();
        try {
            // A null or empty policy list, or no loaded keys, gives an empty map.
            if (decryptedKeyMap != null && !decryptedKeyMap.isEmpty() && policiesToMatch != null && !policiesToMatch.isEmpty()) {
                // The active slot repeats a real version, but the name is built from the detail's
                // own version. putIfAbsent then keeps one entry per key name.
                decryptedKeyMap.values().stream()
                        .map(Map::values)
                        .flatMap(Collection::stream)
                        .filter(keyDetail -> keyDetail.getPolicies() != null)
                        .filter(keyDetail -> keyDetail.getPolicies().stream().anyMatch(matchPolicies(policiesToMatch)))
                        .forEach(keyDetail -> keyMap.putIfAbsent(keyDetail.getKeyId() + KEY_SEPERATOR + keyDetail.getKeyVersion(), Base64Utils.encodeToString(keyDetail.getKey())));
            }
        } catch (final Exception ex) {
            logger.error("Error while reading Key Versions For Mobility Data Policy", ex);
        }
        return keyMap;
    }

    private Predicate<? super String> matchPolicies(List<String> policiesToMatch) {
        // Both sides are trimmed, so " A" matches "A". Case must match.
        return keyPolicy -> policiesToMatch.stream().anyMatch(policyToMatch -> policyToMatch.trim().equals(keyPolicy.trim()));
    }

    /**
     * Generate & return a random IV for the algorithm of the active key
     * 
     * @param keyId
     *            key id
     * @return IV generated from key algorithm
     * @throws DccException
     *             if key not found for the key id
     */

    public String generateIv(final String keyId) throws DccException {
        // Integer.MAX_VALUE is the active version slot filled by createKeysMap.
        final KeyDetail keyDetail = getKeyDetail(keyId, Integer.MAX_VALUE);
        return cipherUtil.generateRandomIV(keyDetail.getKeyAlgo().getAlgorithm());
    }

    /**
     * Return the latest/active key name corresponds to the key id. Key name =
     * key id concatenated with latest key version
     * 
     * @param keyId
     *            key id
     * @return latest/active key name corresponds to the key id
     * @throws DccException
     *             if key not found for the key id
     */
    public String getKeyName(final String keyId) throws DccException {
        // Example: key id "PAY" with active version 3 gives "PAY_3".
        final KeyDetail keyDetail = getKeyDetail(keyId, Integer.MAX_VALUE);
        return keyDetail.getKeyId() + KEY_SEPERATOR + keyDetail.getKeyVersion();
    }

    /**
     * Encrypt data with the argument key name & IV
     * 
     * @param keyName
     *            key name
     * @param data
     *            data
     * @param iv
     *            IV
     * @return encrypted data
     * @throws DccException
     *             if failed to encrypt
     */
    public String encryptData(final String keyName, final String data, final String iv) throws DccException {
        // Only the active version may encrypt. Decryption accepts any loaded version, so data
        // under older versions stays readable.
        final KeyDetail keyDetail = checkAndGetActiveKeyDetail(keyName);
        final KeyData keyData = cipherUtil.encrypt(cryptoSettings.getCryptoProvider(), keyDetail, data, iv);
        return keyData.getData();
    }

    /**
     * Encrypt data with the argument key id & randomised IV
     * 
     * @param keyId
     *            key id
     * @param data
     *            data
     * @return KeyData containing encrypted data
     * @throws DccException
     *             if failed to encrypt
     */
    public KeyData encryptData(final String keyId, final String data) throws DccException {
        // Always uses the active version. The key name is stamped on the result so decryptData can
        // find that exact version later.
        KeyDetail keyDetail = getKeyDetail(keyId, Integer.MAX_VALUE);
        final KeyData keyData = cipherUtil.encrypt(cryptoSettings.getCryptoProvider(), keyDetail, data);
        keyData.setKeyName(keyDetail.getKeyId() + KEY_SEPERATOR + keyDetail.getKeyVersion());
        return keyData;
    }

    /**
     * Decrypt data
     * 
     * @param keyName
     *            key name
     * @param data
     *            encrypted data
     * @param iv
     *            IV
     * @return plain or decrypted data
     * @throws DccException
     *             if failed to decrypt
     */
    public String decryptData(final String keyName, final String data, final String iv) throws DccException {
        return decryptData(new KeyData(keyName, data, iv));
    }

    /**
     * Decrypt data
     * 
     * @param keyData
     *            data to be decrypted, iv, key name
     * @return plain or decrypted data
     * @throws DccException
     *             if failed to decrypt
     */
    public String decryptData(final KeyData keyData) throws DccException {
        final KeyDetail keyDetail = getKeyDetail(keyData.getKeyName());
        return cipherUtil.decrypt(cryptoSettings.getCryptoProvider(), keyDetail, keyData);
    }

    /**
     * To build hash based code for the argument data with salt and key name
     * 
     * @param keyName
     *            key name
     * @param data
     *            data
     * @param salt
     *            salt
     * @return hashed data
     * @throws DccException
     *             if failed to build hash based code
     */
    public String macData(final String keyName, final String data, final String salt) throws DccException {
        final KeyDetail keyDetail = getKeyDetail(keyName);
        return macUtil.macData(cryptoSettings.getCryptoProvider(), keyDetail, data, salt);
    }

    /**
     * Hash data with the given hashing algorithm & with salt
     * 
     * @param keyAlgo
     *            keyAlgo
     * @param data
     *            data
     * @param salt
     *            salt
     * @return hashed data
     * @throws DccException
     *             if failed to hash Data
     */
    public String hashData(final String keyAlgo, final String data, final String salt) throws DccException {
        return hashingUtil.hashData(keyAlgo, data, salt);
    }

    /**
     * Verify signature with public key
     * 
     * @param data data to verify
     * @param keyName key Name
     * @param signatureToVerify signature to verify
     * @param signatureAlgorithm signature algorithm
     * @return true if match success else false
     * @throws DccException if failed to verify with public key
     */
    
    public boolean verifyDataWithPublicKey(byte[] data, String keyName, byte[] signatureToVerify,
			String signatureAlgorithm) throws DccException {
		try {
			// All failures, including an unknown key, are rethrown as DccException.
			KeyDetail keyDetail = getKeyDetail(keyName);
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initVerify(keyDetail.getPublicKey());
			signature.update(data);
			// The signature bytes go through MiscUtil.decode before verifying.
			// signDataWithPrivateKey returns the raw output of sign().
			return signature.verify(MiscUtil.decode(signatureToVerify));
		} catch (final Exception e) {
			final String errorMessage = "Failed to verify with public key : " + keyName;
			logger.error(errorMessage);
			throw new DccException(errorMessage, e);
		}
	}
    
    /**
     * Sign data with private key
     * 
     * @param data  data to sign
     * @param keyName keyName
     * @param signatureAlgorithm signature algorithm
     * @return signature
     * @throws DccException if failed to sign with private key
     */
    
    public byte[] signDataWithPrivateKey(byte[] data, String keyName, String signatureAlgorithm) throws DccException {
        try {
            KeyDetail keyDetail = getKeyDetail(keyName);
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(keyDetail.getPrivateKey());
            signature.update(data);
            return signature.sign();
        } catch (final Exception e) {
            final String errorMessage = "Failed to sign with private key : " + keyName;
            logger.error(errorMessage);
            throw new DccException(errorMessage, e);
        }
    }

    /**
     * To export key encrypted with the given public key.
     * @param keyName key name
     * @param publicKey public key used to encrypt the exported key
     * @return exported key
     * @throws DccException if crypto service is unavailable or export fails
     */
    public ExportKeyVO exportKey(final String keyName, final String publicKey) throws DccException {
        // Export is refused outright when DCC initialisation is off.
        if (cryptoSettings.isInitialiseDcc()) {
            try {
                KeyDetail keyDetail = getKeyDetail(keyName);
                return cipherUtil.encryptWithPublicKey(cryptoSettings.getCryptoProvider(), publicKey, keyDetail.getKey());
            }
            catch (DccException e) {
                throw e;
            }
            catch (final Exception e) {
                final String errorMessage = FAILED_TO_EXPORT + keyName;
                logger.error(errorMessage);
                throw new DccException(errorMessage, e);
            }
        }
        else {
            throw new DccException(DCC_NOT_ENABLED);
        }
    }

    public List<String> getPolicies(final String keyName) throws DccException {
        KeyDetail keyDetail = getKeyDetail(keyName);
        return keyDetail.getPolicies();
    }

    /**
     * Reload keys interval, configured in minutes.
     *
     * @return interval for scheduler.
     */
    @Bean
    public Integer getReloadKeysInterval() {
        // Configured in minutes and must not be null. Example: 5 gives 300000 ms. Values above
        // 35791 overflow int.
        Integer reloadKeysInterval = cryptoSettings.getReloadKeysInterval();
        int milliseconds = 60000;
        return reloadKeysInterval * milliseconds; // return interval in mills
    }

    /**
     * Reload updated keys from keystore if there is any change.
     * Used annotation @Scheduled to execute at particular interval,
     * note that interval time switched to mills from mins.
     */
    @Scheduled(fixedDelayString = "#{@getReloadKeysInterval}", initialDelayString = "#{@getReloadKeysInterval}")
    public void reloadKeys() throws Exception {
        // Reloads only when the service reports a change since lastLoadDtm. lastLoadDtm stays null
        // until a non-empty load.
        if (cryptoSettings.isInitialiseDcc() && keyLoadService.isReloadRequired(lastLoadDtm)) {
            try {
                initialise();
            } catch (final Exception e) {
                // A failed reload is only logged. checkInitialised then decides whether to keep
                // retrying.
                logger.error("ReloadKeys failed with ", e);
            }
            checkInitialised();
        }
    }

    /**
     * this method tries to initialize keys map if keys were not correctly initialized
     * will retry after the configured retry interval in minutes.
     * This process will be continued until keys successfully initialized.
     */
    private void checkInitialised() {
        // Runs on the scheduler thread and blocks it until the map holds at least one key. Each
        // retry waits the retry interval, given in minutes.
        // With keys in the map there is nothing to retry and no permit to release.
        if (!decryptedKeyMap.isEmpty()) {
            return;
        }
        logger.info("Retrying to initialise decryptedKeyMap");
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            logger.error("Aquire lock failed with ", e);
        }
        while (decryptedKeyMap.isEmpty()) {
            try {
                Integer reloadKeysRetryInterval = cryptoSettings.getReloadKeysRetryInterval();
                int milliseconds = 60000;
                Thread.sleep(reloadKeysRetryInterval * milliseconds);
                initialise();
            } catch (Exception e) {
                logger.error("Retry initialization failed ", e);
            }
        }
        semaphore.release();
    }

    private KeyDetail getKeyDetail(final String keyName) throws DccException {
        // Splits on the last "_" so key ids may contain underscores. Example: "CARD_DATA_3" gives
        // id "CARD_DATA", version 3.
        final int lastUnderscoreIndex = keyName.lastIndexOf(KEY_SEPERATOR);
        if (lastUnderscoreIndex < 0) {
            throw new KeyNotFoundException(String.format(KEY_DETAILS_NOT_FOUND, keyName));
        }
        try {
            return getKeyDetail(keyName.substring(0, lastUnderscoreIndex),
                    Integer.parseInt(keyName.substring(lastUnderscoreIndex + 1)));
        } catch (final NumberFormatException e) {
            // A non-numeric suffix such as "PAY_x" is reported as key not found.
            throw new KeyNotFoundException(String.format(KEY_DETAILS_NOT_FOUND, keyName));
        }
    }

    /**
     * Get key detail from Map by key id and key version
     * 
     * @param keyId
     *            key id
     * @param keyVersion
     *            key version
     * @return key detail
     * @throws DccException
     *             if key not found for the argument key id and key version
     */

    private KeyDetail getKeyDetail(final String keyId, int keyVersion) throws DccException {
        final Map<Integer, KeyDetail> keyDetails = decryptedKeyMap.get(keyId);
        if (keyDetails == null) {
            final String errorMessage = String.format(KEY_DETAILS_NOT_FOUND, keyId);
            logger.error(errorMessage);
            throw new KeyNotFoundException(errorMessage);
        }
        final KeyDetail keyDetail = keyDetails.get(keyVersion);
        if (keyDetail == null) {
            // The active slot is shown as "Active" in the message instead of 2147483647.
            final String errorMessage = String.format(KEY_DETAIL_NOT_FOUND, keyId, (keyVersion == Integer.MAX_VALUE) ? "Active" : keyVersion);
            logger.error(errorMessage);
            throw new KeyNotFoundException(errorMessage);
        }
        return keyDetail;
    }

    /**
     * Check key version is active/latest or not and get the key detail for the
     * argument key name
     * 
     * @param keyName
     *            key name
     * @return key detail for the argument key name
     * @throws DccException
     *             if encrypting with old key version is not allowed
     */
    private KeyDetail checkAndGetActiveKeyDetail(final String keyName) throws DccException {
        final KeyDetail keyDetail = getKeyDetail(keyName);
        if (!keyDetail.isActive()) {
            final String errorMessage = String.format(ENCRYPTING_WITH_OLD_KEY_VERSION, keyName);
            logger.error(errorMessage);
            throw new DccException(errorMessage);
        }
        return keyDetail;
    }

    /**
     * Arrange key details in a Map based on key id and key versions
     * 
     * @param keys
     *            single list consist of key id and versions
     * @return key Map formed for the argument keys
     */
    private Map<String, Map<Integer, KeyDetail>> createKeysMap(final List<KeyDetailVO> keys) {
        logger.info("createKeysMap: Creating keys Map Starting");
        final Map<String, Map<Integer, KeyDetail>> localDecryptedKeyMap = new HashMap<>();
        for (final KeyDetailVO keyDetailVO : keys) {
            KeyDetail keyDetail = new KeyDetail();
            keyDetail.setKeyId(keyDetailVO.getKeyId());
            keyDetail.setKeyVersion(keyDetailVO.getKeyVersion());
            keyDetail.setKey(keyDetailVO.getKeyValue());
            keyDetail.setIv(keyDetailVO.getIv());
            keyDetail.setSalt(keyDetailVO.getSalt());
            keyDetail.setKeyAlgo(new KeyAlgo());
            keyDetail.getKeyAlgo().setAlgorithm(keyDetailVO.getAlgorithm());
            keyDetail.getKeyAlgo().setMode(keyDetailVO.getMode());
            keyDetail.getKeyAlgo().setPaddingFormat(keyDetailVO.getPaddingFormat());
            keyDetail.setPolicies(keyDetailVO.getPolicies());
            keyDetail.setPrivateKey(keyDetailVO.getPrivateKey());
            keyDetail.setPublicKey(keyDetailVO.getPublicKey());
            keyDetail.setActive(keyDetailVO.isActive());
            if (localDecryptedKeyMap.get(keyDetail.getKeyId()) == null) {
                localDecryptedKeyMap.put(keyDetail.getKeyId(), new HashMap<Integer, KeyDetail>());
            }
            localDecryptedKeyMap.get(keyDetail.getKeyId()).put(keyDetail.getKeyVersion(), keyDetail);
            // Also stores the active version under Integer.MAX_VALUE, the slot read by every
            // "latest key" lookup.
            if (keyDetailVO.isActive()) {
                localDecryptedKeyMap.get(keyDetail.getKeyId()).put(Integer.MAX_VALUE, keyDetail);
            }
        }
        logger.info("createKeysMap: Creating keys Map completed");
        return localDecryptedKeyMap;
    }

}
