package com.miravex.cts.common.dcc.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Upper-cases the first character, so email gives Email.
	 */
	public static String capitalize(String value) {
		if (isEmpty(value)) {
			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}
}
