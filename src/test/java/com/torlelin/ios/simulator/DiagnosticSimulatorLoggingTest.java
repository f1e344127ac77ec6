/*
 * Starts simulator log capture against a booted simulator set up in a state folder, then checks
 * that only lines logged after the start reach the capture file. user.home is moved to a temporary
 * folder for the whole class, so the diagnostics folder lands there, and it is restored
 * afterwards. A second test captures System.out to check that checkPortInUse reports port 6670 as
 * taken.
 */
package com.torlelin.ios.simulator;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the xcrun and lsof stand-ins, which the test run puts first on the PATH (stubs/macos/bin).
 */
public class DiagnosticSimulatorLoggingTest {
	/**
	 * A class rule, so a single temporary home serves every test and exists before setUp runs.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static String userHome;

	@BeforeClass
	public static void setUp() {
		// The diagnostics folder lies under user.home, read when the class loads
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@AfterClass
	public static void tearDown() {
		// Puts back the real home, so later test classes in the same JVM are not affected.
		System.setProperty("user.home", userHome);
	}

	@Test
	public void capturesTheBootedSimulatorsLog() throws Exception {
		String state = System.getenv("XCRUN_STUB_STATE");
		// The state folder comes from XCRUN_STUB_STATE, or else a folder under java.io.tmpdir, and
		// holds one subfolder per simulator.
		File sim = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "xcrun-stub-state").getPath(), "SIM-1");
		// Leftovers from an earlier run are removed first, so the state and log start fresh.
		FileUtils.deleteDirectory(sim);
		// The "Booted" state file marks SIM-1 as the simulator to log.
		FileUtils.write(new File(sim, "state"), "Booted", StandardCharsets.UTF_8);
		File systemLog = new File(sim, "system.log");
		FileUtils.write(systemLog, "before the stream\n", StandardCharsets.UTF_8);
		try {
			DiagnosticSimulatorLogging.startLogging();
			File logs = new File(DiagnosticSimulatorLogging.resolveDiagnosticsPath("simulator_logs"));
			// The logs folder sits under simulator_diagnostics in the temporary home, which shows
			// that the home set in setUp was used.
			assertEquals(new File(home.getRoot(), "simulator_diagnostics/simulator_logs"), logs);
			// The stream prints what the simulator logs after it started
			String captured = "";
			// A new line is appended every 200 ms for up to 300 rounds, about 60 seconds, until
			// the capture file has any content.
			for (int i = 0; i < 300 && captured.isEmpty(); i++) {
				FileUtils.write(systemLog, "SpringBoard line " + i + "\n", StandardCharsets.UTF_8, true);
				Thread.sleep(200);
				captured = FileUtils.readFileToString(logs.listFiles()[0], StandardCharsets.UTF_8);
			}
			assertTrue(captured.startsWith("SpringBoard line "));
			// The line written before logging started must not appear in the capture.
			assertFalse(captured.contains("before the stream"));
		} finally {
			// Stopping in finally ends the capture even when an assertion fails, and the simulator
			// folder is removed with it.
			DiagnosticSimulatorLogging.stopLogging();
			FileUtils.deleteDirectory(sim);
		}
	}

	@Test
	public void seesAPortInUse() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println straight into the buffer that is checked afterwards.
		System.setOut(new PrintStream(printed, true));
		ServerSocket socket;
		try {
			// If 6670 is already taken, the BindException is swallowed and the test relies on
			// whatever already holds the port.
			socket = new ServerSocket(6670);
		} catch (BindException alreadyInUse) {
			socket = null;
		}
		try {
			DiagnosticSimulatorLogging.checkPortInUse();
		} finally {
			// System.out is restored, and the socket closed only if this test opened it, before
			// the assertion runs.
			System.setOut(out);
			if (socket != null) {
				socket.close();
			}
		}
		assertTrue(printed.toString().contains("port in use!"));
	}
}
