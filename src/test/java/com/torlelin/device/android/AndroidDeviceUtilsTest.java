/*
 * Runs the AndroidDeviceUtils adb helpers against an adb whose device state is read from a
 * per-serial folder of JSON and log files. Each test starts from the same state. setUp deletes the
 * folder, writes device.json (properties, packages, focused activity, processes, listening ports)
 * and logcat.txt, then builds an AndroidDevice, and tearDown deletes the folder again. Commands
 * the tests issue, such as setprop or install, change that state, so later calls in the same test
 * see the change.
 */
package com.torlelin.device.android;

import static org.junit.Assert.*;

import com.torlelin.device.AppInfo;
import com.torlelin.device.DeviceLogHelper;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The adb helpers against the stand-in device (stubs/bin/adb/adb): two apps installed, com.a focused, a log.
 */
public class AndroidDeviceUtilsTest {
	/**
	 * The device serial, which also names the state subfolder.
	 */
	static final String SERIAL = "stub-device-1";
	/**
	 * Log text that logcat -d is expected to return verbatim.
	 */
	static final String LOG = "01-01 10:00:00.000 I/Tag( 12): hello\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	private AndroidDevice device;

	@Before
	public void setUp() throws IOException {
		// Set before getAdbPath is called at the end of setUp.
		System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
		String state = System.getenv("ADB_STUB_STATE");
		// The state root comes from ADB_STUB_STATE when set, otherwise from adb-stub-state under
		// the JVM temp dir; the serial names the leaf folder.
		dir = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "adb-stub-state").getPath(), SERIAL);
		// Deleting first drops anything an earlier run left behind.
		FileUtils.deleteDirectory(dir);
		// com.android.settings is flagged as system, com.a owns process 1234 and the focus, and
		// port 7812 is listed as listening.
		FileUtils.write(new File(dir, "device.json"), """
				{"props": {"ro.build.version.release": "11", "ro.build.version.sdk": "30", "sys.boot_completed": "1"},
				 "packages": {"com.a": {"versionCode": 2, "versionName": "2.0", "activities": [".Main"]},
				              "com.b": {"versionCode": 1, "versionName": "1.0", "activities": [".Home"]},
				              "com.android.settings": {"system": true}},
				 "focus": "com.a/.Main", "processes": {"1234": "com.a"}, "listen": [7812]}
				""", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "logcat.txt"), LOG, StandardCharsets.UTF_8);
		device = new AndroidDevice(SERIAL, AndroidDeviceUtils.getAdbPath());
	}

	@After
	public void tearDown() throws IOException {
		FileUtils.deleteDirectory(dir);
		// Clearing the property keeps the base directory from leaking into other tests in the same
		// JVM.
		System.clearProperty(AppEnvironment.BASE_DIR_PROPERTY);
	}

	/**
	 * Writes a JSON package description to a fresh temp file and returns its path for installApp.
	 * extra is pasted in after the version code, so it must be empty or begin with a comma.
	 */
	private String apk(String pkg, int versionCode, String extra) throws IOException {
		File f = tmp.newFile();
		FileUtils.write(f, "{\"package\": \"" + pkg + "\", \"versionCode\": " + versionCode + extra + "}", StandardCharsets.UTF_8);
		return f.getPath();
	}

	@Test
	public void listsInstalledPackagesWithOrWithoutSystemOnes() {
		// With the flag false, the system package is left out; the expected lists are in
		// alphabetical order.
		assertEquals(List.of("com.a", "com.b"), AndroidDeviceUtils.listInstalledPackages(device, false));
		assertEquals(List.of("com.a", "com.android.settings", "com.b"), AndroidDeviceUtils.listInstalledPackages(device, true));
	}

	@Test
	public void installsThenUninstallsAnApp() throws IOException {
		// A null result means the install succeeded.
		assertNull(AndroidDeviceUtils.installApp(device, apk("com.c", 1, ""), false, null));
		assertTrue(AndroidDeviceUtils.listInstalledPackages(device, false).contains("com.c"));
		// uninstallApp accepts a package/activity string and returns the command output.
		assertTrue(AndroidDeviceUtils.uninstallApp(device, "com.c/.Main", true).contains("Success"));
		assertFalse(AndroidDeviceUtils.listInstalledPackages(device, false).contains("com.c"));
	}

	@Test
	public void uninstallKeepsTheDataOnlyWhenAsked() {
		AndroidDeviceUtils.uninstallApp(device, "com.a", true);
		AndroidDeviceUtils.uninstallApp(device, "com.b", false);
		// pm list packages -u also lists packages removed with their data kept. So com.a stays
		// listed, and com.b, removed without keeping data, does not.
		assertEquals("package:com.a\npackage:com.android.settings\n", device.executeShellCommand("pm list packages -u", 5000L));
	}

	@Test
	public void installFailureGivesTheErrorText() throws IOException {
		// With the flag false, any install over an installed package gives ALREADY_EXISTS, even at
		// a higher version (3 over 2). With the flag true, a lower version code (1 under 2) gives
		// VERSION_DOWNGRADE. A missing file gives the generic message.
		assertEquals("INSTALL_FAILED_ALREADY_EXISTS: Attempt to re-install com.a without first uninstalling.",
				AndroidDeviceUtils.installApp(device, apk("com.a", 3, ""), false, null));
		assertEquals("INSTALL_FAILED_VERSION_DOWNGRADE. Version downgrade is allowed on debuggable packages only.",
				AndroidDeviceUtils.installApp(device, apk("com.a", 1, ""), true, null));
		assertEquals("Failed to install application", AndroidDeviceUtils.installApp(device, "/no/such.apk", false, 5000L));
	}

	@Test
	public void readsAppVersionAndUiAutomatorAndStopsApps() throws IOException {
		assertEquals("2.0", AndroidDeviceUtils.getAppVersionName("com.a", device));
		assertEquals("11.1", AndroidDeviceUtils.getAppVersionName("com.missing", device));
		assertFalse(AndroidDeviceUtils.isUiAutomatorInstalled(device));
		// UI Automator counts as installed only once a package with this name and an
		// instrumentation entry exists.
		AndroidDeviceUtils.installApp(device, apk("com.torlelin.uiautomator.test", 1, ", \"instrumentation\": \"Runner\""), false, null);
		assertTrue(AndroidDeviceUtils.isUiAutomatorInstalled(device));

		// The version is read once and reused by every isProcessRunning call below.
		DeviceVersionInfo version = DeviceVersionInfo.fromDevice(device);
		AndroidDeviceUtils.forceStopApp("com.a", device);
		assertFalse(AndroidDeviceUtils.isProcessRunning(device, "com.a", version));
		AndroidDeviceUtils.startActivity(device, "com.b", ".Home");
		assertTrue(AndroidDeviceUtils.isProcessRunning(device, "com.b", version));
		AndroidDeviceUtils.clearAppData(device, "com.b");
		assertFalse(AndroidDeviceUtils.isProcessRunning(device, "com.b", version));
	}

	@Test
	public void killsAProcess() {
		DeviceVersionInfo version = DeviceVersionInfo.fromDevice(device);
		assertTrue(AndroidDeviceUtils.isProcessRunning(device, "com.a", version));
		AndroidDeviceUtils.killProcess(device, "com.a", version);
		assertFalse(AndroidDeviceUtils.isProcessRunning(device, "com.a", version));
	}

	@Test
	public void killsAProcessOnADeviceWhosePsPrintsAHeader() {
		// The SDK level is lowered before DeviceVersionInfo is read, so the version object sees
		// level 18; the same check and kill must still work with it.
		device.executeShellCommand("setprop ro.build.version.sdk 18", 5000L);
		DeviceVersionInfo version = DeviceVersionInfo.fromDevice(device);
		assertTrue(AndroidDeviceUtils.isProcessRunning(device, "com.a", version));
		AndroidDeviceUtils.killProcess(device, "com.a", version);
		assertFalse(AndroidDeviceUtils.isProcessRunning(device, "com.a", version));
	}

	@Test
	public void readsTheFocusedAppAndStartsActivities() {
		AppInfo app = AndroidDeviceUtils.getFocusedApp(device);
		assertEquals("com.a", app.getPackageName());
		assertEquals(".Main", app.getActivityName());

		// Output of a successful start names the component as cmp=package/activity.
		assertTrue(AndroidDeviceUtils.startActivity(device, "com.b", ".Home").contains("cmp=com.b/.Home"));
		assertEquals("com.b", AndroidDeviceUtils.getFocusedApp(device).getPackageName());
		try {
			AndroidDeviceUtils.startActivity(device, "com.b", ".Missing");
			fail();
		} catch (InternalException e) {
			// An unknown activity surfaces as an InternalException carrying OPERATION_FAILURE, not
			// as returned text.
			assertEquals(InternalException.OPERATION_FAILURE, e.getCauseId());
		}
	}

	@Test
	public void knowsBootAndOsVersion() {
		assertTrue(AndroidDeviceUtils.isDeviceReady(device));
		// The release "11" is read as 11.0.
		assertEquals(11.0, AndroidDeviceUtils.getDeviceOsVersion(device), 0);
		// Setting sys.boot_completed to 0 makes the device not ready, and a null device counts as
		// not booted.
		device.executeShellCommand("setprop sys.boot_completed 0", 5000L);
		assertFalse(AndroidDeviceUtils.isDeviceReady(device));
		assertFalse(AndroidDeviceUtils.isBootCompleted(null));
	}

	@Test
	public void parsesOsVersions() {
		// Only the first two numeric parts count: 4.4.2 and 4.4W.2 both give 4.4, and a lone 10
		// gives 10.0. Letter names give the values asserted here, and an unknown name such as beta
		// gives 4.4.
		assertEquals(4.4, AndroidDeviceUtils.parseVersion("4.4.2"), 0);
		assertEquals(4.4, AndroidDeviceUtils.parseVersion("4.4W.2"), 0);
		assertEquals(10.0, AndroidDeviceUtils.parseVersion("10"), 0);
		assertEquals(5.5, AndroidDeviceUtils.parseVersion("M"), 0);
		assertEquals(7.05, AndroidDeviceUtils.parseVersion("NMR1"), 0);
		assertEquals(4.4, AndroidDeviceUtils.parseVersion("beta"), 0);
	}

	@Test
	public void findsPortsAndForwardsThem() {
		// The port picked on the device must not appear in its netstat output, and two
		// reservations in a row must differ.
		int port = AndroidDeviceUtils.findAvailablePort(device, true);
		assertFalse(device.executeShellCommand("netstat -an", 5000L).contains(String.valueOf(port)));
		assertNotEquals(AndroidDeviceUtils.findAndReserveFreePort(), AndroidDeviceUtils.findAndReserveFreePort());

		// forwardPort returns the local end, and the forward list pairs its port with device port
		// 7812. clearAdbForwarding then empties the list.
		InetSocketAddress address = AndroidDeviceUtils.forwardPort(device, 7812, "agent");
		assertTrue(device.execute("forward", "--list").contains("tcp:" + address.getPort() + " tcp:7812"));
		AndroidDeviceUtils.clearAdbForwarding();
		assertEquals("", device.execute("forward", "--list"));
	}

	@Test
	public void downloadsAndClearsTheLog() throws IOException {
		File local = new File(tmp.getRoot(), "device.log");
		// downloadDeviceLog takes a supplier of the log text, writes that text to the local path
		// and returns true on success.
		assertTrue(DeviceLogHelper.getInstance().downloadDeviceLog(() -> device.adbShell("logcat", "-d", "-v", "time"), local.getPath()));
		assertEquals(LOG, FileUtils.readFileToString(local, StandardCharsets.UTF_8));
		device.adbShell("logcat", "-c");
		assertEquals("", device.adbShell("logcat", "-d", "-v", "time"));
	}

	@Test
	public void shellServiceRunsOnlyAdbCommands() {
		// The supplier form gives the adb arguments (shell getprop), and the trailing argument
		// reaches getprop, giving the release "11". The plain form with getprop alone is refused
		// with InternalException.
		assertEquals("11\n", device.adbShell(5000L, () -> new String[] { "shell", "getprop" }, "ro.build.version.release"));
		assertThrows(InternalException.class, () -> device.adbShell(5000L, "getprop"));
	}
}
