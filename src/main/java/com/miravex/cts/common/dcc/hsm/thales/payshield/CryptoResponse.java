/*
 * Holds the hex length field and hex data parsed from an encrypt or decrypt reply, alongside the
 * fields of the base response. The trace dump shows the length but masks the data.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

class CryptoResponse extends ThalesPayShieldResponse {

    /**
     * Four characters, as read by CryptoResponseParser.
     */
    private String dataLengthHex;
    private String dataHex;

    @Override
    protected void dump(StringBuilder buff) {
        buff.append(String.format("\tData Len(Hex)\t: %s%n", getDataLengthHex()));
        buff.append(String.format("\tDec Data\t: %s%n", "****"));

    }

    /**
     * @return the dataLengthHex
     */
    public String getDataLengthHex() {
        return dataLengthHex;
    }

    /**
     * @return the dataHex
     */
    public String getDataHex() {
        return dataHex;
    }

    public void setDataLengthHex(String dataLengthHex) {
        this.dataLengthHex = dataLengthHex;
    }

    public void setDataHex(String dataHex) {
        this.dataHex = dataHex;
    }

}
