/*
 * Loads a JCEKS key store from a classpath resource, from the database or from a file, then turns
 * numbered key entries of a settings map into KeyDetailVO objects. getKeys drives the flow: it
 * takes the password, path and details map from cryptoSettings, opens the store with loadKeyStore
 * and passes it to loadConfiguredKeyDetails, which reads keys 1, 2, 3 and so on until an alias is
 * missing. In a second pass, entries whose version equals the highest seen for their key id are
 * flagged active. Both injected fields, cryptoSettings and resourceLoader, must be set before
 * getKeys runs.
 */
package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.common.dcc.vo.KeyDetailVO;
import com.miravex.cts.util.ICryptoSettings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class JceksKeyLoadServiceImpl implements KeyLoadService {
	protected static final Logger logger = LogManager.getLogger(JceksKeyLoadServiceImpl.class);

    private static final String KEYSTORE_ERRORS = "keystore errors";
    /**
     * Each suffix is appended to the key's index, so the first key's alias is read from
     * "1.key.alias" and its size from "1.key.size".
     */
    private static final String KEY_ALIAS_PARAM = ".key.alias";
    private static final String ALGORITHM_PARAM = ".algorithm";
    private static final String KEY_SIZE_PARAM = ".key.size";
    private static final String CIPHER_MODE_PARAM = ".cipher.mode";
    private static final String PADDING_SCHEME_PARAM = ".padding.scheme";
    private static final String KEY_POLICIES = ".key.policies";

    private static final String RSA_ALGORITHM = "RSA";
    private static final String UNDERSCORE = "_";
    /**
     * Matched case-insensitively anywhere in the path.
     */
    private static final String KEYSTOREFILE_IN_CLASSPATH = "classpath:";

    /**
     * A path equal to this word, ignoring case, makes cryptoSettings supply the store bytes.
     */
    private static final String KEYSTOREFILE_IN_DATABASE = "database";	

    
	@Autowired
	private ICryptoSettings cryptoSettings;

	/**
	 * @param cryptoSettings the cryptoSettings to set
	 */
	@Override
	public void setCryptoSettings(ICryptoSettings cryptoSettings) {
		this.cryptoSettings = cryptoSettings;
	}

    @Override
    public List<KeyDetailVO> getKeys() throws DccException {
        // The same password opens the store and, in loadConfiguredKeyDetails, recovers each key
        // entry.
        char[] keyStorePassword = cryptoSettings.getJceKeyStorePassword().toCharArray();
        KeyStore keyStore = loadKeyStore(cryptoSettings.getJceKeyStoreFilePath(), keyStorePassword);
        return loadConfiguredKeyDetails(cryptoSettings.getJceKeyStoreDetailsMap(),
                keyStore, keyStorePassword);
    }

    @Override
    public boolean isReloadRequired(Date lastLoadDtm) throws DccException {
        // Always false, so callers are never asked to reload keys.
        return false;
    }

    /**
     * Load key store file from given file path.
     * @throws DccException if the key store cannot be loaded.
     *
     */
    private KeyStore loadKeyStore(String filePath,
                                         char[] keyStorePassword) throws DccException {

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("JCEKS");

            // With a null path the store is returned without being loaded.
            if (filePath != null) {

            	if(filePath.toLowerCase().contains(KEYSTOREFILE_IN_CLASSPATH)) {
                    // The prefix is kept, in lower case, so the path resolves against the classpath
                    // whatever the application context's own default location.
                    Resource resource = resourceLoader.getResource(KEYSTOREFILE_IN_CLASSPATH + filePath.substring(KEYSTOREFILE_IN_CLASSPATH.length()));
                    try (InputStream inputStream = resource.getInputStream()) {
                        keyStore.load(inputStream, keyStorePassword);
                    }
                }  else if(KEYSTOREFILE_IN_DATABASE.equals(filePath.toLowerCase())) {
                	
                	try(InputStream inputStream = cryptoSettings.getKeyStoreFromDatabase()) {
                		keyStore.load(inputStream, keyStorePassword);
                	}
                }else {

                    try (InputStream keyStoreData = new FileInputStream(filePath)) {
                        keyStore.load(keyStoreData, keyStorePassword);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(" loadKeyStore() - Error loading keystore data...", e);
            throw new DccException(KEYSTORE_ERRORS, e);
        }

        return keyStore;
    }

    /**
     * Load key details.
     * @param keyDetails the configured key details.
     * @throws DccException if a key cannot be read from the key store.
     */
    private List<KeyDetailVO> loadConfiguredKeyDetails(Map<String, String> keyDetails,
                                                                         KeyStore keyStore, char[] keyStorePassword)
            throws DccException {
        List<KeyDetailVO> keyDetailVOs = new ArrayList<>();
        // Holds the highest version seen per key id; it is filled during the loop and read only
        // after it.
        Map<String, Integer> keyVersionMap = new HashMap<>();
        int i = 1;
        // Indices must run without gaps from 1; the first missing or empty alias ends the loop.
        String keyAlias = keyDetails.get(i + KEY_ALIAS_PARAM);
        KeyDetailVO vo;

        while (!StringUtil.isEmpty(keyAlias)) {
            keyAlias = keyAlias.trim();
            vo = new KeyDetailVO();

            // The alias splits at its last underscore, so "card_3" gives key id "card" and version
            // 3.
            if (keyAlias.contains(UNDERSCORE)) {
                int lastUnderscoreIndex = keyAlias.lastIndexOf(UNDERSCORE);

                try {
                    vo.setKeyVersion(Integer.parseInt(keyAlias.substring(lastUnderscoreIndex + 1)));
                    vo.setKeyId(keyAlias.substring(0, lastUnderscoreIndex));
                } catch (NumberFormatException e) {
                    vo.setKeyVersion(1);

                    if (lastUnderscoreIndex == keyAlias.length() - 1) {
                        vo.setKeyId(keyAlias.substring(0, lastUnderscoreIndex));
                    } else {
                        vo.setKeyId(keyAlias);
                    }
                }
            } else {
                vo.setKeyId(keyAlias);
                vo.setKeyVersion(1);
            }

            //keeping max key version for each keyId encountered.
            if (keyVersionMap.get(vo.getKeyId()) == null || keyVersionMap.get(vo.getKeyId()) < vo.getKeyVersion()) {
                keyVersionMap.put(vo.getKeyId(), vo.getKeyVersion());
            }

            vo.setActive(false);
            vo.setAlgorithm(keyDetails.get(i + ALGORITHM_PARAM));
            // A missing or non-numeric size throws NumberFormatException, which is not wrapped in
            // DccException.
            vo.setKeySize(Integer.parseInt(keyDetails.get(i + KEY_SIZE_PARAM)));
            vo.setMode(keyDetails.get(i + CIPHER_MODE_PARAM));
            vo.setPaddingFormat(keyDetails.get(i + PADDING_SCHEME_PARAM));

            String policies = keyDetails.get(i + KEY_POLICIES);
            List<String> policiesList = new ArrayList<>();

            // "a, b" becomes [a, b]; otherwise the key gets an empty list, never null.
            if (!StringUtil.isEmpty(policies)) {
                String[] policiesArray = policies.split(",");

                for (String policy : policiesArray) {
                    policiesList.add(policy.trim());
                }
            }

            vo.setPolicies(policiesList);

            try {
                // The full alias, version suffix included, names the store entry.
                vo.setKeyValue(keyStore.getKey(keyAlias, keyStorePassword).getEncoded());

                // Only an exact "RSA" match also fills the private key and the public key taken
                // from the alias's certificate.
                if (RSA_ALGORITHM.equals(vo.getAlgorithm())) {
                    vo.setPrivateKey((PrivateKey) keyStore.getKey(keyAlias, keyStorePassword));

                    Certificate cert = keyStore.getCertificate(keyAlias);
                    vo.setPublicKey(cert.getPublicKey());
                }
            } catch (Exception e) {
            	logger.error("loadConfiguredKeyDetails() - Error while fetching keys from keystore...", e);
                throw new DccException(KEYSTORE_ERRORS, e);
            }

            logger.info("loadConfiguredKeyDetails() - Key detail : " + vo.toString());
            //adding key details to vo list.
            keyDetailVOs.add(vo);

            // Pre-increment moves to the next index before the lookup.
            keyAlias = keyDetails.get(++i + KEY_ALIAS_PARAM);
        }

        // Runs after the loop because the highest version is known only once every alias is read;
        // with card_1 and card_2 only card_2 is active.
        keyDetailVOs.stream().forEach(keyDetail -> {
            if (keyDetail.getKeyVersion() == keyVersionMap.get(keyDetail.getKeyId()).intValue()) {
                keyDetail.setActive(true);
            }
        });

        return keyDetailVOs;
    }	
	
    /**
     * Used only for paths carrying the classpath prefix.
     */
    @Autowired
    ResourceLoader resourceLoader;
	
    
}
