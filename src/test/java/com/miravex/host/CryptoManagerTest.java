/*
 * Tests CryptoManager against a JCEKS store that TestKeyStore builds in a temporary directory. The
 * static setup creates one Spring context and bean, which every test in the class shares. Each
 * test covers one area: IVs and encryption under a versioned alias, MAC and salted hash, RSA sign
 * and verify, key export under a caller's public key, policy lookups, and errors for unknown
 * names. The key helper reads raw key material through getKeysForPolicies, so expected results can
 * be computed with the JDK alone.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.exception.KeyNotFoundException;
import com.miravex.cts.common.dcc.util.MiscUtil;
import com.miravex.cts.common.dcc.vo.ExportKeyVO;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CryptoManagerTest {

	@TempDir
	static Path dir;

	private static AnnotationConfigApplicationContext context;
	private static CryptoManager cryptoManager;

	@BeforeAll
	static void start() throws Exception {
		context = TestKeyStore.context(TestKeyStore.settings(TestKeyStore.create(dir)));
		cryptoManager = context.getBean(CryptoManager.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static byte[] key(String keyName) throws DccException {
		// getKeysForPolicies returns standard-Base64 key material keyed by alias. payment and
		// digest together reach pay_1, pay_2 and mac_1, but not jwt_1, which has no policies.
		return Base64.getDecoder().decode(cryptoManager.getKeysForPolicies(List.of("payment", "digest")).get(keyName));
	}

	@Test
	void encryptsWithAGivenIvUnderTheActiveKeyName() throws Exception {
		String iv = cryptoManager.generateIv("pay");
		assertEquals(16, Base64.getDecoder().decode(iv).length);
		// getKeyName maps the base name pay to its active version, pay_2.
		assertEquals("pay_2", cryptoManager.getKeyName("pay"));

		String encrypted = cryptoManager.encryptData("pay_2", "card 4111", iv);

		// With a fixed IV the same input gives the same ciphertext. The overload without an IV
		// must choose a new IV on each call, hence the differing outputs in the last assertion.
		assertEquals(encrypted, cryptoManager.encryptData("pay_2", "card 4111", iv));
		assertEquals("card 4111", cryptoManager.decryptData("pay_2", encrypted, iv));
		assertNotEquals(cryptoManager.encryptData("pay", "card 4111").getData(), cryptoManager.encryptData("pay", "card 4111").getData());
	}

	@Test
	void macsWithTheKeyAndHashesWithTheAlgorithmAndSalt() throws Exception {
		// The expected MAC and hash are taken over the 8 bytes of saltdata, so macData and
		// hashData must put the salt before the data.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key("mac_1"), "HmacSHA256"));
		String expectedMac = Base64.getEncoder().encodeToString(mac.doFinal("saltdata".getBytes()));
		String expectedHash = Base64.getEncoder()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest("saltdata".getBytes()));

		assertEquals(expectedMac, cryptoManager.macData("mac_1", "data", "salt"));
		assertEquals(expectedHash, cryptoManager.hashData("SHA-256", "data", "salt"));
		// An unknown digest name has to surface as DccException, not as a JDK exception.
		assertThrows(DccException.class, () -> cryptoManager.hashData("NO-SUCH-DIGEST", "data", null));
	}

	@Test
	void signsWithThePrivateKeyAndVerifiesWithThePublicKey() throws Exception {
		byte[] data = "signed text".getBytes(StandardCharsets.UTF_8);
		// Signing returns raw signature bytes, but verification takes them Base64url-encoded
		// through MiscUtil.encode.
		byte[] signature = cryptoManager.signDataWithPrivateKey(data, "jwt_1", "SHA256withRSA");

		assertTrue(cryptoManager.verifyDataWithPublicKey(data, "jwt_1", MiscUtil.encode(signature), "SHA256withRSA"));

		// Flipping one bit must make verification return false rather than throw.
		signature[10] ^= 1;
		assertFalse(cryptoManager.verifyDataWithPublicKey(data, "jwt_1", MiscUtil.encode(signature), "SHA256withRSA"));
		// pay_2 is an AES secret key, so signing with it must fail as DccException.
		assertThrows(DccException.class, () -> cryptoManager.signDataWithPrivateKey(data, "pay_2", "SHA256withRSA"));
	}

	@Test
	void exportsAKeyUnderTheCallersPublicKey() throws Exception {
		KeyPair caller = KeyPairGenerator.getInstance("RSA").generateKeyPair();

		// The caller's public key is passed as standard Base64 of its X.509 encoding.
		ExportKeyVO exported = cryptoManager.exportKey("pay_2",
				Base64.getEncoder().encodeToString(caller.getPublic().getEncoded()));

		// Decrypting with the caller's private key under RSA/ECB/PKCS1Padding must give back
		// pay_2's raw key bytes exactly.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, caller.getPrivate());
		assertArrayEquals(key("pay_2"), cipher.doFinal(Base64.getDecoder().decode(exported.getEncryptedKey())));
		assertEquals("RSA", exported.getAlgorithmUsed());

		// A CryptoManager built by hand, with initialiseDcc false and no key store, must refuse
		// export with this fixed message.
		CryptoManager off = new CryptoManager();
		TestSettings offSettings = new TestSettings();
		offSettings.initialiseDcc = false;
		off.setCryptoSettings(offSettings);
		DccException refused = assertThrows(DccException.class, () -> off.exportKey("pay_2", "any"));
		assertEquals("Crypto service is unavailable", refused.getMessage());
	}

	@Test
	void findsKeysByPolicyAndAKeysPolicies() throws Exception {
		// The leading space in " payment" shows that policy names are trimmed. The result holds
		// exactly pay_1 and pay_2, with different key values.
		Map<String, String> keys = cryptoManager.getKeysForPolicies(List.of(" payment"));

		assertEquals(Map.of("pay_1", keys.get("pay_1"), "pay_2", keys.get("pay_2")), keys);
		assertNotEquals(keys.get("pay_1"), keys.get("pay_2"));
		assertEquals(List.of("digest"), cryptoManager.getPolicies("mac_1"));
		// An empty policy list yields an empty map, not an error.
		assertTrue(cryptoManager.getKeysForPolicies(List.of()).isEmpty());
	}

	@Test
	void unknownKeyNamesAreNotFound() {
		// Each lookup must raise KeyNotFoundException: a base name with no keys, a version that is
		// not loaded, the base name pay given where macData takes an alias, and policies of an
		// unknown version.
		assertThrows(KeyNotFoundException.class, () -> cryptoManager.getKeyName("absent"));
		assertThrows(KeyNotFoundException.class, () -> cryptoManager.decryptData("pay_9", "x", "x"));
		assertThrows(KeyNotFoundException.class, () -> cryptoManager.macData("pay", "x", null));
		assertThrows(KeyNotFoundException.class, () -> cryptoManager.getPolicies("pay_x"));
	}
}
