/*
 * payShield result that counts a call as successful only when the response code is exactly "00".
 * Its constructor is private, so the builder is the only way to create one; ThalesPayShieldHelper
 * fills it with the code, its configured description and the returned hex data.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import com.miravex.cts.common.dcc.hsm.HSMCryptoResult;

public class PayShieldCryptoResult extends HSMCryptoResult {

    private PayShieldCryptoResult(String responseCode, String responseCodeInfo, String data) {
        super(responseCode, responseCodeInfo, data);
    }

    @Override
    public boolean isSuccessful() {
        // A null code or any other value, such as "15", gives false.
        return "00".equals(this.getResponseCode());
    }

    public static PayShieldCryptoResultBuilder builder() {
        return new PayShieldCryptoResultBuilder();
    }

    /**
     * Fields not set stay null in the built result.
     */
    public static class PayShieldCryptoResultBuilder {
        private String responseCode;
        private String responseCodeInfo;
        private String data;

        public PayShieldCryptoResultBuilder responseCode(String responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public PayShieldCryptoResultBuilder responseCodeInfo(String responseCodeInfo) {
            this.responseCodeInfo = responseCodeInfo;
            return this;
        }

        public PayShieldCryptoResultBuilder data(String data) {
            this.data = data;
            return this;
        }

        public PayShieldCryptoResult build() {
            return new PayShieldCryptoResult(responseCode, responseCodeInfo, data);
        }
    }
}
