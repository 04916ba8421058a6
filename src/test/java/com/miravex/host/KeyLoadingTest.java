/*
 * Tests how keys reach the crypto layer: as a classpath resource, as an input stream supplied by
 * the settings, and through DccUtil built straight from settings without Spring. It also checks
 * the rules between key versions and the error for an alias that is missing from the store. Each
 * test builds its own store in its own temporary directory and closes whatever context it opens.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.KeyData;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.util.DccUtil;
import com.miravex.cts.util.ICryptoSettings;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;

class KeyLoadingTest {

	@TempDir
	Path dir;

	@Test
	void loadsFromAClasspathPath() throws Exception {
		TestSettings settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// The classpath: prefix loads the store through the class loader, which sees dir because
		// dir is added below as a URL root.
		settings.keyStorePath = "classpath:keys.jceks";
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
				URLClassLoader classLoader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			context.setClassLoader(classLoader);
			// as in a web or file-system context, a path without prefix is not on the classpath
			FileSystemResourceLoader resourceLoader = new FileSystemResourceLoader();
			// The resource loader must use the same class loader, or the classpath lookup cannot
			// see dir.
			resourceLoader.setClassLoader(classLoader);
			context.setResourceLoader(resourceLoader);
			context.registerBean(ICryptoSettings.class, () -> settings);
			// Settings are registered before scan and refresh, so the scanned beans can receive
			// them.
			context.scan("com.miravex.cts");
			context.refresh();

			assertEquals("pay_2", context.getBean(CryptoManager.class).getKeyName("pay"));
		}
	}

	@Test
	void loadsFromTheDatabaseStream() throws Exception {
		TestSettings settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// The literal path "database" makes loading read from getKeyStoreFromDatabase instead of
		// from a file.
		settings.keyStorePath = "database";
		settings.keyStoreFromDatabase = Files.newInputStream(dir.resolve("keys.jceks"));
		try (AnnotationConfigApplicationContext context = TestKeyStore.context(settings)) {
			assertEquals("pay_2", context.getBean(CryptoManager.class).getKeyName("pay"));
		}
	}

	@Test
	void olderVersionStillDecryptsButMayNotEncrypt() throws Exception {
		try (AnnotationConfigApplicationContext context = TestKeyStore.context(TestKeyStore.settings(TestKeyStore.create(dir)))) {
			CryptoManager cryptoManager = context.getBean(CryptoManager.class);
			// generateIv takes the base name, while encryptData takes a versioned alias.
			String iv = cryptoManager.generateIv("pay");
			String underActive = cryptoManager.encryptData("pay_2", "data", iv);

			// pay_1 is older than the active pay_2, so encrypting under it is refused with a
			// message naming the old key version.
			DccException refused = assertThrows(DccException.class, () -> cryptoManager.encryptData("pay_1", "data", iv));
			assertTrue(refused.getMessage().contains("old key version"));
			// data written under pay_1 before pay_2 existed still decrypts, and only with pay_1
			KeyData underOld = encryptedWithOnlyVersionOne(dir, "data");
			assertEquals("data", cryptoManager.decryptData(underOld));
			assertEquals("data", cryptoManager.decryptData("pay_2", underActive, iv));
			// Only RuntimeException is asserted, leaving open the exact type of failure for
			// decrypting under the wrong version.
			assertThrows(RuntimeException.class, () -> cryptoManager.decryptData("pay_2", underOld.getData(), underOld.getIv()));
		}
	}

	/**
	 * Data written under pay_1 while it was the only version.
	 */
	private static KeyData encryptedWithOnlyVersionOne(Path dir, String data) throws Exception {
		// Settings reuse the same store file, then every detail entry not numbered 1 is removed.
		// pay_1 is then the only version configured, and so the active one.
		TestSettings settings = TestKeyStore.settings(dir.resolve("keys.jceks"));
		settings.keyStoreDetails.keySet().removeIf(key -> !key.startsWith("1."));
		DccUtil dccUtil = new DccUtil(settings);
		String iv = dccUtil.generateIv("pay");
		// The key name returned for pay, which is pay_1 here, travels with the ciphertext and IV
		// in the KeyData that decryptData takes.
		return new KeyData(dccUtil.getKeyName("pay"), dccUtil.encrypt("pay_1", data, iv), iv);
	}

	@Test
	void dccUtilBuiltFromSettingsOutsideSpring() throws Exception {
		DccUtil dccUtil = new DccUtil(TestKeyStore.settings(TestKeyStore.create(dir)));
		String iv = dccUtil.generateIv("pay");

		String encrypted = dccUtil.encrypt("pay_2", "secret", iv);

		assertNotEquals("secret", encrypted);
		assertEquals("secret", dccUtil.decrypt("pay_2", encrypted, iv));
		assertEquals(dccUtil.mac("mac_1", "secret"), dccUtil.mac("mac_1", "secret"));
		assertNotEquals(dccUtil.mac("mac_1", "secret"), dccUtil.mac("mac_1", "secret2"));
		// A fixed, unsalted SHA-256 vector in standard Base64, which any SHA-256 implementation
		// reproduces.
		assertEquals("K7rIL0yjg+FK4fKpouKWlk8m3f9xPm91vo/av/Xudys=", dccUtil.hash("SHA-256", "secret", null));
		// empty data passes through untouched
		assertEquals("", dccUtil.encrypt("pay_2", "", iv));
	}

	@Test
	void aliasMissingFromTheStoreFailsAsKeystoreErrors() throws Exception {
		TestSettings settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// Entry 5 names absent_1, which is not in the store file.
		settings.keyStoreDetails.put("5.key.alias", "absent_1");
		settings.keyStoreDetails.put("5.algorithm", "AES");
		settings.keyStoreDetails.put("5.key.size", "256");

		// The constructor loads the store, so the missing alias already fails there, with a
		// summary message.
		DccException e = assertThrows(DccException.class, () -> new DccUtil(settings));

		assertEquals("keystore errors", e.getMessage());
	}
}
