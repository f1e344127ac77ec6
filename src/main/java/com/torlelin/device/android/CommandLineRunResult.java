/*
 * Mutable holder pairing a started process with its pending output text.
 */
package com.torlelin.device.android;

import java.util.concurrent.Future;

public class CommandLineRunResult {
	public Process process=null;
	public Future<String> output=null;
}
