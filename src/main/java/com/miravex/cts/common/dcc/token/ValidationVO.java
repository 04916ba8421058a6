/*
 * Holds the identity values a validation runs against. Each constructor fills only one identity: a
 * customer id, an account id, or a subsystem and account pair.
 */
package com.miravex.cts.common.dcc.token;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor(force=true)
public class ValidationVO {

    private Long oneAccountId;
    private String customerId;
    private String subsystemId;
    private String subsystemAccountId;

    /**
     * No constructor here sets this map, so it stays null until the generated setter is called.
     */
    private Map<String, String> additionalTokenClaims;

    // Consumer Validation
    public ValidationVO(String customerId) {
        this.customerId = customerId;
    }

    public ValidationVO(Long oneAccountId) {
        this.oneAccountId = oneAccountId;
    }

    // Subsystem Validation
    public ValidationVO(String subsystemId, String subsystemAccountId) {
        this.subsystemId = subsystemId;
        this.subsystemAccountId = subsystemAccountId;
    }

}
