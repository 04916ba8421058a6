package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.token.JWToken;
import com.miravex.cts.common.dcc.token.TokenVerification;
import com.miravex.cts.common.dcc.token.ValidationVO;

/**
 * This is a service layer interface to perform token generation
 */
public interface JsonWebTokenService {
	
	/**
	 * Interface fields are implicitly public static final, so implementations share these values.
	 */
	String DECODE_TOKEN_FAILED = "Decode token failed";
	/**
	 * Claim names are matched by exact spelling, so renaming one changes which claim is read or
	 * written.
	 */
	String ONE_ACCOUNT_ID = "oneAccountId";
	/**
	 * Separates the header, payload and signature parts of a JWT. It is a plain string, not a
	 * pattern.
	 */
	String JWT_SEPERATOR = ".";
	String SUBSYSTEM_ID = "subsystemId";

    /**
     * Generate signed, encoded tokens.
     *
     * @param tokenVerification the token verification data.
     * @return the signed, encoded token.
     * @throws Exception any exceptions.
     */
    String generateSignedEncodedToken(TokenVerification tokenVerification) throws Exception;

    /**
     * Generate refresh token from an access token.
     *
     * @param accessToken the access token.
     * @return the generated refresh token.
     */
    String generateRefreshToken(String accessToken);

    /**
     * Decode token.
     *
     * @param token the token.
     * @return the decoded token.
     */
    JWToken decodeToken(String token);

    /**
     * Sign token.
     *
     * @param tokenBytes the token in bytes.
     * @param keyName    the key name.
     * @return the signed token in bytes.
     * @throws Exception exceptions.
     */
    byte[] signToken(byte[] tokenBytes, String keyName) throws Exception;

    /**
     * Check is token is valid or not.
     *
     * @param token the token.
     * @return true if valid and false if not.
     */
    boolean isValidToken(JWToken token);

    /**
     * Validate only token claims.
     *
     * @param tokenValidationVO the required values for validation.
     * @param token             the token that should be validated.
     * @return true if valid and false if invalid.
     */
    boolean validateWithClaims(ValidationVO tokenValidationVO, JWToken token);

    /**
     * Check is token is valid or not and also validate token against policy.
     *
     * @param keyName the name of the key whose policies the token must match.
     * @return true if valid and false if not.
     * @throws DccException if the validation fails with an error.
     */
    boolean isValidTokenAndPolicy(String keyName) throws DccException;
}
