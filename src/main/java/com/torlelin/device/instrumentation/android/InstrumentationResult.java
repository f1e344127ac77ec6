package com.torlelin.device.instrumentation.android;

/**
 * A started process and its output (null when it could not be run to its end).
 */
public class InstrumentationResult {
	public Process process;
	public String result;
}
