/*
 * Issues and checks signed tokens in header.payload.signature form, with signing and verifying
 * done by CryptoManager under the algorithm and key settings from ICryptoSettings. Issuing runs
 * from a TokenVerification through createJWToken, which builds the header and the payload of
 * claims, times and policies, to generateToken. generateToken encodes both parts as JSON, joins
 * them with JWT_SEPERATOR and appends the encoded signature of that joined text. decodeToken
 * splits a token back into a JWToken, and isValidToken rebuilds the signed text from it to check
 * the signature and then the expiry. The decoding and checking methods record failures as the
 * shared DCCContext failure reason and return false or null instead of throwing.
 */
package com.miravex.cts.common.dcc.service;

import com.miravex.cts.common.dcc.CryptoManager;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.token.Header;
import com.miravex.cts.common.dcc.token.JWToken;
import com.miravex.cts.common.dcc.token.Payload;
import com.miravex.cts.common.dcc.token.SubsystemAccountPayload;
import com.miravex.cts.common.dcc.token.TokenVerification;
import com.miravex.cts.common.dcc.token.ValidationVO;
import com.miravex.cts.common.dcc.util.MiscUtil;
import com.miravex.cts.common.dcc.util.StringUtil;
import com.miravex.cts.util.DCCContext;
import com.miravex.cts.util.ICryptoSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsonWebTokenServiceImpl implements JsonWebTokenService {

	private static final Logger logger = LogManager.getLogger(JsonWebTokenServiceImpl.class);
	private static final String TOKEN_TYPE_REFRESH = "REFRESH";
	private static final String TOKEN_TYPE_ACCESS = "ACCESS";

	@Autowired
	private ICryptoSettings cryptoSettings;
	@Autowired
	private CryptoManager cryptoManager;

	@Override
	public String generateSignedEncodedToken(TokenVerification tokenVerification) throws Exception {
		// When DCC is not initialised, no validation or signing happens and the caller gets null
		// instead of a token.
		if (!cryptoSettings.isInitialiseDcc()) {
			return null;
		}
		validateCreateTokenRequest(tokenVerification);
		JWToken jwToken = createJWToken(tokenVerification);
		return generateToken(jwToken);
	}

	@Override
	public String generateRefreshToken(String accessToken) {
		// The refresh token keeps every claim of the decoded access token. decodeToken returns
		// null for empty or malformed input, and for malformed input it has already set
		// TOKEN_INVALID.
		JWToken jwToken = decodeToken(accessToken);
		if (jwToken == null) {
			return null;
		}

		// Only the expiry, issue time and type change, so the refresh token carries the same
		// identity, policies and kid as the access token. The old signature is cleared because it
		// covered the old contents, and generateToken signs again with the key named in the
		// header.
		Date expiryTime = calculateExpiryTime(new Date(), cryptoSettings.getRefreshJwtExpiryInMins());
		jwToken.getPayload().setExp(expiryTime.getTime());
		jwToken.getPayload().setIat(new Date().getTime());
		jwToken.getHeader().setTyp(TOKEN_TYPE_REFRESH);
		jwToken.setSignature(null);

		try {
			return generateToken(jwToken);
		} catch (Exception e) {
			logger.error("Error while creating refresh token using access token", e);
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.UNEXPECTED_ERROR.getErrorMessage());
			return null;
		}
	}

	private void validateCreateTokenRequest(TokenVerification tokenVerification) throws DccException {
		// This throws only when all three ways of naming the subject are missing. For example, an
		// empty customer id, oneAccountId 0, subsystemId "S1" and an empty subsystem account id
		// throw, but a customer id alone passes. The exception always names subsystemId.
		if (StringUtil.isEmpty(tokenVerification.getCustomerId())
				&& (tokenVerification.getOneAccountId() == null || tokenVerification.getOneAccountId() < 1)
				&& (StringUtil.isEmpty(tokenVerification.getSubsystemId())
						|| StringUtil.isEmpty(tokenVerification.getSubsystemAccountId()))) {
			throw DccException.newValueRequiredException("subsystemId");
		}
	}

	private String generateToken(JWToken jwToken) throws Exception {
		String unsignedToken = createUnsignedToken(jwToken);
		String encodedSignature = createEncodedSignature(unsignedToken, jwToken.getHeader().getKid());
		// The result is the encoded header, the encoded payload and the encoded signature joined
		// by JWT_SEPERATOR.
		return MiscUtil.addSeperator(JWT_SEPERATOR, unsignedToken, encodedSignature);
	}

	private String createUnsignedToken(JWToken jwToken) throws DccException {
		byte[] header = MiscUtil.convertToEncodedJson(jwToken.getHeader());
		byte[] payload = MiscUtil.convertToEncodedJson(jwToken.getPayload());
		return MiscUtil.addSeperator(JWT_SEPERATOR, new String(header), new String(payload));
	}

	private String createEncodedSignature(String unsignedToken, String keyName) throws Exception {
		// The signature covers the exact bytes of the "header.payload" text. isValidToken verifies
		// by rebuilding this text from the decoded header and payload, so re-encoding them must
		// give the same JSON.
		byte[] digitalSignature = signToken(unsignedToken.getBytes(), keyName);
		return new String(MiscUtil.encode(digitalSignature));
	}

	private JWToken createJWToken(TokenVerification tokenVerification) throws Exception {
		Header header = createHeader();
		Payload payload = createPayload(tokenVerification);
		return new JWToken(header, payload);
	}

	@Override
	public byte[] signToken(byte[] token, String keyName) throws Exception {
		// The key is looked up by name, and the algorithm always comes from the settings, so
		// signing and verifying use the same configured algorithm.
		return cryptoManager.signDataWithPrivateKey(token, keyName, cryptoSettings.getJwtRsaSignatureAlgorithm());
	}

	private Payload createPayload(TokenVerification tokenVerification) throws Exception {
		Payload payload = new Payload();
		payload.setVtyp(tokenVerification.getVerificationType());
		// A missing oneAccountId is stored as 0. validateWithClaims only compares positive ids, so
		// that value never matches.
		payload.setOid(tokenVerification.getOneAccountId() == null ? 0 : tokenVerification.getOneAccountId());
		payload.setCid(tokenVerification.getCustomerId());
		// The subsystem account claim is always set, even when both of its ids are null.
		payload.setSsac(new SubsystemAccountPayload(tokenVerification.getSubsystemId(), tokenVerification.getSubsystemAccountId()));

		// Issue time, expiry and issuer are set before the policies.
		setPayloadDefaultValuesForAccessToken(payload);
		setPolicies(tokenVerification, payload);

		return payload;
	}

	private void setPayloadDefaultValuesForAccessToken(Payload payload) {
		Date currentTime = new Date();
		Date expiryTime = calculateExpiryTime(currentTime, cryptoSettings.getJwtExpiryInMins());
		payload.setExp(expiryTime.getTime());
		payload.setIat(currentTime.getTime());
		payload.setIss(cryptoSettings.getJwtIssuer());
	}

	private void setPolicies(TokenVerification tokenVerification, Payload payload) {
		if (tokenVerification.getPolicyTypes() != null) {
			// Each requested type is trimmed and looked up in the configured mapping, whose value
			// is a comma-separated list. Each listed entry is trimmed, and the set removes
			// duplicates. For example, types ["A ", "B"] with A -> "p1, p2" and B -> "p2" give
			// {p1, p2}. If policy types are null, pol stays unset.
			Set<String> policies = tokenVerification.getPolicyTypes().stream().flatMap(type -> {
				String policiesString = cryptoSettings.getJwtPolicyTypeMapping().get(type.trim());
				Stream<String> stream = Stream.empty();
				if (!StringUtil.isEmpty(policiesString)) {
					stream = Stream.of(policiesString.split(",")).map(policy -> policy.trim());
				}
				return stream;
			}).collect(Collectors.toSet());
			String[] policiesArray = new String[policies.size()];
			payload.setPol(policies.toArray(policiesArray));
		}
	}

	/**
	 * Minutes are added in the default calendar and time zone. For example, 10:55 plus 30 gives
	 * 11:25.
	 */
	private Date calculateExpiryTime(Date currentTime, int expiryInMins) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentTime);
		calendar.add(Calendar.MINUTE, expiryInMins);
		return calendar.getTime();
	}

	private Header createHeader() throws DccException {
		// The header's kid is the key name resolved from the configured key id. It is read back
		// both when signing and when verifying.
		return new Header(TOKEN_TYPE_ACCESS, cryptoManager.getKeyName(cryptoSettings.getJwtRsaKeyId()));
	}

	@Override
	public boolean isValidToken(JWToken jwToken) {
		// Checks run in order: rebuild the signed text, verify the signature, then check expiry.
		// Failures record UNEXPECTED_ERROR, TOKEN_INVALID or TOKEN_EXPIRED respectively.
		byte[] data;
		try {
			data = createUnsignedToken(jwToken).getBytes();
		} catch (Exception e) {
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.UNEXPECTED_ERROR.getErrorMessage());
			logger.error("Error while validating token", e);
			return false;
		}
		String kid = jwToken.getHeader().getKid();

		// The signature is passed in the encoded form it has in the token text.
		byte[] signature = jwToken.getSignature().getBytes();
		String signatureAlgorithm = cryptoSettings.getJwtRsaSignatureAlgorithm();
		boolean signatureIsValid = false;
		try {
			signatureIsValid = cryptoManager.verifyDataWithPublicKey(data, kid, signature, signatureAlgorithm);
		} catch (DccException e) {
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.UNEXPECTED_ERROR.getErrorMessage());
			logger.error("Error while validating token", e);
			return false;
		}
		if (!signatureIsValid) {
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.TOKEN_INVALID.getErrorMessage());
			return false;
		}
		// Expiry is checked only after the signature is valid, so a forged expired token is
		// reported as invalid, not expired.
		if (isTokenExpired(jwToken)) {
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.TOKEN_EXPIRED.getErrorMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean validateWithClaims(ValidationVO validationVO, JWToken jwToken) {
		Payload payload = jwToken.getPayload();

		// A positive oneAccountId alone decides the result, and the customer id is not consulted.
		// For example, an id of 5 against a payload oid of 7 gives false even if the customer ids
		// match. When neither value is given, the result is false.
		Long oneAccountId = validationVO.getOneAccountId();
		if (oneAccountId != null && oneAccountId > 0) {
			return oneAccountId.equals(payload.getOid());
		}

		String customerId = validationVO.getCustomerId();
		if (!StringUtil.isEmpty(customerId)) {
			return customerId.equalsIgnoreCase(payload.getCid());
		}

		return false;
	}

	private boolean isTokenExpired(JWToken jwToken) {
		// exp holds epoch milliseconds, because it is set from Date.getTime. A token counts as
		// expired only strictly after that instant.
		return new Date().after(new Date(jwToken.getPayload().getExp()));
	}

	@Override
	public JWToken decodeToken(String token) {
		if (!StringUtil.isEmpty(token)) {
			try {
				int headerStartIndex = 0;
				// The token is split at the first two separators, and everything after the second
				// becomes the signature. Without a separator, indexOf gives -1 and substring
				// throws, which the catch turns into TOKEN_INVALID and null. An empty token
				// returns null without setting a reason.
				int headerEndIndex = token.indexOf(JWT_SEPERATOR);
				int payloadStartIndex = headerEndIndex + 1;
				int payloadEndIndex = token.indexOf(JWT_SEPERATOR, headerEndIndex + 1);
				int signatureStartIndex = payloadEndIndex + 1;
				int signatureEndIndex = token.length();

				String headerEncodedJSON = token.substring(headerStartIndex, headerEndIndex);
				String payloadEncodedJSON = token.substring(payloadStartIndex, payloadEndIndex);
				String signatureToken = token.substring(signatureStartIndex, signatureEndIndex);
				Header header = MiscUtil.convertToType(MiscUtil.decode(headerEncodedJSON), Header.class);
				Payload payload = MiscUtil.convertToType(MiscUtil.decode(payloadEncodedJSON), Payload.class);

				return new JWToken(header, payload, signatureToken);
			} catch (Exception e) {
				DCCContext.getInstance().setFailureReason(CryptoFailureReason.TOKEN_INVALID.getErrorMessage());
				logger.error("Error while decoding token:" + e);
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean isValidTokenAndPolicy(String keyName) throws DccException {
		DCCContext dccContext = DCCContext.getInstanceIfInitialized();
		if (dccContext == null) {
			// With no initialised context, getInstance supplies one to carry the TOKEN_REQUIRED
			// reason.
			DCCContext.getInstance().setFailureReason(CryptoFailureReason.TOKEN_REQUIRED.getErrorMessage());
			return false;
		}

		String[] tokenPolicyArray;
		// The app token takes precedence. The API token is used only when the context also marks
		// it valid. A failure reason that is already set is kept rather than replaced with
		// TOKEN_INVALID.
		if (dccContext.getAppJWToken() != null) {
			tokenPolicyArray = dccContext.getAppJWToken().getPayload().getPol();
		} else if (dccContext.getApiJWToken() != null && dccContext.isApiTokenValid()) {
			tokenPolicyArray = dccContext.getApiJWToken().getPayload().getPol();
		} else {
			if (dccContext.getFailureReason() == null) {
				dccContext.setFailureReason(CryptoFailureReason.TOKEN_INVALID.getErrorMessage());
			}
			return false;
		}
		// A token issued without policy types has no pol claim, which counts as no policies.
		List<String> tokenPolicies = Arrays.asList(tokenPolicyArray == null ? new String[0] : tokenPolicyArray);

		// If neither the key nor the token has policies, access is allowed. If the key has none
		// but the token has some, the result is a mismatch. Otherwise one trimmed,
		// case-insensitive match is enough. For example, key ["read"] and token ["READ ", "x"]
		// give true, while a token with no policies against a key with policies ends in a
		// mismatch.
		List<String> keyIdPolicies = cryptoManager.getPolicies(keyName);
		if (noPolicyInTokenAndKey(keyIdPolicies, tokenPolicies)) {
			return true;
		}

		if (noPolicyInKey(keyIdPolicies)) {
			dccContext.setFailureReason(CryptoFailureReason.POLICY_MISMATCH.getErrorMessage());
			return false;
		}

		for (String keyIdPolicy : keyIdPolicies) {
			for (String tokenPolicy : tokenPolicies) {
				// Null entries in the key's policy list are skipped.
				if (keyIdPolicy != null && keyIdPolicy.trim().equalsIgnoreCase(tokenPolicy.trim())) {
					return true;
				}
			}
		}

		dccContext.setFailureReason(CryptoFailureReason.POLICY_MISMATCH.getErrorMessage());
		return false;
	}

	private boolean noPolicyInKey(List<String> keyIdPolicies) {
		return keyIdPolicies == null || keyIdPolicies.isEmpty();
	}

	private boolean noPolicyInTokenAndKey(List<String> keyIdPolicies, List<String> tokenPolicies) {
		return noPolicyInKey(keyIdPolicies) && noPolicyInKey(tokenPolicies);
	}

}
