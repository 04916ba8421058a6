/*
 * Base for parsed payShield replies. The parser fills the header, command code and response code,
 * and subclasses add their own fields and append them to the dump text. The dump is also written
 * to the debug log.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class ThalesPayShieldResponse {
	
	protected final static Logger logger = LogManager.getLogger(ThalesPayShieldResponse.class);

	/**
	 * Fixed at 32768 bytes for every response, and nothing here changes it.
	 */
	private final int bufferSize = 0x8000;

	private String header;

	private String commandCode;

	private String responseCode;

	protected abstract void dump(StringBuilder builder);

	final String dump() {
		final StringBuilder builder = new StringBuilder();
		builder.append(String.format("Response%n"));
		builder.append(String.format("\tHEADER\t\t: %s%n", this.getHeader()));
		builder.append(String.format("\tCOMMAND\t\t: %s%n", this.getCommandCode()));
		builder.append(String.format("\tRESP CODE\t: %s%n", this.getResponseCode()));
		dump(builder);
		String builderStr = builder.toString();

		// Every call to dump writes a debug entry as well as returning the text.
		logger.debug("ThalesPayShieldResponse - dump() - builder : " + builderStr);

		return builderStr;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public String getHeader() {
		return header;
	}

	public String getCommandCode() {
		return commandCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setCommandCode(String commandCode) {
		this.commandCode = commandCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
}
