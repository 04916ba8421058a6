package com.miravex.cts.common.dcc.proxy;

import com.miravex.cts.common.dcc.vo.FaultResponseVO;
import com.miravex.cts.common.dcc.vo.ResponseVO;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.message.BasicHeader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Proxy class for web service access. Houses communication logic.
 *
 */
public abstract class RestApiProxy {
	protected static final Logger logger = LogManager.getLogger(RestApiProxy.class);

	private static final String AUTHENTICATION_SCHEME_BASIC = "Basic";
	private static final String CUB_HEADER = "x-cub-hdr";
	private static final String RESPONSE_HEADER_SUCCESS_VALUE = "\"result\":\"Successful\"";

	
	/**
	 * @return the userName
	 */
	public abstract String getUserName();

	/**
	 * @return the password
	 */
	public abstract String getPassword();

	/**
	 * @return the hostDeviceId
	 */
	public abstract String getHostDeviceId();

	/**
	 * @return the connectionTimeOut
	 */
	public abstract int getConnectionTimeOut();

	/**
	 * @return the socketTimeout
	 */
	public abstract int getSocketTimeout();


	/**
	 * Calls the given URL with a GET request and maps the response body.
	 *
	 * @param url the URL to call.
	 * @param claz the class the body of a successful response is mapped to.
	 * @return the mapped response, or a fault response if the call was not successful.
	 */
	public ResponseVO callApi(String url, Class<?> claz) throws Exception {

		// Sends a GET with the Authorization and x-cub-hdr headers; both timeouts come from the
		// subclass and are in milliseconds.
		HttpResponse resp = Request.Get(url).setHeaders(createHeaders()).connectTimeout(getConnectionTimeOut())
				.socketTimeout(getSocketTimeout()).execute().returnResponse();

		Header responseCubicHeader = resp.getFirstHeader(CUB_HEADER);
		ObjectMapper mapper = new ObjectMapper();

		// Success needs status 200 and a response x-cub-hdr whose text contains
		// "result":"Successful" exactly as written. The match is literal, so a header reading
		// "result": "Successful", with a space, counts as a fault.
		if ((resp != null) && (resp.getStatusLine().getStatusCode() == 200) && (responseCubicHeader != null)
				&& (responseCubicHeader.getValue() != null)
				&& (responseCubicHeader.getValue().contains(RESPONSE_HEADER_SUCCESS_VALUE))) {
			return ((ResponseVO) mapper.readValue(resp.getEntity().getContent(), claz));
		} else if ((resp != null) && (responseCubicHeader != null) && (responseCubicHeader.getValue() != null)) {
			return mapper.readValue(resp.getEntity().getContent(), FaultResponseVO.class);
		} else {
			// A response without the header carries no result to map, so it ends in an exception
			// naming the URL.
			logger.error(" callApi() - Error calling API...");
			throw new Exception("No response for URL : " + url);
		}

	}


	/**
	 * Create the authorization and cubic http headers.
	 *
	 * @return the request headers.
	 */
	private Header[] createHeaders() {
		Header[] headers = new Header[2];
		headers[0] = new BasicHeader("Authorization", generateAuthorizationHeader());
		headers[1] = new BasicHeader(CUB_HEADER, generateCubicHeader());

		return headers;
	}

	/**
	 * Generate basic authentication header.
	 *
	 * @return basic authentication.
	 */
	private String generateAuthorizationHeader() {

		// Null credentials become empty strings, so a header is always produced. User "a" with no
		// password encodes "a:" as "YTo=".
		String userName = (getUserName() != null) ? getUserName() : "";
		String password = (getPassword() != null) ? getPassword() : "";

		// The bytes use the platform default charset, so non-ASCII credentials depend on it.
		String credentials = new String(new Base64().encode(String.format("%s:%s", userName, password).getBytes()));

		String authorizationHeader = new StringBuilder(128).append(AUTHENTICATION_SCHEME_BASIC).append(' ').append(credentials).toString();

		logger.info(" generateAuthorizationHeader() - Authorization header generated");

		return authorizationHeader;
	}

	/**
	 * Generate cubic api header.
	 * @return the header value holding a random uid and the host device id.
	 */
	private String generateCubicHeader() {
		// A new uid is made for every request. A null device id is written as the text null.
		return "{\"uid\":\"" + UUID.randomUUID().toString() + "\",\"device\":\"" + getHostDeviceId() + "\"}";
	}

}
