/*
 * Reads the reply body of an encrypt or decrypt command from the buffer's current position: four
 * bytes of hex length, then every remaining byte as data.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import java.nio.ByteBuffer;

class CryptoResponseParser extends ThalesPayShieldResponseParser<CryptoResponse> {

    @Override
    protected void parse(ByteBuffer response, CryptoResponse cryptoResponse) {
        byte[] dataLen = new byte[4];
        response.get(dataLen);
        cryptoResponse.setDataLengthHex(new String(dataLen));

        // The length field does not limit this read: "0008ABCDEF12" gives length "0008" and data
        // "ABCDEF12".
        byte[] decDataBytes = new byte[response.remaining()];
        response.get(decDataBytes);
        cryptoResponse.setDataHex(new String(decDataBytes));
    }

    @Override
    protected CryptoResponse newInstance() {
        return new CryptoResponse();
    }

}
