/*
 * Spring bean that plugs keyed hashing into IDccCryptoStrategy: execute hands key name and data to
 * the injected ICryptoProcessor's mac.
 */
package com.miravex.cts.common.strategy;

import com.miravex.cts.util.ICryptoProcessor;
import com.miravex.cts.util.IDccCryptoStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HashStrategy implements IDccCryptoStrategy{
	
	 @Autowired
	 private ICryptoProcessor cryptoProcessor;

	
	/**
	 * this method is used for hashing API hashing
	 */
	@Override
	public String execute(String keyName, String data, String iv) throws Exception {
		// The iv argument is not passed on, because mac takes only a key name and data.
		return cryptoProcessor.mac(keyName, data);
	}

}
