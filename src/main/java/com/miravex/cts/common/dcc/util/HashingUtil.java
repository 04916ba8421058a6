/*
 * Computes a Base64 message digest of a string, optionally prefixed with a salt. The public method
 * names the digest algorithm directly, and the KeyDetail overloads take the algorithm and a
 * fallback salt from the key. An unknown algorithm becomes a DccException.
 */
package com.miravex.cts.common.dcc.util;

import com.miravex.cts.common.dcc.KeyDetail;
import com.miravex.cts.common.dcc.exception.DccException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HashingUtil {

	protected static final Logger logger = LogManager.getLogger(HashingUtil.class);

	private static final String ERROR_WHILE_HASHING = "Error occured while hashing";

	public String hashData(String algo, String data, String salt) throws DccException {
		// The argument order changes here: the caller's algo goes third and the KeyDetail is null,
		// so only the salt argument can apply.
		return hashData(null, data, algo, salt);
	}

	private String hashData(KeyDetail keyDetail, String data, String salt) throws DccException {
		return hashData(keyDetail, data, keyDetail.getKeyAlgo().getAlgorithm(), salt);
	}

	private String hashData(KeyDetail keyDetail, String data) throws DccException {
		return hashData(keyDetail, data, keyDetail.getKeyAlgo().getAlgorithm(), null);
	}

	private String hashData(KeyDetail keyDetail, String data, String keyAlgo, String salt) throws DccException {

		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(keyAlgo);
		} catch (NoSuchAlgorithmException e) {
			logger.error(" hashData() - Error by creating hash values...", e);
			throw new DccException(ERROR_WHILE_HASHING, e);
		}

		String saltToUse = salt;
		// The key's salt is used only when a KeyDetail exists and no salt argument was given, so
		// an explicit salt always wins.
		if(keyDetail != null && StringUtil.isEmpty(saltToUse)) {
			saltToUse = keyDetail.getSalt();
		}

		String dataToHash = data;
		if(!StringUtil.isEmpty(saltToUse)) {
			// The salt is prepended, not appended. For example, salt "ab" with data "cd" hashes
			// the string "abcd".
			dataToHash = saltToUse + dataToHash;
		}

		// The bytes come from the platform default charset, so equal input strings hash alike only
		// under the same default.
		messageDigest.update(dataToHash.getBytes());
		return Base64.getEncoder().encodeToString(messageDigest.digest());
	}


}
