/*
 * Wraps the key list from the KMS get-keys call, and KmsRestApiProxy.getKeys returns this list
 * unchanged.
 */
package com.miravex.cts.common.dcc.kms.vo;

import com.miravex.cts.common.dcc.vo.ResponseVO;

import java.util.List;

public class KmsKeyDetailsResponseVO implements ResponseVO {
	
	private List<KmsKeyDetailVO> keyDetails;

	@Override
	public String toString() {
		return "KmsKeyDetailsResponseVO [keyDetails=" + keyDetails + "]";
	}

	public List<KmsKeyDetailVO> getKeyDetails() {
		return keyDetails;
	}

	public void setKeyDetails(List<KmsKeyDetailVO> keyDetails) {
		this.keyDetails = keyDetails;
	}
	
}
