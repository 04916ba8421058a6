/*
 * Runs one payShield encrypt or decrypt exchange per call. It builds a request with a new
 * four-character header, copies the key reference, data and buffer size onto it, and sends it
 * through the caller's connector using a processor. The parsed reply becomes a
 * PayShieldCryptoResult with a configured description. Both processors are created once at startup
 * and shared by all calls, and all threads share the header counter.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.hsm.HSMConnector;
import com.miravex.cts.common.dcc.hsm.HSMCryptoData;
import com.miravex.cts.common.dcc.hsm.HSMCryptoResult;
import com.miravex.cts.common.dcc.hsm.thales.payshield.config.ThalesPayShieldErrorConfig;
import com.miravex.cts.util.ICryptoSettings;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Builds, sends and evaluates the encryption (M0) and decryption (M2)
 * commands.
 */
@Component
public class ThalesPayShieldHelper {
    private static final Logger logger = LogManager.getLogger(ThalesPayShieldHelper.class);
    /**
     * Equals 36^4 - 1, the largest value that fits in four base-36 digits, printed as "zzzz".
     */
    private static final Long THALES_HEADER_SEQ_MAX = 1679615L; // 0000 to ZZZZ;

    @Autowired
    private ThalesPayShieldErrorConfig errorConfig;

    @Autowired
    private ICryptoSettings cryptoSettings;

    @Autowired
    private ApplicationContext context;

    private ThalesPayShieldProcessor<DecryptionRequest, CryptoResponse> decProc;

    private ThalesPayShieldProcessor<EncryptionRequest, CryptoResponse> encProc;

    /**
     * Starts at 0, so the first header is "1   "; 35 gives "z   " and 36 gives "10  ".
     */
    private final AtomicLong headerSeq = new AtomicLong();

    @PostConstruct
    public void initialise() throws Exception {
        // Both processors use the same builder and parser classes; they differ only in the request
        // type inferred from each field.
        decProc = ThalesPayShieldProcessor.newInstance(new CryptoRequestBuilder<>(), new CryptoResponseParser());
        encProc = ThalesPayShieldProcessor.newInstance(new CryptoRequestBuilder<>(), new CryptoResponseParser());
    }

    /**
     * @return a new prototype-scoped connector
     * @throws DccException
     */
    public ThalesPayShieldConnector connector() throws DccException {
        // Each call returns a new instance because the connector is prototype-scoped, and its
        // socket is opened during creation, so the caller must close it.
        return context.getBean(ThalesPayShieldConnector.class);
    }

    public HSMCryptoResult runDecrypt(HSMConnector connector, HSMCryptoData data) throws DccException {
        // The header is taken first, so a failure later still uses up a sequence value.
        DecryptionRequest request = new DecryptionRequest(getNextHeaderSeq());
        setCryptoRequest(request, data);
        CryptoResponse response = decProc.process(connector, request);
        String responseCode = response.getResponseCode();
        logger.info("runDecrypt - response code : " + responseCode);
        // The description is looked up from the error configuration by response code, and data
        // carries the parsed hex reply.
        return PayShieldCryptoResult.builder().responseCode(responseCode)
                .responseCodeInfo(errorConfig.getErrorCodeDescription(responseCode)).data(response.getDataHex()).build();
    }

    private void setCryptoRequest(CryptoRequest request, HSMCryptoData data) {
        request.setDataHex(data.getDataHex());
        // Also sets the LMK id to this key reference.
        request.setKekReference(data.getKekRef());
        // Reads the configured buffer length from settings on every call.
        request.setBufferSize(cryptoSettings.getHsmBufferLength());

    }

    public HSMCryptoResult runEncrypt(HSMConnector connector, HSMCryptoData data) throws DccException {
        EncryptionRequest request = new EncryptionRequest(getNextHeaderSeq());
        setCryptoRequest(request, data);
        // Same flow as runDecrypt, but with command M0 and the encryption processor.
        CryptoResponse response = encProc.process(connector, request);
        String responseCode = response.getResponseCode();
        logger.info("runEncrypt - response code : " + responseCode);
        return PayShieldCryptoResult.builder().responseCode(responseCode)
                .responseCodeInfo(errorConfig.getErrorCodeDescription(responseCode)).data(response.getDataHex()).build();
    }

    /**
     * The header must be 4 chars long {@code 0000 - ZZZZ}
     */
    public String getNextHeaderSeq() {
        // rollover after ZZZZ in one atomic step, so the next value is 1 and two threads never
        // pass the maximum. Long.toString gives lowercase digits, and %-4s pads short values on the
        // right, so 1 becomes "1   ".
        return String.format("%-4s", Long.toString(headerSeq.updateAndGet(seq -> seq >= THALES_HEADER_SEQ_MAX ? 1 : seq + 1), 36)); // radix
                                                                                      // 36

    }
}
