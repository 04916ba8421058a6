/*
 * Holds what every payShield request shares: a header and command code fixed at construction, plus
 * an LMK identifier and a buffer size that are set later, and a readable dump for logging.
 */
package com.miravex.cts.common.dcc.hsm.thales.payshield;

abstract class ThalesPayShieldRequest {

	private final String header;
	
	private final String commandCode;
	
	private String lmkID;
	
	private int bufferSize;

	protected ThalesPayShieldRequest(String header, String commandCode) {
		this.header = header;
		this.commandCode = commandCode;
	}

	/**
	 * Keeps only the two characters at indexes 15 and 16 of the reference, so a reference shorter
	 * than 17 characters throws StringIndexOutOfBoundsException.
	 */
	public void setLmkID(String kekRef) {
		this.lmkID = kekRef.substring(15, 17);
	}

	protected abstract void dump(StringBuilder builder);
	
	final String dump() {
		final StringBuilder builder = new StringBuilder();
		builder.append(String.format("Request%n"));
		builder.append(String.format("\tHEADER\t\t: %s%n", this.getHeader()));
		builder.append(String.format("\tCOMMAND\t\t: %s%n", this.getCommandCode()));
		dump(builder);
		return builder.toString();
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

	public String getLmkID() {
		return lmkID;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
