package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The parts of AgentManagementClientFactory (out of the build) that the classes in the build call: the forwarder
 * headers and the proxy settings.
 */
public class AgentConnections {

	private static final int UDID_LENGTH = 36;

	public static void configureProxySettings(HttpClientBuilder clientBuilder) {
		String proxyHost = System.getProperty("http.proxyHost");
		// Falls back to 8080 when http.proxyPort is unset or not a number.
		int proxyPort = 8080;
		try {
			String property = System.getProperty("http.proxyPort");
			if (property != null) {
				proxyPort = Integer.parseInt(property);
			}
		} catch (Exception e) {

		}

		String proxyUser = System.getProperty("http.proxyUser");
		String proxyCred = System.getProperty("http.proxyPassword");

		if (proxyHost != null && !proxyHost.trim().isEmpty()) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			clientBuilder.setProxy(proxy);
			if (proxyUser != null) {
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUser.trim(), proxyCred);
				CredentialsProvider provider = new BasicCredentialsProvider();
				provider.setCredentials(new AuthScope(proxy), credentials);
				clientBuilder.setDefaultCredentialsProvider(provider);
			}
		}
	}

	/**
	 * Asks the forwarder to join connectedSocket to port forwardedPort of the device udid (36 characters): the text
	 * "FS port=N&udid=U ".
	 */
	public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort, String udid)
			throws IOException {
		if (null == udid) {
			throw new IllegalArgumentException("Failed to create a remote connection - provided UDID was null.");
		}
		if (UDID_LENGTH != udid.length()) {
			throw new IllegalArgumentException(
					"Failed to create a remote connection - provided UDID lenght is different than expected "
							+ UDID_LENGTH + ".");
		}
		String forwardingRequestString = String.format("%c%c port=%d&udid=%s ", 'F', 'S', forwardedPort, udid);
		connectedSocket.getOutputStream().write(forwardingRequestString.getBytes(StandardCharsets.UTF_8));
		return connectedSocket;
	}

	/**
	 * Asks the forwarder to join connectedSocket to port forwardedPort: 'F', 'W', then the port as a 4-byte big-endian
	 * int.
	 */
	public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.put((byte) 'F');
		buff.put((byte) 'W');
		buff.putInt(forwardedPort);
		connectedSocket.getOutputStream().write(buff.array());
		return connectedSocket;
	}
}
