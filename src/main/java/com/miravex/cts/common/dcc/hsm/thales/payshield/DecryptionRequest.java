package com.miravex.cts.common.dcc.hsm.thales.payshield;

/**
 * Decryption request (command M2).
 */
class DecryptionRequest extends CryptoRequest {
    /**
     * Differs from EncryptionRequest only in the command code.
     */
    public DecryptionRequest(String header) {
        super(header, "M2"); //$NON-NLS-1$
    }
}
