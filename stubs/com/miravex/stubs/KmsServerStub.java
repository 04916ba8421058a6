/*
 * Stand-in for the KMS REST server, for tests only. It serves the key records its caller hands it
 * on GET /keys as {"keyDetails":[...]}, and on GET /last-key-activity the time they were last
 * handed. Requests must carry the configured Basic credentials: a success has an x-cub-hdr
 * response header with "result":"Successful" in it, a refusal a fault body and an x-cub-hdr
 * without it.
 */
package com.miravex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class KmsServerStub implements AutoCloseable {

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final String authorization;
	private volatile List<?> keys = Collections.emptyList();
	private volatile Long lastKeyActivityTime;

	public KmsServerStub(String userName, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/keys", exchange -> answer(exchange, Collections.singletonMap("keyDetails", keys)));
		server.createContext("/last-key-activity",
				exchange -> answer(exchange, Collections.singletonMap("lastKeyActivityTime", lastKeyActivityTime)));
		server.start();
	}

	/**
	 * Serves these records from now on; the last key activity time becomes now.
	 */
	public void setKeys(List<?> records) {
		keys = records;
		lastKeyActivityTime = System.currentTimeMillis();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void answer(HttpExchange exchange, Object body) throws IOException {
		int status = 200;
		String result = "Successful";
		if (!"GET".equals(exchange.getRequestMethod())
				|| !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			result = "Failed";
			body = Collections.singletonMap("fault", Map.of("result", result, "errorKey", "errors.authentication",
					"errorMessage", "Invalid credentials"));
		}
		byte[] bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("x-cub-hdr", "{\"result\":\"" + result + "\"}");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
