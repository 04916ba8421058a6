/*
 * Holds the two string fields of a token header, typ and kid. The all-args constructor records
 * their parameter names so that bean-aware binders can fill both fields through it.
 */
package com.miravex.cts.common.dcc.token;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"typ", "kid"})))
@NoArgsConstructor(force=true)
public class Header {

	private String typ;
	private String kid;

}
