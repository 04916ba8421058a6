package com.miravex.cts.common.dcc.vo;

public class FaultResponseVO implements ResponseVO {

	@Override
	public String toString() {
		// Throws NullPointerException when no fault has been set.
		return "FaultResponseVO [fault=" + fault.toString() + "]";
	}

	private FaultVO fault;

	public FaultVO getFault() {
		return fault;
	}

	public void setFault(FaultVO fault) {
		this.fault = fault;
	}
}
