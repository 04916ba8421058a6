/*
 * Static helpers share one ObjectMapper: convertToEncodedJson serializes a value and then
 * Base64url-encodes it, while convertToType reads plain JSON bytes, so encoded text must be
 * decoded before it is converted.
 */
package com.miravex.cts.common.dcc.util;

import com.miravex.cts.common.dcc.exception.DccException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

/**
 * Token helpers: unpadded Base64url encoding and JSON conversion of the token parts.
 */
public final class MiscUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private MiscUtil() {
	}

	/**
	 * Padding is dropped, so 5 bytes become 7 characters instead of 8 ending in '='.
	 */
	public static byte[] encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encode(data);
	}

	/**
	 * The java.util.Base64 URL decoder accepts input with or without padding.
	 */
	public static byte[] decode(byte[] data) {
		return Base64.getUrlDecoder().decode(data);
	}

	public static byte[] decode(String data) {
		return Base64.getUrlDecoder().decode(data);
	}

	public static <T> T convertToType(byte[] json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	/**
	 * Jackson write failures are wrapped in DccException.
	 */
	public static byte[] convertToEncodedJson(Object value) throws DccException {
		try {
			return encode(MAPPER.writeValueAsBytes(value));
		} catch (IOException e) {
			throw new DccException("Failed to convert to JSON", e);
		}
	}

	public static String addSeperator(String separator, String... parts) {
		return String.join(separator, parts);
	}
}
