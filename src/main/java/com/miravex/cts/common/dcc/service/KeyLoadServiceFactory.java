/*
 * Provides the keyLoadService bean. It is a KMS-backed loader when DCC is initialised and the KMS
 * type is anything other than "jceks"; in every other case it is a JCEKS loader.
 */
package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.hsm.HSMInterface;
import com.miravex.cts.common.dcc.kms.KmsRestApiProxy;
import com.miravex.cts.util.ICryptoSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * It creates instance of {@link KeyLoadService}.
 *
 *
 */
@Configuration
public class KeyLoadServiceFactory {

	private static final String KMS_TYPE_JCEKS = "jceks";

	@Autowired
	private ApplicationContext context;
	@Autowired
	private ICryptoSettings cryptoSettings;

	/**
	 * This method returns key load service instance.
	 *
	 * @return key load service instance.
	 */
	@Bean(name = "keyLoadService")
	public KeyLoadService getKeyLoadService() {
		// The comparison is case-sensitive, so a type of "JCEKS" still selects the KMS loader.
		if (cryptoSettings.isInitialiseDcc() && !KMS_TYPE_JCEKS.equals(cryptoSettings.getKmsType())) {
			KmsKeyLoadServiceImpl kmsKeyLoadServiceImpl = new KmsKeyLoadServiceImpl();
			kmsKeyLoadServiceImpl.setKmsRestApiProxy(context.getBean(KmsRestApiProxy.class));

			// Spring's getBean throws when no bean named hsmInterface exists. When the bean exists
			// but is not an HSMInterface, no HSM is set and keys are returned as the KMS delivers
			// them.
			if (context.getBean("hsmInterface") instanceof HSMInterface) {
				kmsKeyLoadServiceImpl.setHsmInterface(context.getBean("hsmInterface", HSMInterface.class));
			}

			return kmsKeyLoadServiceImpl;
		}

		return new JceksKeyLoadServiceImpl();
	}
}
