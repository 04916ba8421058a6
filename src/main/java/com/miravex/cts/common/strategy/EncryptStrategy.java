/*
 * Spring bean that plugs encryption into IDccCryptoStrategy: execute passes key name, plaintext
 * and IV unchanged to the injected ICryptoProcessor's encrypt and returns the result as is.
 */
package com.miravex.cts.common.strategy;

import com.miravex.cts.util.ICryptoProcessor;
import com.miravex.cts.util.IDccCryptoStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EncryptStrategy implements IDccCryptoStrategy{
	
	 @Autowired
	 private ICryptoProcessor cryptoProcessor;
	 

	 /**
	  * this method is used for encription api used for encryption
	  */
	@Override
	public String execute(String keyName, String data, String iv) throws Exception {
		return cryptoProcessor.encrypt(keyName, data, iv);
	}

}
