/*
 * Contract for an HSM: open a connector first, then pass it to encryptKey or decryptKey together
 * with the key reference and hex data.
 */
package com.miravex.cts.common.dcc.hsm;

import com.miravex.cts.common.dcc.exception.DccException;

public interface HSMInterface {

    HSMConnector connectToHSM() throws DccException;

    HSMCryptoResult encryptKey(HSMConnector connector, HSMCryptoData data) throws DccException;

    HSMCryptoResult decryptKey(HSMConnector connector, HSMCryptoData data) throws DccException;

}
