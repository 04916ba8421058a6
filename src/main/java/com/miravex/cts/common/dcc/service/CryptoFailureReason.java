/*
 * Lists the causes a token check can fail with; getErrorMessage turns TOKEN_EXPIRED into "token
 * expired".
 */
package com.miravex.cts.common.dcc.service;

public enum CryptoFailureReason {

	TOKEN_INVALID,
	TOKEN_EXPIRED,
	CLAIMS_MISMATCH,
	TOKEN_REQUIRED,
    POLICY_MISMATCH,
    UNEXPECTED_ERROR;
	
	public String getErrorMessage () {

		return name().replace('_', ' ').toLowerCase();
		
	}
	
}
