/*
 * Runs the entity crypto against a real Hibernate and H2 setup. Each test writes through short
 * committed transactions, then reads the raw columns with JDBC to check what was actually stored.
 * Keys come from a key store made in a temporary directory. The static state is shared by all
 * tests, and the DCC context with an internal token must be set before entities are loaded.
 */
package com.miravex.host.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.InternalJWTokenManager;
import com.miravex.cts.util.DCCContext;
import com.miravex.host.TestKeyStore;
import com.miravex.host.TestSettings;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.RollbackException;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class JpaListenerTest {

	@TempDir
	static Path dir;

	private static AnnotationConfigApplicationContext context;
	private static CryptoManager cryptoManager;
	private static EntityManagerFactory entityManagerFactory;
	private static JdbcTemplate jdbc;
	private static TestSettings settings;

	@BeforeAll
	static void start() throws Exception {
		settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// Maps table names to key names. The key actually recorded comes back as "pay_2" and
		// "mac_1".
		settings.tableKeys.put("CUSTOMER", "pay");
		settings.digestKeys.put("ACCOUNT", "mac");
		context = TestKeyStore.context(settings, JpaConfig.class);
		cryptoManager = context.getBean(CryptoManager.class);
		entityManagerFactory = context.getBean(EntityManagerFactory.class);
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		// Without this context and token, decryption is refused, as the first test shows.
		DCCContext.init();
		InternalJWTokenManager.setInternalAppJWTokenInDccContext();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * Opens a fresh entity manager, runs work inside a transaction and commits, so listeners fire
	 * at flush. The manager is closed even on failure. An exception from work or commit
	 * propagates, and a failed commit surfaces as RollbackException. The returned entity is
	 * detached, with its state as of after commit.
	 */
	private static <T> T inTransaction(Function<EntityManager, T> work) {
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		try {
			entityManager.getTransaction().begin();
			T result = work.apply(entityManager);
			entityManager.getTransaction().commit();
			return result;
		} finally {
			entityManager.close();
		}
	}

	@Test
	void encryptedFieldsAreStoredEncryptedAndPlainAgainAfterLoad() throws Exception {
		Customer customer = new Customer();
		customer.setEmail("jane@example.com");
		inTransaction(em -> {
			em.persist(customer);
			return null;
		});
		// The caller's object holds plaintext again after commit, while the row holds ciphertext.
		assertEquals("jane@example.com", customer.getEmail());

		Map<String, Object> row = jdbc.queryForMap("SELECT EMAIL, CRYPTOKEYNAME, CRYPTOIV FROM CUSTOMER WHERE ID = ?", customer.getId());
		// The key name is recorded per row; with it and the stored IV the ciphertext must decrypt
		// to the original.
		assertEquals("pay_2", row.get("CRYPTOKEYNAME"));
		assertNotEquals("jane@example.com", row.get("EMAIL"));
		assertEquals("jane@example.com", cryptoManager.decryptData("pay_2", (String) row.get("EMAIL"), (String) row.get("CRYPTOIV")));

		assertEquals("jane@example.com", inTransaction(em -> em.find(Customer.class, customer.getId())).getEmail());

		// Changing a managed entity makes the commit write the new value, encrypted again.
		Customer updated = inTransaction(em -> {
			Customer loaded = em.find(Customer.class, customer.getId());
			loaded.setEmail("john@example.com");
			return loaded;
		});
		assertEquals("john@example.com", updated.getEmail());
		row = jdbc.queryForMap("SELECT EMAIL, CRYPTOKEYNAME, CRYPTOIV FROM CUSTOMER WHERE ID = ?", customer.getId());
		assertEquals("john@example.com", cryptoManager.decryptData("pay_2", (String) row.get("EMAIL"), (String) row.get("CRYPTOIV")));

		// loaded while decryption is refused (no token): the transaction's flush leaves the row as it was
		DCCContext.clear();
		try {
			inTransaction(em -> em.find(Customer.class, customer.getId()));
		} finally {
			DCCContext.init();
			InternalJWTokenManager.setInternalAppJWTokenInDccContext();
		}
		// The row must still decrypt to the last value written.
		assertEquals("john@example.com", inTransaction(em -> em.find(Customer.class, customer.getId())).getEmail());
	}

	@Test
	void hashedFieldsAreStoredAsAMacOnInsertAndUpdate() throws Exception {
		Account account = new Account();
		account.setEmail("jane@example.com");
		inTransaction(em -> {
			em.persist(account);
			return null;
		});
		String select = "SELECT EMAIL, HASHKEYNAME FROM ACCOUNT WHERE ID = ?";
		// macData with null as its third argument must reproduce the stored column exactly, so the
		// same input and key always give the same MAC.
		assertEquals(Map.of("EMAIL", cryptoManager.macData("mac_1", "jane@example.com", null), "HASHKEYNAME", "mac_1"),
				jdbc.queryForMap(select, account.getId()));

		// Changing a managed entity recomputes the MAC at commit.
		inTransaction(em -> {
			em.find(Account.class, account.getId()).setEmail("john@example.com");
			return null;
		});
		assertEquals(Map.of("EMAIL", cryptoManager.macData("mac_1", "john@example.com", null), "HASHKEYNAME", "mac_1"),
				jdbc.queryForMap(select, account.getId()));

		// a detached entity comes to the update without old state
		Account detached = inTransaction(em -> em.find(Account.class, account.getId()));
		detached.setEmail("joan@example.com");
		inTransaction(em -> {
			// Session.update reattaches the object and updates it without any loaded old state,
			// and the MAC must still be recomputed.
			em.unwrap(Session.class).update(detached);
			return null;
		});
		assertEquals(Map.of("EMAIL", cryptoManager.macData("mac_1", "joan@example.com", null), "HASHKEYNAME", "mac_1"),
				jdbc.queryForMap(select, account.getId()));
	}

	@Test
	void aHashFailureFailsTheWriteInsteadOfStoringTheRawValue() {
		Account account = new Account();
		account.setEmail("jane@example.com");
		inTransaction(em -> {
			em.persist(account);
			return null;
		});
		// Settings are read at write time, so pointing ACCOUNT at a key the store lacks makes
		// hashing fail from here on. Finally restores it for the other tests.
		settings.digestKeys.put("ACCOUNT", "absent");
		try {
			Account unsaved = new Account();
			unsaved.setEmail("raw@example.com");
			// Both the insert and the update of a managed entity must fail at commit instead of
			// going through.
			assertThrows(RollbackException.class, () -> inTransaction(em -> {
				em.persist(unsaved);
				return null;
			}));
			assertThrows(RollbackException.class, () -> inTransaction(em -> {
				em.find(Account.class, account.getId()).setEmail("raw@example.com");
				return null;
			}));
		} finally {
			settings.digestKeys.put("ACCOUNT", "mac");
		}
		// Neither failed write left the unhashed address in the table.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ACCOUNT WHERE EMAIL = ?", Integer.class, "raw@example.com"));
	}
}
