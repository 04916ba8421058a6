/*
 * Tests issuing, decoding and checking RSA-signed tokens under jwt_1. The class shares one context
 * and one access token, made in start for oid 42 and cid C1 with policy types CUSTOMER and UNUSED.
 * DCCContext is re-initialised before each test because the service writes the failure reason and
 * the current API token there. Tests cover claims and policies in an issued token, tampering and
 * expiry, refresh tokens, claim matching, policy checks against key aliases, and validation of a
 * request's grant token.
 */
package com.miravex.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miravex.cts.common.dcc.InternalJWTokenManager;
import com.miravex.cts.common.dcc.exception.DccException;
import com.miravex.cts.common.dcc.service.JsonWebTokenService;
import com.miravex.cts.common.dcc.token.JWToken;
import com.miravex.cts.common.dcc.token.TokenVerification;
import com.miravex.cts.common.dcc.token.ValidationVO;
import com.miravex.cts.util.DCCContext;
import com.miravex.cts.util.JsonWebTokenValidator;
import com.miravex.cts.wsapi.restful.common.RestRequestDataSecurityHeader;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TokenTest {

	@TempDir
	static Path dir;

	private static TestSettings settings;
	private static AnnotationConfigApplicationContext context;
	private static JsonWebTokenService tokenService;
	private static JsonWebTokenValidator validator;
	private static String accessToken;

	@BeforeAll
	static void start() throws Exception {
		settings = TestKeyStore.settings(TestKeyStore.create(dir));
		// CUSTOMER maps to payment and mobility, the policies of pay_1 and pay_2; UNUSED maps to
		// nothing.
		settings.policyMapping.put("CUSTOMER", "payment, mobility");
		settings.policyMapping.put("UNUSED", "");
		context = TestKeyStore.context(settings);
		tokenService = context.getBean(JsonWebTokenService.class);
		validator = context.getBean(JsonWebTokenValidator.class);
		// The trailing space in "CUSTOMER " is trimmed and UNUSED adds nothing, so pol holds
		// exactly payment and mobility.
		accessToken = tokenService.generateSignedEncodedToken(new TokenVerification("EMAIL", 42L, "C1", List.of("CUSTOMER ", "UNUSED")));
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@BeforeEach
	void freshContext() {
		DCCContext.init();
	}

	private static RestRequestDataSecurityHeader grant(String token) {
		RestRequestDataSecurityHeader header = new RestRequestDataSecurityHeader();
		header.setGrantToken(token);
		return header;
	}

	@Test
	void issuesASignedAccessTokenCarryingItsClaimsAndPolicies() {
		JWToken token = tokenService.decodeToken(accessToken);

		// typ is ACCESS for tokens from generateSignedEncodedToken, and kid is the versioned
		// signing alias.
		assertEquals("ACCESS", token.getHeader().getTyp());
		assertEquals("jwt_1", token.getHeader().getKid());
		assertEquals(42L, token.getPayload().getOid());
		assertEquals("C1", token.getPayload().getCid());
		assertEquals(new TreeSet<>(List.of("payment", "mobility")), new TreeSet<>(Arrays.asList(token.getPayload().getPol())));
		assertTrue(tokenService.isValidToken(token));
		// Issuing with neither oid nor cid is refused.
		assertThrows(DccException.class, () -> tokenService.generateSignedEncodedToken(new TokenVerification("EMAIL", (Long) null, null, List.of())));
	}

	@Test
	void tamperedAndExpiredTokensFailWithTheirReason() throws Exception {
		String other = tokenService.generateSignedEncodedToken(new TokenVerification("EMAIL", 7L, "C2", null));
		String[] parts = accessToken.split("\\.");
		// The access token's header and signature around another token's payload: the signature no
		// longer matches.
		String tampered = parts[0] + "." + other.split("\\.")[1] + "." + parts[2];

		assertFalse(tokenService.isValidToken(tokenService.decodeToken(tampered)));
		assertEquals("token invalid", DCCContext.getInstance().getFailureReason());

		// A negative expiry yields a token that is expired when issued. finally restores 30
		// minutes for the tests that follow.
		settings.jwtExpiryInMins = -1;
		String expired;
		try {
			expired = tokenService.generateSignedEncodedToken(new TokenVerification("EMAIL", 42L, "C1", null));
		} finally {
			settings.jwtExpiryInMins = 30;
		}
		assertFalse(tokenService.isValidToken(tokenService.decodeToken(expired)));
		assertEquals("token expired", DCCContext.getInstance().getFailureReason());

		// A fresh context clears the reason recorded just above.
		DCCContext.init();
		// Without dots the string cannot be split into parts, so decodeToken returns null and
		// records "token invalid" instead of throwing.
		assertNull(tokenService.decodeToken("no-dots"));
		assertEquals("token invalid", DCCContext.getInstance().getFailureReason());
	}

	@Test
	void refreshTokenKeepsTheClaimsWithTypeRefresh() throws Exception {
		// A refresh token is derived from an access token string and keeps its claims.
		String refreshToken = tokenService.generateRefreshToken(accessToken);

		JWToken refresh = validator.validateRefreshToken(refreshToken);

		assertEquals("REFRESH", refresh.getHeader().getTyp());
		assertEquals("C1", refresh.getPayload().getCid());
		// The access token has typ ACCESS, so validateRefreshToken rejects it.
		DccException refused = assertThrows(DccException.class, () -> validator.validateRefreshToken(accessToken));
		assertTrue(refused.getMessage().contains("Expecting REFRESH"));
	}

	@Test
	void validatesClaims() {
		JWToken token = tokenService.decodeToken(accessToken);

		// A Long is matched against oid, and a single String against cid ignoring case, so c1
		// matches C1. A subsystem and account pair fails when no extra claim is given.
		assertTrue(tokenService.validateWithClaims(new ValidationVO(42L), token));
		assertFalse(tokenService.validateWithClaims(new ValidationVO(43L), token));
		assertTrue(tokenService.validateWithClaims(new ValidationVO("c1"), token));
		assertFalse(tokenService.validateWithClaims(new ValidationVO("S1", "A1"), token));
	}

	@Test
	void checksTokenPoliciesAgainstTheKeys() throws Exception {
		// The internal app token passes the check for mac_1.
		InternalJWTokenManager.setInternalAppJWTokenInDccContext();
		assertTrue(tokenService.isValidTokenAndPolicy("mac_1"));

		// A decoded token is not yet marked valid, so the check fails until apiTokenValid is set,
		// as validate does on success.
		DCCContext api = DCCContext.init();
		api.setApiJWToken(tokenService.decodeToken(accessToken));
		assertFalse(tokenService.isValidTokenAndPolicy("pay_2"));
		assertEquals("token invalid", api.getFailureReason());
		api.setApiTokenValid(true);
		assertTrue(tokenService.isValidTokenAndPolicy("pay_2"));
		// mac_1's digest policy is not in pol. jwt_1 has no policies, yet it still fails for a
		// token that carries pol.
		assertFalse(tokenService.isValidTokenAndPolicy("mac_1"));
		assertEquals("policy mismatch", api.getFailureReason());
		assertFalse(tokenService.isValidTokenAndPolicy("jwt_1"));
		// a token issued without policy types carries no pol claim
		api.setApiJWToken(tokenService.decodeToken(tokenService.generateSignedEncodedToken(new TokenVerification("EMAIL", 7L, "C2", null))));
		// Without pol, only a key that has no policies passes.
		assertTrue(tokenService.isValidTokenAndPolicy("jwt_1"));
		assertFalse(tokenService.isValidTokenAndPolicy("pay_2"));

		// With no context token the reason is "token required".
		DCCContext.clear();
		assertFalse(tokenService.isValidTokenAndPolicy("pay_2"));
		assertEquals("token required", DCCContext.getInstance().getFailureReason());
	}

	@Test
	void validatesARequestsGrantToken() {
		// A successful validate stores the decoded token in DCCContext and marks it valid.
		assertTrue(validator.validate(grant(accessToken), new ValidationVO("C1")));
		assertEquals("C1", DCCContext.getInstance().getApiJWToken().getPayload().getCid());
		assertTrue(DCCContext.getInstance().isApiTokenValid());

		assertFalse(validator.validate(grant(null), new ValidationVO("C1")));
		assertEquals("token required", DCCContext.getInstance().getFailureReason());

		ValidationVO managed = new ValidationVO("C9");
		// cid C9 differs from the token's C1, so validation fails with "claims mismatch".
		assertFalse(validator.validate(grant(accessToken), managed));
		assertEquals("claims mismatch", DCCContext.getInstance().getFailureReason());
		// The extra claim managedaccount:cid:C9 set to true admits a token issued for another
		// customer.
		managed.setAdditionalTokenClaims(Map.of("managedaccount:cid:C9", "true"));
		assertTrue(validator.validate(grant(accessToken), managed));

		ValidationVO subsystem = new ValidationVO("S1", "A1");
		// A subsystem and account pair needs the claim subsystemaccount:S1:A1.
		subsystem.setAdditionalTokenClaims(Map.of("subsystemaccount:S1:A1", "true"));
		assertTrue(validator.validate(grant(accessToken), subsystem));
	}
}
