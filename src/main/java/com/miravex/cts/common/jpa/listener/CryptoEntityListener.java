/*
 * JPA entity callbacks that encrypt @Encrypted fields before persist or update and decrypt them
 * after persist, update or load. encrypt asks the crypto processor for the table's key name and an
 * IV, stores both on the entity in the CryptoKeyName and CryptoIv fields, marks the entity
 * encrypted and replaces each field with the EncryptStrategy result. decrypt reads those two
 * values back and applies DecryptStrategy. The encrypted flag kept through DccReflectionUtil
 * decides whether a pre-write callback encrypts at all. The collaborators sit in static fields
 * that init fills, so init must run before any callback.
 */
package com.miravex.cts.common.jpa.listener;

import com.miravex.cts.common.dcc.annotation.Encrypted;
import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.common.strategy.DecryptStrategy;
import com.miravex.cts.common.strategy.EncryptStrategy;
import com.miravex.cts.util.DccReflectionUtil;
import com.miravex.cts.util.ICryptoProcessor;
import com.miravex.cts.util.ICryptoSettings;
import com.miravex.cts.util.IDccCryptoStrategy;

import java.lang.reflect.Field;
import java.util.Objects;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CryptoEntityListener {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Names of the entity fields, read and written by reflection, that hold the key name and IV
	 * used for that row.
	 */
	private static final String CRYPTO_IV = "CryptoIv";
	private static final String CRYPTO_KEY_NAME = "CryptoKeyName";
	public static final String ENCRYPTED = "encrypted";

	private static ICryptoProcessor cryptoProcessor;
	private static DccReflectionUtil dccReflectionUtil;
	private static DecryptStrategy decryptStrategy;
	private static EncryptStrategy encryptStrategy;
	private static ICryptoSettings cryptoSettings;

	@Autowired
	public void init(ICryptoProcessor cryptoProcessor, DccReflectionUtil dccReflectionUtil,
			DecryptStrategy decryptStrategy, EncryptStrategy encryptStrategy, ICryptoSettings cryptoSettings) {
		CryptoEntityListener.cryptoProcessor = cryptoProcessor;
		CryptoEntityListener.dccReflectionUtil = dccReflectionUtil;
		CryptoEntityListener.decryptStrategy = decryptStrategy;
		CryptoEntityListener.encryptStrategy = encryptStrategy;
		CryptoEntityListener.cryptoSettings = cryptoSettings;
	}

	/**
	 * Runs after write and load so the in-memory entity holds plaintext again, using the key name
	 * and IV stored on it. A field whose decryption is refused keeps its stored value, and when no
	 * field was decrypted the entity stays encrypted, so that no update writes the masking string
	 * or a second encryption over the stored data.
	 */
	@PostPersist
	@PostUpdate
	@PostLoad
	public void decrypt(Object object) throws Exception {
	    String cryptoKeyName = null;
        try {
            cryptoKeyName = dccReflectionUtil.getFieldValue(object, CRYPTO_KEY_NAME);
            String cryptoIv = dccReflectionUtil.getFieldValue(object, CRYPTO_IV);

            // Starts from false, so only a refused field in processFields can leave the entity
            // marked encrypted.
            dccReflectionUtil.setEncrypted(object, false);
            if (process(object, cryptoKeyName, cryptoIv, decryptStrategy)) {
                // A decrypted field must be encrypted again on update, even beside a refused one.
                dccReflectionUtil.setEncrypted(object, false);
            }

        } catch (Exception e) {
            logger.error("Decryption failure for key {} ", cryptoKeyName, e);
            // Rethrown unchanged, so the persist, update or load that triggered the callback
            // fails.
            throw e;
        }
	}

	@PrePersist
	@PreUpdate
	public void encrypt(Object object) throws Exception {
		boolean isEncrypted = dccReflectionUtil.getCryptoEntityState(object);

		// An entity already marked encrypted is written as it stands, with no new key name or IV.
		if (!isEncrypted) {
			String tableName = dccReflectionUtil.getEntityName(object);
			String cryptoKeyName = cryptoProcessor.getKeyName(tableName);
			String cryptoIv = cryptoProcessor.generateIv(tableName);
	        try {
	            dccReflectionUtil.setFieldValue(object, CRYPTO_KEY_NAME, cryptoKeyName);
	            dccReflectionUtil.setFieldValue(object, CRYPTO_IV, cryptoIv);

	            // Set before the fields change; the post-write decrypt clears it again once the
	            // entity holds plaintext.
	            dccReflectionUtil.setEncrypted(object, true);
	            process(object, cryptoKeyName, cryptoIv, encryptStrategy);
	        } catch (Exception e) {
	            logger.error("Encryption failure for table {} and key {} ", tableName, cryptoKeyName, e);
	            throw e;
	        }
		}
	}

	/**
	 * @return whether any field was set to its processed value
	 */
	private boolean process(Object object, String cryptoKeyName, String cryptoIv, IDccCryptoStrategy dccStrategy)
			throws Exception {
		boolean processed = false;
		// Without a key name nothing is processed and false is returned, so decrypt leaves that
		// entity's fields as loaded.
		if (!StringUtil.isEmpty(cryptoKeyName)) {
			// Walks the entity class and every superclass up to Object, so inherited @Encrypted
			// fields are covered; |= keeps the result true once any level processed a field.
			for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				Field[] fields = clazz.getDeclaredFields();
				processed |= processFields(object, cryptoKeyName, cryptoIv, dccStrategy, fields);
			}
		}
		return processed;
	}

	private boolean processFields(Object object, String cryptoKeyName, String cryptoIv, IDccCryptoStrategy dccStrategy,
			Field[] fields) throws Exception {
		boolean processed = false;
		for (Field field : fields) {
			if (field.getAnnotation(Encrypted.class) != null) {
				String fieldValue = dccReflectionUtil.getFieldValue(object, field);
				// Null or empty values are skipped and do not count as processed.
				if (!StringUtil.isEmpty(fieldValue)) {
					fieldValue = dccStrategy.execute(cryptoKeyName, fieldValue, cryptoIv);
					// A refused decryption gives the masking string: the stored value stays.
					if (dccStrategy == decryptStrategy && Objects.equals(fieldValue, cryptoSettings.getPiiDataMaskingString())) {
						dccReflectionUtil.setEncrypted(object, true);
					} else {
						dccReflectionUtil.setFieldValue(object, field, fieldValue);
						processed = true;
					}
				}
			}
		}
		return processed;
	}
}
