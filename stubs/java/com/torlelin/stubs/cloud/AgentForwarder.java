package com.torlelin.stubs.cloud;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the cloud agent's TCP forwarder. Each connection starts with a header, either binary ("FW" and the
 * port as a 4-byte big-endian int) or text ("FS port=N&udid=U "); the forwarder then joins the connection to that port
 * on 127.0.0.1. Plain, or TLS with the key of a PKCS12 key store.
 * Start: java -cp target/test-classes com.torlelin.stubs.cloud.AgentForwarder [port [keystore.p12 password]]
 */
public class AgentForwarder implements Closeable {
	private final ServerSocket server;
	/** The headers received, in order ("FW 5555", "FS port=5555&udid=..."). */
	public final List<String> headers = Collections.synchronizedList(new LinkedList<>());

	public AgentForwarder(int port, File keyStore, String password) throws Exception {
		ServerSocket ss;
		if (keyStore == null) {
			ss = Relay.loopback(port);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			ss = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		server = Relay.serve(ss, this::forward);
	}

	private void forward(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String magic = new String(in.readNBytes(2), "US-ASCII");
			int port;
			if (magic.equals("FW")) {
				port = new DataInputStream(in).readInt();
				headers.add("FW " + port);
			} else if (magic.equals("FS") && in.read() == ' ') {
				StringBuilder query = new StringBuilder();
				for (int c; (c = in.read()) != ' ' && c != -1;) {
					query.append((char) c);
				}
				headers.add("FS " + query);
				port = Integer.parseInt(query.toString().replaceAll(".*\\bport=(\\d+).*", "$1"));
			} else {
				throw new IOException("bad forwarder header " + magic);
			}
			Relay.join(s, new Socket("127.0.0.1", port));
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
		AgentForwarder f = new AgentForwarder(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 2 ? new File(args[1]) : null, args.length > 2 ? args[2] : null);
		System.out.println(f.getPort());
		Thread.currentThread().join();
	}
}
