package com.miravex.cts.common.dcc.hsm.thales.payshield;

/**
 * Encryption request (command M0).
 */
class EncryptionRequest extends CryptoRequest {

    /**
     * Differs from DecryptionRequest only in the command code. The body layout is shared.
     */
    public EncryptionRequest(String header) {
        super(header, "M0"); //$NON-NLS-1$
    }

}
