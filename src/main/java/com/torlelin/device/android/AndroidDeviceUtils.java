/*
 * Static helpers for driving Android devices over adb. Raw adb invocations go through
 * runAdbOnDevice, which launches the adb binary found under the application base directory.
 * Per-device shell, install and port queries go through an AdbCommandRunner, and the text they
 * print is parsed for results such as install errors, package names, PIDs, focused activities and
 * boot state. getDeviceId adds the emulator port to an emulator serial, and runAdbOnDevice removes
 * it again. findAndReserveFreePort records the ports it hands out in a static list guarded by the
 * class lock.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.device.AppInfo;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EmulatorUtils;
import com.torlelin.utils.Platform;
import com.torlelin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class AndroidDeviceUtils {

	private static Logger log = Logger.getLogger(AndroidDeviceUtils.class);
	/**
	 * 240000 ms, which is four minutes; process listings use half of it.
	 */
	private static final long DEFAULT_COMMAND_TIMEOUT = 240000L;
	private static final String FORWARD_CLEAR_ARGS[] = { "forward", "--remove-all" };
	private static final String LAUNCH_ERROR_MARKER = "Error type 3"; 
	static final long DEFAULT_INSTALL_TIMEOUT = 240000L;
	public static final String VERSION_DOWNGRADE_ERROR = "INSTALL_FAILED_VERSION_DOWNGRADE";
	/**
	 * 300000 ms, which is the total time findAvailablePort may spend retrying.
	 */
	public static final long TIMEOUT = 300000L;

	public static String runAdb(String deviceId, long timeout, String... args) {
		String adbPath = getAdbPath();
		return runAdbOnDevice(adbPath, deviceId, timeout, args);
	}

	/**
	 * Runs adb with the adb directory as working directory and returns the captured output, which
	 * may be null. With a device id the command becomes adb -s <id> <args>; without one, the args
	 * go to adb directly. Only the first argument and the first output line are logged.
	 */
	public static String runAdbOnDevice(String adbPath, String deviceId, long timeout, String... args) {
		String[] adbArgs;
		File adbFile = new File(adbPath);
		File cwd = adbFile.getParentFile();
		if (deviceId != null && !deviceId.isEmpty()) {
			// An emulator id carries ":port" from getDeviceId, so "emulator-5554:5037" is cut to
			// "emulator-5554" before it is passed to -s.
			if (deviceId.startsWith("emulator-")) {
				// Port number is keeping last restart, if we got it get only serial
				int separatorIndex = deviceId.indexOf(':');
				if (separatorIndex > 0) {
					deviceId = deviceId.substring(0, separatorIndex);
				}
			}
			adbArgs = new String[3 + args.length];
			System.arraycopy(args, 0, adbArgs, 3, args.length);
			adbArgs[0] = adbPath;
			adbArgs[1] = "-s";
			adbArgs[2] = deviceId;
			log.debug("Execute: " + adbArgs[3]);
		} else {
			adbArgs = new String[1 + args.length];
			System.arraycopy(args, 0, adbArgs, 1, args.length);
			adbArgs[0] = adbPath;
			log.debug("Execute: " + adbArgs[1]);
		}
		String rv = InstrumentationUtils.runCommand(cwd, timeout, adbArgs).result;

		if (rv == null || rv.trim().isEmpty()) {
			log.debug("Execute Done.");
		} else {
			log.debug("Execute Done: " + rv.trim().split("\n")[0]);
		}
		return rv;
	}

	/**
	 * Picks a port that is free on the local machine and also absent from the device's netstat -an
	 * output; with checkAdjacent, port+1 and port+2 must be absent too. Each netstat call may take
	 * up to 30 s, and retries go on until TIMEOUT has passed since the start.
	 */
	public static int findAvailablePort(AdbCommandRunner adbDeviceRunner, boolean checkAdjacent) {
		int port = -1;
		String errMsg = null;
		long internalLimit = 30000L;
		long startTime = System.currentTimeMillis();
		do {
			try {
				String output = adbDeviceRunner.executeWithTimeout(internalLimit, "shell", "netstat", "-an");
				if (output == null) {
					// In a do-while loop, continue jumps to the time check, so a null output or a
					// clash simply retries with a new port.
					continue;
				}
				port = findFreePort();
				// This is a plain substring test on the output, so a port is rejected whenever its
				// digits appear anywhere in it.
				if (output.contains(String.valueOf(port))) {
					continue;
				}
				if (checkAdjacent) {
					if (output.contains(String.valueOf(port + 1)) || output.contains(String.valueOf(port + 2))) {
						continue;
					}
				}
				return port;
			} catch (RejectedExecutionException rej) {
				log.warn("RejectedExecutionException : Failed to find free port for device ", rej);
				break;
			} catch (Exception e) {
				// Other failures pause for 50 ms and retry within the same time budget.
				ThreadUtils.sleep(50L);
				log.warn("Exception caught in free port", e);
			}
		} while (System.currentTimeMillis() - startTime < TIMEOUT);
			
		errMsg = "findFreePort operation got timed-out";
		throw new InternalException(null, errMsg, InternalException.OPERATION_FAILURE);
	}

	/**
	 * Binding to port 0 makes the OS choose an unused port; the socket is closed right away, and
	 * only the number is returned.
	 */
	public static int findFreePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * An IOException while listing counts as not running; otherwise the result is true when the
	 * listing text contains the package name anywhere.
	 */
	public static boolean isProcessRunning(AdbCommandRunner adbDeviceRunner, String pkg, DeviceVersionInfo deviceVersionInfo) {
		String pslist = null;
		try{
			pslist = getProcessList(adbDeviceRunner, pkg, deviceVersionInfo);
		} catch (IOException e) {
			return false;
		}
		return (pslist != null && !pslist.isEmpty() && pslist.contains(pkg)) ? true : false;
	}

	private static String getProcessList(AdbCommandRunner adbDeviceRunner, String pkg, DeviceVersionInfo deviceVersionInfo) throws IOException {
		// Above SDK 18 the listing is filtered on the device through grep, and "-e " is added only
		// when the device supports the all-process flag. Older devices take the package name as an
		// argument to ps.
		if(deviceVersionInfo.getSdk() > 18){
			return adbDeviceRunner.executeWithTimeout(DEFAULT_COMMAND_TIMEOUT / 2, "shell", "ps", 
													deviceVersionInfo.supportsPsAllFlag() ? "-e " : "", "|", "grep", pkg);
		} else {
			return adbDeviceRunner.executeWithTimeout(DEFAULT_COMMAND_TIMEOUT / 2, "shell", "ps", pkg);
		}
	}

	/**
	 * Takes the PID from the second whitespace token of the listing, past the header line that ps
	 * prints on SDK 18 and lower: "u0_a52 1234 ..." kills 1234. "am kill" is always sent
	 * afterwards, and errors are only logged.
	 */
	public static void killProcess(AdbCommandRunner adbDeviceRunner, String pkg, DeviceVersionInfo deviceVersionInfo) {
		String pslist = null;
		int pid = -1;
		try {
			pslist = getProcessList(adbDeviceRunner, pkg, deviceVersionInfo);
			log.info("found uiautomator process - " + pslist);
			if(pslist != null && !pslist.isEmpty()){
				// Removes the header line if one is present, so that parts[1] is the PID column of
				// the first matching row.
				String[] parts = pslist.replaceFirst("^\\s*USER\\s.*\\R?", "").split("\\s+");
				if(parts != null && parts.length > 2){

				pid = Integer.parseInt(parts[1]);
					log.info("old uiautomator process is " + pid);
					if(pid > 0){
						// The 300 ms pause gives the kill time to act before the am kill below.
						adbDeviceRunner.execute("shell", "kill", parts[1]);
						ThreadUtils.sleep(300L);
					}
				}
			}
			
			// anyway we issue am kill even if we didn't find a process.
			adbDeviceRunner.execute("shell", "am", "kill", pkg);
		}
		catch (Exception e) {
			log.error("Failed to kill package " + pkg, e);
		}
	}

	/**
	 * Returns null on success and an error message otherwise. Empty output or output that contains
	 * "Success" counts as success. Reinstall adds -r (replace) and -d (allow downgrade). A null
	 * timeout falls back to DEFAULT_INSTALL_TIMEOUT.
	 */
	public static String installApp(AdbCommandRunner adbDeviceRunner, String path, boolean reinstall, Long timeout) {
		String str = null;
		try {
			String result = "";
			long internalTimeout = (timeout == null ? DEFAULT_INSTALL_TIMEOUT : timeout.longValue());
			if (reinstall) {
				result = adbDeviceRunner.executeWithTimeout(internalTimeout, "install", "-d", "-r", path);
			} else {
				result = adbDeviceRunner.executeWithTimeout(internalTimeout, "install", path);
			}
			if (result == null) {
				str = "Failed to install application";
			}
			else if (result.trim().isEmpty() || result.contains("Success")) {
				str = null;
			} else {
				// For "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]" group 1 is
				// INSTALL_FAILED_VERSION_DOWNGRADE, and the downgrade hint is then appended to it.
				String expr = "Failure\\s+\\[(.*)\\]";
				Matcher matcher = Pattern.compile(expr).matcher(result);
				if (matcher.find()) {
					str = matcher.group(1);
					if (str.contains(VERSION_DOWNGRADE_ERROR)) {
						str += ". Version downgrade is allowed on debuggable packages only.";
					}
					log.error("Got error when trying to install apk: " + str);
				} else {
					str = "Failed to install application";
				}
			}
		} catch (Exception e) {
			log.error("Exception caught when trying to install apk: ", e);
			str = "Failed to install application " + e.getMessage();
		}
		return str;
	}

	/**
	 * A component such as "com.foo/.Main" is reduced to "com.foo". The whole pm command goes to
	 * the shell as one argument. The return value is the raw adb output, or a "Failed to
	 * uninstall" message when the call throws.
	 */
	public static String uninstallApp(AdbCommandRunner adbDeviceRunner, String pkg, boolean keepData) {
		String app = pkg;
		if (pkg != null) {
			if (pkg.contains("/")) {
				app = pkg.split("/")[0];
			}
		}
		String k = "";
		if (keepData) {
			k = "-k ";
		}
		String cmd = "pm uninstall " + k + app;
		try {
			return adbDeviceRunner.executeWithTimeout(DEFAULT_INSTALL_TIMEOUT, "shell", cmd);
		} catch (Exception e) {
			log.debug("adb shell pm uninstall command " + cmd + " failed", e);
			return "Failed to uninstall application " + e.getMessage();
		}
	}
	
	/**
	 * Parses pm list packages -f output, where each entry looks like
	 * "package:/data/app/com.foo-1/base.apk=com.foo", and returns the names after the last "=". -3
	 * limits the list to third-party packages. Returns null if the command throws.
	 */
	public static List<String> listInstalledPackages(AdbCommandRunner adbDeviceRunner, boolean includeSystem) {
		String packages = "";
		String result = null;
		List<String> installedPackages = new ArrayList<String>();
		try {
			if(includeSystem) {
				result = adbDeviceRunner.executeWithTimeout(10000L, "shell", "pm", "list", "packages", "-f");
			} else {
				result = adbDeviceRunner.executeWithTimeout(10000L, "shell", "pm", "list", "packages", "-f", "-3");
			}
			
		} catch (Exception e) {
			log.error("Exception caught", e);
			return null;
		}
		
		try {
			// A null result throws here; the catch below logs it, and the method returns the list
			// built so far, which is then empty.
			for (String line : result.split("package:")) {
				if (line.startsWith("/")) {
					if (line.indexOf('=') >= 0) {
						// Entries whose APK path ends in "test-1.apk" are left out.
						if(!line.split("=")[0].endsWith("test-1.apk")) {
							String[] parts = line.split("=");
							installedPackages.add(parts[parts.length - 1].trim());
						}
					} 
				}
			}
		} catch (Exception e) {
			log.error("Exception caught", e);
		}
		return installedPackages;
	}
	
	public static void main(String[] args) {
		LocalShellService adbDeviceRunner = 
				new LocalShellService("0112cde72a7ac86c", "C:\\workspace\\cloud-product\\experi-forward\\cloudagent-impl\\bin\\adb\\adb.exe");
		List<String> packages = listInstalledPackages(adbDeviceRunner, false);
		System.out.println("Number of apps found: " + packages.size());
		for (String app : packages) {
			System.out.println("App: " + app);
		}
	}

	/**
	 * Keeps the first two dot-separated parts: "4.4.2" gives 4.4, and "4.4W" gives 4.4 after the W
	 * is removed. A non-numeric minor part such as "8.x" falls back to the major number, 8.0. A
	 * single part goes to codename parsing.
	 */
	public static double parseVersion(String version) {
		String[] parts = version.split("\\.");
		double rv = 0.0D;
		if (parts.length > 1) {
			try {
				if(parts[1].toLowerCase().contains("w")){
					parts[1] = parts[1].replaceAll("[Ww]", "");
				}
				rv = Double.valueOf(parts[0] + "." + parts[1]).doubleValue();
			} catch (NumberFormatException nfe) {
				rv = parseNumericVersion(parts);
			}
		} else {
			rv = parseVersionCodename(parts);
		}
		return rv;
	}

	private static String uiAutomatorVersion = null;
	private static String uiAutomatorJarName = "UIAutomator.jar";
	private static String uiAutomatorApkName = "uiautomator.test.apk";
	private static final String DEVICE_TMP_DIR = "/data/local/tmp/";

	/**
	 * The UIAutomator jar and test APK are looked up in the same directory as adb.
	 */
	public static File getUiAutomatorJar() {
		return new File(getAdbDirectory(), uiAutomatorJarName);
	}

	public static File getUiAutomatorApk() {
		return new File(getAdbDirectory(), uiAutomatorApkName);
	}

	/**
	 * Asks the PortForwarder for a port using the shared adb port-forward setting and defaultPort;
	 * any failure is rethrown as an unchecked RuntimeException.
	 */
	public static InetSocketAddress forwardPort(PortForwarder portForwarder, int defaultPort, String name) {
		InetSocketAddress usePort;
		try {
			usePort = portForwarder.forward(com.torlelin.device.DeviceUtils.AdbSettings.getInstance().getPortForward(), defaultPort, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.info("will use " + name + " port: " + usePort);
		return usePort;
	}

	public static String getChromeDriverPath() {
		String adbDir = getAdbDirectory();
		if (Platform.isOsx() || SystemUtils.IS_OS_LINUX) {
			return adbDir + "/chrome-driver/experi_chromedriver";
		}
		return adbDir + "/chrome-driver/experi_chromedriver.exe";
	}

	public static String getAdbPath() {
		String adbDir = getAdbDirectory();
		if (Platform.isOsx() || SystemUtils.IS_OS_LINUX) {
			return adbDir + File.separator + "adb";
		}
		return adbDir + File.separator + "adb.exe";
	}

	/**
	 * Resolves to <application base dir>/bin/adb as an absolute path; getAdbPath,
	 * getChromeDriverPath and the UIAutomator files all build on it.
	 */
	public static String getAdbDirectory() {
		File d = AppEnvironment.getApplicationBaseDir();
		d = new File(d, "bin");
		d = new File(d, "adb");
		return d.getAbsolutePath();
	}

	public static double getDeviceOsVersion(AndroidDevice device) {
		double rv;
		try {
			int trial = 0;// wait
			// Polls up to three times, 500 ms apart, for the release property; if it is still
			// missing, 4.2 is assumed.
			while (trial < 3 && (device == null || device.getProperty(AndroidProp.VERSION_RELEASE.get()) == null)) {
				ThreadUtils.sleep(500L);
				trial++;
			}
			if (device == null || device.getProperty(AndroidProp.VERSION_RELEASE.get()) == null) {
				log.error("Could not identify device version will assume 4.2");
				rv = 4.2d;
			} else {
				rv = parseVersion(device.getProperty(AndroidProp.VERSION_RELEASE.get()));
			}
		} catch (Exception e) {
			throw new InternalException(e, "Failed to get Android OS version", InternalException.DEVICE_INTERACTION);
		}
		return rv;
	}

	/**
	 * Single letters map to versions that step by 1 from L: L is 4.5, M is 5.5, N is 6.5, O is
	 * 7.5. NMR1 is 7.05. Any other value, such as "10", is parsed as a number through
	 * parseNumericVersion.
	 */
	private static double parseVersionCodename(String[] parts) {
		double rv = 4.5;
		String name = parts[0];
		Map<String, Double> map = new HashMap<String, Double>();
		for (char ch='L';ch<='Z';ch++) {
			map.put(Character.toString(ch), rv);
			rv += 1.0D;
		}
		if (name.equals("NMR1")) {
			return 7.05D;
		}
		if (name.matches("[L-Z]+\\.?")) {
			return map.get(name);
		}
		rv = parseNumericVersion(parts);
		return rv;
	}

	/**
	 * Only the major part is used, so ["7"] gives 7.0; an unparsable value gives 4.4.
	 */
	private static double parseNumericVersion(String[] parts) {
		double rv = 0.0D;
		try {
			rv = Double.valueOf(parts[0]).doubleValue();
		} catch (Exception e1) {
			log.warn("Failed to get version " + rv, e1);
			log.warn("Will assume device version 4.4");
			rv = 4.4d;
		}
		return rv;
	}

	
	/**
	 * Ports handed out by findAndReserveFreePort; nothing in this class removes entries, so a port
	 * is reserved for the life of the process.
	 */
	private static List<Integer> usedPorts = new ArrayList<Integer>();
	
	/**
	 * Searches for an available port on the local machine and then marks it as "reserved" in the AndroidDeviceUtils so it cannot be used again
	 */
	public synchronized static Integer findAndReserveFreePort() {
		Integer usePort = 0;
		try {
			// Keeps asking the OS for an ephemeral port until it gets one that is not already in
			// usedPorts; the class lock keeps two callers from reserving the same port.
			while (true) {
				try (ServerSocket socket = new ServerSocket(0)) {
					usePort = socket.getLocalPort();
					if (usedPorts.contains(usePort)) {
						log.debug("the port " + usePort + " is already busy, will try again");
					} else {
						usedPorts.add(usePort);
						break;
					}
				}
			}
		} catch (IOException e) {
			String msg = "Can not found free port";
			log.error(msg, e);
			throw new InternalException(e, msg, InternalException.INTERNAL_ERROR);
		}
		return usePort;
	}
	
	public static void clearAdbForwarding() {
		try {
			// No device id is passed, so this runs adb forward --remove-all for the whole adb
			// server; failures are only logged.
			runAdbOnDevice(getAdbPath(), null, 0L, FORWARD_CLEAR_ARGS);
		} catch (Exception e) {
			log.warn("Failed to clear adb forwarding", e);
		}
	}
	
	/**
	 * "versionName=3.2.1\n" gives "3.2.1", the first line's value where an updated system app
	 * also lists its replaced version. Null output, or none for a package that is not
	 * installed, returns "11.1".
	 */
	public static String getAppVersionName(String pkg, AdbCommandRunner adbDeviceRunner){ 
		String result =  adbDeviceRunner.executeWithTimeout(10000L, "shell", "dumpsys", "package", pkg, "|", "grep", "versionName");
		if(result != null && result.contains("=")){
			return result.split("=")[1].split("\\R", 2)[0];
		}
		return "11.1";
	}
	
	/**
	 * True only when the instrumentation list mentions com.torlelin.uiautomator.test.
	 */
	public static boolean isUiAutomatorInstalled(AdbCommandRunner adbDeviceRunner){
		String adbOutput = adbDeviceRunner.executeWithTimeout(DEFAULT_INSTALL_TIMEOUT , 
			     "shell", "pm", "list", "instrumentation");
		return (adbOutput != null && adbOutput.contains("com.torlelin.uiautomator.test"));
	}

	public static void forceStopApp(String pkg, AdbCommandRunner adbCommandRunner) {
		try {
			adbCommandRunner.execute("shell", "am", "force-stop", pkg);
		} catch (Exception e) {
			// only an IOException is handled here, anything else propagates
			if (!(e instanceof IOException)) {
				throw e;
			}
			log.error("Failed to stop " + pkg, e);
		}
	}
	
	public static void clearAppData(AdbCommandRunner adbCommandRunner, String pkg) {
		try {
			adbCommandRunner.executeWithTimeout(1500L, "shell", "pm", "clear", pkg);
		} catch (Exception e) {
			// only an IOException is handled here, anything else propagates
			if (!(e instanceof IOException)) {
				throw e;
			}
			log.error("Failed to clear " + pkg + " state", e);
		}
	}
	
	/**
	 * Reads the boot-completed property first and falls back to running getprop over the shell if
	 * that throws; the result is true only when the trimmed value is exactly "1".
	 */
	public static boolean isBootCompleted(AndroidDevice idevice) {
		if (idevice == null) {
			return false;
		}
		String bootMode = "";
		try {
			bootMode = idevice.getProperty(AndroidProp.BOOT_MODE_COMPLETE.get());
		} catch (Exception e) {
			log.trace("Failed to get idevice's boot mode", e);
			try {
				bootMode = idevice.executeShellCommand("getprop sys.boot_completed", 10000L);
			} catch (Exception e2) {
				log.trace("Failed to get device's boot mode via adb", e2);
			}
		}
		if (bootMode == null || !bootMode.trim().equals("1")) {
			return false;
		}
		return true;
	}
	
	/**
	 * For emulators the serial becomes "serial:port" using EmulatorUtils' port, for example
	 * "emulator-5554:5037"; runAdbOnDevice removes this suffix again.
	 */
	public static String getDeviceId(IDevice d) {
		String serialNumber = d.getSerialNumber();
		if (d.isEmulator()) {
			int port = EmulatorUtils.getPort();
			StringBuilder sb = new StringBuilder();
			sb.append(serialNumber);
			sb.append(":");
			sb.append(port);
			return sb.toString();
		}
		return serialNumber;
	}
	
	public static AppInfo getFocusedApp(AdbCommandRunner adbDeviceRunner) {
		String activityLaunch = "";
		String packageName = "";
		String activityName = "";
		AppInfo appInfo = new AppInfo();
		try {
			// Up to two rounds are made. Each round tries the mCurrentFocus line first and the
			// mFocusedApp line second, and waits 50 ms when neither matches.
			for (int j = 0; j < 2; j++) {
				activityLaunch = adbDeviceRunner.executeWithTimeout(3000L,
						"shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus");
				// From "mCurrentFocus=Window{42a1 u0 com.foo/com.foo.Main}" this captures com.foo
				// as the package and com.foo.Main as the activity.
				Matcher matcher = Pattern
						.compile(
								"mCurrentFocus=[App]*Window[Token]*\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\}")
						.matcher(activityLaunch);
				if (matcher.find()) {
					packageName = matcher.group(1);
					activityName = matcher.group(2);
					break;
				}
				activityLaunch = adbDeviceRunner.executeWithTimeout(3000L,
						"shell", "dumpsys", "window", "windows", "|", "grep", "mFocusedApp");
				matcher = Pattern
						.compile(
								"mFocusedApp.+Record\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\,?(\\s[^\\s\\/\\}]+)*\\}")
						.matcher(activityLaunch);
				if (matcher.find()) {
					packageName = matcher.group(1);
					activityName = matcher.group(2);
					break;
				}
				log.warn("Could not get focused package and activity");
				Thread.sleep(50L);
			}
		} catch (Exception e) {
			log.error("Failed to get current app package and activity", e);
		}
		appInfo.setPackageName(packageName);
		
		// An activity that starts with the package name is shortened to its relative form, so
		// com.foo.Main becomes ".Main". When nothing matched, both names are empty and the
		// activity stays "".
		if (!activityName.startsWith(packageName)) {
			appInfo.setActivityName(activityName);
		} else {
			appInfo.setActivityName(activityName.substring(packageName.length()));
		}
		return appInfo;
	}
	
	public static String startActivity(AdbCommandRunner adbDeviceRunner, String applicationName, String activityName) {
		String launchResult = null;
		try {
			// The whole am start argument string goes to the shell as one argument, with the
			// component written as package/activity.
			launchResult = adbDeviceRunner.execute("shell", "am", "start -a android.intent.action.MAIN -n " + applicationName
					+ "/" + activityName);
		} catch (Exception e) {
			String message = "Failed to start activity " + activityName;
			throw new InternalException(null, message, InternalException.OPERATION_FAILURE);
		}
		// When am start reports "Error type 3", the launch is treated as failed even though the
		// command itself ran.
		if (launchResult != null && launchResult.contains(LAUNCH_ERROR_MARKER)) {
			log.error("launch " + applicationName + "has failed : " + launchResult);
			throw new InternalException(null,
					"Launch failed, please verify that the application is installed on the device",
					InternalException.OPERATION_FAILURE);
		}
		return launchResult;
	}
	
	/**
	 * A device counts as ready only when it is online and has completed boot; any exception counts
	 * as not ready.
	 */
	public static boolean isDeviceReady(AndroidDevice idevice) {
		if (idevice == null) {
			return false;
		}
		try {
			return idevice.isOnline() && isBootCompleted(idevice);
		} catch (Exception e) {
		}
		return false;
	}
}
