/*
 * Serialises a request to bytes in a fixed order: header, command code, subclass body, then '%'
 * and the LMK identifier.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import java.nio.ByteBuffer;

abstract class ThalesPayShieldRequestBuilder<T extends ThalesPayShieldRequest> {
	
	protected abstract void buildBody(ByteBuffer buffer, T request);
	
	public final byte[] build(T request) {
		// The request's buffer size must cover every byte put below, or put throws
		// BufferOverflowException.
		final ByteBuffer buffer = ByteBuffer.allocate(request.getBufferSize());

		buffer.put(request.getHeader().getBytes());
		
		buffer.put(request.getCommandCode().getBytes());
		
		buildBody(buffer, request);
		
		buffer.put(("%" + request.getLmkID()).getBytes());
		
		// Copies out only the bytes written, not the unused capacity.
		final byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);
        
		return data;
	}
}
