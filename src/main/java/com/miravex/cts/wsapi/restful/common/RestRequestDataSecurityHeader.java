package com.miravex.cts.wsapi.restful.common;

/**
 * Data security header of a REST request: the grant token that JsonWebTokenValidator checks.
 */
public class RestRequestDataSecurityHeader {

	private String grantToken;

	public String getGrantToken() {
		return grantToken;
	}

	public void setGrantToken(String grantToken) {
		this.grantToken = grantToken;
	}
}
