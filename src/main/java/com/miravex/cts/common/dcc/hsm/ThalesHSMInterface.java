/*
 * Thales payShield implementation that hands every call to the injected ThalesPayShieldHelper.
 * connectToHSM returns a new socket-backed connector; the caller passes it to encryptKey or
 * decryptKey and owns closing it afterwards.
 */
package com.miravex.cts.common.dcc.hsm;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.hsm.thales.payshield.ThalesPayShieldHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class ThalesHSMInterface implements HSMInterface {

    /**
     * Filled by the container; HSMFactory creates this object with new inside a bean method.
     */
    @Autowired
    private ThalesPayShieldHelper thalesPayShieldHelper;

    @Override
    public HSMConnector connectToHSM() throws DccException {
        return thalesPayShieldHelper.connector();
    }

    @Override
    public HSMCryptoResult encryptKey(HSMConnector connector, HSMCryptoData data) throws DccException {
        return thalesPayShieldHelper.runEncrypt(connector, data);
    }

    @Override
    public HSMCryptoResult decryptKey(HSMConnector connector, HSMCryptoData data) throws DccException {
        return thalesPayShieldHelper.runDecrypt(connector, data);
    }
}
