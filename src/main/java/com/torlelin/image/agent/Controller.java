package com.torlelin.image.agent;
import static com.torlelin.image.agent.cloudserver.CloudServerClient.CONTROLLER;

import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.config.Config;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceLogWriter;
import com.torlelin.device.DeviceState;
import com.torlelin.device.MockLocation;
import com.torlelin.device.ReflectionSample;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneController;
import com.torlelin.image.ZoneRegistry;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.cache.AppiumElementCache;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiTouchGesture;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.StopException;
import com.torlelin.image.agent.controller.XPathListener;
import com.torlelin.image.agent.events.CommandLogEvent;
import com.torlelin.image.naming.NameCorrectorFactory;
import com.torlelin.imagestudio.devicelog.DeviceLogRecorder;
import com.torlelin.imagestudio.execution.ExecutionContext;
import com.torlelin.imagestudio.execution.ExecutionStep;
import com.torlelin.imagestudio.model.ElementKind;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ZoneFactory;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.monitor.energy.EnergyData;
import com.torlelin.report.model.TxManager;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.EventBus;
import com.torlelin.utils.Lazy;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import javax.validation.constraints.NotNull;
import org.apache.log4j.Logger;

public class Controller
        implements ControllerInterface, ControllerActions, ControllerCallbacks {
	private static final int WFE_NONE = 0;
	private static final int WFE_IGNORE_CASE = 1;
	private static final int WFE_IGNORE_LOC = 2;
	private static final int WFE_USE_LINE = 4;
	private static final int WFE_REUSE_DUMP = 8;

	static final Logger log = Logger.getLogger(Controller.class.getName());

	private static final int MAX_ALLOWED_REMOTE_FILE_SIZE = 10485760;
	private static final Lazy<DumpOptions> msDumpOptionsWhenXpathUnknown = Lazy.of(() -> DumpOptions.builder()
			.includeAll().build());
	private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(
			0,
			Runtime.getRuntime().availableProcessors(),
			60L,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(15));
	public static ControllerUi controllerUI = new ControllerUiImpl();
	private static boolean stop = false;
	private static final Set<String> mAppiumCommandClearsElementCache = Arrays.stream(DriverCommand.values())
			.filter(command -> command.clearElementsCache)
			.map(command -> command.driverCommandName)
			.collect(Collectors.toSet());

	private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();

	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
	ReportingLogic reportingLogic;
	private ImageSaver imageSaver;

	private boolean nonGestureCommandExecutedDuringGestureBuilding = false;

	private boolean inRecovery = false;
	private boolean webAutoScroll = true;
	private boolean currentlyVideoRecording = false;
	private com.torlelin.device.dump.DumpNode lastWebDump;
	com.torlelin.device.dump.DumpNode lastDumpKeyboard;
	private com.torlelin.device.dump.DumpNode lastDumpNonInstrumented;
	private MultiTouchGesture multiGesture;
	Project project = null;

	private String clientID = null;

	DeviceInfo deviceInfo = null;
	LanguageProperties languageProperties = new LanguageProperties();

	private final Lock waitForDeviceLock = new ReentrantLock();

	private ExternalClientFileMapping externalClientFileMapping;
	private StoredProperties storedProperties;
	private Date monitorStartTime = null;
	private ZoneController zoneController;
	private String deviceName;
	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;
	private boolean focused = false;
	private CommandResponse st = null;


	private int videoFileIndex = 0;

	int currentWindowId = -1;
	Integer opsTimeout = 10 * 1000;
	private TxManager mTxManager = new TxManager();
	private final AppiumElementCache mAppiumCache = new AppiumElementCache();
	boolean hybridClick = false;
	private boolean onDeviceXPath = false;
	private Set<String> monitoredApplications = null;
	private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();
	private Map<String, EnergyData> energyMonitoringData = new HashMap<>();
	private Map<String, Object> desiredCapabilities = null;
	private ManagerHelper managerHelper = new ManagerHelper();

	private boolean duringLockDevice = false;
	private boolean mAppiumStMode = false;

	@Override
	public ReportingLogic getReportingLogic() {
		return reportingLogic;
	}

	@Override
	public String getClientID() {
		return clientID;
	}

	public static void setStop(boolean stop) {
		Controller.stop = stop;
	}

	public static boolean isStopped() {
		return stop;
	}

	@Override
	public ExecutionConfiguration getExecutionConfiguration() {
		return executionConfiguration;
	}

	public int getSensitivity() {
		return executionConfiguration.getSensitivity();
	}

	public void setSensitivity(int sensitivity) {
		executionConfiguration.setSensitivity(sensitivity);
	}

	final int getOcrZoom() {
		return -1;
	}

	final boolean isOcrProcessAll() {
		return executionConfiguration.isOcrProcessAll();
	}

	final String getOcrTrainingPath() {
		return executionConfiguration.getOcrTrainingPath();
	}

	private void setOcrTrainingPath(String ocrTrainingPath) {
		executionConfiguration.setOcrTrainingPath(ocrTrainingPath);
	}

	public String getTextColor() {
		return executionConfiguration.getTextColor();
	}

	public void setTextColor(String textColor) {
		executionConfiguration.setTextColor(textColor);
	}

	final String getTextColor2() {
		return executionConfiguration.getTextColor2();
	}

	private void setTextColor2(String textColor2) {
		executionConfiguration.setTextColor2(textColor2);
	}

	public Controller(String id) {
		super();
		log.info("Creating controller for client: " + id);
		if (getZoneController() == null) {
			setNewZoneController();
			getZoneController().setZones(ZoneRegistry.getInstance().getZones(null));
		}
		clientID = id;
		storedProperties = new StoredProperties(this);

		String logFolder = id.replaceAll(":", "_");
		File homeLogFolder = new File(AgentPaths.workDir, logFolder);
		if (!homeLogFolder.exists()) {
			if (!homeLogFolder.mkdirs()) {
				throw new IllegalStateException("Could not create folder " + homeLogFolder);
			}
		}

		// init the mapping dictionary
		externalClientFileMapping = Config.useExternalFileMapping
				? new ExternalClientFileMapping(logFolder)
				: ExternalClientFileMapping.DEFAULT;

		imageSaver = new ImageSaver(homeLogFolder, tasksExecutor,
				externalClientFileMapping);
		reportingLogic = new ReportingLogic(this, externalClientFileMapping, managerHelper,
				imageSaver,
				controllerUI);

		monitorStartTime = new Date();
		monitoredApplications = new LinkedHashSet<>();
	}

	@Override
	public boolean isDuringLockDevice() {
		return duringLockDevice;
	}

	private void setDuringLockDevice(boolean duringLockDevice) {
		this.duringLockDevice = duringLockDevice;
	}

	@Override
	public ZoneController getZoneController() {
		return zoneController;
	}

	@Override
	public void setNewZoneController() {
		zoneController = new ZoneController(ZoneFactory.createDefault());
	}

	@Override
	@ApiMethod
	public void setNewZoneController(Project project) {
		zoneController = new ZoneController(ZoneFactory.create(project, false));
	}

	// Values prefixed with "ENCRYPT:" are decrypted; a valid result starts with a NUL marker.
	static String encryptConvert(String str) {
		if (str != null && str.startsWith("ENCRYPT:")) {
			try {
				String dec = EncryptUtils.decrypt(str.substring(8), "texprhyxy");
				if (dec.startsWith("\0")) {
					str = dec.substring(1);
				}
			} catch (Exception e) {
				log.error("Failed to process encrypted value", e);
			}
		}
		return str;
	}

	// This function is used to adapt the name
	// given by the user to the name on the local
	// device.
	@NotNull
	private String fixElementName(UiHandler imageHandler, ElementKind kind, String elementName) {
		return NameCorrectorFactory.create(imageHandler.getDeviceType(), languageProperties)
				.correct(kind.toString(), elementName, imageHandler.getLocale());
	}

	
	@Override
	public String getClientId() {
		return clientID;
	}

	@Override
	@ApiMethod
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	@ApiMethod
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void initCommandParams() {
		setSt(new CommandResponse());
	}

	@Override
	public void preExecutionChecking(final String commandName) {
		if (!nonGestureCommandExecutedDuringGestureBuilding) {
			nonGestureCommandExecutedDuringGestureBuilding =
					null != multiGesture && !MultiTouchGesture.isGestureMethod(commandName);
			if (nonGestureCommandExecutedDuringGestureBuilding) {
				log.error("StartGesture was executed without performGesture. "
						+ "Executing a non-gesture command while building a gesture(between starting and performing a gesture) is not allowed. "
						+ "Method name: " + commandName);
			}
		}
	}

	@Override
	public void postExecutionChecking(final String commandName) {
		if (mAppiumStMode) {
			if (mAppiumCommandClearsElementCache.contains(commandName)) {
				invalidateAppiumCache();
			}
		} else {
			if (!"report".equalsIgnoreCase(commandName)
					&& !"elementGetProperty".equalsIgnoreCase(commandName)
					&& !"elementGetText".equalsIgnoreCase(commandName)
					&& !"findElements".equalsIgnoreCase(commandName)) {
				invalidateAppiumCache();
			}
		}
	}

	private void invalidateAppiumCache() {
		if (mAppiumCache != null) {
			mAppiumCache.clear();
		}
	}

	// called before a command is executed
	@ApiMethod
	@Override
	public void aboutToExecute(String methodName, ExecutionContext ec, List<ExecutionStep> steps) {
		log.trace("about to execute: " + methodName);
		reportingLogic.logSteps(steps);
	}

	private void showCommandLogLineOnReleasedDevice(Device releasedDevice) {
		if (releasedDevice != null && releasedDevice.getDeviceInfo() != null) {
			tasksExecutor.execute(() -> EventBus.post(new CommandLogEvent(releasedDevice.getDeviceInfo().getSerialNumber(), "")));
		}
	}

	@Override
	public String getAppTitle() {
		if (deviceName != null && !deviceName.equals("desktop") && !verifyAppTitle(deviceName)) {
			log.debug("appTitle " + deviceName + " can not be verified.");
			return null;
		} else {
			return deviceName;
		}
	}

	private boolean verifyAppTitle(String appTitle) {

		if (appTitle == null) {
			return false;
		}

		boolean foundDevice = false;
		for (Device device : DeviceManager.getInstance().getDevices()) {
			if (device.getFullName().equals(appTitle) &&
			    (device.getState() == DeviceState.Ready || device.getState() == DeviceState.Open
			     || device.getState() == DeviceState.Unknown)) {
				foundDevice = true;
			}
		}
		return foundDevice;
	}

	public void checkStop() {
		if (LicenseManager.getInstance().isEvaluation() && clientID != null) {
			long usageCount = LicenseManager.getInstance().getUsageCount();
			if (usageCount > 1000) {
				throw new SeeTestInternalError(
						"You are currently using an evaluation version that is limited in the number of operations that can be performed");
			}
		}

		if (stop) {
			stop = false;
			throw new StopException();
		}
	}

	
	@Override
	public Map<String, ?> receiveIncomingCall(String phoneNumber, int duration) {
		checkStop();
		reportingLogic.logCommand(getSt(), "Receive Incoming Call");
		try {
			UiHandler uiHandler = getUiHandler();

			if (!(uiHandler instanceof Device)) {
				return reportingLogic.logError(getSt(), new InternalException(null, "Can not initiate call, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
			}

			DeviceInfo deviceInfo = ((Device) uiHandler).getDeviceInfo();
			if (deviceInfo == null) {
				throw new Exception("Could not get device info");
			}
			if (!deviceInfo.isRemote()) {
				return reportingLogic.logError(getSt(), new InternalException(null, "Can not initiate call, device is local.", InternalException.INTERNAL_ERROR), "Device is local", getUiHandler());
			}
			String serialNumber = deviceInfo.getSerialNumber();
			CONTROLLER.receiveIncomingCallForDevice(serialNumber, phoneNumber, duration);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to initiate call " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}

	
	@Override
	public Map<String, ?> receiveIncomingSMS(String fromPhone, String smsContent) {
		checkStop();
		reportingLogic.logCommand(getSt(), "Receive Incoming SMS");
		try {
			UiHandler uiHandler = getUiHandler();

			if (!(uiHandler instanceof Device)) {
				return reportingLogic.logError(getSt(), new InternalException(null, "Can not initiate SMS, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
			}

			DeviceInfo deviceInfo = ((Device) uiHandler).getDeviceInfo();
			if (deviceInfo == null) {
				throw new Exception("Could not get device info");
			}
			if (!deviceInfo.isRemote()) {
				return reportingLogic.logError(getSt(), new InternalException(null, "Can not initiate SMS, device is local.", InternalException.INTERNAL_ERROR), "Device is local", getUiHandler());
			}
			String serialNumber = deviceInfo.getSerialNumber();
			CONTROLLER.receiveIncomingSMSForDevice(serialNumber, fromPhone, smsContent);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to initiate SMS " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}

	
	@Override
	public Map<String, ?> getNVProfiles() {
		checkStop();
		reportingLogic.logCommand(getSt(), "get NV profiles");
		try {
			List<CloudServerNVProfile> nvProfiles = CONTROLLER.getNVProfiles();
			String[] profileStrings = nvProfiles.stream().map(CloudServerNVProfile::getName).toArray(String[]::new);
			getSt().setItems(profileStrings);
			getSt().setStatus(true);
			getSt().setNvProfilesLoaded(true);
			return buildResponse(5);
		} catch (Exception e) {
			getSt().setStatus(false);
			getSt().setNvProfilesLoaded(false);
			getSt().setErrorMessage("Failed to retrieve NV profiles, " + e.getMessage());
			return buildExceptionResponse(e, getSt().getErrorMessage());
		}
	}

	
	@Override
	public Map<String, ?> getDeviceLog() {
		String deviceName = null;
		try {
			checkStop();
			UiHandler imageHandler = getUiHandler();

			if (!(imageHandler instanceof Device)) {
				reportingLogic.logCommand(getSt(), "Get device log of current device");
				return reportingLogic.logError(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
			}
			Device device = (Device) imageHandler;
			deviceName = device.getDeviceInfo() != null ? device.getDeviceInfo().getName() : "";
			String logFolder = reportingLogic.getLogDirectory();
			String fileName = Device.getLogFileName(device);
			File logFile = new File(logFolder, fileName);
			if (logFile.exists()) {
				fileName = fileName + "_" + System.nanoTime();
				logFile = new File(logFolder, fileName);
			}

			String filePath = logFile.getAbsolutePath();
			boolean success = DeviceLogWriter.getInstance().writeLog(device::getLog, filePath);
			if (!success) {
				reportingLogic.logCommand(getSt(), "Failed to get log file for device: " + deviceName + " See system log for details");
				getSt().setStatus(false);
			} else {
				reportingLogic.logCommand(getSt(), "Get device log for device: " + deviceName);
				getSt().setStatus(true);
			}
			Map<String, Object> map = buildResponse(5);
			map.put("path", getRelativePath(filePath));
			return map;
		} catch (Throwable e) {
			reportingLogic.logCommand(getSt(), "Get device log for device: " + deviceName);
			return buildExceptionResponse(e, "Failed to get device log for device: " + deviceName);
		}
	}

	
	@Override
	public Map<String, ?> startLoggingDevice(String filePath) {
		checkStop();
		UiHandler imageHandler = getUiHandler();

		if (!(imageHandler instanceof Device)) {
			reportingLogic.logCommand(getSt(), "Start writing device log to file");
			return reportingLogic.logError(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
		}
		Device device = (Device) imageHandler;
		String deviceName = device.getDeviceInfo() != null ? device.getDeviceInfo().getName() : "";
		reportingLogic.logCommand(getSt(), "Start writing device log for " + deviceName);
		if (filePath == null || filePath.isEmpty()) {
			getSt().setErrorMessage("Failed to start logging for device: " + deviceName + ". Must provide path to file or directory");
			return buildResponseWithSt(getSt(), 1);
		}
		filePath = createFileMapping(filePath, true);
		String outputPath = DeviceLogRecorder.startLogging(device, filePath, false);
		if (outputPath == null || outputPath.isEmpty()) {
			getSt().setErrorMessage("Failed to start logging for device: " + deviceName + ". see SeeTest log for details");
			getSt().setStatus(false);
		} else {
			getSt().setText("Writing device log to " + outputPath);
			getSt().setStatus(true);
		}
		return buildResponse(1);
	}

	private String createFileMapping(String path, boolean isOverwrite) {
		return Config.useExternalFileMapping && path != null
				? externalClientFileMapping.createFileMapping(path, isOverwrite)
				: path;
	}

	
	@Override
	public Map<String, ?> stopLoggingDevice() {
		checkStop();
		reportingLogic.logCommand(getSt(), "Stop writing device log");
		if (!(getUiHandler() instanceof Device)) {
			return reportingLogic.logError(getSt(), new InternalException(null, "Can not get device log. Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
		}

		String log = DeviceLogRecorder.stopLogging((Device) getUiHandler());
		addAdditionalHeadlessInfo(getSt(), log);
		getSt().setText(getClientPathFromLocalPath(log));
		getSt().setStatus(true);
		return buildResponse(1);
	}

	
	@Override
	public Map<String, ?> clearDeviceLog() {
		reportingLogic.logCommand(getSt(),  "Clear Device Log");
		try {
			checkStop();
			UiHandler imageHandler = getUiHandler();
			imageHandler.clearDeviceLog();
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to clear device log");
		}
		getSt().setStatus(true);
		return buildResponse(5);
	}

	
	@Override
	public Map<String, ?> shake() {
		reportingLogic.logCommand(getSt(), "Shake the device");
		try {
			checkStop();
			UiHandler uiHandler = getUiHandler();
			uiHandler.shake();
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to shake the device");
		}
		getSt().setStatus(true);
		return buildResponse(1 | ReportingLogic.FLAG_CHECK_OCR_SAVE | 4);
	}

	@Override
	public Map<String, ?> setDevice(String deviceName) {
		return setApplicationTitle(deviceName);
	}

	
	@Override
	@ApiMethod
	public Map<String, ?> findByUiAutomator(String ui_automator_selector, boolean with_scoll) {
		String commandName = "Find By Ui Automator '" + ui_automator_selector + "'";
		reportingLogic.logCommand(getSt(), commandName);
		try {
			UiHandler imageHandler = getUiHandler();

			if (!(imageHandler instanceof ReflectionSample)) {
				getSt().setErrorMessage("Find By Ui Automator is supported only for Android Devices");
				getSt().setStatus(false);
				return buildResponse(5);
			}
			ReflectionSample device = (ReflectionSample) imageHandler;
			if (device.getOsVersion() < 5.0) {
				getSt().setErrorMessage("Find By Ui Automator is supported only since Android 5.0, " + "current device OS version is " + device.getOsVersion());
				getSt().setStatus(false);
				return buildResponse(5);
			}
			String[] result = device.findElementsByUiAutomator(ui_automator_selector, with_scoll);
			getSt().setItems(result);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	
	@Override
	@ApiMethod
	public Map<String, ?> enableMockLocation() {
		reportingLogic.logCommand(getSt(), "Enable Mock Location Mode");
		try {
			UiHandler imageHandler = getUiHandler();
			imageHandler.enableMockLocationMode();
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	
	@Override
	@ApiMethod
	public Map<String, ?> getLocation() {
		reportingLogic.logCommand(getSt(), "Get Current Location");
		try {
			UiHandler imageHandler = getUiHandler();
			MockLocation result = imageHandler.getLocation();

			getSt().setStatus(true);
			Map<String, Object> map = buildResponse(5);
			map.put("latitude", result.latitude());
			map.put("longitude", result.longitude());
			return map;
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	
	@Override
	public Map<String, ?> setLocation(String latitude, String longitude) {
		String locationInfo = String.format("Set Location to %s, %s", latitude, longitude);
		reportingLogic.logCommand(getSt(), locationInfo);
		try {
			MockLocation location = new MockLocation(latitude, longitude);
			UiHandler imageHandler = getUiHandler();
			imageHandler.setLocation(location);

			getSt().setStatus(true);
			return buildResponse(1 | ReportingLogic.FLAG_CHECK_OCR_SAVE | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	
	@Override
	public Map<String, ?> clearLocation() {
		reportingLogic.logCommand(getSt(), "Clear Location");
		try {
			UiHandler imageHandler = getUiHandler();
			imageHandler.clearLocation();
			getSt().setStatus(true);
			return buildResponse(1 | ReportingLogic.FLAG_CHECK_OCR_SAVE | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}
}
