/*
 * Shows basic use: build the test store and a Spring context around it, encrypt under a base key
 * name, then decrypt with the returned KeyData. try-with-resources closes the context.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.KeyData;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ReadmeExampleTest {

	@Test
	void encryptsAndDecryptsWithTheActiveKeyThroughTheSpringContext(@TempDir Path dir) throws Exception {
		try (AnnotationConfigApplicationContext context = TestKeyStore.context(TestKeyStore.settings(TestKeyStore.create(dir)))) {
			CryptoManager cryptoManager = context.getBean(CryptoManager.class);

			// With the base name pay, encryptData picks the active version and an IV and returns
			// both in KeyData.
			KeyData encrypted = cryptoManager.encryptData("pay", "4111 1111 1111 1111");

			assertEquals("pay_2", encrypted.getKeyName());
			assertNotEquals("4111 1111 1111 1111", encrypted.getData());
			assertEquals("4111 1111 1111 1111", cryptoManager.decryptData(encrypted));
		}
	}
}
