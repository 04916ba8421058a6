/*
 * Checks the grant token on an incoming REST request, together with the claims the request needs,
 * and also checks refresh tokens. validate starts a fresh DCCContext for the thread and stores
 * either the accepted token or a failure reason there. When DCC initialisation is off, it accepts
 * every request without touching the context. Claims are matched first by JsonWebTokenService and
 * then against additional claims in the ValidationVO, which are keyed by colon-joined strings.
 */
package com.miravex.cts.util;

import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.service.CryptoFailureReason;
import com.miravex.cts.common.dcc.service.JsonWebTokenService;
import com.miravex.cts.common.dcc.token.JWToken;
import com.miravex.cts.common.dcc.token.ValidationVO;
import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.wsapi.restful.common.RestRequestDataSecurityHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsonWebTokenValidator {

	private static final Logger logger = LogManager.getLogger(JsonWebTokenValidator.class);
	private static final String TOKEN_TYPE_REFRESH = "REFRESH";
	private static final String KEY_SEPERATOR = ":";
	private static final String SUBSYSTEM_ACCOUNT_KEY = "subsystemaccount";
	private static final String MANAGED_ACCOUNT_KEY = "managedaccount";
	private static final String CUSTOMER_ID_KEY = "cid";

	@Autowired
	private ICryptoSettings cryptoSettings;

	@Autowired
	private JsonWebTokenService jsonWebTokenService;

	public boolean validate(RestRequestDataSecurityHeader dataSecurityHeader, ValidationVO validationVO) {
		if (cryptoSettings.isInitialiseDcc()) {
			// init replaces any context already on this thread, so state from an earlier request
			// is not read during this validation.
			DCCContext dccContext = DCCContext.init();
			if (dataSecurityHeader != null && !StringUtil.isEmpty(dataSecurityHeader.getGrantToken())) {

				JWToken decodedToken = jsonWebTokenService.decodeToken(dataSecurityHeader.getGrantToken());

				if (jsonWebTokenService.isValidToken(decodedToken)) {

					// A request that names no customer id, no one-account id (null or 0), no
					// subsystem id and no subsystem account id needs no claim match and passes on
					// token validity alone.
					if ((StringUtil.isEmpty(validationVO.getCustomerId()) && (validationVO.getOneAccountId() == null
							|| validationVO.getOneAccountId() == 0) && StringUtil.isEmpty(validationVO.getSubsystemId())
							&& StringUtil.isEmpty(validationVO.getSubsystemAccountId()))
							|| jsonWebTokenService.validateWithClaims(validationVO, decodedToken)
							|| validateWithCacheClaims(validationVO)) {
						dccContext.setApiJWToken(decodedToken);
						dccContext.setApiTokenValid(true);
						return true;
					} else {
						// getInstance returns the dccContext created above, because init has
						// already run on this thread.
						DCCContext.getInstance().setFailureReason(CryptoFailureReason.CLAIMS_MISMATCH.getErrorMessage());
					}

				}
			} else {
				logger.error("Error while validating token:No token provided");
				dccContext.setFailureReason(CryptoFailureReason.TOKEN_REQUIRED.getErrorMessage());
			}

			// An invalid token also reaches this point, and this method sets no failure reason for
			// it.
			return false;
		}
		return true;
	}

	private boolean validateWithCacheClaims(ValidationVO validationVO) {

		if (validationVO.getAdditionalTokenClaims() != null && !validationVO.getAdditionalTokenClaims().isEmpty()) {

			if (validationVO.getSubsystemId() != null && validationVO.getSubsystemAccountId() != null) {
				// Example: subsystem S1 with account 42 gives the key subsystemaccount:S1:42,
				// which is also tried as managedaccount:subsystemaccount:S1:42.
				String key = SUBSYSTEM_ACCOUNT_KEY + KEY_SEPERATOR + validationVO.getSubsystemId() + KEY_SEPERATOR
						+ validationVO.getSubsystemAccountId();

				if (validationVO.getAdditionalTokenClaims().get(key) != null
						|| validationVO.getAdditionalTokenClaims().get(MANAGED_ACCOUNT_KEY + KEY_SEPERATOR + key) != null) {
					return true;
				}
			}

			// Example: customer id C7 is looked up as managedaccount:cid:C7.
			if (validationVO.getCustomerId() != null && (validationVO.getAdditionalTokenClaims()
					.get(MANAGED_ACCOUNT_KEY + KEY_SEPERATOR + CUSTOMER_ID_KEY + KEY_SEPERATOR + validationVO.getCustomerId()) != null)) {
				return true;
			}

			// Example: one-account id 5 is looked up as managedaccount:5. Ids of 0 or below are
			// skipped.
			if (validationVO.getOneAccountId() != null && validationVO.getOneAccountId() > 0) {
				if (validationVO.getAdditionalTokenClaims()
						.get(MANAGED_ACCOUNT_KEY + KEY_SEPERATOR + validationVO.getOneAccountId()) != null) {
					return true;
				}
			}
		}
		return false;
	}

	public JWToken validateRefreshToken(String refreshToken) throws DccException {
		JWToken decodedToken = jsonWebTokenService.decodeToken(refreshToken);
		if (decodedToken == null) {
			throw new DccException("Error while decoding token");
		}

		if (jsonWebTokenService.isValidToken(decodedToken)) {

			// A token that validates but whose header type is not exactly REFRESH is rejected.
			if (!TOKEN_TYPE_REFRESH.equals(decodedToken.getHeader().getTyp())) {
				throw new DccException("Invalid token type - Expecting REFRESH token - Provided token type : "
						+ decodedToken.getHeader().getTyp());
			}
		} else {
			throw new DccException("Invalid refresh token");
		}
		return decodedToken;
	}
}
