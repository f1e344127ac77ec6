package com.torlelin.stubs.cloud;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Stands in for a service on a device port (behind the agent's forwarder or a proxy): sends back every byte it gets.
 * Start: java -cp target/test-classes com.torlelin.stubs.cloud.EchoService [port]
 */
public class EchoService implements Closeable {
	private final ServerSocket server;

	public EchoService(int port) throws IOException {
		server = Relay.serve(Relay.loopback(port), s -> {
			try {
				s.getInputStream().transferTo(s.getOutputStream());
			} catch (IOException e) {
				// peer gone
			} finally {
				Relay.close(s);
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new EchoService(args.length > 0 ? Integer.parseInt(args[0]) : 0).getPort());
		Thread.currentThread().join();
	}
}
