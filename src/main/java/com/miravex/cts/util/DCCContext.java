/*
 * Holds per-thread crypto request state: the app and API JWTs, whether the API token passed
 * validation, and a failure reason. A ThreadLocal keeps one instance per thread. init installs a
 * fresh instance, getInstance reuses the current one or creates one with a logged warning, and
 * clear removes it from the thread.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.token.JWToken;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DCCContext {

	private static final Logger logger = LogManager.getLogger();
	private static final String WARNING_MSG = "getInstance() called before call to init()";
	private static final ThreadLocal<DCCContext> CONTEXT = new ThreadLocal<>();

	private JWToken appJWToken;
	private JWToken apiJWToken;
	private boolean apiTokenValid = false;
	private String failureReason;

	/**
	 * If this method is called before the call to init(), then it will give a
	 * warning message.
	 * 
	 * @return
	 */
	public static DCCContext getInstance() {
		DCCContext ctxt = CONTEXT.get();
		if (ctxt == null) {
			ctxt = init();
			// The new Exception is logged only for its stack trace, which shows which caller
			// reached getInstance before init.
			logger.warn(WARNING_MSG, new Exception());
		}
		return ctxt;
	}

	/**
	 * Returns null instead of creating a context when init has not run on this thread.
	 */
	public static DCCContext getInstanceIfInitialized() {
		return CONTEXT.get();
	}

	/**
	 * Create a default DCCContext instance and store it in thread local area.
	 * 
	 * @return
	 */
	public static DCCContext init() {
		DCCContext ctxt = new DCCContext();
		CONTEXT.set(ctxt);
		return ctxt;
	}

	public static void clear() {
		CONTEXT.remove();
	}

	public void setApiJWToken(JWToken jwToken) {
		this.apiJWToken = jwToken;
	}

	public void setAppJWToken(JWToken jwToken) {
		this.appJWToken = jwToken;
	}

	public JWToken getAppJWToken() {
		return appJWToken;
	}

	public JWToken getApiJWToken() {
		return apiJWToken;
	}

	public boolean isApiTokenValid() {
		return apiTokenValid;
	}
	
	public String getFailureReason() {
		return failureReason;
	}

	public void setApiTokenValid(boolean apiTokenValid) {
		this.apiTokenValid = apiTokenValid;
	}
	
	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

}
