/*
 * Hashes @Hashed properties of Hibernate entities just before insert or update by rewriting the
 * state array Hibernate is about to write, not the entity object. At startup registerListeners
 * appends this bean to the pre-insert and pre-update listener groups. Each event then finds the
 * entity's @Hashed fields and asks the crypto processor for the table's digest key name. It
 * replaces each hashed value with the HashStrategy result and stores the key name in the paired
 * key column. Classes without @Hashed fields are cached so later events return at once, and any
 * failure is rethrown as a HibernateException, which stops the write.
 */
package com.miravex.cts.common.jpa.listener;

import com.miravex.cts.common.dcc.annotation.Hashed;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.strategy.HashStrategy;
import com.miravex.cts.util.DccReflectionUtil;
import com.miravex.cts.util.ICryptoProcessor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class CryptoEntityHashListener implements PreInsertEventListener, PreUpdateEventListener {

	private ICryptoProcessor cryptoProcessor;

	private DccReflectionUtil dccReflectionUtil;

	private HashStrategy hashStrategy;

	@Autowired
	@Lazy
	private EntityManagerFactory entityManagerFactory;

	private final Set<String> entitiesWithoutHashing = new CopyOnWriteArraySet<>();

	private static final Logger logger = LogManager.getLogger();

	@Autowired
	public void init(ICryptoProcessor cryptoProcessor, DccReflectionUtil dccReflectionUtil,
			HashStrategy hashStrategy) {
		this.cryptoProcessor = cryptoProcessor;
		this.dccReflectionUtil = dccReflectionUtil;
		this.hashStrategy = hashStrategy;
	}

	/**
	 * If unwrapping or registration throws, the error is only logged and startup continues with no
	 * entity hashed.
	 */
	@PostConstruct
	public void registerListeners() {
		try {
			SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
			EventListenerRegistry registry = sessionFactory.getServiceRegistry()
					.getService(EventListenerRegistry.class);
			registry.getEventListenerGroup(EventType.PRE_INSERT).appendListener(this);
			registry.getEventListenerGroup(EventType.PRE_UPDATE).appendListener(this);
		} catch (Exception e) {
			logger.warn("DCC - Could not start hash listener", e);
		}
	}

	/**
	 * Returning false tells Hibernate not to veto the insert; the only effect is on the state
	 * array.
	 */
	@Override
	public boolean onPreInsert(PreInsertEvent event) {
	    String tableName = null;
	    String keyName = null;
		try {
			Object object = event.getEntity();

			String entityName = object.getClass().getName();
			if (entitiesWithoutHashing.contains(entityName)) {
				return false;
			}
			// Hibernate writes the values in this array, indexed like the property names below, so
			// hashing here changes the stored row while the entity keeps its plain value.
			Object[] state = event.getState();

			List<Field> hashedFields = getHashedFields(object);
			if (hashedFields == null || hashedFields.isEmpty()) {
				entitiesWithoutHashing.add(entityName);
				return false;
			}
			tableName = dccReflectionUtil.getEntityName(object);
			keyName = cryptoProcessor.getDigestKeyName(tableName);
			List<String> propertyNames = Arrays.asList(event.getPersister().getEntityMetamodel().getPropertyNames());
			for (Field field : hashedFields) {
				String keyColumn = getKeyColumn(field);
				// indexOf gives -1 for an unknown property. The array access then throws, and the
				// insert fails.
				int hashedColumnIndex = propertyNames.indexOf(field.getName());
				int keyColumnIndex = propertyNames.indexOf(keyColumn);

				String fieldValue = getValue(object, field);
				hashFieldValue(state, keyName, fieldValue, hashedColumnIndex, keyColumnIndex);
			}
		} catch (Exception e) {
            // Rethrown, so the row is not written with an unhashed value.
            logger.error("Hash failure for table {} and key {} ", tableName, keyName, e);
            throw new HibernateException(e);
		}
		return false;
	}

	private String getKeyColumn(Field field) throws DccException {
		String keyColumn = field.getAnnotation(Hashed.class).keyColumn();
        // A blank keyColumn fails the insert or update of the entity.
        if (keyColumn.trim().length() == 0) {
            throw new DccException("Hashed column '" + field.getName() + "' should have corresponding key column");
        }
		return keyColumn;
	}

	/**
	 * Works like onPreInsert, but rehashes a field only when its state value changed, and keeps
	 * the key column in step with the hashed column.
	 */
	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {

	    String tableName = null;
	    String keyName = null;
		try {
			Object object = event.getEntity();
			String entityName = object.getClass().getName();
			if (entitiesWithoutHashing.contains(entityName)) {
				return false;
			}
			Object[] previousState = event.getOldState();
			Object[] currentState = event.getState();
			List<String> propertyNames = Arrays.asList(event.getPersister().getEntityMetamodel().getPropertyNames());

			// A detached entity comes without old state, so the stored row stands in for it.
			if (previousState == null) {
				previousState = event.getPersister().getDatabaseSnapshot(event.getId(), event.getSession());
			}
			// When neither the event nor the database supplies old state, the update proceeds
			// without hashing.
			if (currentState == null || previousState == null) {
				return false;
			}

			List<Field> hashedFields = getHashedFields(object);
			if (hashedFields == null || hashedFields.isEmpty()) {
				entitiesWithoutHashing.add(entityName);
				return false;
			}
			tableName = dccReflectionUtil.getEntityName(object);
			keyName = cryptoProcessor.getDigestKeyName(tableName);
			for (Field field : hashedFields) {
				String keyColumn = getKeyColumn(field);
				int hashedColumnIndex = propertyNames.indexOf(field.getName());
				int keyColumnIndex = propertyNames.indexOf(keyColumn);

				String fieldValue = getValue(object, field);

				// Example: old state x and new state y differ, so the value read from the entity
				// is hashed; equal states leave the hashed slot as it was.
				if (currentState[hashedColumnIndex] != null
						&& isDirtyField(currentState[hashedColumnIndex], previousState[hashedColumnIndex])) {
					hashFieldValue(currentState, keyName, fieldValue, hashedColumnIndex, keyColumnIndex);
				}

				// A null hashed value clears the key name; a hashed value whose key column is null
				// takes back the previous key name.
				if (currentState[hashedColumnIndex] == null) {
					currentState[keyColumnIndex] = null;
				} else if (currentState[keyColumnIndex] == null) {
					currentState[keyColumnIndex] = previousState[keyColumnIndex];
				}
			}

		} catch (Exception e) {
            logger.error("Hash failure for table {} and key {} ", tableName, keyName, e);
            throw new HibernateException(e);
		}
		return false;
	}

	/**
	 * Takes the value already read from the entity and passes null as the third argument of
	 * execute. A null value leaves the hashed slot untouched and clears a key column that is set.
	 */
	private void hashFieldValue(Object[] currentState, String keyName, String fieldValue, int hashedColumnIndex,
			int keyColumnIndex) throws Exception {
		if (fieldValue != null) {
			currentState[hashedColumnIndex] = hashStrategy.execute(keyName, fieldValue, null);
			currentState[keyColumnIndex] = keyName;
		} else if (currentState[keyColumnIndex] != null) {
			currentState[keyColumnIndex] = null;
		}
	}

	private List<Field> getHashedFields(Object object) {
		Field[] fields = object.getClass().getDeclaredFields();

		return Arrays.stream(fields).filter(field -> field.getAnnotation(Hashed.class) != null)
				.collect(Collectors.toList());
	}

	/**
	 * A null current value counts as changed; otherwise equals decides, so a non-null value
	 * replacing null is changed too.
	 */
	private boolean isDirtyField(Object currentState, Object previousState) {
		return (currentState == null || !currentState.equals(previousState));
	}

	/**
	 * A read failure is printed and yields null, which hashFieldValue treats like a null field
	 * value.
	 */
	private String getValue(Object object, Field field) {
		String fieldValue = null;
		try {
			fieldValue = dccReflectionUtil.getFieldValue(object, field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fieldValue;
	}

	/**
	 * Read-only view backed by the live set, so it also shows entries added after the call.
	 */
	public Set<String> getEntitiesWithoutHashing() {
		return Collections.unmodifiableSet(entitiesWithoutHashing);
	}

}
