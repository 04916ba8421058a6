/*
 * Lombok generates the accessors, toString and both full constructors; the two-argument
 * constructor leaves the signature null.
 */
package com.miravex.cts.common.dcc.token;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class JWToken {

	private Header header;
	private Payload payload;
	private String signature;

	public JWToken(Header header, Payload payload) {
		this.header = header;
		this.payload = payload;
	}

}
