package com.miravex.cts.common.dcc;

import com.miravex.cts.common.dcc.token.JWToken;
import com.miravex.cts.common.dcc.token.Payload;
import com.miravex.cts.util.DCCContext;

import java.util.List;

/**
 * This class handles the internal JWToken managing functionality.
 */
public final class InternalJWTokenManager {

	private static JWToken appJWToken;

	/**
 	 *This method will generate and assign the app JWToken object
 	 * 
 	 * @param policies
 	 *            The policies to be assigned to the payload of the app JWToken.
	 */
    protected static void createInternalAppJWToken(List<String> policies) {
    	// Replaced on every initialise, so the token's policies follow the latest key load.
    	// policies must not be null.
    	appJWToken = new JWToken();
    	appJWToken.setPayload(new Payload());
    	appJWToken.getPayload().setPol(policies.toArray(new String[policies.size()]));
    }
    
	/**
 	 *This method will set the app JWToken object on the DCC context.
	 */
    public static void setInternalAppJWTokenInDccContext() {
    	// Before the first initialise there is no token, and the context is left unchanged.
    	if(appJWToken != null) {
    		DCCContext.getInstance().setAppJWToken(appJWToken);
    	}    	
	}

}
