/*
 * Tests loading keys from a KMS endpoint instead of a key store file. Stub servers stand in for
 * the KMS and an HSM; each test starts new ones, and they are closed afterward together with any
 * context. KMS records hold keys encrypted under a key-encryption key; the HSM stub decrypts them,
 * and the result becomes the AES key. KmsKeyLoadServiceImpl also produces such encrypted keys
 * through deriveEncryptedKey. Tests therefore start the context first, set the stub's records, and
 * then call initialise or reloadKeys.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.KeyData;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.exception.KeyNotFoundException;
import com.miravex.cts.common.dcc.kms.vo.KmsKeyDetailVO;
import com.miravex.cts.common.dcc.service.KmsKeyLoadServiceImpl;
import com.miravex.stubs.KmsServerStub;
import com.miravex.stubs.PayShieldStub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class KmsKeyLoadTest {

	/**
	 * Key-encryption key reference, placed in every record and passed to deriveEncryptedKey.
	 */
	private static final String KEK = "S10096K0TN00E0001";

	private KmsServerStub kms;
	private PayShieldStub hsm;
	private AnnotationConfigApplicationContext context;
	private CryptoManager cryptoManager;
	private KmsKeyLoadServiceImpl keyLoadService;

	@BeforeEach
	void start() throws Exception {
		// The KMS stub accepts user dcc with password secret, so the password given to
		// startContext decides whether authentication succeeds.
		kms = new KmsServerStub("dcc", "secret");
		hsm = new PayShieldStub();
	}

	@AfterEach
	void stop() throws Exception {
		// context stays null when a test fails before startContext.
		if (context != null) {
			context.close();
		}
		kms.close();
		hsm.close();
	}

	/**
	 * Settings select the kms key source and point it at both stubs. The HSM port comes from the
	 * stub, and TestSettings fixes the address at 127.0.0.1.
	 */
	private void startContext(String password) {
		TestSettings settings = new TestSettings();
		settings.kmsType = "kms";
		settings.kmsKeysUrl = kms.url("/keys");
		settings.kmsActivityUrl = kms.url("/last-key-activity");
		settings.kmsUser = "dcc";
		settings.kmsPassword = password;
		settings.hsmPort = hsm.getPort();
		context = TestKeyStore.context(settings);
		cryptoManager = context.getBean(CryptoManager.class);
		keyLoadService = context.getBean(KmsKeyLoadServiceImpl.class);
	}

	/**
	 * All records share key id card, AES-256, CBC, PKCS5Padding and KEK; only the version, key
	 * value and active flag vary.
	 */
	private static KmsKeyDetailVO record(int version, String keyValue, boolean active) {
		KmsKeyDetailVO vo = new KmsKeyDetailVO();
		vo.setKeyId("card");
		vo.setKeyVersion(version);
		vo.setKeyValue(keyValue);
		vo.setActive(active);
		vo.setKeySize(256);
		vo.setAlgorithm("AES");
		vo.setMode("CBC");
		vo.setPaddingFormat("PKCS5Padding");
		vo.setKekRef(KEK);
		return vo;
	}

	/**
	 * 16 random bytes become 32 hex characters. Those 32 ASCII characters are later used directly
	 * as a 256-bit AES key.
	 */
	private static String clearKeyHex() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : key) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	@Test
	void keyServedByTheKmsIsDecryptedByTheHsmAndUsed() throws Exception {
		startContext("secret");
		String clearKey = clearKeyHex();
		String encryptedKey = keyLoadService.deriveEncryptedKey(KEK, clearKey);
		assertNotEquals(clearKey, encryptedKey);
		kms.setKeys(List.of(record(1, encryptedKey, true)));
		// The records were set after the context started, so initialise has to be called to load
		// them.
		cryptoManager.initialise();

		KeyData encrypted = cryptoManager.encryptData("card", "secret text");

		// The loaded name is the key id, an underscore and the version: card_1.
		assertEquals("card_1", encrypted.getKeyName());
		assertEquals("secret text", cryptoManager.decryptData(encrypted));
		// the key in use is the one the HSM decrypted, not the KMS's encrypted value
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The clear hex string, taken as 32 ASCII bytes, gives an AES-256 key.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clearKey.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(Base64.getDecoder().decode(encrypted.getIv())));
		assertEquals("secret text", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getData()))));
	}

	@Test
	void reloadTakesTheNewActiveVersionOnlyAfterKeyActivity() throws Exception {
		startContext("secret");
		String first = keyLoadService.deriveEncryptedKey(KEK, clearKeyHex());
		kms.setKeys(List.of(record(1, first, true)));
		cryptoManager.initialise();
		KeyData old = cryptoManager.encryptData("card", "old data");

		// With no key activity since the last load, a reload keeps card_1 active.
		cryptoManager.reloadKeys();
		assertEquals("card_1", cryptoManager.getKeyName("card"));

		// The short pause lets the next change carry a later activity time than the previous load.
		Thread.sleep(5);
		// Version 1 is made inactive and version 2 is added as active.
		kms.setKeys(List.of(record(1, first, false), record(2, keyLoadService.deriveEncryptedKey(KEK, clearKeyHex()), true)));
		cryptoManager.reloadKeys();

		assertEquals("card_2", cryptoManager.getKeyName("card"));
		// card_1 stays loaded, so data encrypted before the switch still decrypts.
		assertEquals("old data", cryptoManager.decryptData(old));
	}

	@Test
	void hsmErrorAnswerFailsDerivationAndLoadWithItsCodeAndDescription() throws Exception {
		startContext("secret");

		// The HSM stub answers ABC with error 15; the exception message must include both the code
		// and the description.
		DccException derive = assertThrows(DccException.class, () -> keyLoadService.deriveEncryptedKey(KEK, "ABC"));
		assertTrue(derive.getMessage().contains("errorcode 15 and description Invalid input data"), derive.getMessage());

		// The same HSM error, hit while loading, makes initialise throw.
		kms.setKeys(List.of(record(1, "ABC", true)));
		DccException load = assertThrows(DccException.class, () -> cryptoManager.initialise());
		assertTrue(load.getMessage().contains("errorcode 15 and description Invalid input data"), load.getMessage());
	}

	@Test
	void wrongCredentialsLoadNoKeys() throws Exception {
		// Records exist before the context starts. With the wrong password no keys load, so card
		// is unknown.
		kms.setKeys(List.of(record(1, clearKeyHex(), true)));
		startContext("wrong");

		assertThrows(KeyNotFoundException.class, () -> cryptoManager.getKeyName("card"));
	}
}
