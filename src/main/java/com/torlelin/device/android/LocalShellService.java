/*
 * Runs adb against one device by its serial, using the adb executable at the given path. Every
 * command goes through executeWithTimeout.
 */
package com.torlelin.device.android;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs adb on one device from this machine.
 */
public class LocalShellService implements ShellService, AdbCommandRunner {
	private final String serial;
	private final String adbPath;

	public LocalShellService(String serial, String adbPath) {
		this.serial = serial;
		this.adbPath = adbPath;
	}

	@Override
	public String executeWithTimeout(long timeout, String... args) {
		return AndroidDeviceUtils.runAdbOnDevice(adbPath, serial, timeout, args);
	}

	@Override
	public String execute(String... args) {
		// Uses the install timeout whenever no timeout is given.
		return executeWithTimeout(AndroidDeviceUtils.DEFAULT_INSTALL_TIMEOUT, args);
	}

	@Override
	public String adbShell(long timeout, IADBCommand adbCommand, String... options) {
		// Runs the arguments the command builds from the options as they are.
		return executeWithTimeout(timeout, adbCommand.generateCommand(options));
	}

	/**
	 * Runs "adb -s serial shell args..." and returns its output.
	 */
	public String adbShell(String... args) throws IOException {
		// Prepends "shell" to the arguments, and throws an IOException when adb gives no output.
		String rv = executeWithTimeout(defaultTimeout, ArrayUtils.insert(0, args, "shell"));
		if (rv == null) {
			throw new IOException("adb shell " + String.join(" ", args) + " failed on " + serial);
		}
		return rv;
	}
}
