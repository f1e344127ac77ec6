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
import org.apache.log4j.Logger;

/**
 * The forwarder headers and the proxy settings, which AgentManagementClientFactory calls here like the other clients.
 */
public class AgentConnections {

	private static final Logger log = Logger.getLogger(AgentConnections.class);

	/**
	 * Length a UDID must have before a forwarding request is sent.
	 */
	private static final int UDID_LENGTH = 36;

	public static void configureProxySettings(HttpClientBuilder clientBuilder) {
		String proxyHost = System.getProperty("http.proxyHost");
		// Falls back to 8080 when http.proxyPort is unset or not a number; the parse error is
		// swallowed.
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

		// Set proxy if it is needed.
		if (proxyHost != null && !proxyHost.trim().isEmpty()) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			clientBuilder.setProxy(proxy);
			// Credentials are scoped to the proxy host and port only. The password may be null.
			if (proxyUser != null) {
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUser.trim(), proxyCred);
				CredentialsProvider provider = new BasicCredentialsProvider();
				provider.setCredentials(new AuthScope(proxy), credentials);
				clientBuilder.setDefaultCredentialsProvider(provider);
			}
		}
	}

	/***
	 * Configures the provided Socket *connectedSocket* (which is typically
	 * configured to remotely connect to TCPforwarder) to forward data to a device
	 * port *forwardedPort* designated by the provided *udid*
	 * 
	 * @param connectedSocket A socket which has been connected to TCPforwarder
	 *                        beforehand.
	 * @param forwardedPort   Port to which the forwarding should occur.
	 * @param udid            Udid of the device from the remote computer.
	 * @return the same socket, after the forwarding request was sent
	 */
	public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort, String udid)
			throws IOException {
		// Both checks run before anything is written, so a rejected UDID leaves the socket
		// untouched.
		if (null == udid) {
			throw new IllegalArgumentException("Failed to create a remote connection - provided UDID was null.");
		}
		if (UDID_LENGTH != udid.length()) {
			throw new IllegalArgumentException(
					"Failed to create a remote connection - provided UDID lenght is different than expected "
							+ UDID_LENGTH + ".");
		}
		final char magic1 = 'F';
		final char magic2 = 'S'; // Forwarding socket
		// The request is text, not the binary FW header. It includes a trailing space, e.g. "FS
		// port=8100&udid=<36 chars> ".
		String forwardingRequestString = String.format("%c%c port=%d&udid=%s ", magic1, magic2, forwardedPort, udid);
		log.trace(String.format("Configure port forwarding of port %d for simulator %s will send forwarding request %s.",
				forwardedPort, udid, forwardingRequestString));
		connectedSocket.getOutputStream().write(forwardingRequestString.getBytes(StandardCharsets.UTF_8));
		return connectedSocket;
	}

	/**
	 * Asks the forwarder to join connectedSocket to port forwardedPort: 'F', 'W', then the port as a 4-byte big-endian
	 * int.
	 */
	public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort) throws IOException {
		// Byte layout matches AgentManagementClientFactory's createForwarderSocket and composeForwarderTrigger.
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.put((byte) 'F');
		buff.put((byte) 'W');
		buff.putInt(forwardedPort);
		connectedSocket.getOutputStream().write(buff.array());
		return connectedSocket;
	}
}
