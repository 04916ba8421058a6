package com.miravex.cts.common.dcc.vo;

// Marker interface for response value objects
public interface ResponseVO {

}
