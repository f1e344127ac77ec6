package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class InstrumentationUtils {
	private static Logger log = Logger.getLogger(InstrumentationUtils.class);

	/**
	 * Runs args in cwd and returns its output (stdout and stderr together). A timeout of 0 or less
	 * waits for the end. On timeout the process is killed and result stays null, as it does when
	 * the command can't be started.
	 */
	public static InstrumentationResult runCommand(File cwd, long timeout, String[] args) {
		InstrumentationResult r = new InstrumentationResult();
		File out = null;
		try {
			out = File.createTempFile("cmd", ".out");
			r.process = new ProcessBuilder(args).directory(cwd).redirectErrorStream(true).redirectOutput(out).start();
			if (timeout > 0 && !r.process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				r.process.destroyForcibly();
				log.warn("Timed out after " + timeout + " ms: " + args[0]);
			} else {
				r.process.waitFor();
				r.result = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			}
		} catch (IOException | InterruptedException e) {
			log.warn("Failed to run " + args[0], e);
		} finally {
			if (out != null) {
				out.delete();
			}
		}
		return r;
	}
}
