/*
 * Test fixture with three steps that must run in order. create writes a JCEKS file holding three
 * secret keys through the KeyStore API, then runs the JDK's keytool on the same file to add an RSA
 * key pair. settings describes those four aliases as numbered detail entries. context builds a
 * host's Spring context around the settings. settings records only the path, so the file must
 * exist before a context or DccUtil is built from it.
 */
package com.miravex.host;

import com.miravex.cts.util.ICryptoSettings;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Makes a JCEKS store (pay_1 and pay_2 AES, mac_1 HmacSHA256, jwt_1 RSA with a certificate) and
 * the settings and Spring context a host would build around it.
 */
public final class TestKeyStore {

	/**
	 * One password protects the store and every entry; TestSettings returns it as the store
	 * password.
	 */
	public static final String PASSWORD = "changeit";

	private TestKeyStore() {
	}

	public static Path create(Path dir) throws Exception {
		Path file = dir.resolve("keys.jceks");
		KeyStore keyStore = KeyStore.getInstance("JCEKS");
		// Loading with null starts an empty store.
		keyStore.load(null, null);
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD.toCharArray());
		for (String alias : new String[] { "pay_1", "pay_2" }) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			// Two AES-256 versions of one key let tests tell the active version from an older one.
			keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()), protection);
		}
		keyStore.setEntry("mac_1", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("HmacSHA256").generateKey()), protection);
		try (OutputStream out = Files.newOutputStream(file)) {
			keyStore.store(out, PASSWORD.toCharArray());
		}
		// keytool appends jwt_1 with a certificate to the file written above, so the output stream
		// must already be closed. KeyStore needs a certificate chain to hold a private key.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "jwt_1", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "2",
				"-storetype", "JCEKS", "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
		// A non-zero exit means jwt_1 is missing, so fail here instead of inside a test.
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		return file;
	}

	public static TestSettings settings(Path file) {
		TestSettings settings = new TestSettings();
		settings.keyStorePath = file.toString();
		Map<String, String> details = settings.keyStoreDetails;
		// Entry 1 becomes 1.key.alias=pay_1, 1.algorithm=AES, 1.key.size=256, 1.cipher.mode=CBC,
		// 1.padding.scheme=PKCS5Padding and 1.key.policies=payment, mobility.
		entry(details, 1, "pay_1", "AES", "256", "CBC", "PKCS5Padding", "payment, mobility");
		entry(details, 2, "pay_2", "AES", "256", "CBC", "PKCS5Padding", "payment, mobility");
		entry(details, 3, "mac_1", "HmacSHA256", "256", null, null, "digest");
		entry(details, 4, "jwt_1", "RSA", "2048", "ECB", "PKCS1Padding", null);
		return settings;
	}

	private static void entry(Map<String, String> details, int i, String alias, String algorithm, String size,
			String mode, String padding, String policies) {
		details.put(i + ".key.alias", alias);
		details.put(i + ".algorithm", algorithm);
		details.put(i + ".key.size", size);
		// Mode and padding are written only together, and are left out for the MAC key.
		if (mode != null) {
			details.put(i + ".cipher.mode", mode);
			details.put(i + ".padding.scheme", padding);
		}
		// Aliases without policies, such as jwt_1, get no policies entry at all.
		if (policies != null) {
			details.put(i + ".key.policies", policies);
		}
	}

	/**
	 * A host's context: its settings bean and a scan of com.miravex.cts, plus any extra classes.
	 */
	public static AnnotationConfigApplicationContext context(ICryptoSettings settings, Class<?>... extra) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Settings are registered under the interface type before the scan, so the scanned beans
		// can receive them.
		context.registerBean(ICryptoSettings.class, () -> settings);
		if (extra.length > 0) {
			context.register(extra);
		}
		context.scan("com.miravex.cts");
		context.refresh();
		return context;
	}
}
