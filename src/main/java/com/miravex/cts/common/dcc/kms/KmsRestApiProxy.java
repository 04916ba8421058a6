/*
 * Fetches key details and the last key-activity time from a KMS over REST. It supplies the
 * inherited RestApiProxy with credentials, host device id and timeouts read from ICryptoSettings.
 * Each fetch passes a configured URL and the expected response class to callApi and returns data
 * only when the reply is of that class. Any exception is wrapped in a DccException with a fixed
 * message.
 */
package com.miravex.cts.common.dcc.kms;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.kms.vo.KmsKeyDetailVO;
import com.miravex.cts.common.dcc.kms.vo.KmsKeyDetailsResponseVO;
import com.miravex.cts.common.dcc.proxy.RestApiProxy;
import com.miravex.cts.common.dcc.vo.LastKeyActivityTimeResponseVO;
import com.miravex.cts.common.dcc.vo.ResponseVO;
import com.miravex.cts.util.ICryptoSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KmsRestApiProxy extends RestApiProxy {

	protected final static Logger logger = LogManager.getLogger(KmsRestApiProxy.class);

	private static final String ERROR_MESSAGE_GET_KEYS = "Error while getting keys from KMS";
	private static final String ERROR_MESSAGE_GET_LAST_ACTIVITY_TIME_REQUIRED = "Error while getting last activity time from KMS";	
	
	@Autowired
	private ICryptoSettings cryptoSettings;

	/**
	 * These overrides read cryptoSettings on every call rather than caching the values.
	 */
	@Override
	public String getUserName() {
		return cryptoSettings.getKmsAuthUserName();
	}

	@Override
	public String getPassword() {
		return cryptoSettings.getKmsAuthPassword();
	}

	@Override
	public String getHostDeviceId() {
		return cryptoSettings.getHostDeviceId();
	}

	@Override
	public int getConnectionTimeOut() {
		return cryptoSettings.getKmsConnectionTimeout();
	}

	@Override
	public int getSocketTimeout() {
		return cryptoSettings.getKmsSocketTimeout();
	}

	/**
	 * Returns the key list from the reply. A reply of any other type, or a null reply (instanceof
	 * is false for null), yields an empty list. Any exception inside the try becomes a
	 * DccException whose cause is the original exception.
	 */
	public List<KmsKeyDetailVO> getKeys() throws DccException {

		try {

			ResponseVO responseVO = callApi(cryptoSettings.getKmsGetKeysUrl(), KmsKeyDetailsResponseVO.class);

			if (responseVO instanceof KmsKeyDetailsResponseVO) {

				KmsKeyDetailsResponseVO keyDetailsResponseVO = (KmsKeyDetailsResponseVO) responseVO;
				logger.debug("getKeys() - KeyDetails response: " + keyDetailsResponseVO.toString());
				return keyDetailsResponseVO.getKeyDetails();

			} else {
				return new ArrayList<>();
			}

		} catch (Exception e) {

			logger.error("getKeys() - Error getting keys ..." + e);

			throw new DccException(ERROR_MESSAGE_GET_KEYS, e);

		}
	}
	
	/**
	 * Follows the same pattern as getKeys, but a reply of another type or a null reply gives null
	 * rather than an empty value, so callers must check for null.
	 */
	public Date getLastKeyActivityTime() throws DccException {

		try {

			ResponseVO responseVO = callApi(cryptoSettings.getKmsGetLastKeyActivityTimeUrl(), LastKeyActivityTimeResponseVO.class);

			if (responseVO instanceof LastKeyActivityTimeResponseVO) {

				LastKeyActivityTimeResponseVO lastKeyActivityTimeResponseVO = (LastKeyActivityTimeResponseVO) responseVO;
				return lastKeyActivityTimeResponseVO.getLastKeyActivityTime();

			} else {
				return null;
			}

		} catch (Exception e) {

			logger.error("getLastKeyActivityTime() - Error getting last key activity time ..." + e);

			throw new DccException(ERROR_MESSAGE_GET_LAST_ACTIVITY_TIME_REQUIRED, e);

		}
	}		

}
