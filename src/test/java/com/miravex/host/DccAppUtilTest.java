/*
 * Tests the ICryptoProcessor bean, which maps table names to key aliases and IVs. The table maps
 * are filled in before the shared context is built. The key and IV lookups show which ones ignore
 * case. Decryption depends on the token held in DCCContext and returns a placeholder instead of
 * throwing. The MAC, hash and export calls must agree with CryptoManager called directly.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.InternalJWTokenManager;
import com.miravex.cts.util.DCCContext;
import com.miravex.cts.util.DccAppUtil;
import com.miravex.cts.util.ICryptoProcessor;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DccAppUtilTest {

	/**
	 * Configured as the customer table's IV, and also passed as the explicit IV to encrypt and
	 * decrypt.
	 */
	private static final String IV = "AAECAwQFBgcICQoLDA0ODw==";

	@TempDir
	static Path dir;

	private static AnnotationConfigApplicationContext context;
	private static ICryptoProcessor processor;
	private static CryptoManager cryptoManager;

	@BeforeAll
	static void start() throws Exception {
		TestSettings settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// The keys are upper and lower case, yet the lookups for Customer and ORDERS must match
		// them, so table-key lookup ignores case.
		settings.tableKeys.put("CUSTOMER", "pay");
		settings.tableKeys.put("orders", "pay");
		// The IV map is keyed in lower case, yet generateIv("CUSTOMER") must return this IV.
		settings.tableIvs.put("customer", IV);
		// The digest map names a base name, which getDigestKeyName resolves to mac_1. This lookup
		// is case-sensitive: "customer" gives null.
		settings.digestKeys.put("CUSTOMER", "mac");
		// The search-key map names a versioned alias directly.
		settings.searchKeys.put("CUSTOMER", "mac_1");
		context = TestKeyStore.context(settings);
		processor = context.getBean(ICryptoProcessor.class);
		cryptoManager = context.getBean(CryptoManager.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void resolvesKeyAndIvPerTable() throws Exception {
		assertEquals("pay_2", processor.getKeyName("Customer"));
		assertEquals("pay_2", processor.getKeyName("ORDERS"));
		assertEquals(IV, processor.generateIv("CUSTOMER"));
		// A table with no configured IV gets a newly generated 16-byte IV.
		assertEquals(16, Base64.getDecoder().decode(processor.generateIv("orders")).length);
		// Unmapped tables give null rather than an exception.
		assertNull(processor.getKeyName("unmapped"));
		assertEquals("mac_1", processor.getDigestKeyName("CUSTOMER"));
		assertNull(processor.getDigestKeyName("customer"));
	}

	@Test
	void decryptsOnlyForAValidTokenAndPolicy() throws Exception {
		String encrypted = processor.encrypt("pay_2", "jane@example.com", IV);
		assertNotEquals("jane@example.com", encrypted);

		DCCContext.init();
		// The internal app token in a fresh context permits pay_2, so decrypt returns the
		// plaintext.
		InternalJWTokenManager.setInternalAppJWTokenInDccContext();
		assertEquals("jane@example.com", processor.decrypt("pay_2", encrypted, IV));

		// After clear there is no token: decrypt returns the literal ENCRYPTED and records "token
		// required".
		DCCContext.clear();
		assertEquals("ENCRYPTED", processor.decrypt("pay_2", encrypted, IV));
		assertEquals("token required", DCCContext.getInstance().getFailureReason());

		// With initialiseDcc false, a hand-built DccAppUtil returns the same placeholder without
		// loading any keys.
		DccAppUtil off = new DccAppUtil();
		TestSettings offSettings = new TestSettings();
		offSettings.initialiseDcc = false;
		off.setAppSettings(offSettings);
		assertEquals("ENCRYPTED", off.decrypt("pay_2", encrypted, IV));
		// Empty input comes back empty even with no token, so the empty check runs before the
		// token check.
		assertEquals("", processor.decrypt("pay_2", "", IV));
	}

	@Test
	void macsHashesAndExports() throws Exception {
		String mac = cryptoManager.macData("mac_1", "jane", null);

		// mac equals macData with a null salt.
		assertEquals(mac, processor.mac("mac_1", "jane"));
		// macForSearch uses CUSTOMER's search alias, mac_1.
		assertEquals(mac, processor.macForSearch("CUSTOMER", "jane"));
		assertEquals(cryptoManager.hashData("SHA-256", "jane", "s"), processor.hash("SHA-256", "jane", "s"));
		String publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		assertEquals("RSA", processor.exportKey("pay_2", publicKey).getAlgorithmUsed());
	}
}
