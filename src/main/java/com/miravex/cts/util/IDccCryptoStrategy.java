/*
 * One crypto step that takes a key name, data and an IV and returns the transformed string.
 */
package com.miravex.cts.util;

public interface IDccCryptoStrategy {
	
	 String execute(String keyName, String data, String iv) throws Exception;

}
