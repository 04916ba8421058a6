/*
 * Computes a Base64 HMAC-style code over a string with the key bytes from a KeyDetail, using the
 * algorithm of either the key's own KeyAlgo or one passed in. An optional salt is prepended to the
 * data before the code is computed. Lookup and key errors become a DccException.
 */
package com.miravex.cts.common.dcc.util;

import com.miravex.cts.common.dcc.KeyAlgo;
import com.miravex.cts.common.dcc.KeyDetail;
import com.miravex.cts.common.dcc.exception.DccException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacUtil {

	protected static final Logger logger = LogManager.getLogger(HashingUtil.class);

	private static final String ERROR_WHILE_HASHING = "Error occured while hashing";

	public String macData(String provider, KeyDetail keyDetail, String data, String salt) throws DccException {
		return macData(provider, keyDetail, data, keyDetail.getKeyAlgo(), salt);
	}

	public String macData(String provider, KeyDetail keyDetail, String data) throws DccException {
		return macData(provider, keyDetail, data, keyDetail.getKeyAlgo(), null);
	}

	public String macData(String provider, KeyDetail keyDetail, String data, KeyAlgo keyAlgo, String salt) throws DccException {
		// The same raw key bytes are labelled with whichever algorithm the KeyAlgo names, so the
		// overload that takes a KeyAlgo can reuse one key under another algorithm.
		SecretKeySpec signingKey = new SecretKeySpec(keyDetail.getKey(), keyAlgo.getAlgorithm());
		Mac mac;
		try {
			mac = Mac.getInstance(keyAlgo.getAlgorithm(), provider);
			mac.init(signingKey);
		} catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
			logger.error(" hashData() - Error by creating hash values...", e);
			throw new DccException(ERROR_WHILE_HASHING, e);
		}

		// Precedence runs the same way as in hashing: a non-empty salt argument replaces the key's
		// salt. With no argument, the key's salt, possibly null, is used.
		String saltToUse = keyDetail.getSalt();
		if(!StringUtil.isEmpty(salt)) {
			saltToUse = salt;
		}

		String dataToMac = data;
		if(!StringUtil.isEmpty(saltToUse)) {
			// For example, salt "s1" and data "x" produce a code over "s1x", so a verifier must
			// use the same salt and order.
			dataToMac = saltToUse + dataToMac;
		}

		return Base64.getEncoder().encodeToString(mac.doFinal(dataToMac.getBytes()));
	}


}
