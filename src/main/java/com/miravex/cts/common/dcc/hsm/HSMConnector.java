/*
 * Closeable two-way channel to an HSM: send a request, then read its response.
 */
package com.miravex.cts.common.dcc.hsm;

import com.miravex.cts.common.dcc.exception.DccException;

public interface HSMConnector extends AutoCloseable {

    void send(byte[] req) throws DccException;

    byte[] response() throws DccException;

}
