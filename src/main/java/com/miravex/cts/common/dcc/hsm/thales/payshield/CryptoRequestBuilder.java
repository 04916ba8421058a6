/*
 * Writes the body of an encrypt or decrypt request into the given buffer and records the computed
 * data length back on the request.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import java.nio.ByteBuffer;

class CryptoRequestBuilder<T extends CryptoRequest> extends ThalesPayShieldRequestBuilder<T> {
    public CryptoRequestBuilder() {
    }

    @Override
    protected void buildBody(ByteBuffer buffer, CryptoRequest request) {
        // fixed request flags
        buffer.put("00".getBytes());
        buffer.put("1".getBytes());
        buffer.put("1".getBytes());

        // Written verbatim, followed directly by the key reference with no length or separator.
        buffer.put("FFF".getBytes());
        buffer.put(request.getKekRef().getBytes());

        // data length as 4 hex digits, followed by the data
        final String encMsgLengthHex = String.format("%04X", request.getDataHex().trim().length());
        request.setDataLengthHex(encMsgLengthHex);
        buffer.put(request.getDataLengthHex().getBytes());

        buffer.put(request.getDataHex().getBytes());

    }

}
