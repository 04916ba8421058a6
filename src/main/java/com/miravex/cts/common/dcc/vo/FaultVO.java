/*
 * Mutable bean of five strings describing one fault: a result, a uid, a field name, an error key
 * and a message, each set through a plain setter.
 */
package com.miravex.cts.common.dcc.vo;

public class FaultVO {

	private String result;

	private String uid;

	private String fieldName;

	private String errorKey;

	private String errorMessage;

	/**
	 * Lists all five fields in declaration order; an unset field prints as the word null.
	 */
	@Override
	public String toString() {
		return "FaultVO [result=" + result + ", uid=" + uid + ", fieldName=" + fieldName + ", errorKey=" + errorKey
				+ ", errorMessage=" + errorMessage + "]";
	}

	public String getResult() {
		return result;
	}

	public String getUid() {
		return uid;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
