/*
 * Describes what a token check should compare. One constructor covers the account and customer
 * case and the other covers the subsystem account case, and both carry the verification type and
 * policy list.
 */
package com.miravex.cts.common.dcc.token;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor(force=true)
public class TokenVerification {
	
	private String verificationType;
	private Long oneAccountId;
	private String customerId;
	private String subsystemId;
	private String subsystemAccountId;
	private List<String> policyTypes;

	public TokenVerification(String verificationType, Long oneAccountId, String customerId, List<String> policyTypes) {
        this.verificationType = verificationType;
		// Ids that are null, zero or negative leave oneAccountId null. For example, 0L gives null,
		// not 0.
		if(oneAccountId != null && oneAccountId > 0) {
			this.oneAccountId = oneAccountId;
		}
        this.customerId = customerId;
        this.policyTypes = policyTypes;
	}
	
	public TokenVerification(String verificationType, String subsystemId, String subsystemAccountId, List<String> policyTypes) {
		this.verificationType = verificationType;
		this.subsystemId = subsystemId;
		this.subsystemAccountId = subsystemAccountId;
		this.policyTypes = policyTypes;
	}

}
