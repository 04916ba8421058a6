/*
 * Maps payShield error codes to descriptions from a properties file that is loaded once at bean
 * start-up.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class ThalesPayShieldErrorConfig {

	private Properties errorCodeConfig;

	@PostConstruct
	public void initialise() throws Exception {
		// The name is relative, so the file is looked up in this class's package on the classpath.
		this.errorCodeConfig = loadConf("thales_payshield9000_error_codes.properties");
	}

	public String getErrorCodeDescription(String errorCode) {
		// Surrounding spaces are trimmed before lookup, so " 01 " finds key 01. Codes not in the
		// file give "Unknown".
		return this.errorCodeConfig.getProperty(errorCode.trim(), "Unknown");
	}

	private static Properties loadConf(final String name) throws IOException {
		try (final InputStream resourceAsStream = ThalesPayShieldErrorConfig.class.getResourceAsStream(name)) {
			final Properties cfg = new Properties();
			cfg.load(resourceAsStream);
			return cfg;
		}
	}
}
