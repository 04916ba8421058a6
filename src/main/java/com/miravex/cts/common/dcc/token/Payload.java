/*
 * Carries the claims of a token body: issuer, timestamps, a nested subsystem account, vtyp, oid,
 * cid and a pol array. The forced no-args constructor leaves any unset claim at null or 0.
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
@NoArgsConstructor(force=true)
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"iss", "exp", "iat", "ssac", "vtyp",  "oid", "cid", "pol"})))
public class Payload {

	private String iss;
	// exp, iat and oid are primitive longs, so a claim that is never set reads as 0 rather than
	// null.
	private long exp;
	private long iat;
	private SubsystemAccountPayload ssac;
	private String vtyp;
	private long oid;
	private String cid;
	private String[] pol;

}
