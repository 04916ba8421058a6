/*
 * Response that carries one FaultVO; toString shows the fault through FaultVO's own toString, or
 * null when none is set.
 */
package com.miravex.cts.common.dcc.vo;

public class FaultResponseVO implements ResponseVO {

	@Override
	public String toString() {
		return "FaultResponseVO [fault=" + fault + "]";
	}

	private FaultVO fault;

	public FaultVO getFault() {
		return fault;
	}

	public void setFault(FaultVO fault) {
		this.fault = fault;
	}
}
