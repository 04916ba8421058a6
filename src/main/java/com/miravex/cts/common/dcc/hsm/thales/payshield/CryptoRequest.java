/*
 * Shared state for the payShield encrypt and decrypt requests: the key reference, the hex data and
 * its hex length. The request builder fills in the length while serialising, and dump writes a
 * trace view with the data masked.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import com.miravex.cts.common.dcc.hsm.RequiresLMKId;

/**
 * Common class for Encryption Request (M0) and Decryption Request (M2) messages
 */
abstract class CryptoRequest extends ThalesPayShieldRequest implements RequiresLMKId {
    private String kekRef;
    /**
     * Null until CryptoRequestBuilder writes the body.
     */
    private String dataLengthHex;
    private String dataHex;

    protected CryptoRequest(String header, String commandCode) {
        super(header, commandCode);
    }

    /**
     * Sets the key reference and also passes the same value to setLmkID. setKekRef, by contrast,
     * leaves the LMK id unchanged.
     */
    public void setKekReference(String kekRef) {
        this.kekRef = kekRef;
        setLmkID(kekRef);
    }

    @Override
    protected void dump(StringBuilder buff) {
        // The LMK id line is written only when an id is set, so requests built through
        // setKekReference always show it.
        buff.append(String.format("\tKey\t\t: %s%n", getKekRef()));
        buff.append(String.format("\tPlain Msg Length\t: %s%n", getDataLengthHex()));
        buff.append(String.format("\tPlain Msg\t\t: %s%n", "****"));
        if (getLmkID() != null)
            buff.append(String.format("\tLMKID\t\t: %s%n", getLmkID()));
    }

    public String getKekRef() {
        return kekRef;
    }

    public String getDataLengthHex() {
        return dataLengthHex;
    }

    public String getDataHex() {
        return dataHex;
    }

    public void setKekRef(String kekRef) {
        this.kekRef = kekRef;
    }

    public void setDataLengthHex(String dataLengthHex) {
        this.dataLengthHex = dataLengthHex;
    }

    public void setDataHex(String dataHex) {
        this.dataHex = dataHex;
    }

}
