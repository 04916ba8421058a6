/*
 * DccException carrying only a message; getFieldName returns null for it.
 */
package com.miravex.cts.common.dcc.exception;

public class KeyNotFoundException extends DccException {

	public KeyNotFoundException( String message) {
		super(message);
	}

}
