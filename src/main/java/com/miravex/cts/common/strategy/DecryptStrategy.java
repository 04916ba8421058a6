/*
 * Spring bean that plugs decryption into IDccCryptoStrategy: execute passes key name, ciphertext
 * and IV unchanged to the injected ICryptoProcessor's decrypt and returns its result.
 */
package com.miravex.cts.common.strategy;

import com.miravex.cts.util.ICryptoProcessor;
import com.miravex.cts.util.IDccCryptoStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DecryptStrategy implements IDccCryptoStrategy{

	 @Autowired
	 private ICryptoProcessor cryptoProcessor;
	 
	
	@Override
	public String execute(String keyName, String data, String iv) throws Exception {
		return cryptoProcessor.decrypt(keyName, data, iv);
	}
	
}
