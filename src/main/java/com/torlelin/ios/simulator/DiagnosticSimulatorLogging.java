/*
 * Captures the booted simulator's log stream into a new file under the user's home directory by
 * running `xcrun simctl spawn booted log stream` as a child process whose stdout is redirected to
 * that file. Only one such process is tracked at a time, in a static AtomicReference, so
 * startLogging and stopLogging work as a pair; starting again first kills the previous stream.
 * resolveDiagnosticsPath builds paths inside the same diagnostics directory, and checkPortInUse
 * uses lsof to report whether anything is using three fixed ports.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.MacCommands;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class DiagnosticSimulatorLogging {
	private static final Logger log = Logger.getLogger(DiagnosticSimulatorLogging.class);
	
	
	/**
	 * Holds the single active log stream process for all callers; null means no logging is
	 * running.
	 */
	private static final AtomicReference<Process> runningLogProcess = new AtomicReference<>();

	private static final Path diagnosticsDir =
		Paths.get(System.getProperty("user.home"), "simulator_diagnostics");

	public static void startLogging() {
		try {
			if (null != runningLogProcess.get()) {
				log.error("Previous simulator logger process is still running!");
				// Kills the earlier stream before a new one is stored; otherwise set below would
				// overwrite the only reference and the old process would keep writing.
				stopLogging();
			}
			final String sessionId = UUID.randomUUID().toString();
			// A random UUID per session gives each run its own file, e.g.
			// ~/simulator_diagnostics/simulator_logs/<uuid>.log.
			final File file = new File(diagnosticsDir.toFile(), "simulator_logs/" + sessionId + ".log");
			file.getParentFile().mkdirs();
			file.createNewFile();
			log.debug("Start logging booted simulator - output: " + file.getAbsolutePath());
			final Process process = new ProcessBuilder("xcrun", "simctl", "spawn", "booted", "log", "stream")
				.redirectOutput(file)
				.start();
			runningLogProcess.set(process);
		} catch (IOException e) {
			// On failure the exception is only printed and no process is stored, so a later
			// stopLogging has nothing to kill.
			e.printStackTrace();
		}
	}
	
	public static void stopLogging() {
		log.debug("stopLogging was called");
		// getAndSet(null) takes and clears the reference in one step, so two concurrent calls
		// cannot both destroy the same process; with nothing running the call does nothing.
		Optional.ofNullable(runningLogProcess.getAndSet(null)).ifPresent(process -> {
			System.out.println("Destroy logger process");
			process.destroyForcibly();
		});
	}
	
	public static String resolveDiagnosticsPath(String fileName) {
		return Paths.get(diagnosticsDir.toString(), fileName).toString(); 
	}
	
	public static void main(String[] args) {
		try {
			File file = Paths.get(System.getProperty("user.home"), "trial/my.log").toFile();
			file.getParentFile().mkdirs();
			file.createNewFile();
			System.out.println("Output: " + file.getAbsolutePath());
			final Process process = new ProcessBuilder("echo", "fff").redirectOutput(file).start();
			Thread.sleep(1000);
			process.destroyForcibly();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void checkPortInUse() {
		try {
			// Any output from lsof means some process has a socket on one of the listed ports; the
			// result is only printed, not returned.
			if (!Strings.isNullOrEmpty(MacCommands.runMacCommand("lsof -i:6580,6670,6671")))
				System.out.println("port in use!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
