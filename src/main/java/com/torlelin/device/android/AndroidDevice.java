/*
 * Drives one Android device through adb, using the inherited LocalShellService calls. It reads
 * system properties with getprop, checks get-state for online, and forwards local TCP ports to the
 * device.
 */
package com.torlelin.device.android;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * An Android device reached through adb.
 */
public class AndroidDevice extends LocalShellService implements PortForwarder {

	/**
	 * Volatile, so a value written on one thread is seen by readers on others.
	 */
	private volatile boolean sleeping;

	public AndroidDevice(String serial, String adbPath) {
		super(serial, adbPath);
	}

	public void setSleeping(boolean sleeping) {
		this.sleeping = sleeping;
	}

	/**
	 * The value of a system property, or null when it is unset.
	 */
	public String getProperty(String name) {
		String rv = executeShellCommand("getprop " + name, defaultTimeout);
		// Blank output is treated the same as an unset property.
		return rv == null || rv.trim().isEmpty() ? null : rv.trim();
	}

	public String executeShellCommand(String cmd, long timeout) {
		return executeWithTimeout(timeout, "shell", cmd);
	}

	public boolean isOnline() {
		// String.valueOf turns a null output into "null", so a failed adb run reads as offline.
		return "device".equals(String.valueOf(execute("get-state")).trim());
	}

	@Override
	public InetSocketAddress forward(int localPort, int remotePort, String name) throws IOException {
		// Math.max turns -1 into tcp:0, which has adb choose a free port and print it.
		String rv = execute("forward", "tcp:" + Math.max(localPort, 0), "tcp:" + remotePort);
		if (rv == null) {
			throw new IOException("Failed to forward " + name + " port " + remotePort);
		}
		// Returns the chosen port: either the requested one or the number adb printed.
		return new InetSocketAddress("127.0.0.1", localPort > 0 ? localPort : Integer.parseInt(rv.trim()));
	}
}
