package com.torlelin.device.android;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs adb on one device from this machine.
 */
public class LocalShellService implements ShellService {
	private final String serial;
	private final String adbPath;

	public LocalShellService(String serial, String adbPath) {
		this.serial = serial;
		this.adbPath = adbPath;
	}

	@Override
	public String adbShell(long timeout, IADBCommand adbCommand, String... options) {
		return InstrumentationUtils.runCommand(new File(adbPath).getParentFile(), timeout,
				ArrayUtils.addAll(new String[] { adbPath, "-s", serial }, adbCommand.generateCommand(options))).result;
	}

	/**
	 * Runs "adb -s serial shell args..." and returns its output.
	 */
	public String adbShell(String... args) throws IOException {
		String rv = InstrumentationUtils.runCommand(new File(adbPath).getParentFile(), defaultTimeout,
				ArrayUtils.addAll(new String[] { adbPath, "-s", serial, "shell" }, args)).result;
		if (rv == null) {
			throw new IOException("adb shell " + String.join(" ", args) + " failed on " + serial);
		}
		return rv;
	}
}
