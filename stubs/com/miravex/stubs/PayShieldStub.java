/*
 * Stand-in for a Thales payShield HSM (a device), for tests only: no real cryptography. It reads
 * two-byte length framed M0 and M2 requests (header, command, fixed flags, key reference, four hex
 * digits of data length, hex data, "%" and LMK id) and answers with the header, M1 or M3, a
 * response code, four hex digits of length and the data. The data is XORed with a SHA-256 of the
 * key reference, so M2 undoes M0. Data that is not even-length hex is answered with code 15 and
 * no data.
 */
package com.miravex.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PayShieldStub implements AutoCloseable {

	private static final int KEY_REFERENCE_START = 13;

	private final ServerSocket serverSocket;

	public PayShieldStub() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] request = new byte[in.readUnsignedShort()];
				in.readFully(request);
				byte[] response = answer(new String(request, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
				out.writeShort(response.length);
				out.write(response);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private static String answer(String request) {
		String command = request.substring(4, 6);
		String reply = request.substring(0, 4) + command.charAt(0) + (char) (command.charAt(1) + 1);
		int dataEnd = request.length() - 3;
		for (int lengthStart = KEY_REFERENCE_START; lengthStart + 4 <= dataEnd; lengthStart++) {
			String length = request.substring(lengthStart, lengthStart + 4);
			if (isHex(length) && Integer.parseInt(length, 16) == dataEnd - lengthStart - 4) {
				String data = request.substring(lengthStart + 4, dataEnd);
				if (data.length() % 2 != 0 || !isHex(data)) {
					break;
				}
				String result = transform(request.substring(KEY_REFERENCE_START, lengthStart), data);
				return reply + "00" + String.format("%04X", result.length()) + result;
			}
		}
		return reply + "15";
	}

	private static boolean isHex(String text) {
		return text.chars().allMatch(c -> Character.digit(c, 16) >= 0);
	}

	private static String transform(String keyReference, String dataHex) {
		try {
			byte[] mask = MessageDigest.getInstance("SHA-256").digest(keyReference.getBytes(StandardCharsets.US_ASCII));
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < dataHex.length(); i += 2) {
				int value = Integer.parseInt(dataHex.substring(i, i + 2), 16) ^ (mask[(i / 2) % mask.length] & 0xFF);
				result.append(String.format("%02X", value));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
