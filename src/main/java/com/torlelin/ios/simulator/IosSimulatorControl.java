/*
 * Singleton facade that forwards support checks, device listing, boot, shutdown, xcodebuild, app
 * and runtime calls to four delegate controls built in getInstance, and adds per-simulator state
 * tracking on top. getInstance re-runs the support check until it succeeds, and device operations
 * call ensureSupported, so a successful checkSupport must come before them. Boot and shutdown lock
 * a per-simulator SimulatorState from a static map and move it through booting, booted, shutting
 * down, shutdown or unknown, keeping xcodebuildProcesses and notificationServices in step. Booting
 * unzips native resources into one shared temp directory, waits for SpringBoard, then injects a
 * hook library that reports notifications through a file read by NotificationService.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.IosApplication;
import com.torlelin.device.ios.IosNotification;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.MacCommands;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public final class IosSimulatorControl implements SimulatorAppControl, NotificationControl, XcodebuildControl,
		SimulatorDeviceControl, SimulatorRuntimeControl {
	private static final Logger log = Logger.getLogger(IosSimulatorControl.class);

	static final String coreSimulatorDevicesPath =
		System.getProperty("user.home") + "/Library/Developer/CoreSimulator/Devices/";
	private static final String springBoardBundleId = "com.apple.SpringBoard";
	/**
	 * Environment variable name used for the notification file path, both in the settings passed
	 * to boot and in the environment given to the SpringBoard hook.
	 */
	public static final String notificationFilePathKey = "SB_NOTIFICATION_FILE_PATH";

	private static String xcodePath;

	/**
	 * Null until checkSupport runs; ensureSupported treats null as an internal error and false as
	 * an operation failure carrying supportError.
	 */
	private Boolean simulatorSupported = null;
	private String supportError = null;
	/**
	 * Keys are simulators that this instance has started booting; the value stays null until
	 * startXcodebuild stores a process. The shutdown hook shuts down every key in this map.
	 */
	private Map<String, XcodebuildProcess> xcodebuildProcesses = Collections.synchronizedMap(new HashMap<>());
	private Map<String, NotificationService> notificationServices = Collections.synchronizedMap(new HashMap<>());
	/**Manages simulator operations, preventing multiple concurrent actions on the same simulator.*/
	private static Map<String, SimulatorState> simulatorStates = new ConcurrentHashMap<>();
	
	/**
	 * Absolute path of the temp directory holding unzipped native resources; set once by
	 * prepareResources and deleted by the shutdown hook.
	 */
	private static String tempResourcesPath;

	/**
	 * Private so that getInstance creates the only instance, which means the cleanup hook below is
	 * registered once.
	 */
	private IosSimulatorControl() {
		// add shutdown hook to perform cleanup when process is terminated
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log.info("Cleaning up Simulator resources before exiting");
			
			// Iterates over a copy because shutdown removes entries from xcodebuildProcesses while
			// the loop is running.
			new HashMap<>(xcodebuildProcesses).forEach((simulatorId, process) -> {
				try {
					log.info("Shutting down simulator " + simulatorId);
					shutdown(simulatorId);
				} catch (Exception e) {
					log.error("Could not shutdown simulator: " + simulatorId, e);
				}
			});
			
			// delete temp resources dir
			if (tempResourcesPath != null) {
				log.info("Deleting temp dir " + tempResourcesPath);
				try {
					org.apache.commons.io.FileUtils.deleteDirectory(new File(tempResourcesPath));
				} catch (IOException e) {
					log.error("Could not delete temp dir: " + tempResourcesPath, e);
				}
			}
		}));
	}

	public static synchronized Pair<Boolean, String> checkSimulatorSupport() {
		// Uses a fresh SimctlDeviceControl rather than the singleton, so it can run before
		// getInstance and does not change simulatorSupported or supportError.
		return new SimctlDeviceControl().checkSupport();
	}

	private void ensureSupported() {
		if (simulatorSupported == null) { // not yet checked
			throw new InternalException(null, "You must verify simulator support before interacting with Simulators.",
				InternalException.INTERNAL_ERROR);
		} else if (!simulatorSupported) {
			throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
		}
	}

	private SimulatorDeviceControl supportControl;
	private SimulatorAppControl deviceControl;
	private XcodebuildControl xcodebuildControl;
	private SimulatorRuntimeControl runtimeControl;

	private static IosSimulatorControl instance;

	/**
	 * @return singleton instance of IosSimulatorControl
	 */
	public synchronized static IosSimulatorControl getInstance() {
		if (instance == null) {
			instance = new IosSimulatorControl();
			instance.supportControl = new SimctlDeviceControl();
			instance.deviceControl = new SimctlAppControl();
			instance.xcodebuildControl = new SimctlXcodebuildControl();
			instance.runtimeControl = new XCSimulatorRuntimeControl();
		}
		// Repeats the support check on each call until one has succeeded; a failed check makes
		// verifySupport throw InternalException instead of returning the instance.
		if (instance.simulatorSupported != Boolean.TRUE) {
			instance.verifySupport();
		}
		return instance;
	}

	final void verifySupport() {
		checkSupport();
		if (supportError != null) {
			throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
		}
	}
	
	/**
	 * Synchronized so concurrent boots extract the zips only once; later calls return the cached
	 * path. The simplx and syder zips are unzipped outside the try, while a missing fbsimctl.zip
	 * or a chmod failure is wrapped in InternalException; either way tempResourcesPath stays null
	 * and the next call starts over with a new temp directory.
	 */
	synchronized static String prepareResources() {
		if (tempResourcesPath == null) {
			File tempDir = Files.createTempDir();
			log.info("Preparing simulator resources in temp dir " + tempDir.getAbsolutePath());
			File simplxZip = new File("bin/native/simplx.zip");
			log.info("Unzipping simplx.zip from " + simplxZip.getAbsolutePath());
			FileUtils.unzip(simplxZip, tempDir, true);
			File syderZip = new File("bin/native/syder.zip");
			log.info("Unzipping syder.zip from " + syderZip.getAbsolutePath());
			FileUtils.unzip(syderZip, tempDir, true);
			
			try {
				File fbsimctlZip = Paths.get("bin", "native", "fbsimctl.zip").toFile();
				if (!fbsimctlZip.exists()) {
					String message = "fbsimctl library is missing!";
					log.error(message);
					throw new InternalException(null, message, InternalException.UNKNOWN);
				}
				log.info("Unzipping " + fbsimctlZip.getAbsolutePath());
				FileUtils.unzip(fbsimctlZip, tempDir, true);
				
				MacCommands.runMacCommand(String.format("chmod +x %s/fbsimctl", tempDir));
			} catch (Exception e) {
				throw new InternalException(e, "Error: could not prepare simulator resources.",
					InternalException.INTERNAL_ERROR);
			}
			// Set only after every step succeeded, so a non-null path always points at fully
			// prepared resources.
			tempResourcesPath = tempDir.getAbsolutePath();
		}
		return tempResourcesPath;
	}
	
	/*
	 * S U P P O R T
	 */

	@Override
	public final Pair<Boolean, String> checkSupport() {
		Pair<Boolean, String> result = supportControl.checkSupport();
		// Stores the result for ensureSupported and getInstance; supportError is cleared on
		// success so that verifySupport passes.
		simulatorSupported = result.getKey();
		log.debug(result.getValue());
		if (!simulatorSupported) {
			supportError = "iOS Simulator support error: " + result.getValue();
		} else {
			supportError = null;
		}
		return result;
	}

	@Override
	public String getSupportDescription() {
		return supportControl.getSupportDescription();
	}

	@Override
	public String getEnvironmentDescription() {
		return supportControl.getEnvironmentDescription();
	}

	@Override
	public boolean isSingleBootMode() {
		return supportControl.isSingleBootMode();
	}
	
	@Override
	public boolean isHeadlessBoot() {
		return supportControl.isHeadlessBoot();
	}

	@Override
	public boolean isBooted(String simulatorId) {
		return supportControl.isBooted(simulatorId);
	}

	/*
	 * D E V I C E S
	 */

	@Override
	public List<DeviceInfo> getDevices() {
		ensureSupported();
		return supportControl.getDevices();
	}

	@Override
	public List<SimulatorDescriptor> getSimulators() {
		ensureSupported();
		return supportControl.getSimulators();
	}

	/**
	 * Boot up a simulator, wait for its SpringBoard process and inject the
	 * SBHook notification services.
	 * 
	 * @param simulatorId
	 *            - the UUID of the target simulator
	 * @param deviceSettings
	 *            - a map containing the device settings
	 * @param skipInstallService
	 *            - forwarded to the underlying boot operation
	 * @return <code>true</code> if the simulator booted successfully;
	 *         <code>false</code> otherwise
	 */
	@Override
	public boolean boot(String simulatorId, Map<String, String> deviceSettings, boolean skipInstallService) {
		ensureSupported();
		// putIfAbsent then get gives every caller for one id the same SimulatorState, whose
		// monitor serialises boot and shutdown of that simulator while other simulators proceed in
		// parallel.
		simulatorStates.putIfAbsent(simulatorId, new SimulatorState(simulatorId));
		SimulatorState xCCode = simulatorStates.get(simulatorId);
		synchronized (xCCode) {
			return bootSimulator(simulatorId, xCCode, skipInstallService, deviceSettings);
		}
	}
	
	@SneakyThrows
	private boolean bootSimulator(String simulatorId, SimulatorState xCCode, boolean skipInstallService,
								  Map<String, String> deviceSettings) {
		// Booting proceeds only from the shutdown state; a simulator that is booting, booted,
		// shutting down or unknown returns false untouched.
		if (xCCode.isShutdown()) {
			// the simulator may be booted
			if (!isBooted(simulatorId)) {
				// first boot phase:
				if (isSingleBootMode() && isHeadlessBoot()) {
					// another simulator may be booted up, or in the process of booting.
					List<SimulatorDescriptor> fbSimulators = getSimulators().stream()
							.filter(simulator -> !simulator.status.equals("Shutdown")).collect(Collectors.toList());
					// In single-boot headless mode, any simulator whose status is not "Shutdown"
					// blocks this boot.
					if (!fbSimulators.isEmpty())
						throw new IllegalStateException("Another simulator[s]: " + fbSimulators + " already booted.");
				}
				if (!xcodebuildProcesses.containsKey(simulatorId)) {
					// Registers the id with a null process so that the shutdown hook stops this
					// simulator even if xcodebuild is never started.
					xcodebuildProcesses.put(simulatorId, null);
				}
				prepareResources();
				xCCode.setBooting();
				try {
					Map<String, String> deviceAndEnvSettings = new HashMap<>(deviceSettings);
					// Copies the caller's map so adding the notification path leaves it unchanged;
					// getNotificationFilePath also recreates that file empty.
					deviceAndEnvSettings.put(notificationFilePathKey, getNotificationFilePath(simulatorId));
					supportControl.boot(simulatorId, deviceAndEnvSettings, skipInstallService);
					// The inner ps lists the parent pids of processes matching SpringBoard (the
					// [S] keeps grep from matching itself), and the outer ps prints those parents'
					// command lines. Boot counts as done once one of them contains this
					// simulator's id. The loop polls without sleeping and throws TimeoutException
					// after 6 minutes.
					final long failAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(6);
					// check springboard to notice the simulator is booted
					while (!MacCommands.runMacCommand("ps -o command= $(ps -e -o ppid -o command | grep \"[S]pringBoard\" | awk '{print $1}')")
						.contains(simulatorId)) {
						if (failAt < System.currentTimeMillis())
							throw new TimeoutException("Timed out. SpringBoard process is not found.");
					}
					// startNotificationService calls getNotificationFilePath again, so the
					// notification file is emptied once more before the hook is injected.
					notificationServices.put(simulatorId, startNotificationService(simulatorId));
					xCCode.setBooted();
					return true;
				} catch (Exception e) {
					log.error("Error encountered during simulator boot - simulator state is UNKNOWN", e);
					xCCode.setUnknown();
					// With the state left unknown, later boot and shutdown calls both return false
					// for this simulator, since each requires a specific prior state;
					// @SneakyThrows lets checked exceptions pass through unchanged.
					throw e;
				}
			} else
				return false;
		} else {
			log.trace("iOS simulator - won't boot simulator - current simulator state: " + xCCode);
			return false;
		}
	}

	@Override
	public boolean shutdown(String simulatorId) {
		ensureSupported();
		simulatorStates.putIfAbsent(simulatorId, new SimulatorState(simulatorId));
		SimulatorState xCCode = simulatorStates.get(simulatorId);
		synchronized (xCCode) {
			return shutdownSimulator(simulatorId, xCCode);
		}
	}

	private boolean shutdownSimulator(String simulatorId, SimulatorState xCCode) {
		// Shutdown runs only from the booted state. If the simulator is no longer actually booted,
		// the shutdown commands are skipped, but Simulator.app is still closed, the entry removed
		// and the state set to shutdown, and false is returned.
		if (xCCode.isBooted()) {
			boolean result = isBooted(simulatorId);
			try {
				if (result) {
					xCCode.setShuttingDown();
					stopXcodebuild(simulatorId);
					Optional.ofNullable(notificationServices.remove(simulatorId)).ifPresent(NotificationService::close);
					result = supportControl.shutdown(simulatorId);
				}

				/* close Simulator.app */
				if (isSingleBootMode() || !isHeadlessBoot())
					MacCommands.runMacCommand("killall Simulator");
				xcodebuildProcesses.remove(simulatorId);
				xCCode.setShutdown();
			} catch (Exception e) {
				log.error("Error encountered during simulator shutdown - simulator state is UNKNOWN", e);
				xCCode.setUnknown();
				throw e;
			}
			return result;
		} else {
			log.trace("iOS simulator - won't shutdown simulator - current simulator state: " + xCCode);
			return false;
		}
	}

	/*
	 * X C O D E B U I L D
	 */

	@Override
	public XcodebuildProcess startXcodebuild(String simulatorId, long appRetryTimeout,
								 int bundlePort, int grpcPort, int grpcsPort) {
		ensureSupported();

		// A non-null entry means xcodebuild is already running, so null is returned instead of
		// starting a second process.
		if (xcodebuildProcesses.get(simulatorId) != null) {
			log.warn("xcodebuild process is already running for " + simulatorId);
			return null;
		}
		if (!isBooted(simulatorId))
			throw new IllegalStateException("Simulator is not booted!");

		XcodebuildProcess notifier =
			xcodebuildControl.startXcodebuild(
				simulatorId, appRetryTimeout, bundlePort, grpcPort, grpcsPort);
		xcodebuildProcesses.put(simulatorId, notifier);
		return notifier;
	}

	@Override
	public boolean stopXcodebuild(String simulatorId) {
		// put(null) rather than remove keeps the id registered for the shutdown hook; returns true
		// whether or not a process was running.
		Optional.ofNullable(xcodebuildProcesses.put(simulatorId, null)).ifPresent(XcodebuildProcess::close);
		return true;
	}

	/*
	 * A P P L I C A T I O N S
	 */

	@Override
	public IosApplication installApp(String simulatorId,
																				   File appPackagePath,
																				   Map<String, String> launchSettings) {
		return deviceControl.installApp(simulatorId, appPackagePath, launchSettings);
	}

	@Override
	public List<IosApplication> listApps(String simulatorId, Map<String, String> filter) {
		return deviceControl.listApps(simulatorId, filter);
	}

	@Override
	public void uninstallApp(String simulatorId, String bundleOrInstallId, Map<String, String> options) {
		deviceControl.uninstallApp(simulatorId, bundleOrInstallId, options);
	}

	@Override
	public int launchApp(String simulatorId, String bundleOrInstallId, Map<String, String> options) {
		return deviceControl.launchApp(simulatorId, bundleOrInstallId, options);
	}

	@Override
	public void terminateApp(String simulatorId, String bundleOrInstallId,
							Map<String, String> deviceSettings) {
		deviceControl.terminateApp(simulatorId, bundleOrInstallId, deviceSettings);
	}

	/*
	 * R U N T I M E
	 */

	@Override
	public List<SimulatorService> listServices(String simulatorId, Map<String, Object> filter) {
		if (!isBooted(simulatorId))
			throw new IllegalStateException("Simulator must be booted.");
		return runtimeControl.listServices(simulatorId, filter);
	}

	@Override
	public Map<String, String> getEnvironment(SimulatorService service) {
		return runtimeControl.getEnvironment(service);
	}

	/*
	 * M I S C
	 */

	public static boolean isUuid(String uuid) {
		// Checks only the 8-4-4-4-12 shape of a UUID string, accepting any letter or digit in each
		// group.
		return uuid.matches("^[\\da-zA-Z]{8}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{12}$");
	}

	/*
	 * N O T I F I C A T I O N
	 */

	@Override
	public void addNotificationListener(String simulatorId, Consumer<IosNotification> action) {
		// Needs a notification service created by boot; for any other id, get returns null and the
		// call throws NullPointerException.
		notificationServices.get(simulatorId).addListener(action);
	}

	@Override
	public void removeNotificationListener(String simulatorId, Consumer<IosNotification> action) {
		notificationServices.get(simulatorId).removeListener(action);
	}

	@Override
	public IosNotification pollNotification(String simulatorId, long timeout, TimeUnit unit) {
		// Returns the service's last notification at once, or null when the simulator has no
		// notification service.
		return Optional.ofNullable(notificationServices.get(simulatorId)).map(NotificationService::getLastNotification).orElse(null);
	}

	/**
	 * The file is <simulatorId>_frontmost in the shared temp directory. Any existing service for
	 * the simulator is closed and the file recreated empty. File errors are only logged, so the
	 * path is returned regardless.
	 */
	private String getNotificationFilePath(String simluatorId) {
		File file = new File(IosSimulatorControl.prepareResources(),
			simluatorId + "_frontmost");
		String filePath = file.getAbsolutePath();
		log.debug("Starting notification service to file: " + filePath);
		Optional.ofNullable(notificationServices.get(simluatorId)).ifPresent(NotificationService::close);
		try {
			file.getParentFile().mkdirs();
			file.delete();
			file.createNewFile();
		} catch (Exception e) {
			log.debug(String.format("Creating / re-writing file %s has thrown an exception", filePath), e);
		}		
		return filePath;
	}
	
	private NotificationService startNotificationService(String simulatorId) {
		final String filePath = getNotificationFilePath(simulatorId);
		final NotificationService service =
			new NotificationService(simulatorId, filePath);

		// Resolved against the working directory, like the zip files in prepareResources.
		final String hookPath = new File("bin/native/SBHookServices.dylib").getAbsolutePath();
		// Targets SpringBoard in launchctl's system domain, inserting the hook library through
		// DYLD_INSERT_LIBRARIES and passing the notification file path in its environment.
		spawnWithEnvironment(simulatorId, "system", springBoardBundleId, hookPath,
			ImmutableMap.of(notificationFilePathKey, filePath));
		return service;
	}

	private void spawnWithEnvironment(String simulatorId, String domain, String serviceId, String dylibPath,
			Map<String, String> environment) {
		StringBuilder environmentString = new StringBuilder();
		environment.entrySet().forEach(entry -> environmentString
			.append(shellQuote(entry.getKey() + "=" + entry.getValue()))
			.append(" "));
		// launchctl debug applies the environment to the service's next launch; stopping the
		// service afterwards lets that next launch pick it up.
		MacCommands.runMacCommand(String.format("xcrun simctl spawn %s launchctl debug %s --environment %s %s",
			shellQuote(simulatorId), shellQuote(domain + "/" + serviceId),
			shellQuote("DYLD_INSERT_LIBRARIES=" + dylibPath), environmentString));
		MacCommands.runMacCommand(String.format("xcrun simctl spawn %s launchctl stop %s",
			shellQuote(simulatorId), shellQuote(serviceId)));
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded ' into '\'' so it stays one
		// shell word, e.g. it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	static String getXcodePath() {
		if (xcodePath == null) {
			// Cached after the first call; trim drops the trailing newline from the command
			// output.
			xcodePath = MacCommands.runMacCommand("xcode-select -p").trim();
		}
		return xcodePath;
	}
}
