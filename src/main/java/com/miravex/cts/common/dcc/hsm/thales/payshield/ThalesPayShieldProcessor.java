/*
 * Pairs one request builder with one response parser and runs a single synchronous exchange on the
 * given connector: serialise, send, read the reply, parse. It then logs the header, both command
 * codes and the elapsed time.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.hsm.HSMConnector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a request, sends it through the connector and parses the response.
 *
 * @param <T>
 *            the thales payshield request
 * @param <K>
 *            the thales payshield response
 *
 */
class ThalesPayShieldProcessor<T extends ThalesPayShieldRequest, K extends ThalesPayShieldResponse> {
    /**
     * The no-argument getLogger names the logger after this class.
     */
    private static final Logger logger = LogManager.getLogger();

    private final ThalesPayShieldRequestBuilder<T> requestBuilder;
    private final ThalesPayShieldResponseParser<K> responseParser;

    private ThalesPayShieldProcessor(ThalesPayShieldRequestBuilder<T> requestBuilder,
            ThalesPayShieldResponseParser<K> responseParser) {
        this.requestBuilder = requestBuilder;
        this.responseParser = responseParser;
    }

    public final K process(HSMConnector connector, T request) throws DccException {
        final long start = System.currentTimeMillis();
        // Built before the dump, so fields the builder fills in, such as the data length, appear
        // in the trace.
        final byte[] reqBytes = requestBuilder.build(request);
        logger.trace(request.dump());
        connector.send(reqBytes);
        // Any send or read failure propagates as DccException, and the timing line is then not
        // logged.
        final byte[] resBytes = connector.response();
        final K response = responseParser.parse(resBytes);
        logger.trace(response.dump());
        logger.info("{} - {}|{} Processed in {} millis", request.getHeader(), request.getCommandCode(),
                response.getCommandCode(), System.currentTimeMillis() - start);
        return response;

    }

    /**
     * The only way to create a processor, since the constructor is private.
     */
    public static <T extends ThalesPayShieldRequest, K extends ThalesPayShieldResponse> ThalesPayShieldProcessor<T, K> newInstance(
            ThalesPayShieldRequestBuilder<T> requestBuilder, ThalesPayShieldResponseParser<K> responseParser) {
        return new ThalesPayShieldProcessor<>(requestBuilder, responseParser);
    }

}
