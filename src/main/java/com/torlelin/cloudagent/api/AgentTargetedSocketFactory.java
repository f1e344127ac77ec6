/*
 * Builds sockets that divert connections aimed at one configured remote host. A diverted socket is
 * connected to that host's fixed remotePort instead of the requested port. It is then passed, with
 * the requested port and the udid when one is set, to AgentConnections.configureForwarderSocket.
 * Connections to any other destination get ordinary sockets. The choice of plain or TLS delegate
 * for diverted sockets is fixed at construction. String overloads decide by host name, and
 * InetAddress overloads by comparing with the address resolved once in the constructor.
 */
package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class AgentTargetedSocketFactory extends SocketFactory {

	public static final Logger _log = Logger.getLogger(AgentTargetedSocketFactory.class);

	private final String remoteHost;
	private final int remotePort;
	private final InetAddress address;
	/**
	 * Connect timeout for diverted sockets, in milliseconds, so 60 seconds.
	 */
	private final int defaultConnectionTimeout = 60_000;
	private final SocketFactory delegate;
	private final String udid;

	public AgentTargetedSocketFactory(String remoteHost, int remotePort, boolean secured) {
		// The empty udid makes configureForwarderSocket take the branch without a udid.
		this(remoteHost, remotePort, secured, "");
	}

	public AgentTargetedSocketFactory(String remoteHost, int remotePort, boolean secured, String udid) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		if (secured) {
			this.delegate = GlobalTrustConf.instance().getSslSocketFactory();
		} else {
			this.delegate = SocketFactory.getDefault();
		}
		try {
			// Resolved eagerly, so an unknown host fails construction with IllegalStateException
			// rather than failing on each socket request.
			this.address = InetAddress.getByName(remoteHost);
		} catch (UnknownHostException e) {
			throw new IllegalStateException("remote host " + remoteHost + " unknown", e);
		}
		this.udid = udid;
	}

	private boolean shouldForward(String hostName) {
		// quick test of the entries
		if (hostName.equalsIgnoreCase(remoteHost)) {
			return true;
		}
		// Can be a multi homed host, we want to ensure that
		// all "host-name" that resolve directly to the address or us should be
		// forwarded.
		try {
			// A name mismatch is not final: each address that hostName resolves to is
			// reverse-named through getHostName. So a numeric address whose host name equals
			// remoteHost is still diverted, while an unresolvable name is logged and not diverted.
			for (InetAddress addr : InetAddress.getAllByName(hostName)) {
				if (addr.getHostName().equalsIgnoreCase(remoteHost)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			_log.warn("cannot get addr from hostName", e);
		}
		return false;
	}

	private boolean shouldForward(InetAddress addr) {
		// Only the single address that getByName returned matches; other addresses of a
		// multi-homed remoteHost fall through to a plain socket.
		return addr.equals(this.address);
	}

	@Override
	public Socket createSocket() throws IOException {
		return this.delegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if (shouldForward(host)) {
			final Socket socket = delegate.createSocket();
			// Connects to remotePort, not port; the requested port travels only as the forwarding
			// target.
			socket.connect(new InetSocketAddress(host, this.remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return this.delegate.createSocket(host, port);
	}

	private Socket configureSocket(int port, final Socket socket) throws IOException {
		try {
			return configureForwarderSocket(port, socket);
		} catch (IOException e) {
			try {
				// Closing on failure keeps the already connected socket from leaking, and a close
				// error is swallowed so the caller sees the original IOException.
				socket.close();
			} catch (Exception e1) {
				// ignore.
			}
			throw e;
		}
	}

	private Socket configureForwarderSocket(int targetPort, Socket socket) throws IOException {
		if(null != udid && !udid.isEmpty()) {
			return AgentConnections.configureForwarderSocket(socket,targetPort,udid);
		}
		else {
			return AgentConnections.configureForwarderSocket(socket, targetPort);
		}
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		if (shouldForward(host)) {
			final Socket socket = delegate.createSocket();
			// Binding has to come before connect, because a connected socket can no longer be
			// bound.
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, this.remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return SocketFactory.getDefault().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress remoteAddress, int port) throws IOException {
		if (shouldForward(remoteAddress)) {
			final Socket socket = delegate.createSocket();
			socket.connect(new InetSocketAddress(remoteAddress, this.remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return SocketFactory.getDefault().createSocket(remoteAddress, port);
	}

	@Override
	public Socket createSocket(InetAddress remoteAddress, int port, InetAddress localAddress, int localPort)
			throws IOException {
		if (shouldForward(remoteAddress)) {
			final Socket socket = delegate.createSocket();
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(remoteAddress, this.remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return SocketFactory.getDefault().createSocket(remoteAddress, port, localAddress, localPort);
	}
}
