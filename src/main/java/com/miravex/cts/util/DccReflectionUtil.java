/*
 * Reads and writes bean properties by name through java.beans Expression and Statement. Getter and
 * setter names are built from a prefix plus the capitalised field name. An entity's table name is
 * taken from its JPA Table annotation. The encrypted flag is read through isEncrypted and written
 * through setEncrypted on the target object.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.util.StringUtil;

import java.beans.Expression;
import java.beans.Statement;
import java.lang.reflect.Field;

import javax.persistence.Table;

import org.springframework.stereotype.Component;

@Component
public class DccReflectionUtil {
	private static final String GET = "get";
	private static final String SET = "set";
	private static final String IS_ENCRYPTED = "isEncrypted";
	private static final String SET_ENCRYPTED = "setEncrypted";

	public boolean getCryptoEntityState(Object object) throws Exception {
		return getValue(object, IS_ENCRYPTED, Boolean.class);
	}

	public void setEncrypted(Object object, boolean state) throws Exception {
		setValue(object, SET_ENCRYPTED, state);
	}

	public String getFieldValue(Object object, Field field) throws Exception {
		return getFieldValue(object, field.getName());
	}

	public String getFieldValue(Object object, String fieldName) throws Exception {
		StringBuilder getBuilder = new StringBuilder(GET);
		getBuilder.append(StringUtil.capitalize(fieldName));

		// Example: field cardNumber resolves to a no-argument call of getCardNumber.
		return getValue(object, getBuilder.toString(), String.class);
	}

	private <T> T getValue(Object object, String fieldName, Class<T> clazz) throws Exception {
		// Expression looks up a public method by name and argument types at run time, and execute
		// throws if no such method exists or if the call fails.
		Expression expr = new Expression(object, fieldName, new Object[] {});
		expr.execute();
		return (T) expr.getValue();
	}

	public void setFieldValue(Object object, Field field, String value) throws Exception {
		setFieldValue(object, field.getName(), value);
	}

	public void setFieldValue(Object object, String fieldName, Object value) throws Exception {
		StringBuilder setBuilder = new StringBuilder(SET);
		setBuilder.append(StringUtil.capitalize(fieldName));
		setValue(object, setBuilder.toString(), value);
	}

	private void setValue(Object object, String fieldName, Object value) throws Exception {
		Statement stmt = new Statement(object, fieldName, new Object[] { value });
		stmt.execute();
	}

	public String getEntityName(Object object) {
		Class<?> clazz = object.getClass();
		Table tableAnnotation = clazz.getAnnotation(Table.class);
		// A missing annotation or a blank name falls back to the simple class name.
		if (tableAnnotation == null || tableAnnotation.name().trim().length() <= 0) {
			return clazz.getSimpleName();
		}

		return tableAnnotation.name();
	}

}
