package com.torlelin.stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * Shared by the network stand-ins: accepts connections on 127.0.0.1 and joins two sockets both ways.
 */
public class Relay {

	/** A server socket on 127.0.0.1 (port 0: any free port) whose connections go to handler, each in a thread. */
	public static ServerSocket serve(ServerSocket server, Consumer<Socket> handler) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> handler.accept(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	public static ServerSocket loopback(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Copies a to b and b to a until either ends, then closes both. */
	public static void join(Socket a, Socket b) throws IOException {
		Thread back = new Thread(() -> copy(b, a));
		back.setDaemon(true);
		back.start();
		copy(a, b);
	}

	private static void copy(Socket from, Socket to) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed
		} finally {
			close(from);
			close(to);
		}
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/** Reads one line ending in CRLF (without it), or null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				return sb.toString().replaceAll("\r$", "");
			}
			sb.append((char) c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
