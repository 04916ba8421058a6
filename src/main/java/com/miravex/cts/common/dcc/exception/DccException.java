/*
 * Checked exception for this module that can name the field it concerns. The static factories pass
 * message keys rather than text and always set the field name, while the one-argument and
 * message-and-cause constructors leave it null.
 */
package com.miravex.cts.common.dcc.exception;

public class DccException extends Exception {

    private static String ERRORS_GENERAL_VALUE_REQUIRED = "errors.general.value.required";
    private static String ERRORS_JWT_TOKEN_INVALID = "errors.general.jwt.invalid";

    private String fieldName;

    public DccException(String message) {
        super(message);
    }

    public DccException(String fieldName, String message) {
        super(message);
        this.fieldName = fieldName;
    }

    public DccException(String message, Throwable cause) {
        super(message, cause);
    }

    public DccException(String fieldName, String message, Throwable cause) {
        super(message, cause);
        this.fieldName = fieldName;
    }

    public static DccException newValueRequiredException(String fieldName) {
        return new DccException(fieldName, ERRORS_GENERAL_VALUE_REQUIRED);
    }

    public static DccException jwtInvalidException(String fieldName) {
        return new DccException(fieldName, ERRORS_JWT_TOKEN_INVALID);
    }

    /**
     * Uses the same general value-required key as newValueRequiredException, not the JWT key used
     * by jwtInvalidException.
     */
    public static DccException jwtRequiredException(String fieldName) {
        return new DccException(fieldName, ERRORS_GENERAL_VALUE_REQUIRED);
    }

    /**
     * Null for exceptions built through the one-argument or message-and-cause constructors.
     */
    public String getFieldName() {
        return fieldName;
    }

}
