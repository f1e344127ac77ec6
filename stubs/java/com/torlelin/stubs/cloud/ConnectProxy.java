package com.torlelin.stubs.cloud;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Stands in for an HTTP proxy: answers "CONNECT host:port" with 200 and joins the connection to host:port. When it has
 * a user, a request without the matching "Proxy-Authorization: Basic ..." gets 407.
 * Start: java -cp target/test-classes com.torlelin.stubs.cloud.ConnectProxy [port [user password]]
 */
public class ConnectProxy implements Closeable {
	private final ServerSocket server;
	private final String expectedAuth;
	/** The targets of the tunnels opened, in order ("127.0.0.1:5555"). */
	public final List<String> tunnels = Collections.synchronizedList(new LinkedList<>());

	public ConnectProxy(int port, String user, String password) throws IOException {
		expectedAuth = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = Relay.serve(Relay.loopback(port), this::tunnel);
	}

	private void tunnel(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String[] request = Relay.readLine(in).split(" ");
			String auth = null;
			for (String line; (line = Relay.readLine(in)) != null && !line.isEmpty();) {
				if (line.toLowerCase().startsWith("proxy-authorization:")) {
					auth = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			// Any method other than CONNECT gets 405, where an HTTP proxy would forward a request
			// such as GET; the credentials must equal the expected header text exactly, so a
			// "basic" scheme in other case, which HTTP accepts, gets 407.
			String status = !request[0].equals("CONNECT") ? "405 Method Not Allowed"
					: expectedAuth != null && !expectedAuth.equals(auth) ? "407 Proxy Authentication Required" : null;
			if (status != null) {
				s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				Relay.close(s);
				return;
			}
			int colon = request[1].lastIndexOf(':');
			Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
			tunnels.add(request[1]);
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Relay.join(s, target);
		} catch (Exception e) {
			Relay.close(s);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		ConnectProxy p = new ConnectProxy(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println(p.getPort());
		Thread.currentThread().join();
	}
}
