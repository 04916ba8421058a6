/*
 * Mutable base for HSM command results, holding a response code, its description and the returned
 * data. Each subclass decides which codes count as success.
 */
package com.miravex.cts.common.dcc.hsm;

/**
 * High level response parameters
 */
public abstract class HSMCryptoResult {
    private String responseCode;
    private String responseCodeInfo;
    private String data;

    protected HSMCryptoResult(String responseCode, String responseCodeInfo, String data) {
        this.responseCode = responseCode;
        this.responseCodeInfo = responseCodeInfo;
        this.data = data;

    }

    /**
     * Decided per HSM; the payShield result treats only the code "00" as success.
     */
    abstract public boolean isSuccessful();

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseCodeInfo() {
        return responseCodeInfo;
    }

    public String getData() {
        return data;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseCodeInfo(String responseCodeInfo) {
        this.responseCodeInfo = responseCodeInfo;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Leaves the data field out of the text and shows only the code and its description.
     */
    @Override
    public String toString() {
        return "HSMCryptoResult(responseCode=" + this.getResponseCode() + ", responseCodeInfo=" + this.getResponseCodeInfo() + ")";
    }

}
