/*
 * Holds one TCP socket to the payShield HSM, opened when the container creates the instance. Each
 * request is sent with its length as a big-endian 16-bit prefix. response reads that prefix and
 * then exactly that many bytes, so send and response go in pairs on one instance. The bean is
 * prototype-scoped, so every lookup opens its own socket, which close releases.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.hsm.HSMConnector;
import com.miravex.cts.util.ICryptoSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Socket connection to the HSM; messages are framed with a two byte length prefix.
 */
@Component
@Scope("prototype")
public class ThalesPayShieldConnector implements HSMConnector {
    private static final Logger logger = LogManager.getLogger(ThalesPayShieldConnector.class);
    private Socket socket;

    @Autowired
    private ICryptoSettings cryptoSettings;

    @PostConstruct
    public void initialise() throws DccException {
        // An empty or whitespace-only host fails with IllegalArgumentException rather than
        // DccException, because this check sits outside the try.
        String hostIP = this.cryptoSettings.getHsmIpAddress();
        if (hostIP == null || hostIP.trim().length() == 0) {
            throw new IllegalArgumentException("host is null or empty"); //$NON-NLS-1$
        } else {
            logger.debug("Client connecting to {}:{}", hostIP, this.cryptoSettings.getHsmPort());
            try {

                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                // Read timeout in milliseconds, set before connecting; connect uses the separate
                // connection timeout.
                socket.setSoTimeout(cryptoSettings.getHsmResponseTimeOut());
                socket.connect(new InetSocketAddress(hostIP, cryptoSettings.getHsmPort()), cryptoSettings.getHsmConnectionTimeOut());
            } catch (Exception e) {
                logger.error("initialise() - Error when initialising..." + e);
                // Every connect failure, including a refused connection or a timeout, becomes a
                // DccException that keeps the original as its cause.
                throw new DccException(e.getMessage(), e);
            }

        }
    }

    @PreDestroy
    public void preDestroy() throws IOException {
        socket.close();
    }

    @Override
    public void close() throws IOException {
        socket.close();

    }

    @Override
    public void send(byte[] message) throws DccException {
        try {
            if (message != null && message.length > 0) {
                int length = message.length;
                // Two extra bytes hold the length: a 30-byte message goes out as 32 bytes starting
                // 0x00 0x1E, which is big-endian by ByteBuffer default.
                ByteBuffer oBytes = ByteBuffer.allocate(length + 2);
                oBytes.putShort((short) length);
                oBytes.put(message);
                byte[] request = oBytes.array();
                logger.trace(String.format("%nSending REQUEST [%d bytes]%n", request.length));
                DataOutputStream dOut = new DataOutputStream(this.socket.getOutputStream());
                dOut.write(request);
                dOut.flush();
            } else {
                // Thrown inside the try, so the caller receives it wrapped in a DccException.
                throw new IllegalArgumentException("Message is null or empty"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            logger.error("send() - Error sending the message..." + e);
            throw new DccException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] response() throws DccException {
        try {
            DataInputStream dIn = new DataInputStream(this.socket.getInputStream());
            // Signed 16-bit length: zero is rejected below, and so is a prefix with its high bit
            // set, because it reads as negative.
            short iLen = dIn.readShort();
            if (iLen <= 0) {

                throw new IOException("Cannot read any data");
            }

            byte[] iBytes = new byte[iLen];
            // Blocks until all bytes arrive. Reaching end of stream or hitting the read timeout
            // throws, and that error is wrapped like any other.
            dIn.readFully(iBytes, 0, iBytes.length);
            logger.trace(String.format("%nReceived RESPONSE [%d bytes]%n", iLen + 2));
            return iBytes;

        } catch (Exception e) {
            logger.error("response() - Error getting the response..." + e);
            throw new DccException(e.getMessage(), e);
        }
    }

}
