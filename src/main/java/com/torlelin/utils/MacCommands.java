package com.torlelin.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class MacCommands {
	/**
	 * Runs a shell line with sh and returns what it writes to stdout.
	 */
	public static String runMacCommand(String shellLine) throws IOException {
		Process p = new ProcessBuilder("sh", "-c", shellLine).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		return IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
	}
}
