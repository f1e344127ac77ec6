package com.torlelin.device.android;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface PortForwarder {
	/**
	 * Forwards a local port (-1 picks a free one) to remotePort on the device.
	 */
	InetSocketAddress forward(int localPort, int remotePort, String name) throws IOException;
}
