package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.vo.KeyDetailVO;
import com.miravex.cts.util.ICryptoSettings;

import java.util.Date;
import java.util.List;

/**
 * It holds operations to load keys from KMS server.
 *
 *
 */
public interface KeyLoadService {

	/**
	 * This method sets crypto settings.
	 *
	 * @param cryptoSettings used for getting KMS configuration.
	 */
	public void setCryptoSettings(ICryptoSettings cryptoSettings);

	/**
	 * This method retrieves all keys from KMS server.
	 *
	 * @return all keys from KMS server.
	 * @throws DccException
	 */
	public List<KeyDetailVO> getKeys() throws DccException;

	/**
	 * This method checks whether entire key reload is required or not
	 * by checking with last key activity time.
	 *
	 * @return true if entire key reload is required.
	 * @throws DccException
	 */
	public boolean isReloadRequired(Date lastLoadDtm) throws DccException;
}
