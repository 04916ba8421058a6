/*
 * Token-related DccException carrying only a message, so its field name is null.
 */
package com.miravex.cts.common.dcc.exception;

public class DccTokenException extends DccException {
    public DccTokenException(String message) {
        super(message);
    }
}
