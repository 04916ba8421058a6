/*
 * Contract for the crypto work behind the strategies: table-based lookup of IVs and key names,
 * encrypt, decrypt, mac, hash, search digest and key export.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.vo.ExportKeyVO;

public interface ICryptoProcessor {

	String generateIv(String tableId) throws DccException;
	
	String getKeyName(String tableId) throws DccException;
	
	String getDigestKeyName(String tableId) throws DccException;
	
	/**
	 * Decrypt declares no checked exception. DccAppUtil reports its failures through DCCContext
	 * and a masked result.
	 */
	String decrypt(String keyName, String data, String iv);
	
	String encrypt(String keyName, String data, String iv) throws DccException;
	
	String mac(String keyName, String data) throws DccException;
	
	String hash(String keyAlgo, String data, String salt) throws DccException;
	
	String macForSearch(String tableName, String data) throws DccException;

	ExportKeyVO exportKey(String keyName, String publicKey) throws DccException;

	
}
