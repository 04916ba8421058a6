/*
 * Reads a reply with a fixed eight-byte prefix (4 header, 2 command and 2 response-code bytes)
 * into an object from newInstance. It then hands any remaining bytes to the subclass parse.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import java.nio.ByteBuffer;

abstract class ThalesPayShieldResponseParser<K extends ThalesPayShieldResponse> {

	public final K parse(byte[] response) {
		final ByteBuffer buffer = ByteBuffer.wrap(response);
		final byte[] header = new byte[4];
		// A reply shorter than eight bytes throws BufferUnderflowException at one of these reads.
		buffer.get(header);
		final byte[] commandCode = new byte[2];
		buffer.get(commandCode);
		final byte[] responseCode = new byte[2];
		buffer.get(responseCode);
		final K responseObj = newInstance();
		responseObj.setHeader(new String(header));
		responseObj.setCommandCode(new String(commandCode));
		responseObj.setResponseCode(new String(responseCode));
		// A reply of exactly eight bytes skips the subclass parse and leaves its fields unset.
		if (buffer.hasRemaining()) {
			parse(buffer, responseObj);	
		}				
		return responseObj;
	}

	protected abstract void parse(ByteBuffer buffer, K obj);

	protected abstract K newInstance();
}
