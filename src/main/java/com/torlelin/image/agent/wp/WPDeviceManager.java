/*
 * Drives Windows Phone 8 devices through two channels. Management work (listing devices,
 * installing, instrumenting and removing apps, handling app logs) runs the local WP8.exe helper
 * and parses the JSON it prints, or sends the same argument array to a remote agent service. UI
 * and monitoring work posts JSON commands to the device's main host on port 31213 or its alternate
 * host on port 31343, either directly over HTTP or relayed through the agent for remote devices.
 * UI targets are addressed by xpath-like selectors built from element properties. The single
 * shared instance registers a cloud listener and starts a watcher thread when it is built, and its
 * synchronized methods therefore run one at a time across all callers.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.client.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.DeviceProperty;
import com.torlelin.device.DeviceState;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.instrumentation.InstrumentationRunner;
import com.torlelin.device.instrumentation.android.InstrumentationResult;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.registry.DeviceRegistry;
import com.torlelin.device.wp.messages.WPApplicationListMsg;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPGetMonitorDataMsg;
import com.torlelin.device.wp.messages.WPLaunchApplicationMsg;
import com.torlelin.image.agent.appiphone.uinative.UiNativeClient;
import com.torlelin.image.agent.cloudserver.CloudServerRegistry;
import com.torlelin.image.agent.wp.elements.UiElement;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.LoggerAdapter;
import com.torlelin.logging.LogFactory;
import com.torlelin.utils.StringUtils2;
import com.torlelin.utils.TempFileHelper;
import com.torlelin.utils.Platform;
import com.google.gson.Gson;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class WPDeviceManager {
	Logger log = LogFactory.getLogger(WPDeviceManager.class);
	/**
	 * Built eagerly when the class loads. Static fields initialize in textual order, so the
	 * constructor runs before the file, counter, version list and Gson fields declared below are
	 * assigned. Compile-time constants such as the command strings are inlined and are not
	 * affected by this order.
	 */
	private static WPDeviceManager instance = new WPDeviceManager();

	public static WPDeviceManager getInstance() {
		return instance;
	}

	/**
	 * Helper paths are resolved once, against the working directory at class load, as
	 * <user.dir>/bin/wp/WP8.exe and <user.dir>/bin/wp/STCUTe.
	 */
	private static File wp8Exe = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "WP8.exe");
	private static File stcuteDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "STCUTe");
	private static File stcuteProjectDll = new File(stcuteDir, "STCUTeProject.dll");
	private static File settingsFile = new File(stcuteDir, "settings.xml");
	/**
	 * Gives each emulator settings copy a distinct temp file name within this process.
	 */
	private static AtomicInteger tempCounter = new AtomicInteger();
	/**
	 * Searched in this order by findVstestExe, and the first installation found wins.
	 */
	protected static String[] vsVersions = { "Microsoft Visual Studio 12.0", "Microsoft Visual Studio 14.0" };
	/**
	 * Filled lazily by the first local runCodedUiTest and reused afterwards. A failed lookup
	 * leaves it null, so the next call searches again.
	 */
	private static File vstestExe = null;

	/**
	 * The same listener object is registered with the cloud registry and handed to the watcher, so
	 * both work on shared listener state. The watcher thread starts before the constructor
	 * returns.
	 */
	private WPDeviceManager() {
		// Register this as cloud listener
		final DeviceListener pushDeviceListener = new DeviceListener(this);
		CloudServerRegistry.getInstance().addListener(pushDeviceListener);

		// Start watcher thread
		final DeviceWatcher deviceWatcher = new DeviceWatcher(this, pushDeviceListener);
		new Thread(deviceWatcher).start();
	}

	/**
	 * Linear scan of the registry that matches only remote WP8 devices with the same serial number
	 * and type. It returns null when none matches. The argument's serial number must not be null.
	 */
	private Device findWp8Device(DeviceInfo deviceInfo) {
		for (Device device : DeviceRegistry.getInstance().getDevices()) {
			if (device.getDeviceInfo().isRemote() && device.getDeviceInfo().getDeviceType().equals(DevicePlatform.WP8)) {
				String serialNumber = device.getDeviceInfo().getSerialNumber();
				if (deviceInfo.getSerialNumber().equals(serialNumber)
						&& deviceInfo.getDeviceType().equals(device.getDeviceInfo().getDeviceType())) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing for an unknown device. Otherwise the device is closed first and only then
	 * marked Offline.
	 */
	protected void takeOffline(DeviceInfo deviceInfo) {
		Device device = findWp8Device(deviceInfo);
		if (device != null) {
			device.close();
			device.setState(DeviceState.Offline);
		}
	}

	/**
	 * Marks the device available again and restores Open or Ready according to whether its
	 * connection is still open.
	 */
	protected void refreshDevice(DeviceInfo deviceInfo) {
		Device device = findWp8Device(deviceInfo);
		if (device != null) {
			device.getDeviceInfo().setAvailable(true);
			if (device.isOpen()) {
				device.setState(DeviceState.Open);
			} else {
				device.setState(DeviceState.Ready);
			}
		}
	}

	/**
	 * Cases, traced: a remote device with streaming runs the test and sets the rate; a remote
	 * device without streaming only runs the test; a local device with streaming only sets the
	 * rate; a local device without streaming only runs the test. The rate is read from the
	 * IMAGE_RATE_IOS property, and null or empty values are not sent.
	 */
	public synchronized void prepareDevice(Wp8Device wp8Device) {
		if (wp8Device.getDeviceInfo().isRemote() || !wp8Device.isStreamingEnabled()) {
			runCodedUiTest(wp8Device);
		}
		if (wp8Device.isStreamingEnabled()) {
			String frequency = DeviceProperty.IMAGE_RATE_IOS.readProperty(wp8Device.getDeviceInfo());
			if ((frequency != null) && (!frequency.isEmpty())) {
				setParameter(wp8Device, "screenshotsFrequency", frequency);
			}
		}
	}

	/**
	 * Lets the checked Exception thrown for a failed local run propagate without being declared.
	 * unlockDevice catches it.
	 */
	@SneakyThrows
	private synchronized void runCodedUiTest(Wp8Device wp8Device) {
		// Remote path: the agent address must be "host:port". Every failure here, including a bad
		// address, is logged and swallowed, so remote failures never reach the caller, unlike the
		// local path.
		if (wp8Device.getDeviceInfo().isRemote()) {
			WPDevicesService service = null;
			try {
				String[] split = wp8Device.getDeviceInfo().getAgentAddress().split(":");
				String hostName = split[0];
				int port = Integer.parseInt(split[1]);
				log.info("Run coded UI test on WP cloud device");
				// 30000 ms timeout for the agent client.
				service = AgentManagementClientFactory.createWPService(hostName, port, 30000,
						wp8Device.getDeviceInfo().isAgentSecured());
				service.runCodedUITest("127.0.0.1", wp8Device.getDeviceInfo().getName(), wp8Device.isEmulator());
			} catch (Exception e) {
				log.warn("Could not run coded UI test on device " + wp8Device.getDeviceInfo().getAgentAddress(), e);
			} finally {
				// The client is closed in finally whether or not the test call succeeded.
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
			}
		} else {
			// Throws InternalException when no vstest installation exists, before any command is
			// built.
			if (vstestExe == null) {
				vstestExe = findVstestExe();
			}
			// Copy settings file
			String settingsPath = settingsFile.getAbsolutePath();
			
			// Emulators get a private copy of settings.xml with their name filled in. Real devices
			// use the shared file unchanged.
			if (wp8Device.isEmulator()) {
				settingsPath = copySettingsForEmulator(settingsPath, wp8Device);
			}
			
			// Compile command 
			String[] cmd_arr = { vstestExe.getAbsolutePath(),
					stcuteProjectDll.getAbsolutePath(),
					"/settings:" + settingsPath,
					"/InIsolation" };

			log.debug(Arrays.toString(cmd_arr));
			
			// Run
			InstrumentationResult res = InstrumentationRunner
					.run(vstestExe.getParentFile(), 15 * 1000, cmd_arr);
			// Any non-empty result text is treated as failure, mapped by translateError and
			// thrown.
			if ((null != res.result) && (!res.result.isEmpty())) {
				log.debug(res.result);
				throw new Exception(translateError(res.result));
			}
		}
	}

	/**
	 * Builds <ProgramFiles>\<version>\Common7\IDE\...\vstest.console.exe for each entry of
	 * vsVersions in turn. If ProgramFiles is unset, java.io.File ignores the null parent and
	 * checks the relative path instead.
	 */
	protected static File findVstestExe() {
		for (String vsVersion : vsVersions) {
			File vstest = new File(System.getenv("ProgramFiles"), vsVersion
					+ "\\Common7\\IDE\\CommonExtensions\\Microsoft\\TestWindow\\vstest.console.exe");
			if (vstest.exists()) {
				return vstest;
			}
		}
		throw new InternalException(null, "vstest not found", InternalException.INTERNAL_ERROR);
	}

	/**
	 * Replaces any message containing the device-side error code phrase with "The device is
	 * locked". Null, empty and all other messages are returned unchanged.
	 */
	private String translateError(String result) {
		String ret = result;
		if ((null != ret) && (!ret.isEmpty())) {
			if (ret.contains("the device side with error code ")) {
				ret = "The device is locked";
			}
		}
		return ret;
	}

	// Copy settings file for emulator, with the emulator's name filled in
	private String copySettingsForEmulator(String settingsPath, Wp8Device wp8Device) throws IOException {
		String MARKER_PREFIX = ">Device<";
		File checkFile = new File(settingsPath);
		String destFileName = "temp_" + tempCounter.incrementAndGet() + "_" 
			+ checkFile.getName();
		File destFile = new File(TempFileHelper.getInstance().getTempDir().getCanonicalPath(), 
			destFileName);
		FileUtils.copyFile(checkFile, destFile);
		// Full name is saved as (type):(name), but we need non-type name
		String emName = wp8Device.getFullName();
		if (emName.startsWith("wp:")) {
			emName = StringUtils2.substringAfter(emName, "wp:");
		}
		FileUtils.replaceInFile(destFile, MARKER_PREFIX, ">" + emName + "<");
		settingsPath = destFile.getAbsolutePath();
		return settingsPath;
	}

	/**
	 * Compile-time constant. Every "!enabled" guard below returns null only when this is false.
	 */
	private static final boolean enabled = true;

	/**
	 * Verbs passed as the second element of the WP8.exe argument array.
	 */
	private static final String DEV_LIST_COMMAND = "devList";
	private static final String APP_LIST_COMMAND = "appList";
	private static final String APP_INSTRUMENT_COMMAND = "appInstrument";
	private static final String APP_INSTALL_COMMAND = "appInstall";
	private static final String APP_UNINSTALL_COMMAND = "appUninstall";
	private static final String APP_LAUNCH_COMMAND = "appLaunch";
	private static final String APP_TERMINATE_COMMAND = "appTerminate";
	private static final String APP_DOWNLOAD_LOG_COMMAND = "appDownloadLog";
	private static final String APP_CLEAR_LOG_COMMAND = "appClearLog";

	/**
	 * Option flags, each followed in the argument array by its value.
	 */
	private static final String DEVICE_ARG = "-device";
	private static final String APP_ARG = "-app";
	private static final String XAP_ARG = "-xap";
	private static final String OUT_XAP_ARG = "-outXap";
	private static final String IS_SIMULATOR_ARG = "-isSimulator";
	private static final String SEETEST_VERSION_ARG = "-seeTestVersion";
	private static final String TIMEOUT_ARG = "-timeout";
	private static final String WITH_IP_ADDRESSES_ARG = "-withIpAddresses";
	private static final String CONNECTED_ONLY_ARG = "-connectedOnly";
	private static final String PATH_ARG = "-path";

	private static Gson gson = new Gson();

	/**
	 * Most helper commands get 40 s. Installs get 120 s.
	 */
	private static final int COMMAND_TIMEOUT_MS = 40000;
	private static final int INSTALL_TIMEOUT_MS = 120000;

	/**
	 * Used for the remote log download. It is converted to 120 seconds for the agent call.
	 */
	private static final int LONG_TIMEOUT_MS = 120000;
	private static final String TIMEOUT_TEXT = "10 seconds";

	private static final String DO_NOT_DISCOVER_VALUE = "DO_NOT_DISCOVER";

	/**
	 * Runs "devList -connectedOnly True" locally or through the agent. Gson returns null when the
	 * JSON is null.
	 */
	public synchronized WPDeviceListMsg listDevices(boolean runAsRemote, String remoteAgent, boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), DEV_LIST_COMMAND, CONNECTED_ONLY_ARG, "True" },
				COMMAND_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPDeviceListMsg.class);
	}

	/**
	 * Returns null on macOS without running anything. Elsewhere it lists local devices only,
	 * including IP addresses.
	 */
	public synchronized WPDeviceListMsg listDevicesIfSupported() {
		if (!enabled || Platform.isOsx()) {
			return null;
		}
		// On WP local devices, retrieve ip addresses too.
		return listDevicesWithIpAddresses(false, null, false);
	}

	/**
	 * Same as listDevices but adds "-withIpAddresses True".
	 */
	public synchronized WPDeviceListMsg listDevicesWithIpAddresses(boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), DEV_LIST_COMMAND, CONNECTED_ONLY_ARG, "True",
				WITH_IP_ADDRESSES_ARG, "True" }, COMMAND_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPDeviceListMsg.class);
	}

	/**
	 * Runs "appList -device <id>" and parses the application list.
	 */
	public synchronized WPApplicationListMsg listApplications(String deviceId, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(
				new String[] { wp8Exe.getAbsolutePath(), APP_LIST_COMMAND, DEVICE_ARG, deviceId },
				COMMAND_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPApplicationListMsg.class);
	}

	/**
	 * Always runs locally, whatever the device. The simulator flag is passed as the text "true" or
	 * "false".
	 */
	public synchronized WPGeneralMsg instrumentApp(String xapPath, String outXap, boolean isSimulator,
			String seeTestVersion) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), APP_INSTRUMENT_COMMAND, XAP_ARG, xapPath,
				OUT_XAP_ARG, outXap, IS_SIMULATOR_ARG, (isSimulator ? "true" : "false"), SEETEST_VERSION_ARG,
				seeTestVersion }, COMMAND_TIMEOUT_MS, false, null, false);

		// parse
		return gson.fromJson(json, WPGeneralMsg.class);
	}

	/**
	 * Uses the 120 s install timeout instead of the 40 s command timeout.
	 */
	public synchronized WPGeneralMsg installApp(String deviceId, String xapPath, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), APP_INSTALL_COMMAND, DEVICE_ARG, deviceId,
				XAP_ARG, xapPath }, INSTALL_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPGeneralMsg.class);
	}

	/**
	 * Remote: opens an agent client with a 60 s timeout, passes the limit in whole seconds (40000
	 * ms → 40), and returns the agent's reply as is. Exceptions propagate, but the client is
	 * closed in finally. Local: runs the process with the limit in milliseconds from WP8.exe's
	 * folder and trims leading text with extractJson.
	 */
	public synchronized String runCommand(String[] cmd_arr, int timeout, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = null;
		if (runAsRemote) {
			WPDevicesService service = null;
			try {
				service = createWPService(60, remoteAgent, isSecured);
				json = service.runWP8Command(timeout / 1000, cmd_arr);
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
			}
		} else {
			InstrumentationResult ret = InstrumentationUtils.runProcess(wp8Exe.getParentFile(),
					timeout, cmd_arr);
			json = extractJson(ret.result);
		}
		return json;
	}

	/**
	 * Always throws InternalException with OPERATION_FAILURE. The arguments are not used.
	 */
	public synchronized WPLaunchApplicationMsg launchApp(Device device, String deviceId, boolean isTouchLock,
			boolean autoTap, String remoteAgent, boolean isSecured) {
		throw new InternalException(null, "WPLaunchApplicationMsg method not supported",
				InternalException.OPERATION_FAILURE);
	}

	public WPGeneralMsg uninstallApp(String deviceId, String appId, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		return runAppCommand(APP_UNINSTALL_COMMAND, deviceId, appId, runAsRemote, remoteAgent, isSecured);
	}

	public WPGeneralMsg terminateApp(String deviceId, String appId, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		return runAppCommand(APP_TERMINATE_COMMAND, deviceId, appId, runAsRemote, remoteAgent, isSecured);
	}

	/**
	 * Shared by uninstall and terminate: runs "<command> -device <id> -app <appId>" and parses a
	 * WPGeneralMsg.
	 */
	private synchronized WPGeneralMsg runAppCommand(String command, String deviceId, String appId, boolean runAsRemote,
			String remoteAgent, boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), command, DEVICE_ARG, deviceId, APP_ARG, appId },
				COMMAND_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPGeneralMsg.class);
	}

	/**
	 * Remote and local take different routes. Remote: the agent returns the log text, which is
	 * written to logPath here with commons-io's default-charset write. A WPGeneralMsg is built
	 * locally with status 0, or status 1 after any failure, so this path never throws. Local:
	 * WP8.exe writes the file itself through -path and its JSON reply is parsed.
	 */
	public synchronized WPGeneralMsg downloadAppLog(String deviceId, String appId, String logPath,
			boolean runAsRemote, String remoteAgent, boolean isSecured) {
		if (!enabled) {
			return null;
		}
		
		String[] cmd_arr = new String[] { wp8Exe.getAbsolutePath(), APP_DOWNLOAD_LOG_COMMAND, DEVICE_ARG, deviceId, 
				APP_ARG, appId, PATH_ARG, logPath };
		
		String json = null;
		if (runAsRemote) {
			WPDevicesService service = null;
			try {
				String deviceLog = null;
				service = createWPService(60, remoteAgent, isSecured);
				deviceLog = service.getDeviceLog(LONG_TIMEOUT_MS / 1000, cmd_arr);
				org.apache.commons.io.FileUtils.write(new File(logPath), deviceLog);
				// Generate response
				WPGeneralMsg resp = new WPGeneralMsg();
				resp.setStatusCode(0);
				resp.setStatusDescription("Downloaded log successfully");
				return resp;
			} catch (Exception e) {
				log.error("Cannot download log file from cloud Windows Phone device", e);
				WPGeneralMsg resp = new WPGeneralMsg();
				resp.setStatusCode(1);
				resp.setStatusDescription("Cannot download log");
				return resp;
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
			}
		} else {
			json = runCommand(cmd_arr, COMMAND_TIMEOUT_MS,
					runAsRemote, remoteAgent, isSecured);
			// parse
			return gson.fromJson(json, WPGeneralMsg.class);
		}
	}
	
	/**
	 * Runs "appClearLog -device <id> -app <appId>" with the 40 s timeout.
	 */
	public synchronized WPGeneralMsg clearAppLog(String deviceId, String appId, boolean runAsRemote, String remoteAgent,
			boolean isSecured) {
		if (!enabled) {
			return null;
		}
		String json = runCommand(new String[] { wp8Exe.getAbsolutePath(), APP_CLEAR_LOG_COMMAND, DEVICE_ARG, deviceId, 
				APP_ARG, appId }, COMMAND_TIMEOUT_MS, runAsRemote, remoteAgent, isSecured);

		// parse
		return gson.fromJson(json, WPGeneralMsg.class);
	}

	/**
	 * The command is sent first and its response is kept. The same commandData object is then
	 * given eventName "Tap" and handed to a TapEventSender for /json/invokeEvent, so callers must
	 * not reuse that object. The returned response is always the first command's, not the tap's.
	 */
	private WPGeneralMsg tapAndInvoke(Device device, String urlPath, WPCommandData commandData) {
		WPGeneralMsg response = getInstance().sendJsonCommand(device, urlPath, commandData);
		// send tap and end tapping
		String tapPath = "/json/invokeEvent";
		commandData.eventName = "Tap";
		TapEventSender tapEventSender = new TapEventSender(this, device, tapPath, commandData);
		tapEventSender.start();
		return response;
	}

	/**
	 * Routes through sendWp8Command, so WP8 command listeners see it and it goes to the main host
	 * on 31213.
	 */
	private WPGeneralMsg sendCommand(Device device, String urlPath, WPCommandData commandData) {
		return getInstance().sendWp8Command(device, urlPath, commandData);
	}

	/**
	 * Behaves exactly like sendCommand.
	 */
	private WPGeneralMsg sendCommandQuiet(Device device, String urlPath, WPCommandData commandData) {
		WPGeneralMsg response = getInstance().sendWp8Command(device, urlPath, commandData);
		return response;
	}

	/**
	 * Slide from start to end point, sent to the main host.
	 */
	public WPGeneralMsg slideGesture(Device device, Point startPoint, Point endPoint) {

		WPCommandData wpCommandData = new WPCommandData(startPoint, endPoint);
		return getInstance().sendCommandQuiet(device, "/json/gesture.slide", wpCommandData);
	}

	/**
	 * Numeric values travel as strings, for example a length of 200 becomes "200".
	 */
	public WPGeneralMsg flickGesture(Device device, Point startPoint, int flickLength, String flickDirection,
			int durationInMilliseconds) {
		WPCommandData wpCommandData = new WPCommandData();
		wpCommandData.startPoint = startPoint;
		wpCommandData.flickLength = String.valueOf(flickLength);
		wpCommandData.flickDirection = flickDirection;
		wpCommandData.durationInMilliseconds = String.valueOf(durationInMilliseconds);
		return getInstance().sendCommandQuiet(device, "/json/gesture.flick", wpCommandData);
	}

	/**
	 * Sends to the alternate host on 31343 and parses the reply as a WPGeneralMsg. No command
	 * listener is notified on this route.
	 */
	public WPGeneralMsg sendJsonCommand(Device device, String urlPath, WPCommandData commandData) {
		String json = sendCommandToAlternateHost(device, urlPath, commandData);
		return new Gson().fromJson(json, WPGeneralMsg.class);
	}

	/**
	 * For WP8 devices, the device's command listener is told about the command before it is sent.
	 * This assumes every WP8-typed device is a Wp8Device. The command goes to the main host on
	 * 31213.
	 */
	public WPGeneralMsg sendWp8Command(Device device, String urlPath, WPCommandData commandData) {
		if (device.getDeviceInfo().getDeviceType() == DevicePlatform.WP8) {
			((Wp8Device) device).getCommandListener().onCommand(commandData);
		}
		String json = sendCommandToHost(device, urlPath, commandData);
		return new Gson().fromJson(json, WPGeneralMsg.class);
	}

	public synchronized String getDeviceUrl(Device device, boolean isCrossDomain) {
		return buildDeviceUrl(device, isCrossDomain, false);
	}
	
	/**
	 * Returns null for local devices. Cross-domain uses path /v on the alternate host at 31343.
	 * Otherwise the main host at 31213 is used, with /vs for Appium and /vu for everything else.
	 * The result is the agent's reply to that path sent with an empty "{}" body.
	 */
	public synchronized String buildDeviceUrl(Device device, boolean isCrossDomain, boolean isAppium) {
		if (!device.getDeviceInfo().isRemote()) {
			return null;
		}
		String path = null;
		String host = null;
		int port = 0;
		if (isCrossDomain) {
			path = "/v";
			host = device.getDeviceInfo().getAlternateHost();
			port = 31343;
		} else {
			if (isAppium) {
				path = "/vs";
			} else {
				path = "/vu";
			}
			host = device.getDeviceInfo().getHost();
			port = 31213;
		}
		return dispatchCommand(device, path, null, host, port);
	}

	private String sendCommandToAlternateHost(Device device, String urlPath, WPCommandData commandData) {
		return dispatchCommand(device, urlPath, commandData,
				device.getDeviceInfo().getAlternateHost(), 31343);
	}

	private String sendCommandToHost(Device device, String urlPath, WPCommandData commandData) {
		return dispatchCommand(device, urlPath, commandData,
				device.getDeviceInfo().getHost(), 31213);
	}

	private String dispatchCommand(Device device, String urlPath, WPCommandData commandData, 
			String host, int port) {
		String json = null;
		if (device.getDeviceInfo().isRemote()) {
			WPDevicesService service = null;
			try {
				String commandDataJson = null;
				if (commandData == null) {
					commandDataJson = "{}";
				} else {
					commandDataJson = gson.toJson(commandData);
				}
				service = ((Wp8Device) device).createService(60);
				json = service.runCommandOnDevice(host, urlPath, commandDataJson, port);
			} finally {
				if (service != null) {
					AgentManagementClientFactory.closeClient(service);
				}
			}
		} else {
			UiNativeClient client = new UiNativeClient();
			String alternateUrl = "http://" + host + ":" + port + urlPath;
			if (commandData == null) {
				commandData = new WPCommandData();
			}
			json = client.post(alternateUrl, commandData);
		}
		return json;
	}

	/**
	 * Keeps the tool's output from one character before the first brace, so leading text is
	 * dropped. For example "done\n{\"a\":1}" has its brace at 5, so the result starts at 4 and is
	 * "\n{\"a\":1}"; Gson skips the leading newline. Output that starts with the brace is kept
	 * whole. Output with no brace is kept from its first newline, or whole when it has none.
	 */
	private String extractJson(String msg) {
		int startIndex = -1;
		startIndex = msg.indexOf("{");
		if (startIndex != -1) {
			startIndex--;
		} else {
			startIndex = msg.indexOf("\n");
		}
		return msg.substring(Math.max(startIndex, 0));
	}

	/**
	 * The node is first resolved to a UiElement through the device, and the selector is built from
	 * that element.
	 */
	public WPGeneralMsg pushButton(Device device, DumpNode dumpNode) {
		Wp8Device wp8Device = (Wp8Device) device;
		UiElement element = wp8Device.findElement(dumpNode, 0);
		String xpath = buildXPathForElement(element);
		return sendJsonCommand(device, "/json/pushButton", new WPCommandData(xpath));
	}

	public WPGeneralMsg setValue(Device device, DumpNode dumpNode, String text) {
		Wp8Device wp8Device = (Wp8Device) device;
		String xpath = null;
		UiElement element = wp8Device.findElement(dumpNode, 0);
		xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, text);
		return getInstance().sendJsonCommand(device, "/json/setValue", wpCommandData);
	}

	public WPGeneralMsg setValue(Device device, UiElement element, String text) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, text);
		return getInstance().sendJsonCommand(device, "/json/setValue", wpCommandData);
	}

	/**
	 * Targets whatever element has focus, using the fn:focused() selector instead of an element
	 * xpath.
	 */
	public WPGeneralMsg setFocusedValue(Device device, String text) {
		String xpath = focusedSelector();
		WPCommandData wpCommandData = new WPCommandData(xpath, text);
		return getInstance().sendJsonCommand(device, "/json/setValue", wpCommandData);
	}

	/**
	 * The value travels in the text field of the command and the property name in its own field.
	 */
	public WPGeneralMsg setProperty(Device device, UiElement element, String propertyName, String propertyValue) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, propertyValue);
		wpCommandData.property = propertyName;
		return getInstance().sendJsonCommand(device, "/json/setPropertyValue", wpCommandData);
	}

	public WPGeneralMsg setSlider(Device device, UiElement element, String value) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, value);
		return getInstance().sendJsonCommand(device, "/json/setSlider", wpCommandData);
	}

	/**
	 * Flags are sent as "true" or "false".
	 */
	public WPGeneralMsg clearHybridCache(Device device, boolean cookiesClear, boolean cacheClear) {
		WPCommandData wpCommandData = new WPCommandData();
		wpCommandData.CacheClear = Boolean.toString(cacheClear);
		wpCommandData.CookiesClear = Boolean.toString(cookiesClear);
		return getInstance().sendJsonCommand(device, "/json/hybridClearCache", wpCommandData);
	}

	private WPGeneralMsg getOrientation(Device device) {
		return getInstance().sendJsonCommand(device, "/json/getOrientation", null);
	}

	private WPGeneralMsg getInstrumentVersion(Device device) {
		return getInstance().sendJsonCommand(device, "/json/instrumentVersion", null);
	}

	/**
	 * Only "LandscapeLeft" and "LandscapeRight" map to LANDSCAPE. Every other reply, including
	 * null, is treated as PORTRAIT.
	 */
	public Orientation getScreenOrientation(Device device) {
		Orientation orientation = Orientation.PORTRAIT;
		String result = getOrientation(device).getValue();
		if ("LandscapeLeft".equals(result) || "LandscapeRight".equals(result)) {
			orientation = Orientation.LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * PORTRAIT sends "Portrait" and LANDSCAPE sends "Landscape". Any other value sends no
	 * supportedOrientations.
	 */
	public WPGeneralMsg lockOrientation(Device device, Orientation orientation) {
		WPCommandData commandData = new WPCommandData();
		if (orientation == Orientation.PORTRAIT) {
			commandData.supportedOrientations = "Portrait";
		} else if (orientation == Orientation.LANDSCAPE) {
			commandData.supportedOrientations = "Landscape";
		}
		WPGeneralMsg msg = getInstance().sendJsonCommand(device, "/json/lockOrientation", commandData);
		// Local state is updated only for WP8 devices. Portrait is stored directly. Any other
		// orientation is re-read from the device, and if that throws anything the requested value
		// is stored instead.
		if (device.getDeviceInfo().getDeviceType() == DevicePlatform.WP8) {
			Wp8Device wp8Device = (Wp8Device) device;
			if (orientation == Orientation.PORTRAIT) {
				wp8Device.setOrientation(orientation);
			} else {
				try {
					wp8Device.refreshOrientation(new LoggerAdapter(log));
				} catch (Throwable t2) {
					// fall back to setting the orientation directly
					wp8Device.setOrientation(orientation);
				}
			}
		}
		return msg;
	}

	/**
	 * The script runs against the element located by the xpath.
	 */
	public WPGeneralMsg runJavaScript(Device device, UiElement element, String text) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.script = text;
		return getInstance().sendJsonCommand(device, "/json/javaScript", wpCommandData);
	}

	public WPGeneralMsg getApplicationType(Device device) {
		return getInstance().sendJsonCommand(device, "/json/applicationType", null);
	}

	public WPGeneralMsg getApplicationId(Device device) {
		return getInstance().sendJsonCommand(device, "/json/applicationId", null);
	}

	public WPGeneralMsg closeApp(Device device) {
		return getInstance().sendJsonCommand(device, "/json/closeApp", null);
	}

	public WPGeneralMsg getMemoryUsage(Device device) {
		return getInstance().sendJsonCommand(device, "/json/applicationMemoryUsage", null);
	}

	public WPGeneralMsg getBatteryStatus(Device device) {
		return getInstance().sendJsonCommand(device, "/json/batteryStatus", null);
	}

	/**
	 * Count and frequency are sent as strings to start sampling. endCpuUsage stops it and
	 * getCpuUsageData reads the results.
	 */
	public WPGeneralMsg beginCpuUsage(Device device, int samplesCount, int samplesFrequency) {
		WPCommandData commandData = new WPCommandData();
		commandData.samplesCount = String.valueOf(samplesCount);
		commandData.samplesFrequency = String.valueOf(samplesFrequency);

		return getInstance().sendJsonCommand(device, "/json/cpuUsageBegin", commandData);
	}

	public WPGeneralMsg endCpuUsage(Device device) {
		return getInstance().sendJsonCommand(device, "/json/cpuUsageEnd", null);
	}

	/**
	 * Parsed as a WPGetMonitorDataMsg instead of the general message type.
	 */
	public WPGetMonitorDataMsg getCpuUsageData(Device device) {
		String cpuJson = sendCommandToAlternateHost(device, "/json/cpuUsageGetData", null);
		return new Gson().fromJson(cpuJson, WPGetMonitorDataMsg.class);
	}

	public WPGeneralMsg scrollToListItem(Device device, UiElement element, String identifier, int index,
			boolean isClick) {
		String xpath = buildXPathForElement(element);
		String itemQuery = buildXPathForItem("Item", identifier, index);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.itemQuery = itemQuery;
		if (isClick)
			wpCommandData.isClick = "true";
		return getInstance().sendJsonCommand(device, "/json/scrollToListItem", wpCommandData);
	}

	public WPGeneralMsg getListItemCount(Device device, UiElement element, boolean isVisible) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.isVisible = Boolean.toString(isVisible);
		return getInstance().sendJsonCommand(device, "/json/getListItemCount", wpCommandData);
	}

	public WPGeneralMsg getValue2(Device device, UiElement element) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		return getInstance().sendJsonCommand(device, "/json/getValue", wpCommandData);
	}

	/**
	 * Parses the raw reply from getMethodsJson, which callers can also use directly to get the
	 * unparsed text.
	 */
	public WPGetMethodsMsg getMethods(Device device, UiElement element) {
		String responseJson = getMethodsJson(device, element);
		WPGetMethodsMsg response = new Gson().fromJson(responseJson, WPGetMethodsMsg.class);
		return response;
	}

	public String getMethodsJson(Device device, UiElement element) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		return sendCommandToAlternateHost(device, "/json/getMethods", wpCommandData);
	}

	public WPGeneralMsg callMethod(Device device, UiElement element, String methodName, String arguments[]) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.name = methodName;
		wpCommandData.arguments = arguments;
		return getInstance().sendJsonCommand(device, "/json/callMethod", wpCommandData);
	}

	public WPGeneralMsg getPropertyValue(Device device, UiElement element, String propertyName) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.property = propertyName;

		return getInstance().sendJsonCommand(device, "/json/getPropertyValue", wpCommandData);
	}

	/**
	 * Same as scrollElement, but the DumpNode is first resolved to an element through the device.
	 */
	public WPGeneralMsg scrollNode(Device device, DumpNode dumpNode, int x, int y) {
		Wp8Device wp8Device = (Wp8Device) device;
		UiElement element = wp8Device.findElement(dumpNode, 0);
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.scrollOffsetX = String.valueOf(x);
		wpCommandData.scrollOffsetY = String.valueOf(y);
		return getInstance().sendJsonCommand(device, "/json/scroll", wpCommandData);
	}

	public WPGeneralMsg scrollElement(Device device, UiElement element, int x, int y) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.scrollOffsetX = String.valueOf(x);
		wpCommandData.scrollOffsetY = String.valueOf(y);
		return getInstance().sendJsonCommand(device, "/json/scroll", wpCommandData);
	}

	public WPGeneralMsg appendValue(Device device, DumpNode dumpNode, String text) {
		Wp8Device wp8Device = (Wp8Device) device;
		UiElement element = wp8Device.findElement(dumpNode, 0);
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, text);
		return getInstance().sendJsonCommand(device, "/json/appendValue", wpCommandData);
	}

	public WPGeneralMsg appendValue(Device device, UiElement element, String text) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath, text);
		return getInstance().sendJsonCommand(device, "/json/appendValue", wpCommandData);

	}

	/**
	 * Goes through sendWp8Command, so it reaches the main host and notifies the command listener.
	 */
	public WPGeneralMsg typeKeys(Device device, String key) {
		WPCommandData wpCommandData = new WPCommandData();
		wpCommandData.keys = key;
		return getInstance().sendWp8Command(device, "/json/keyboard.string", wpCommandData);
	}

	/**
	 * <pre>
	 * Button
	 * MessageBoxButton
	 * ListBoxItem
	 * ApplicationBarIconButton
	 * </pre>
	 */
	public WPGeneralMsg holdNode(Device device, DumpNode dumpNode) {
		// Only the Button/ListBoxItem branch and the fallback branch send a Hold event. App-bar
		// buttons open the app bar and message-box buttons are pressed instead. A null Content or
		// name yields the index form Class[0].
		String xpath = null;
		String nodeClass = dumpNode.getPropertyValue("class");
		String baseClass = dumpNode.getPropertyValue("baseClass");
		if ("Button".equalsIgnoreCase(baseClass) || "ListBoxItem".equalsIgnoreCase(baseClass)) {
			String content = dumpNode.getPropertyValue("content");
			xpath = buildXPathWithProp(nodeClass, "Content", content);
		} else if ("ApplicationBarIconButton".equalsIgnoreCase(baseClass)) {
			return showAppBar(device, dumpNode);
		} else if ("MessageBoxButton".equalsIgnoreCase(baseClass)) {
			return pressMessageBoxButton(device, dumpNode);
		} else {
			String name = dumpNode.getPropertyValue("name");
			xpath = buildXPathWithProp(nodeClass, "x:Name", name);
		}
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.eventName = "Hold";
		return getInstance().sendJsonCommand(device, "/json/invokeEvent", wpCommandData);
	}

	public WPGeneralMsg clickNode(Device device, DumpNode dumpNode) {
		// The node must be a ScreenNode, or this cast throws ClassCastException.
		ScreenNode node = (ScreenNode) dumpNode;
		String xpath = null;
		String nodeClass = node.getPropertyValue("class");
		String baseClass = node.getPropertyValue("baseClass");
		if ("Button".equalsIgnoreCase(baseClass) || "ListBoxItem".equalsIgnoreCase(baseClass)) {
			String content = node.getPropertyValue("content");
			xpath = buildXPathWithProp(nodeClass, "Content", content);
		} else if ("ApplicationBarIconButton".equalsIgnoreCase(baseClass)) {
			return showAppBar(device, dumpNode);
		} else if ("MessageBoxButton".equalsIgnoreCase(baseClass)) {
			return pressMessageBoxButton(device, dumpNode);
		} else {
			// In the fallback branch a non-empty screen rectangle is preferred to the name.
			// holdNode uses the name only.
			String screenRect = node.getScreenRect();
			if ((screenRect == null) || (screenRect.isEmpty())) {
				String name = node.getPropertyValue("name");
				xpath = buildXPathWithProp(nodeClass, "x:Name", name);
			} else {
				xpath = buildXPathWithProp(nodeClass, "et:screenRect", screenRect);
			}
		}
		WPCommandData wpCommandData = new WPCommandData(xpath);
		// Click and follow-up Tap event. The result is that of the click command.
		return getInstance().tapAndInvoke(device, "/json/click", wpCommandData);
	}

	/**
	 * Point taps go to the main host through sendWp8Command.
	 */
	public WPGeneralMsg tap(Device device, Point point) {
		WPCommandData wpCommandData = new WPCommandData(point);
		return getInstance().sendCommand(device, "/json/gesture.tap", wpCommandData);
	}

	public WPGeneralMsg pressAndHold(Device device, Point point) {
		WPCommandData wpCommandData = new WPCommandData(point);
		return getInstance().sendCommand(device, "/json/gesture.pressandhold", wpCommandData);
	}

	/**
	 * Allowed only for remote devices. The cross-domain flag selects the alternate host on 31343
	 * or the main host on 31213. Success means the reply is exactly "{}", and the method then
	 * returns null. Any other reply, including null, is thrown as a RuntimeException carrying that
	 * text.
	 */
	public String checkConnectivity(Device device, boolean crossDomain) {
		if (!device.getDeviceInfo().isRemote()) {
			throw new RuntimeException("Cannot check remote device connectivity on local device.");
		}
		String path = "/checkConnectivity";
		String host = null;
		int port = 0;
		if (crossDomain) {
			host = device.getDeviceInfo().getAlternateHost();
			port = 31343;
		} else {
			host = device.getDeviceInfo().getHost();
			port = 31213;
		}
		String response = dispatchCommand(device, path, null, host, port);
		// response should be "{}", anything else is reported as a failure
		if (!"{}".equals(response)) {
			throw new RuntimeException(response);
		}
		return null;
	}

	public WPGeneralMsg clickElement(Device device, UiElement element) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		WPGeneralMsg response = getInstance().tapAndInvoke(device, "/json/click", wpCommandData);
		return response;
	}

	public WPGeneralMsg holdElement(Device device, UiElement element) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.eventName = "Hold";
		return getInstance().sendJsonCommand(device, "/json/invokeEvent", wpCommandData);
	}

	public WPGeneralMsg showAppBar(Device device, UiElement element) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		return getInstance().sendJsonCommand(device, "/json/appBar", wpCommandData);
	}

	public WPGeneralMsg showAppBar(Device device, DumpNode dumpNode) {
		Wp8Device wp8Device = (Wp8Device) device;
		UiElement element = wp8Device.findElement(dumpNode, 0);
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		return getInstance().sendJsonCommand(device, "/json/appBar", wpCommandData);
	}

	/**
	 * Button codes sent to /json/messageBox for the OK and Cancel captions.
	 */
	private static final String buttonOK = "0";
	private static final String buttonCancel = "1";

	public WPGeneralMsg pressMessageBoxButton(Device device, DumpNode dumpNode) {
		String text = dumpNode.getPropertyValue("text");
		return sendMessageBoxResponse(device, text);
	}

	public WPGeneralMsg pressMessageBoxButton(Device device, UiElement element) {
		return sendMessageBoxResponse(device, element.getText());
	}

	private WPGeneralMsg sendMessageBoxResponse(Device device, String text) {
		// Captions are compared ignoring case. Any other caption, including null, sends "9".
		String button = "9";
		if (text != null && text.equalsIgnoreCase("OK")) {
			button = buttonOK;
		} else if (text != null && text.equalsIgnoreCase("Cancel")) {
			button = buttonCancel;
		}
		WPCommandData wpCommandData = new WPCommandData();
		wpCommandData.button = button;
		return getInstance().sendJsonCommand(device, "/json/messageBox", wpCommandData);
	}

	/**
	 * Hold event at screen coordinates instead of an element selector.
	 */
	public WPGeneralMsg holdAt(Device device, int x, int y) {
		WPCommandData wpCommandData = new WPCommandData(x, y);
		wpCommandData.eventName = "Hold";
		return getInstance().sendJsonCommand(device, "/json/invokeEvent", wpCommandData);
	}

	public WPGeneralMsg selectIndex(Device device, UiElement element, int index) {
		String xpath = buildXPathForElement(element);
		WPCommandData wpCommandData = new WPCommandData(xpath);
		wpCommandData.index = String.valueOf(index);
		return getInstance().sendJsonCommand(device, "/json/selectIndex", wpCommandData);
	}

	public WPGeneralMsg pressBack(Device device) {
		return getInstance().sendWp8Command(device, "/json/buttons.back", null);
	}

	public WPGeneralMsg pressStart(Device device) {
		return getInstance().sendWp8Command(device, "/json/buttons.start", null);
	}

	/**
	 * Errors from prepareDevice, including a failed local test run, are logged and do not stop the
	 * unlock command from being sent.
	 */
	public WPGeneralMsg unlockDevice(Wp8Device wp8Device) {
		try {
			prepareDevice(wp8Device);
		} catch (Exception e) {
			log.error(e);
		}
		return getInstance().sendWp8Command(wp8Device, "/json/unlock", null);
	}

	/**
	 * Sets a key/value parameter on the device through the main host, for example
	 * screenshotsFrequency from prepareDevice.
	 */
	public WPGeneralMsg setParameter(Wp8Device wp8Device, String parameter, String value) {
		WPCommandData wpCommandData = new WPCommandData();
		wpCommandData.key = parameter;
		wpCommandData.value = value;
		return getInstance().sendWp8Command(wp8Device, "/json/parameter.set", wpCommandData);
	}

	public static void main(String... args) {
	}

	private String buildXPath(String compType, String attrName, String attrValue, int index) {
		String xpath = null;
		if (attrName == null || attrValue == null) {
			xpath = "COMP_TYPE[ELEMENT_INDEX]";
		} else {
			xpath = "COMP_TYPE[@PROP_NAME=\"PROP_VALUE\"][ELEMENT_INDEX]";
			xpath = xpath.replaceFirst("PROP_NAME", Matcher.quoteReplacement(attrName))
					.replaceFirst("PROP_VALUE", Matcher.quoteReplacement(attrValue));
		}
		xpath = xpath.replaceFirst("COMP_TYPE", compType).replaceFirst("ELEMENT_INDEX", String.valueOf(index));
		return xpath;
	}

	/**
	 * Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". The attribute text must
	 * not be null.
	 */
	private String buildXPathForItem(String compType, String attr, int index) {
		String xpath = null;
		String attrName = null;
		String attrValue = null;
		int equalsIndex = attr.indexOf('=');
		if (equalsIndex >= 0) {
			attrName = attr.substring(0, equalsIndex);
			attrValue = attr.substring(equalsIndex + 1);
			xpath = buildXPath(compType, attrName, attrValue, index);
		} else {
			xpath = buildXPathIndex(compType, index);
		}
		return xpath;
	}

	private String buildXPathWithProp(String xpath, String attrName, String text) {
		return buildXPath(xpath, attrName, text, 0);
	}

	private String buildXPathIndex(String xpath, int index) {
		return buildXPath(xpath, null, null, index);
	}

	private String buildXPathForElement(UiElement element) {
		String xpath = null;
		if ((element.getScreenRect() != null) && (!element.getScreenRect().isEmpty())) {
			xpath = buildXPathWithProp(element.getComponentType(), "et:screenRect", element.getScreenRect());
		} else if ((element.getName() != null) && (!element.getName().isEmpty())) {
			xpath = buildXPathWithProp(element.getComponentType(), "x:Name", element.getName());
		} else if ((!ControlTypes.isEditable(element.getControlType()) && 
					element.getText() != null && !element.getText().isEmpty()) ||
					(element.getContent() != null && !element.getContent().isEmpty())) {
			if (ControlTypes.isContentControl(element.getControlType()) || 
				(element.getContent() != null && !element.getContent().isEmpty()
						&& (element.getText() == null || element.getText().isEmpty()))) {
				xpath = buildXPathWithProp(element.getComponentType(), "Content", element.getContent());
			} else {
				xpath = buildXPathWithProp(element.getComponentType(), "Text", element.getText());
			}
        } else {
			xpath = buildXPathIndex(element.getComponentType(), element.getIndex());
		}
		return xpath;
	}

	private String focusedSelector() {
		return "fn:focused()";
	}
	
	/**
	 * remoteAgent must be "host:port". A missing port throws ArrayIndexOutOfBoundsException and a
	 * non-numeric one throws NumberFormatException. The timeout is given in seconds and passed on
	 * in milliseconds, so 60 becomes 60000.
	 */
	public WPDevicesService createWPService(int timeout, String remoteAgent, boolean isSecured) {
		String[] p = remoteAgent.split(":");
		String agentHost = p[0];
		int agentPort = Integer.parseInt(p[1]);
		return AgentManagementClientFactory.createWPService(agentHost, agentPort, timeout * 1000, 
				isSecured);
	}
}
