package com.torlelin.device.android;

/**
 * Runs adb commands on one device and returns their output (null when adb could not be run to its end).
 */
public interface AdbCommandRunner {
	String executeWithTimeout(long timeout, String... args);

	String execute(String... args);
}
