package com.torlelin.image.agent;
import static com.torlelin.image.agent.cloudserver.CloudServerClient.CONTROLLER;

import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.torlelin.CommandExecutor;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.launch.Config;
import com.torlelin.core.validation.Checks;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.AndroidSupport;
import com.torlelin.device.AppInfo;
import com.torlelin.device.ContextLister;
import com.torlelin.device.ContextSource;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceFormFactor;
import com.torlelin.device.DeviceHandle;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceListProvider;
import com.torlelin.device.DeviceLogHelper;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.DeviceProperty;
import com.torlelin.device.DeviceState;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.DumpProcessor;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.InstrumentationDevice;
import com.torlelin.device.IosDevice;
import com.torlelin.device.IosPlatformDevice;
import com.torlelin.device.IosUiHandler;
import com.torlelin.device.MockLocation;
import com.torlelin.device.NativeUiHandler;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.NodeListDevice;
import com.torlelin.device.PlatformChecks;
import com.torlelin.device.ReflectionSample;
import com.torlelin.device.SearchableDevice;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.WebUiHandler;
import com.torlelin.device.android.LocationService;
import com.torlelin.device.capture.CaptureDispatcher;
import com.torlelin.device.capture.CapturedImage;
import com.torlelin.device.capture.ImageScreenCapture;
import com.torlelin.device.capture.ScreenCapture;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsFactory;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.PropertyRequest;
import com.torlelin.device.instrumentation.android.KeystoreSigning;
import com.torlelin.device.instrumentation.android.KeystoreUtils;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.device.manager.SimulatorManager;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.ComplexElementFinder;
import com.torlelin.image.ComplexResult;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceFinder;
import com.torlelin.image.ElementAction;
import com.torlelin.image.ElementImage;
import com.torlelin.image.ElementObject;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ElementSource;
import com.torlelin.image.ElementType;
import com.torlelin.image.ErrorResult;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.OperationResult;
import com.torlelin.image.ProjectContext;
import com.torlelin.image.ResultBuilder;
import com.torlelin.image.UiHandler;
import com.torlelin.image.UiOperation;
import com.torlelin.image.VisibilityMode;
import com.torlelin.image.WebOperation;
import com.torlelin.image.WindowHelper;
import com.torlelin.image.ZoneController;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.ZoneRegistry;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.web.dump.WebDumpContext;
import com.torlelin.image.agent.appiphone.NativeReflectionDevice;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.NativeTextExtractor;
import com.torlelin.image.agent.appiphone.uinative.NativeUiHelper;
import com.torlelin.image.agent.appium.ElementCountThread;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;
import com.torlelin.image.agent.appium.cache.AppiumElement;
import com.torlelin.image.agent.appium.cache.AppiumElementCache;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.cloudserver.cache.CloudDeviceCache;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.commands.CommandBuilder;
import com.torlelin.image.agent.commands.ElementCommand;
import com.torlelin.image.agent.commands.app.InstallCommand;
import com.torlelin.image.agent.commands.app.LaunchCommand;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.gesture.EventType;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiGesture;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiTouchGesture;
import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementOffsetEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.FingerEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.image.agent.commands.sim.GetSimCardCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardsCommand;
import com.torlelin.image.agent.commands.sim.SetSimCardCommand;
import com.torlelin.image.agent.commands.support.PickerCommand;
import com.torlelin.image.agent.commands.support.PickerValueParser;
import com.torlelin.image.agent.commands.support.TextInputHelper;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.DeviceSettings;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ExecutionSpeed;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.StopException;
import com.torlelin.image.agent.controller.XPathListener;
import com.torlelin.image.agent.controller.XPathListenerException;
import com.torlelin.image.agent.controller.session.SessionTracker;
import com.torlelin.image.agent.events.CommandLogEvent;
import com.torlelin.image.agent.events.DeviceFocusEvent;
import com.torlelin.image.agent.events.DeviceSetEvent;
import com.torlelin.image.agent.report.DeviceReportProperties;
import com.torlelin.image.agent.report.ReportFolders;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.agent.wp.WpPointLocator;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.agent.wp.element.UiElement;
import com.torlelin.image.format.ImageFormats;
import com.torlelin.image.layoutTest.LayoutElement;
import com.torlelin.image.layoutTest.LayoutTest;
import com.torlelin.image.naming.NameCorrectorFactory;
import com.torlelin.image.network.NetworkProfiles;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.image.search.SearchMode;
import com.torlelin.image.search.SearchOptions;
import com.torlelin.image.search.SearchParameters;
import com.torlelin.imagestudio.DeviceRecorderRegistry;
import com.torlelin.imagestudio.RecorderType;
import com.torlelin.imagestudio.apps.AppLaunchUtils;
import com.torlelin.imagestudio.apps.InstallFlags;
import com.torlelin.imagestudio.devicelog.DeviceLogRecorder;
import com.torlelin.imagestudio.display.DeviceMessages;
import com.torlelin.imagestudio.execution.ExecutionContext;
import com.torlelin.imagestudio.execution.ExecutionStep;
import com.torlelin.imagestudio.logging.StudioLogger;
import com.torlelin.imagestudio.model.AppProperty;
import com.torlelin.imagestudio.model.ElementKind;
import com.torlelin.imagestudio.model.ModelOptions;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectLoader;
import com.torlelin.imagestudio.model.ProjectOption;
import com.torlelin.imagestudio.model.ReservationModel;
import com.torlelin.imagestudio.model.StudioFeature;
import com.torlelin.imagestudio.model.StudioModel2;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imagestudio.model.StudioPropertyKey;
import com.torlelin.imagestudio.model.ZoneFactory;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.imagestudio.position.Direction;
import com.torlelin.licenseutil.LicenseDeviceType;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.MonitorCapabilities;
import com.torlelin.monitor.MonitorFactory;
import com.torlelin.monitor.MonitoringService;
import com.torlelin.monitor.energy.EnergyMonitor;
import com.torlelin.report.model.TransactionManager;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.EventDispatcher;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.Messages;
import com.torlelin.utils.Platform;
import com.torlelin.utils.StringUtils2;
import com.torlelin.utils.SupportDataCollector;
import com.torlelin.utils.ThreadUtils;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.validation.constraints.NotNull;
import javax.xml.bind.DatatypeConverter;
import javax.xml.xpath.XPathExpressionException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import com.google.common.collect.Lists;
import org.w3c.dom.Document;

/**
 * Commands record their outcome in the command context and return response maps. Throwables inside
 * each try become exception responses instead of propagating.
 */
/**
 * Gesture methods add events to multiGesture, which must already be started. Click and count
 * helpers work on the step state returned by getSt().
 */
/**
 * Runs element and web commands. Each one opens a report step, waits for an active window, records
 * its outcome in the getSt() state and returns a response map. Throwables are turned into
 * exception responses rather than propagated.
 */
/**
 * This class performs list selection, element checks, drags and swipes, and records each one as a
 * step in the shared command response.
 */
/**
 * Most commands follow the same order: check for stop, log the step, act on the device, set status
 * and build the response. Any Throwable becomes an exception response, so callers always get a
 * map.
 */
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
	/* executor for background tasks */
	private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(
			0,
			Runtime.getRuntime().availableProcessors(),
			60L,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(15));
    /**
     * This is static, so every Controller instance shares one UI implementation.
     */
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
    /**
     * Defaults to on. getElementCountForInCmd turns it off only while waiting for the reference
     * element.
     */
	private boolean webAutoScroll = true;
	private boolean currentlyVideoRecording = false;
	private com.torlelin.device.dump.DumpNode lastWebDump;
	com.torlelin.device.dump.DumpNode lastSearchDump;
	private com.torlelin.device.dump.DumpNode lastDumpNonInstrumented;
	private MultiGesture multiGesture;
	/**
	 * While null, element names are never translated.
	 */
    /**
     * Passed to ComplexElementFinder when counting COMPLEX elements.
     */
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
	/**
	 * Offsets added to user coordinates by the coordinate commands. They start at -1.
	 */
	private int appX = -1;
	private int appY = -1;
	private int appWidth = -1;
	private int appHeight = -1;
	/**
	 * When true, sendText skips waiting for the window to be active.
	 */
	private boolean focused = false;
    private CommandContext st = null;


	private int videoFileIndex = 0;

    /**
     * -1 until a window id is set. It is passed unchanged to click and swipe calls.
     */
	/**
	 * This starts at -1 and is passed to flickDirection as the window id.
	 */
    /**
     * -1 until assigned. Passed as the window id with HOME key events.
     */
	int currentWindowId = -1;
	/**
	 * Timeout in milliseconds for searches whose caller gives none.
	 */
	/**
	 * Second timeout passed to the wait in getPickerValues, in the same unit as the 10000 used by
	 * touchDown and touchMove.
	 */
    /**
     * Timeout in milliseconds.
     */
    /**
     * One timeout is shared by every element search and script call, and it is reused unchanged on
     * each attempt of the retry loops.
     */
    /**
     * This is a timeout in milliseconds. It is used for element waits and for window activation.
     */
	/**
	 * This is the timeout passed to element waits and to Android runs.
	 */
	Integer opsTimeout = 10 * 1000;
    private TransactionManager mTxManager = new TransactionManager();
	private final AppiumElementCache mAppiumCache = new AppiumElementCache();
    /**
     * When set, a found element is clicked through handleHybridClick instead of the native or
     * offset paths.
     */
	boolean hybridClick = false;
	private boolean onDeviceXPath = false;
    /**
     * The constructor makes it an empty set; launches and startMonitor add to it.
     */
	private Set<String> monitoredApplications = null;
	private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();
    /**
     * Keyed by device serial number.
     */
    private Map<String, EnergyMonitor> energyMonitoringData = new HashMap<>();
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
		setSt(new CommandContext());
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
			tasksExecutor.execute(() -> EventDispatcher.post(new CommandLogEvent(releasedDevice.getDeviceInfo().getSerialNumber(), "")));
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
		reportingLogic.logStep(getSt(), "Receive Incoming Call");
		try {
			UiHandler uiHandler = getUiHandler();

			if (!(uiHandler instanceof Device)) {
				return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not initiate call, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
			}

			DeviceInfo deviceInfo = ((Device) uiHandler).getDeviceInfo();
			if (deviceInfo == null) {
				throw new Exception("Could not get device info");
			}
			if (!deviceInfo.isRemote()) {
				return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not initiate call, device is local.", InternalException.INTERNAL_ERROR), "Device is local", getUiHandler());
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
		reportingLogic.logStep(getSt(), "Receive Incoming SMS");
		try {
			UiHandler uiHandler = getUiHandler();

			if (!(uiHandler instanceof Device)) {
				return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not initiate SMS, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
			}

			DeviceInfo deviceInfo = ((Device) uiHandler).getDeviceInfo();
			if (deviceInfo == null) {
				throw new Exception("Could not get device info");
			}
			if (!deviceInfo.isRemote()) {
				return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not initiate SMS, device is local.", InternalException.INTERNAL_ERROR), "Device is local", getUiHandler());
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
		reportingLogic.logStep(getSt(), "get NV profiles");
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
				reportingLogic.logStep(getSt(), "Get device log of current device");
				return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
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
			boolean success = DeviceLogHelper.getInstance().downloadDeviceLog(device::getLog, filePath);
			if (!success) {
				reportingLogic.logStep(getSt(), "Failed to get log file for device: " + deviceName + " See system log for details");
				getSt().setStatus(false);
			} else {
				reportingLogic.logStep(getSt(), "Get device log for device: " + deviceName);
				getSt().setStatus(true);
			}
			Map<String, Object> map = buildResponse(5);
			map.put("path", getRelativePath(filePath));
			return map;
		} catch (Throwable e) {
			reportingLogic.logStep(getSt(), "Get device log for device: " + deviceName);
			return buildExceptionResponse(e, "Failed to get device log for device: " + deviceName);
		}
	}

	
	@Override
	public Map<String, ?> startLoggingDevice(String filePath) {
		checkStop();
		UiHandler imageHandler = getUiHandler();

		if (!(imageHandler instanceof Device)) {
			reportingLogic.logStep(getSt(), "Start writing device log to file");
			return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
		}
		Device device = (Device) imageHandler;
		String deviceName = device.getDeviceInfo() != null ? device.getDeviceInfo().getName() : "";
		reportingLogic.logStep(getSt(), "Start writing device log for " + deviceName);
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
		reportingLogic.logStep(getSt(), "Stop writing device log");
		if (!(getUiHandler() instanceof Device)) {
			return reportingLogic.reportFailure(getSt(), new InternalException(null, "Can not get device log. Not a device.", InternalException.INTERNAL_ERROR), "No device defined", getUiHandler());
		}

		String log = DeviceLogRecorder.stopLogging((Device) getUiHandler());
		addAdditionalHeadlessInfo(getSt(), log);
		getSt().setText(getClientPathFromLocalPath(log));
		getSt().setStatus(true);
		return buildResponse(1);
	}

	
	@Override
	public Map<String, ?> clearDeviceLog() {
		reportingLogic.logStep(getSt(),  "Clear Device Log");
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
		reportingLogic.logStep(getSt(), "Shake the device");
		try {
			checkStop();
			UiHandler uiHandler = getUiHandler();
			uiHandler.shake();
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to shake the device");
		}
		getSt().setStatus(true);
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> setDevice(String deviceName) {
		return setApplicationTitle(deviceName);
	}

	
	@Override
	@ApiMethod
	public Map<String, ?> findByUiAutomator(String ui_automator_selector, boolean with_scoll) {
		String commandName = "Find By Ui Automator '" + ui_automator_selector + "'";
		reportingLogic.logStep(getSt(), commandName);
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
		reportingLogic.logStep(getSt(), "Enable Mock Location Mode");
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
		reportingLogic.logStep(getSt(), "Get Current Location");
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
		reportingLogic.logStep(getSt(), locationInfo);
		try {
			MockLocation location = new MockLocation(latitude, longitude);
			UiHandler imageHandler = getUiHandler();
			imageHandler.setLocation(location);

			getSt().setStatus(true);
			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	
	@Override
	public Map<String, ?> clearLocation() {
		reportingLogic.logStep(getSt(), "Clear Location");
		try {
			UiHandler imageHandler = getUiHandler();
			imageHandler.clearLocation();
			getSt().setStatus(true);
			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}

	/**
	 * With currentDeviceOnly, this stops the current handler's recorder after its video delay and
	 * returns null when there is no recorder or no path. Otherwise it stops only the first device
	 * that has a recorder and returns its result, which may be null.
	 */
	private String stopVideo(boolean currentDeviceOnly) {
		if (currentDeviceOnly) {
			UiHandler uiHandler = getUiHandler();
			VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry
					.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
			if (device != null) {
				ThreadUtils.sleep(((Device) uiHandler).getVideoDelay());
				String videoPath = device.stopRecording();
				if (videoPath != null) {
					return videoPath;
				}
			}
		} else {
			for (Device device1 : DeviceManager.getInstance().getDevices()) {
				VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry
						.getInstance().getRecorder(device1.getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
				if (device != null) {
					return device.stopRecording();
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + deviceName);
		reportingLogic.logStep(getSt(), "Start video recording on device: " + deviceName);

		UiHandler uiHandler = getUiHandler();
		VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo()
				.getSerialNumber(),RecorderType.VideoCore);
		// A recorder is created on demand only for ContextSource handlers, and then looked up
		// again from the registry.
		if (device == null && uiHandler instanceof ContextSource) {
			((ContextSource) uiHandler).createVideoRecorder();
			device = (VideoRecorder) DeviceRecorderRegistry.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
		}
		if (device != null) {
			device.startRecording(null);
			getSt().setStatus(true);
		}
		// This is set even when no recorder could be found or created.
		currentlyVideoRecording = true;
		return buildResponse(5);
	}

	/**
	 * Returns null when the file does not exist. Returns the original path when videos are not
	 * saved or the copy fails. Otherwise it returns the new path in the report video directory,
	 * named video_0.mp4, video_1.mp4 and so on, keeping the source extension.
	 */
	private String copyVideoFile(String videoFilepath) {
		File file = new File(videoFilepath);
		if (file.exists()) {
			if (reportingLogic.shouldSaveVideo()) {
				// move file to report dir
				String videoExt = FilenameUtils.getExtension(file.getAbsolutePath());
				// The index advances even if the move and the copy both fail.
				File newReportFile = new File(reportingLogic.getVideoDirectory(), "video_" + videoFileIndex++ + "." + videoExt);
				// Renaming is tried first. renameTo can fail, for example across file systems, and
				// then the file is copied and the source is left in place.
				boolean moved = file.renameTo(newReportFile);
				if (!moved) {
					try {
						FileUtils.copyFile(file, newReportFile);
					} catch (IOException e) {
						log.error("Could not copy video " + file + " into " + newReportFile, e);
						return videoFilepath;
					}
				}
				return newReportFile.getAbsolutePath();
			} else {
				return videoFilepath;
			}
		}
		return null;
	}

	@Override
	public Map<String, ?> stopVideoRecord() {
		CommandContext ctx = new CommandContext();
		disableSt();
		loginfo("Stop video recording for: " + deviceName);
		reportingLogic.logStep(ctx, "Stop video recording on device: " + deviceName);
		currentlyVideoRecording = false;
		String videoFilepath = stopVideo(true);
		if (videoFilepath != null) {
			videoFilepath = copyVideoFile(videoFilepath);
			ctx.setStatus(true);
			ctx.setText(getRelativePath(videoFilepath));
			addAdditionalHeadlessInfo(ctx, videoFilepath);
		}

		ThreadUtils.sleep(1000L); // wait 1 sec

		return buildResponseWithSt(ctx, 5);

	}

	@Override
	public Map<String, ?> setApplicationTitle(String deviceName) {
		bringAppToFrontOnMac();
		CommandContext ctx = new CommandContext();
		disableSt();
		if (isDuringLockDevice()) {
			ctx.setLogEnabled(false);
		}
		// Asking for the current device again succeeds without rebinding, locking or re-reading
		// the viewport.
		if (deviceName != null && deviceName.equals(this.deviceName)) {
			reportingLogic.logStep(ctx, this.deviceName + " already set");
			ctx.setStatus(true);
			return buildResponseWithSt(ctx, 5);
		}
		loginfo("Set device to: " + deviceName);
		if (getUiHandler() instanceof Device) {
			DeviceMessages.showMessage((Device) getUiHandler(), "This device is no longer in focus");
			showCommandLogLineOnReleasedDevice((Device) getUiHandler());
		}
		UiHandler handler;
		Rectangle viewport;
		String oldDeviceName = this.deviceName;

		Lock lock = null;
		try {
			handler = DeviceFinder.getInstance().getHandler(deviceName);

			if (null == handler) {
				throw new InternalException(null,
						"Failed to identify device " + deviceName, InternalException.DEVICE_INTERACTION);
			}
			// The monitor is the handler itself when it is a Device. Otherwise it falls back to
			// the previous device name, or to a string literal when no device was set before.
			synchronized (handler instanceof Device ? handler : oldDeviceName != null ? oldDeviceName : "") {
				enforceLicense(handler);
				if (handler instanceof Device) {
					Device device = ((Device) handler);
					lock = device.getLock();
					DeviceBinding.getInstance().bind(this, device);
					DeviceManager.select(device, false);
				}

				// This is assigned before the connection check below; on any failure the catch
				// block restores oldDeviceName.
				this.deviceName = deviceName;
				if (null == getAppTitle()) {
					throw new InternalException(null,
							"The device: " + deviceName + " is not connected!", InternalException.DEVICE_INTERACTION);
				}
				reportingLogic.logStep(ctx, "Set device to: " + deviceName);
				reportingLogic.setDeviceName(this.deviceName);
				currentWindowId = -1;
				if (handler instanceof Device) {
					final Device device = (Device) handler;
					SessionTracker.track(device);
					if (device.getState() == DeviceState.Open) {
						SwingUtilities.invokeLater(device.getFrame()::toFront);
					}
				}
				getZoneController().setFinder(handler);

				/*
				 * clears the error message before the method call
				 */
				ctx.setErrorMessage(null);
				ctx.setException(null);
				winActivate(ctx);

				// The "desktop" title, or a missing title, uses the local screen size as its
				// viewport.
				if (getAppTitle() != null && !getAppTitle().equals("desktop")) {
					try {
						viewport = getUiHandler().getWindowBounds(getAppTitle());
					} catch (Exception e) {
						// A failed bounds lookup gives an empty rectangle. The zero-size check
						// below then fails the command, except for IOS_APP.
						viewport = new Rectangle();
						log.info("No bridge bridge was found on the device next command should be launch - task:...");
					}

				} else {
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					viewport = new Rectangle(0, 0, screenSize.width, screenSize.height);
				}

				// A zero-size viewport means no device window was found. IOS_APP is exempt here,
				// and its error message is also discarded below.
				if (viewport.width == 0 && viewport.height == 0
						&& !DevicePlatform.IOS_APP.equals(getUiHandler().getDeviceType())) {
					if (DeviceManager.getInstance().getDevices().size() < 1) {
						throw new InternalException(null,
								"No device is associated with the project", InternalException.DEVICE_INTERACTION);
					} else {
						throw new InternalException(null,
								"Failed to identify device " + deviceName, InternalException.DEVICE_INTERACTION);
					}
				}
				log.info("SetApplicationTitle, win size:" + viewport);
				if (!setWindowPosition(viewport)) {
					ctx.setStatus(false);
					ctx.setErrorMessage("Failed to find window with title: " + deviceName);
				} else {
					ctx.setStatus(true);
				}
				if (getUiHandler().getDeviceType() == DevicePlatform.IOS_APP) { // discard error message
					ctx.setErrorMessage(null);
					ctx.setException(null);
				}

				if (getUiHandler() instanceof Device) {
					setDeviceInfo(((Device) getUiHandler()).getDeviceInfo());
					ctx.setText(deviceInfo.getDescription());

					// For Android, the sleeping flag is cleared and a WAKE key is sent. A failed
					// wake is only logged and does not fail the command.
					if (getUiHandler().getDeviceType() == DevicePlatform.ANDROID) {
						((AndroidDevice) getUiHandler()).getClient()
								.setSleeping(false);
						try {
							getUiHandler().sendKeys("{WAKE}", null, -1, false, 0, 0);
						} catch (Exception e) {
							log.warn("Failed to wake device " , e);
						}
					}

					ctx.setScreen(getScreen(true));
					if (ctx.getScreen() != null)
						setViewport(new Rectangle(ctx.getScreen().getWidth(), ctx.getScreen().getHeight()));

					EventDispatcher.post(new DeviceSetEvent(((Device) getUiHandler()).getDeviceInfo()));
				}
				// Unlock and clear the reference on the success path so the finally block does not
				// unlock a second time. The finally block releases the lock only when an exception
				// left it held.
				if (lock!=null) {
					lock.unlock();
					lock = null;
				}
				return buildResponseWithSt(ctx, 5);
			}
		} catch (DeviceNeedsRecoveryException e) {
			// Recovery exceptions are rethrown unchanged instead of being turned into a failure
			// response.
			throw e;
		} catch (Throwable t) {
			appWidth = -1;
			appHeight = -1;
			reportingLogic.logStep(ctx, "Set application title to: " + deviceName);
			ctx.setStatus(false);
			ctx.setException(t);
			ctx.setErrorMessage("Failed to set device to: " + deviceName + ", " + t.getMessage());
			// this.deviceName may already hold the requested name if the failure came after it was
			// assigned; otherwise it is still the old name.
			Device device = DeviceManager.getInstance().getDevice(this.deviceName);
			if ((this.deviceName != null) && (device != null) && (device instanceof Device)) {
				// The session is released only for devices that this controller's registry does
				// not hold.
				if (!controllerDeviceRegistry.isRegistered(device.getDeviceInfo().getSerialNumber())) {
					DeviceReservationManager.getInstance().releaseDevice(this.deviceName, false, false);
				}
			}
			// Restore the previous name so a failed switch leaves the controller on the device it
			// had before.
			this.deviceName = oldDeviceName;

			return buildExceptionResponseWithSt(ctx, t, "Failed to set device to " + deviceName);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	private void enforceLicense(UiHandler handler) {
		LicenseManager.getInstance().checkLicense(handler.getDeviceType(), getClientId());
	}

	private void bringAppToFrontOnMac() {
		// The focus event is posted from the background executor, so the command thread does not
		// wait on its listeners.
		tasksExecutor.execute(() -> EventDispatcher.post(new DeviceFocusEvent()));
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());

		try {
			checkStop();
			reportingLogic.logStep(getSt(), "Open device: " + getAppTitle());
			DeviceFinder.getInstance().getHandler(getAppTitle()).openDevice();
			String handlerName = DeviceFinder.getInstance().getHandler(getAppTitle()).toString();
			// This is a one-element array so the lambda can set the flag; a plain local would have
			// to be effectively final.
			boolean[] scItemRecieved = { false };
			String listenerName = "Open Device " + handlerName;
			// wait for item for 40 seconds or less
			CaptureDispatcher.INSTANCE.addListener(getUiHandler(), listenerName, capturedItem -> {
				scItemRecieved[0] = true;
			});

			// Poll every 300 ms for up to 40000 ms for the first captured frame. A timeout is only
			// logged, and the command still reports success.
			long timeoutWaitForItem = 40000L;
			long started = System.currentTimeMillis();
			while (!scItemRecieved[0]) {
				ThreadUtils.sleep(300);
				if (System.currentTimeMillis() - started > timeoutWaitForItem) {
					log.warn("Could not get first image from device after open. Timeout: " + timeoutWaitForItem);
					break;
				}
			}
			CaptureDispatcher.INSTANCE.removeListener(getUiHandler(), listenerName);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: " + getAppTitle());
		}

	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			reportingLogic.logStep(getSt(), "Close device: " + getAppTitle());
			getSt().setScreen(getScreen(true));
			if (getUiHandler() instanceof Device) {
				String deviceSerial = ((Device) getUiHandler()).getDeviceInfo().getSerialNumber();
				if (deviceSerial != null) {
					storedProperties.removeDevice(deviceSerial);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			// The response is built before the handler is closed, so it carries the screen
			// captured above while the device was still open.
			Map<String, ?> response = buildResponse(5);
			DeviceFinder.getInstance().getHandler(getAppTitle()).closeDevice();
			ThreadUtils.sleep(1000); // wait 1 sec
			return response;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: " + getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		reportingLogic.logStep(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().closeReflection();
		return buildResponse(5);
	}

	@Override
	public Map<String, Object> setRemoteFileMapping(String remote, String local) {
		try {
			addExternalClientToLocalMachineMapping(remote, local, false);
			getSt().setStatus(true);
			getSt().setInternal(true);
			return buildResponse(5);
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}

	}

	@Override
	public Map<String, ?> setProjectBaseDirectory(String directory) {
		CommandContext ctx = new CommandContext();
		try {
			focused = false;
			disableSt();
			dropWithStat(ctx);
			reportingLogic.setProjectDirectory(directory);
			directory = getLocalPathFromClientPath(directory);
			reportingLogic.setLocalProjectDirectory(directory);
			ctx.setStatus(true);
			File dir = new File(directory);
			// The studio's open project is reused when the directory matches. Any other directory
			// is loaded from disk with its own zone controller.
			if (dir.equals(StudioModel2.getInstance().getProject().getDirectory())) {
				project = StudioModel2.getInstance().getProject();
				setNewZoneController();
			} else {
				project = ProjectLoader.load(dir);
				setNewZoneController(project);
			}
			ProjectContext.getInstance().setProjectDirectory(project.getDirectory());
			String timeOutStr = project.getProperty("default.down.time");
			Map<String, ?> lang = setLanguage(project.getProperty("language"));
			if (lang.get("errorMessage") != null) {
				logwarn(lang.get("errorMessage"));
			}
			if (timeOutStr != null) {
				// A non-numeric default.down.time throws NumberFormatException, which fails the
				// whole command in the catch block.
				executionConfiguration.setDefaultClickDownTime(Integer.parseInt(timeOutStr));
			}
			ctx.setStatus(true);
			ctx.setLogEnabled(false);
			webAutoScroll = true;
			reportingLogic.logStep(ctx, "Project base directory set to: " + directory);
			if (reportingLogic.isShowPassImage()) {
				setShowPassImageInReportInt(true, ctx);
			}
			// This response carries only logLine and status, not the fields added by
			// buildResponse.
			HashMap<String, Object> iResponse = new HashMap<>();
			iResponse.put("logLine", ctx.getLogLine());
			iResponse.put("status", ctx.isStatus());
			return iResponse;
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(ctx, e, "Failed to set project base directory to: " + directory);
		}
	}

	@Override
	public Map<String, ?> capture(String logText) {
		// The dump flags and the device quality are changed only for this capture; the finally
		// block restores both.
		Boolean prevDumpEnabled = reportingLogic.getDumpEnabled();
		Boolean prevDumpStatus = reportingLogic.getDumpStatus();
		boolean qualityChanged = false;
		int currentQuality = 0;
		UiHandler handler = null;
		disableSt();
		final CommandContext ctx = new CommandContext();
		try {
			reportingLogic.setDumpEnabled(true);
			reportingLogic.setDumpStatus(true);
			String dumpPrefix = "Capture with dump";
			reportingLogic.logStep(ctx, logText);
			handler = getUiHandler();
			if (handler instanceof Device) {
				int targetQuality = ((Device) getUiHandler()).getTargetQuality();
				currentQuality = ((Device) getUiHandler()).getCurrentQuality();
				if (currentQuality < targetQuality) {
					handler.setQuality(targetQuality);
					qualityChanged = true;
					// Wait the device's video delay after raising the quality, before reading the
					// screen.
					ThreadUtils.sleep(((Device) getUiHandler()).getVideoDelay());
				}
				ctx.setScreen(getScreen(false));
				// Only log texts starting with "Capture with dump" also attach a clean image taken
				// from the screen's source handler.
				if (logText.startsWith(dumpPrefix)) {
					UiHandler deviceHandlerForCleanCapture = ctx.getScreen().getSource();
					BufferedImage cleanCapture = controllerUI.captureCleanImage(deviceHandlerForCleanCapture);
					ctx.setCaptured(new CapturedImage(cleanCapture, -1, deviceHandlerForCleanCapture));
				}
			}
			ctx.setStatus(true);
			// "End Test" captures keep their suppressed state; all other captures are
			// unsuppressed.
			if (!"End Test".equals(logText)) {
				ctx.setSuppressed(false);
			}

			return respondForCapture(ctx);
		} catch (Exception e) {
			// An "End Test" capture that fails with a DEVICE_INTERACTION error is reported as
			// success. Other "End Test" exceptions respond without setting the status or recording
			// the exception.
			if ("End Test".equals(logText) && e instanceof InternalException) {
				InternalException ie = (InternalException) e;
				if (InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())) {
					ctx.setStatus(true);
				}
				return respondForCapture(ctx);
			}
			ctx.setStatus(false);
			return buildExceptionResponseWithSt(ctx, e, "Capture Failed");
		} finally {
			reportingLogic.setDumpEnabled(prevDumpEnabled);
			reportingLogic.setDumpStatus(prevDumpStatus);
			try {
				if (qualityChanged) {
					handler.setQuality(currentQuality);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}

	private Map<String, ?> respondForCapture(CommandContext ctx) {
		try {
			return buildResponseWithSt(ctx, 25);
		} catch (Throwable e) {
			log.error("Failed to add response of command Capture", e);
			throw e;
		}
	}

	final void loginfo(Object message) {
		log.info(clientID + ": " + message);
	}

	private void logwarn(Object message) {
		log.warn(clientID + ": " + message);
	}

	final void logwarn(Object message, Throwable e) {
		log.warn(clientID + ": " + message, e);
	}

	@Override
	public Map<String, Object> getCoordinateColor(int x, int y) {
		try {
			reportingLogic.logStep(getSt(), "Get color in coordinate (" + x + "," + y + ")");
			getSt().setScreen(getScreen(false));
			int screenWidth = getSt().getScreen().getWidth();
			int screenHeight = getSt().getScreen().getHeight();
			getSt().setStatus(true);
			// Only the upper bounds are checked here. A negative coordinate makes getRGB throw,
			// and the catch block reports color -1.
			if (x >= screenWidth) {
				getSt().setStatus(false);
				getSt().setErrorMessage("X coordinate is out of bounds ");
				throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
			}
			if (y >= screenHeight) {
				getSt().setStatus(false);
				getSt().setErrorMessage("Y coordinate is out of bounds ");
				throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
			}

			// The mask drops alpha, so 0xFF336699 becomes 0x336699. The text then reads "3368601
			// (0x336699 R: 51, G: 102, B: 153)". toHexString adds no leading zeros, so pure blue
			// shows as "FF".
			int rgb = getScreen(false).getImage().getRGB(x, y) & 0x00ffffff;
			Color color = new Color(rgb);
			int red = color.getRed();
			int green = color.getGreen();
			int blue = color.getBlue();
			getSt().setText("The RGB color is: " + rgb + " (0x" + Integer.toHexString(rgb).toUpperCase() + " R: "
					+ red + ", G: " + green + ", B: " + blue + ")");
			getSt().setFoundElement(ResultBuilder.create().location(new Point(x, y)).color(rgb).build());
		} catch (Throwable e) {
			// Any failure, including out-of-bounds input, leaves a result with color -1. A
			// response is still returned.
			log.warn("Cannot get coordinate color ",e);
			getSt().setFoundElement(ResultBuilder.create().location(new Point(x, y)).color(-1).build());
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> captureElement(String element, int x, int y, int width, int height, int quality) {
		String elementNameToCapture = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Capture element: '" + elementNameToCapture + "'");
		getSt().setScreen(getScreen(false));
		int screenWidth = getSt().getScreen().getWidth();
		int screenHeight = getSt().getScreen().getHeight();
		getSt().setStatus(true);
		if (x >= screenWidth) {
			getSt().setStatus(false);
			getSt().setErrorMessage("X coordinate is out of bounds");
		} else if (y >= screenHeight) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Y coordinate is out of bounds");
		} else {
			// The region is clipped to the screen. For example, with a screen 1080 wide, x=1000
			// and width=200 give 1200, which is clipped to 1080, so the sub-image is 80 wide. A
			// width or height of zero or less fails the command.
			int newWidth = x + width;
			if (width > 0) {
				newWidth = newWidth > screenWidth ? screenWidth : newWidth;
			} else {
				getSt().setStatus(false);
				getSt().setErrorMessage("Width is out of bounds");
			}
			int newHeight = y + height;
			if (height > 0) {
				newHeight = newHeight > screenHeight ? screenHeight : newHeight;
			} else {
				getSt().setStatus(false);
				getSt().setErrorMessage("Height is out of bounds");
			}
			// Quality is capped at 98.
			if (quality >= 99) {
				quality = 98;
			}
			if (getSt().isStatus()) {
				// processing
				BufferedImage image = ImageUtils
						.cloneImage(getScreen(false).getImage().getSubimage(x, y, newWidth - x, newHeight - y));
				ElementImage screen = new ElementImage();
				screen.setImage(image);
				screen.setFormat(ImageFormats.defaultFormat());
				screen.setQuality(quality);
				screen.setHeight(image.getHeight());
				screen.setWidth(image.getWidth());
				getSt().setFoundElement(
						ResultBuilder.create().image(screen).location(new Point(x, y)).width(image.getWidth()).height(image.getHeight()).build());
				// post processing
				ElementSource cloneObjectSource = new ElementSource(screen);
				if (!cloneObjectSource.setName(elementNameToCapture, false, true)) {
					getSt().setStatus(false);
					getSt().setErrorMessage("Invalid object name");
				}
				if (getSt().isStatus()) {
					// Only the last 10 captures are kept; the oldest entry is dropped and its
					// image data released.
					StudioModel.capturedElements.add(cloneObjectSource);
					// keep only the last 10 captured elements
					if (StudioModel.capturedElements.size() > 10) {
						((ElementObject) StudioModel.capturedElements.remove(0).getObjects().get(0)).getImageData().release();
					}
				}
			}
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> capture() {
		return capture("Capture");
	}

	@Override
	public Map<String, ?> drop() {
		disableSt();
		return dropWithStat(new CommandContext());
	}

	private Map<String, ?> dropWithStat(CommandContext ctx) {
		try {
			loginfo("Drop all");
			reportingLogic.logStep(ctx,"Agent drop all zones");
			StudioModel.getInstance().dropAll();
			// Zone images are cleared only when the project enables DROP_IMAGES.
			boolean dropImages = StudioModel2.getInstance().getProject().isOptionEnabled(ProjectOption.DROP_IMAGES);
			if (getZoneController() != null && dropImages) {
				getZoneController().clearImages();
			}
			StudioModel.capturedElements = new ArrayList<>();
			ctx.setStatus(true);
			// stop is static, so dropping clears it for every controller. The window id, the 10000
			// ms timeout and the language are also reset.
			stop = false;
			currentWindowId = -1;
			opsTimeout = 10000;
			focused = false;
			ctx.setLogEnabled(false);
			executionConfiguration.setLanguage(null);
			reportingLogic.resetReporting();
			for (Device device : DeviceManager.getInstance().getDevices()) {
				device.resetState();
			}
		} catch (Exception e) {
			// Errors are only printed, and the response always reports status true.
			e.printStackTrace();
		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("logLine", ctx.getLogLine());
		response.put("status", true);
		return response;
	}

	public Map<String, ?> maximize() {

		try {

			reportingLogic.logStep(getSt(), "Maximize window");

			getUiHandler().maximizeWindow(getAppTitle(), currentWindowId);

			// The screen is captured even when the window never becomes active. In that case the
			// status stays unset.
			if (winActiveWait(getSt())) {
				getSt().setStatus(true);
			}

			getSt().setScreen(getScreen(false));


			return buildResponse(5);
		} catch (Throwable e) {

			return buildExceptionResponse(e, "Failed to maximize window");
		}
	}

	final ElementType checkZoneAndElement(String zoneName, String elementName) {
		checkStop();

		if (getZoneController().getFinder() == null) {

			getZoneController().setFinder(DeviceFinder.getInstance().getHandler(getAppTitle()));
		}

		// The TEXT, NATIVE and WEB names are checked before the null test, so a null zone falls
		// through to "default". Neither these names nor "runtime" need an element name.
		if ("TEXT".equalsIgnoreCase(zoneName)) {
			log.debug("Will use OCR");
			return ElementType.OCR;
		}

		if ("NATIVE".equalsIgnoreCase(zoneName)) {
			log.debug("Will use NATIVE");
			return ElementType.NATIVE;
		}

		if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
			return ElementType.WEB;
		}

		if (zoneName == null || zoneName.isEmpty()) {
			log.debug("Zone name was set to default");
			zoneName = "default";
		}

		if ("runtime".equalsIgnoreCase(zoneName)) {

			return ElementType.ELEMENT;
		}

		if (elementName == null || elementName.isEmpty()) {
			throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);
		}

		// Complex elements take precedence: one complex entry makes the whole lookup COMPLEX, even
		// when plain ones exist. Compositions are tried only when no element matches.
		List<ZoneElement> els = getZoneController().getElements(zoneName, elementName);
		for (ZoneElement element : els) {
			if (element.isComplex()) {
				log.debug("Will use Complex");
				return ElementType.COMPLEX;
			}
		}

		if (els.size() > 0) {
			log.debug("Will use Element");
			return ElementType.ELEMENT;
		}

		if (getZoneController().hasComposition(zoneName, elementName, false)) {
			log.debug("Will use Composition2");
			return ElementType.COMPOSE;
		}

		throw new InternalException(null, "Object repository doesn't contain: " + zoneName + "\\" + elementName, InternalException.USER_INPUT_ERROR);
	}

	@Override
	public Map<String, ?> setReporter(String reportServer, String projectName) {

		return setReporter(reportServer, projectName, null);
	}

	@Override
	public Map<String, ?> setReporter(String reportServer, String projectName, String testName) {

		// A fresh context is used here instead of getSt().
		CommandContext st = new CommandContext();
		disableSt();

		reportingLogic.prepareReport();

		// The name is logged before checkEmptyZoneName changes it, so a null test name is logged
		// as "null".
		reportingLogic.logStep(st, "Start test " + testName);

		testName = checkEmptyZoneName(testName);

		resetMonitoringData();

		return reportingLogic.startReport(reportServer, projectName, testName, st, getAppTitle(), getUiHandler());
	}

	// Getters section
	@Override
	public Map<String, ?> getText(String zoneName) {

		try {
			reportingLogic.logStep(getSt(), "Get text from zone " + zoneName);

			boolean isReady = winActiveWait(getSt());

			getSt().setScreen(getScreen(false));
			if (isReady) {
				try {

					UiHandler uiHandler = getUiHandler();

					if ("TEXT".equalsIgnoreCase(zoneName)) {

						getSt().setText(OcrHelper.getInstance().recognize(getScreenInFullQuality().getImage(), getWindow(),
								getOcrZoom(), isOcrProcessAll(), getTextColor() != null,
								getOcrTrainingPath(), getTextColor(), getSensitivity(), null, executionConfiguration.getLanguage()));
						getSt().setStatus(true);

					} else if ("NATIVE".equalsIgnoreCase(zoneName)) {
						
						// On Android with the automator available, a failed lookup is retried
						try {
							DumpNode dump = uiHandler.findNode(CodeLoc.CL0128, new String[]{"@text"});
							if (dump != null){
								getSt().setText(NativeUiHelper.nodeToText(dump));
								getSt().setStatus(true);
							}
						} catch (Exception e){
							if (uiHandler.getDeviceType() == DevicePlatform.ANDROID && uiHandler.isAutomatorAvailable()){
								getSt().setText(NativeUiHelper.nodeToText(uiHandler.findNode(CodeLoc.CL0129, new String[]{"@text"})));
								getSt().setStatus(true);
							} else {
								throw e;
							}
						}

					} else if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {

						WebElement element = uiHandler.findWebElement(executionConfiguration.getDefaultWebViewLocator(), 0, null);
						// This yields the innerText of the first document child that has a tag
						// name, or '<empty>' when there is none.
						String cmd = "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
						if (uiHandler.getDeviceType() == DevicePlatform.WP8) {
							// On WP8 the text is built by walking body child nodes, skipping
							// script, noscript and style elements and joining the text nodes.
							cmd = "result='<empty>';function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}}return text.join('');}result=getTextRecursive(document.body);";
						}

						String scriptResult = uiHandler.executeScript(element, 0, cmd,opsTimeout);
						getSt().setScriptContext(uiHandler.getScriptContext());



						JSResult result;
						try {
							result = JSResult.createJSResult(scriptResult);
						} catch (Exception e) {
							log.warn("failed to create JSResult from :"+ scriptResult,e);
							result = JSResult.createJSResult(StringEscapeUtils.unescapeJson(scriptResult));
						}




						getSt().setText(result.getResult());
						getSt().setStatus(result.isSucceed());

					} else {
						// Any other name is treated as an object-repository zone and read across
						// the whole window.
						getSt().setText(getZoneController().getZoneText(zoneName, getWindow()));
						getSt().setStatus(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					getSt().setErrorMessage("Failed to get zone " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(5);
		} catch (Throwable e) {

			return buildExceptionResponse(e, "Failed to get zone " + zoneName + " text", 5);
		}
	}

	@Override
	public Map<String, ?> getAllZonesWithElement(String elementName) {

		reportingLogic.logStep(getSt(), "Get all zones with element");
		List<String> zones = getZoneController().getZonesWithElement(elementName);
		getSt().setStatus(true);

		// The zones are joined with commas and no spaces. An empty list gives an empty text with
		// status true.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < zones.size(); i++) {
			if (i != 0) {
				text.append(",");
			}
			text.append(zones.get(i));
		}
		getSt().setText(text.toString());

		return buildResponse(5);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int index, String direction, int width, int height) {
		return getTextIn(zoneName, elementName, index, zoneName, direction, width, height);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int index, String resultZoneName, String direction, int width, int height) {
		return getTextIn(zoneName, elementName, index, resultZoneName, direction, width, height, 0, 0);
	}

	@Override
	public Map<String, ?> getTextIn(String zoneName, String elementName, int index, String resultZoneName, String direction, int width, int height, int x, int y) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);

			// Direction is lower-cased here before it is validated, so a null direction throws and
			// ends in the exception response.
			reportingLogic.logStep(getSt(), "Get text from zone " + resultZoneName + ", " + direction.toLowerCase() + " to " + zoneName + ":" + elementName);

			// The zone is checked before the direction, so a repository error is reported first.
			ElementType elementType = checkZoneAndElement(zoneName, elementName);

			if (direction.isEmpty()) {
				throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
			}

			if (!(direction.equalsIgnoreCase("up")
					|| direction.equalsIgnoreCase("down")
					|| direction.equalsIgnoreCase("left")
					|| direction.equalsIgnoreCase("right")
					|| direction.equalsIgnoreCase("inside"))) {
				throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
			}

			boolean isReady = winActiveWait(getSt());

			if (isReady) {
				try {

					UiHandler uiHandler = getUiHandler();
					getSt().setFoundElement(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null,CodeLoc.CL0066));

					if (getSt().getFoundElement() != null) {

						// The element bounds are copied here because calcPosition replaces them
						// on the found element with the search area.
						Rectangle elementBounds = new Rectangle(getSt().getFoundElement().getLocation().x, getSt().getFoundElement().getLocation().y, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight());

						// True only when width and height are both 0 and the direction is not
						// "inside". Then the result search uses the edge strip instead of the
						// sized area.
						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));

						Rectangle[] rects = calcPosition(direction, width, height, x, y, shouldUseSecondRect);

						if ("TEXT".equalsIgnoreCase(resultZoneName)) {

							OcrHelper ocrHelper = OcrHelper.getInstance();
							getSt().setText(ocrHelper.recognize(getScreenInFullQuality().getImage(), rects[0], getOcrZoom(), isOcrProcessAll(),
									getTextColor2() != null, getOcrTrainingPath(), getTextColor2(), getSensitivity(), null, executionConfiguration.getLanguage()));
							getSt().setStatus(true);

						} else if ("NATIVE".equalsIgnoreCase(resultZoneName)) {

							// With a native node and the automator, only that node's subtree is
							// searched for text.
							if (getSt().getFoundElement().getNativeNode() != null && getSt().isAutomator()) {
								List<DumpNode> nodes = new ArrayList<>();
								NodeCollector.collect(getSt().getFoundElement().getNativeNode(), nodes);
								getSt().setText(NativeUiHelper.nodeListToText(nodes, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, elementBounds, true));
								getSt().setStatus(true);

							} else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {

								getSt().setText(NativeUiHelper.nodeToText(getSt().getSearchElement()));
								getSt().setStatus(true);

							} else {

								// Otherwise the whole screen's nodes are collected: from the node
								// list when the device offers one and is ready, else from a root
								// lookup.
								List<DumpNode> list = new ArrayList<>();
								if (uiHandler instanceof NodeListDevice && uiHandler.isReady(0L)) {
									list = uiHandler.getListNodes(null, null);
								} else {

									NodeCollector.collect(uiHandler.findNode(CodeLoc.CL0127, new String[0]), list);
								}
								// A null node list leaves the status unset.
								if (list != null) {

									getSt().setText(NativeUiHelper.nodeListToText(list, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, elementBounds, true));
									getSt().setStatus(true);
								}
							}
						} else if ("HYBRID".equalsIgnoreCase(resultZoneName) || "WEB".equalsIgnoreCase(resultZoneName)) {

							// The web dump is taken from the handler, which must be a Device here,
							// or the cast fails and the outer catch records it.
							WebDump webDump = HybridWebElement.createWebDump((Device) uiHandler, "");
							getSt().setText(NativeUiHelper.webDumpToText(webDump, shouldUseSecondRect ? rects[1] : rects[0], shouldUseSecondRect, elementBounds));
							getSt().setStatus(true);

						} else {
							// Repository zones are read only inside the search area, never the
							// strip.
							getSt().setText(getZoneController().getZoneText(resultZoneName, rects[0]));
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(elementName);
						getSt().setText("");
						getSt().setStatus(false);
					}

				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(5);

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

	// Moves the found element to the search area in the given direction and returns
	// that area and the strip between the element and the window edge
	final Rectangle[] calcPosition(String direction, int width, int height, int xOffset, int yOffset, boolean shouldUseSecondRect) {

		// Each branch fills left, top, right and bottom of the search area, and lineX, lineY,
		// lineWidth and lineHeight of the strip between the element and the window edge. A value
		// left at -1 only survives for an unknown direction, and the clamps below then turn left and
		// top into 0.
		int left = -1, top = -1, right = -1, bottom = -1;
		int lineX = -1, lineY = -1, lineWidth = -1, lineHeight = -1;

		if (direction.toLowerCase().equals("right")) {

			// Example for "right", element at (100,50) size 40x20, window x 0 width 800, no
			// offsets and width and height 0: left=140, right=800, top=30, bottom=90. The area is
			// (140,30,660,60), one element height above and below. The strip is (140,50,660,20).
			left = getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() + xOffset;

			if (width <= 0) {
				right = appX + appWidth;
			} else {
				right = left + width;
			}

			if (height <= 0) {
				top = (getSt().getFoundElement().getLocation().y - getSt().getFoundElement().getHeight()) + yOffset;
				bottom = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() * 2) + yOffset;
			} else {
				// A positive height centres a band of that height on the element. With height 30
				// in the example above, top=45 and bottom=75.
				top = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 - height / 2) + yOffset;
				bottom = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 + height / 2) + yOffset;
			}

			lineX = getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth();
			lineY = getSt().getFoundElement().getLocation().y;

			lineWidth = (appX + appWidth) - lineX;
			lineHeight = getSt().getFoundElement().getHeight();

		} else if (direction.toLowerCase().equals("left")) {

			right = getSt().getFoundElement().getLocation().x + xOffset;

			if (width <= 0) {
				left = 0;
			} else {
				left = right - width;
			}

			if (height <= 0) {
				top = (getSt().getFoundElement().getLocation().y - getSt().getFoundElement().getHeight()) + yOffset;
				bottom = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() * 2) + yOffset;
			} else {
				top = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 - height / 2) + yOffset;
				bottom = (getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2 + height / 2) + yOffset;
			}

			lineX = 0;
			lineY = getSt().getFoundElement().getLocation().y;

			lineWidth = getSt().getFoundElement().getLocation().x;
			lineHeight = getSt().getFoundElement().getHeight();

		} else if (direction.toLowerCase().equals("up")) {

			bottom = getSt().getFoundElement().getLocation().y + yOffset;

			if (height <= 0) {
				top = 0;
			} else {
				top = bottom - height;
			}

			if (width <= 0) {
				left = (getSt().getFoundElement().getLocation().x - getSt().getFoundElement().getWidth()) + xOffset;
				right = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() * 2) + xOffset;
			} else {
				left = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 - width / 2) + xOffset;
				right = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 + width / 2) + xOffset;
			}

			lineX = getSt().getFoundElement().getLocation().x;
			lineY = 0;

			lineHeight = getSt().getFoundElement().getLocation().y;
			lineWidth = getSt().getFoundElement().getWidth();

		} else if (direction.toLowerCase().equals("down")) {

			top = getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() + yOffset;

			if (height <= 0) {
				bottom = appY + appHeight;
			} else {
				bottom = top + height;
			}

			if (width <= 0) {
				left = (getSt().getFoundElement().getLocation().x - getSt().getFoundElement().getWidth()) + xOffset;
				right = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() * 2) + xOffset;
			} else {
				left = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 - width / 2) + xOffset;
				right = (getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2 + width / 2) + xOffset;
			}

			lineX = getSt().getFoundElement().getLocation().x;
			lineY = getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight();

			lineHeight = appY + appHeight - lineY;
			lineWidth = getSt().getFoundElement().getWidth();

		} else if (direction.toLowerCase().equals("inside")) {

			// "inside" pads 2 px before the element and 4 px after it, so a 40 px wide element
			// gives a 46 px wide area. The size arguments replace the element size only when both
			// are non-zero.
			left = getSt().getFoundElement().getLocation().x + xOffset - 2;
			top = getSt().getFoundElement().getLocation().y + yOffset - 2;
			if ((width == 0) || (height == 0)) {
				right = getSt().getFoundElement().getLocation().x + xOffset + getSt().getFoundElement().getWidth() + 4;
				bottom = getSt().getFoundElement().getLocation().y + yOffset + getSt().getFoundElement().getHeight() + 4;
			} else {
				right = getSt().getFoundElement().getLocation().x + xOffset + width + 4;
				bottom = getSt().getFoundElement().getLocation().y + yOffset + height + 4;
			}
		}

		// Only the right and bottom edges are capped to the window. The left and top edges are
		// floored at 0, not at appX or appY.
		if (right > appX + appWidth) {
			right = appX + appWidth;
		}
		if (bottom > appY + appHeight) {
			bottom = appY + appHeight;
		}
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (lineWidth < 0) {
			lineWidth = 0;
		}
		if (lineHeight < 0) {
			lineHeight = 0;
		}

		// This overwrites the found element in place, so afterwards getFoundElement() is the
		// search area and no longer the element. Callers must read the element bounds before
		// calling.
		getSt().getFoundElement().setLocation(new Point(left, top));
		getSt().getFoundElement().setWidth(right - left);
		getSt().getFoundElement().setHeight(bottom - top);

		Rectangle area = new Rectangle(left, top, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight());
		Rectangle line = new Rectangle(lineX, lineY, lineWidth, lineHeight);

		log.info("D: " + direction + ", w: " + width + ", h: " + height + ", x: " + xOffset + ", y: " + yOffset + ", R: " + area);

		log.info("Line: " + line);

		// The highlight shows the strip only when no size was given and the direction is not
		// "inside". Otherwise it shows the search area.
		if (shouldUseSecondRect) {
			getSt().setHighlight(line);
		} else {
			getSt().setHighlight(area);
		}

		// Index 0 is always the search area and index 1 the edge strip. Callers pick between them
		// with shouldUseSecondRect.
		return new Rectangle[]{area, line};
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int index, String direction, String resultElementName, int width, int height) {
		return clickIn(zoneName, elementName, index, direction, zoneName, resultElementName, width, height);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int index, String direction, String resultZoneName, String resultElementName, int width, int height) {
		return clickIn(zoneName, elementName, index, direction, resultZoneName, resultElementName, width, height, 1);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int index, String direction, String resultZoneName, String resultElementName, int width, int height, int clickLimit) {
		return clickIn(zoneName, elementName, index, direction, resultZoneName, resultElementName, 0, width, height, clickLimit);
	}

	@Override
	public Map<String, ?> clickIn(String zoneName, String elementName, int index, String direction, String resultZoneName, String resultElementName, int resultIndex, int width, int height, int clickLimit) {
		// This runs outside the try, so anything it throws is not turned into an exception
		// response.
		elementName = modifyElementNameIfNeeded(elementName);
		try {
			reportingLogic.logStep(getSt(), "Click " + direction.toLowerCase() + " to " + elementName + " on " + resultElementName);

			ElementType elementType = checkZoneAndElement(zoneName, elementName);
			// Both zone and element pairs are checked before any waiting, so a bad result element
			// fails without searching for the anchor.
			ElementType resultElementType = checkZoneAndElement(resultZoneName, resultElementName);

			boolean isReady = winActiveWait(getSt());

			if (isReady) {
				try {

					getSt().setFoundElement(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null,CodeLoc.CL0067));

					if (getSt().getFoundElement() != null) {

						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));

						Rectangle[] rects = calcPosition(direction, width, height, 0, 0, shouldUseSecondRect);

						// With an explicit size or "inside", both rectangles grow by 2 px in width
						// and height before the result search.
						if (!shouldUseSecondRect) {
							rects[0].width += 2;
							rects[0].height += 2;
							rects[1].width += 2;
							rects[1].height += 2;
						}

						// The anchor's found element is replaced by the result element. When
						// nothing is found, it is reset below to the anchor zone's element in the
						// window.
						getSt().setFoundElement(waitForElementInt(resultZoneName, resultElementName, resultIndex, opsTimeout, rects[0], resultElementType, shouldUseSecondRect ? 4 : 0, getTextColor(), rects[1],CodeLoc.CL0068));

						if (getSt().getFoundElement() == null) {
							getSt().setFoundElement(getZoneController().getZoneElement(zoneName, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(resultElementName, resultZoneName);
						} else {
							internalClick(false, false, 0, 0, false, clickLimit, executionConfiguration.getDefaultClickDownTime());
							getSt().setStatus(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

	@Override
	public Map<String, ?> isFoundIn(String zoneName, String elementName, int index, String direction, String resultZoneName, String resultElementName, int width, int height) {

		try {
			elementName = modifyElementNameIfNeeded(elementName);

			reportingLogic.logStep(getSt(), "Check if " + direction.toLowerCase() + " to " + elementName + " can find " + resultElementName);

			ElementType elementType = checkZoneAndElement(zoneName, elementName);

			ElementType resultElementType = checkZoneAndElement(resultZoneName, resultElementName);

			boolean isReady = winActiveWait(getSt());

			// Found is reset before the readiness check, so an inactive window reports not found.
			getSt().setFound(false);

			if (isReady) {
				try {

					getSt().setFoundElement(waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null,CodeLoc.CL0069));

					if (getSt().getFoundElement() != null) {

						boolean shouldUseSecondRect = !((width != 0 || height != 0) || direction.equalsIgnoreCase("inside"));
						Rectangle[] rects = calcPosition(direction, width, height, 0, 0, shouldUseSecondRect);

						// The second search never waits and is limited to 2000, so this check only
						// looks at what is on screen now.
						getSt().setFoundElement(waitForElementInt(resultZoneName, resultElementName, 0, 2000, rects[0], resultElementType, shouldUseSecondRect ? 4 : 0, getTextColor2(), rects[1],CodeLoc.CL0070));
						// Status is true whether or not the result element is found. The outcome
						// is carried by the found flag.
						getSt().setStatus(true);

						if (getSt().getFoundElement() == null) {
							getSt().setFound(false);
						} else {
							getSt().setFound(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(elementName, null, "search element:");
						getSt().setStatus(false);
					}

				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				}
			}

			setStatusTextFound(getSt());
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName + " text", 5);
		}
	}

	@Override
	public Map<String, ?> verifyIn(String zoneName, String elementName, int matchIndex, String relation,
			String referenceElemetZoneName, String referenceElementLocator,
			int referenceElementOffsetX, int referenceElementOffsetY) {
		try {
			// Only the reference locator is translated. elementName is searched as given.
			String referenceElementName =  modifyElementNameIfNeeded(referenceElementLocator);
			reportingLogic.logStep(getSt(), "Verify " + relation.toLowerCase() + " to " + elementName +" can find "+ referenceElementName);

			ElementType elementType = checkZoneAndElement(zoneName, elementName);
			ElementType referenceElementType = checkZoneAndElement(referenceElemetZoneName, referenceElementName);

			if (winActiveWait(getSt())) {
				try {
					//Get Zone using the standard wait for element method 
					getSt().setFoundElement(
							waitForElementInt(zoneName, elementName, matchIndex, opsTimeout, getWindow(), elementType,  0, getTextColor(), null, CodeLoc.CL0071));
					if (getSt().getFoundElement() != null){

						// The end window and flag 4 are used only when both offsets are zero and
						// the relation is not "inside".
						boolean calcOffsetXY = referenceElementOffsetX == 0 && referenceElementOffsetY == 0
								&& !relation.equalsIgnoreCase("inside");

						// The first rectangle becomes the search window for the reference element
						// and the second becomes its end window.
						Rectangle[] rectangles = calcPosition(relation , referenceElementOffsetX, referenceElementOffsetY, 0, 0, calcOffsetXY);

						//Get reference Element using the standard wait for element method 
						getSt().setFoundElement(
								waitForElementInt(referenceElemetZoneName, referenceElementName, 0, opsTimeout, rectangles[0],
										referenceElementType, calcOffsetXY ? 4 : 0, getTextColor2(), rectangles[1], CodeLoc.CL0072));

						getSt().setStatus(getSt().getFoundElement() != null);
						getSt().setFound(getSt().isStatus());

						if (getSt().isStatus() == false) {
							getSt().setErrorMessage("Could not find element");
						}
					} else {
						buildElementNotIdentifiedErrorMessage(elementName,null, "search element:");
						getSt().setStatus(false);
					}


				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
					getSt().setException(e);
				} 
			}

			// 5 is flags 1|4 without RESPONSE_DEVICE_ACTION, as used by commands that do not act
			// on the device.
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + zoneName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> clickTableCell(String tableName, String rowEntry, int rowIndex, String columnEntry, int columnIndex) {
		try {
			String rowName =  modifyElementNameIfNeeded(rowEntry);
			
			reportingLogic.logStep(getSt(), "Click on cell: " + rowName + " / " + columnEntry);

			ElementType rowElementType = checkZoneAndElement(tableName, rowName);
			ElementType columnElementType = checkZoneAndElement(tableName, columnEntry);

			if (winActiveWait(getSt())) {
				try {
					//get row element
					ElementPosition rowTextPos = waitForElementInt(tableName, rowName, rowIndex, this.opsTimeout, getWindow(), rowElementType, 0, getTextColor(), null, CodeLoc.CL0073);
					if (rowTextPos != null){
						 //Get Column element
						ElementPosition columnTextPos = waitForElementInt(tableName, columnEntry, columnIndex, this.opsTimeout, getWindow(), columnElementType, 0, getTextColor2(), null, CodeLoc.CL0074);
						if (columnTextPos == null){
							// On a column miss, the position is set to the whole table zone so the
							// report shows where the search ran.
							getSt().setFoundElement(getZoneController().getZoneElement(tableName, getWindow()));
							getSt().setStatus(false);

							buildElementNotIdentifiedErrorMessage(columnEntry, tableName);								
						} else {

							//If both were found - calculate the click location
							
							Rectangle cellRect = new Rectangle(rowTextPos.getLocation().x, columnTextPos.getLocation().y,
									rowTextPos.getWidth(), columnTextPos.getHeight());

							getSt().setFoundElement(ElementPosition.fromRectangle(cellRect).withScreen(getScreen(false)).build());
							
							getUiHandler().click(getAppTitle(), currentWindowId , getSt().getFoundElement().getClickPoint().x, getSt().getFoundElement().getClickPoint().y, 1, false, executionConfiguration.getDefaultClickDownTime());

							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(rowName);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + tableName + " text");
					getSt().setException(e);
				} 
			}
			// Clicking acts on the device, so the device action flag is added.
			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + tableName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> getTableCellText(String tableName, String rowEntry, int rowIndex, String columnEntry, int columnIndex, int width, int height) {
		try {
			String rowName =  modifyElementNameIfNeeded(rowEntry);
			String columnName = modifyElementNameIfNeeded(columnEntry);
			
			reportingLogic.logStep(getSt(), "Get cell content: " + rowName + " / " + columnName);

			ElementType rowElementType = checkZoneAndElement(tableName, rowName);
			// The column lookups use columnEntry as given. columnName is used only in the report
			// text.
			ElementType columnElementType = checkZoneAndElement(tableName, columnEntry);

			if (winActiveWait(getSt())) {
				getSt().setScreen(getScreen(true));
				try {
					//Get Row element
					ElementPosition rowTextPos = waitForElementInt(tableName, rowName, rowIndex, this.opsTimeout, getWindow(), rowElementType, 0, getTextColor(), null, CodeLoc.CL0075);
					if (rowTextPos != null){
						//Get Column
						ElementPosition columnTextPos = waitForElementInt(tableName, columnEntry, columnIndex, this.opsTimeout, getWindow(), columnElementType, 0, getTextColor2(), null, CodeLoc.CL0076);
						if (columnTextPos == null){
							getSt().setFoundElement(getZoneController().getZoneElement(tableName, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(columnEntry, tableName);

						} else {

							// A zero width or height defaults to three times the row text size.
							// Row text of 60×20 gives a 180×60 box centred on the row's x and the
							// column's y.
							if (width == 0){
								width = rowTextPos.getWidth() * 3;
							}

							if (height == 0){
								height = rowTextPos.getHeight() * 3;
							}

							Rectangle cellRect = new Rectangle(rowTextPos.getCenter().x - width/2,
									columnTextPos.getCenter().y - height/2, width, height);

							// Moving the box to 0 does not shrink it, so the box is shifted, not
							// cropped. A centre x of 50 with width 180 gives x=0 and width 180.
							if (cellRect.x < 0) {
								cellRect.x = 0;
							}

							if (cellRect.y < 0) {
								cellRect.y = 0;
							}

							// After the left shift, only the right and bottom edges are cut back
							// to the screen size.
							if (cellRect.x + cellRect.width > getSt().getScreen().getWidth()) {
								cellRect.width = getSt().getScreen().getWidth()
										- cellRect.x;
							}

							if (cellRect.y + cellRect.height > getSt().getScreen().getHeight()) {
								cellRect.height = getSt().getScreen().getHeight()
										- cellRect.y;
							}

							getSt().setFoundElement(ElementPosition.fromRectangle(cellRect).withScreen(getScreen(false)).build());
							getSt().setText(getZoneController().getZoneText(tableName, cellRect));
							
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(rowName);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + tableName + " text");
					getSt().setException(e);
				} 
			}
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get zone: " + tableName
					+ " text", 5);
		}
	}

	@Override
	public Map<String, ?> getPosition(String zone, String element) {
		try {

			zone = checkEmptyZoneName(zone);
			element = modifyElementNameIfNeeded(element);
			reportingLogic.logStep(getSt(), "Get element " + element + " position" + ((zone != null) ? " in zone " + zone : ""));
			
			try {
				checkZoneAndElement(zone, element);
				if (winActiveWait(getSt())) {
					// The search fills the command's position, which is read below. The text is
					// the click point as "x,y", for example "120,340".
					getSt().setFound(isElementFoundInt(zone, element, 0, CodeLoc.CL0051));
					if (getSt().getFoundElement() != null){
						getSt().setText(getSt().getFoundElement().getClickPoint().x + "," + getSt().getFoundElement().getClickPoint().y);

						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(element);

						getSt().setStatus(false);
					}
				}
			} catch (Exception e) {
				getSt().setException(e);
				getSt().setErrorMessage("Unexpected error");
			} 

			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get position of element " + element + " at zone " + zone, 5);
		}
	}

	@Override
	public Map<String, ?> deviceAction(String actionName) {
		// checkStop and the report are outside the try, so a stop signal propagates instead of
		// becoming a response.
		checkStop();
		reportingLogic.logStep(getSt(), "Device Action: " + actionName);
		UiHandler deviceHelper = getUiHandler();
		try {
			// A false return leaves the status untouched and records the action as unsupported.
			if (!deviceHelper.performDeviceAction(actionName)) {
				getSt().setErrorMessage("Unsupported Operation: " + actionName);
			} else {

				getSt().setStatus(true);
			}

			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device action: " + actionName);
		}
	}

	@Override
	public Map<String, ?> setNetworkConnection(String connectionName,
			Boolean state) {
		checkStop();
		reportingLogic.logStep(getSt(), "setConnection: " + connectionName + " to "
				+ state);
		UiHandler deviceHelper = getUiHandler();
		try {
			deviceHelper.setNetworkConnection(connectionName, state);
			getSt().setStatus(true);

			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device setConnection: " + connectionName
							+ " to " + state);
		}
	}

	@Override
	public Map<String, ?> getNetworkConnection(String connectionName) {
		checkStop();
		reportingLogic.logStep(getSt(), "get connection: " + connectionName);

		UiHandler deviceHelper = getUiHandler();
		try {
			boolean isConnectionSet = deviceHelper
					.getNetworkConnection(connectionName);
			getSt().setText(Boolean.toString(isConnectionSet));
			getSt().setStatus(true);

			return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
		} catch (Throwable e) {
			return buildExceptionResponse(e,
					"Failed to preform device getConnection: " + connectionName);
		}
	}

	@Override
	public Map<String, ?> sendText(String text) {
		try {
			checkStop();
			reportingLogic.logStep(getSt(), "Send text '" + text + "'");
			// The report and the error messages show the text as passed in; only the device is
			// sent the converted text.
			String sentText = encryptConvert(text);

			UiHandler deviceHelper = getUiHandler();
			String appName = getAppTitle();
			try {
				getSt().setScreen(getScreen(true));

				// When already focused, the window wait is skipped and false is passed. Otherwise
				// the window is awaited, its result is not checked, and true is passed.
				if (focused) {
					deviceHelper.sendText(sentText, appName, currentWindowId, false,
							executionConfiguration.getSendTextDelay(),
							executionConfiguration.getSendTextInterval());
				} else {
					winActiveWait(getSt());
					deviceHelper.sendText(sentText, appName, currentWindowId,
							true, executionConfiguration.getSendTextDelay()
							, executionConfiguration.getSendTextInterval());
				}
				getSt().setStatus(true);

				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			} catch (InternalException e) {
				if (!verifyDeviceConnected(appName)){
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
					// An offline device changes the cause to DEVICE_INTERACTION before the
					// exception is rethrown.
					e.setCauseId(InternalException.DEVICE_INTERACTION);
				}

				String notSupportedText = textForNotSupportedOperationException(e);

				// When the operation is not supported, the message gives that reason instead of
				// the exception message.
				if (notSupportedText != null){
					text = "'" + text + "'" + (notSupportedText != null ? " - " + notSupportedText: "");
					getSt().setErrorMessage("Failed to send "+text+".");
				}else {
					getSt().setErrorMessage("Failed to send "+text+": "+e.getMessage());
				}

				// Rethrown so the outer catch builds the exception response.
				throw e;
			} catch (Exception e) {
				getSt().setException(e);
				if (!verifyDeviceConnected(appName)){
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
				}
				getSt().setErrorMessage("Failed to send " + text + ".");
				throw e;
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to send text " + text);
		}
	}

	// Verifications method start
	@Override
	public Map<String, ?> verifyElementFound(String zone, String element,
			int index) {
		String locator = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Verify '" + locator + "' is found in zone '" + zone + "' index " + index);
		try {
			ElementType elementType = checkZoneAndElement(zone, locator);
			if (winActiveWait(getSt())) {
				boolean showLink = false;

				// Try to handle links in case of a web element
				if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
					showLink = true;
					locator = locator.substring("nclick:".length());
					log.debug("Will use nclick");
				}

				zone = checkEmptyZoneName(zone);

				getSt().setFoundElement(
						waitForElementInt(zone, locator, index, this.opsTimeout,
								getWindow(), elementType,  showLink ? 2 : 0, getTextColor(), null, CodeLoc.CL0077));

				getSt().setFound(getSt().getFoundElement() != null);
				getSt().setStatus(getSt().isFound());

				if (getSt().isStatus() == false) {
					// An error message already set by the search is kept in place of the generic
					// one.
					buildErrorMessage(getSt().getErrorMessage() !=null ? getSt().getErrorMessage() : "Element " + locator
							+ " wasn't found");
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: "
					+ locator, 5);
		}
		// The zone has been normalised by this point. A found element in the "WEB" zone adds the
		// web element flag to the response.
		if ("WEB".equalsIgnoreCase(zone) && getSt().isFound()){
			return buildResponse(5 | ReportingLogic.RESPONSE_WEB_ELEMENT);
		}
		return buildResponse(5);
	}

	/**
	 * Translation applies only when a project is loaded. Names without a translation are returned
	 * unchanged.
	 */
	final String modifyElementNameIfNeeded(String elementName){
		if (project == null){
			return elementName;
		}

		if(languageProperties.hasTranslation(elementName)){
			return languageProperties.getTranslation(elementName);
		}
		return elementName;
	}

	@Override
	public Map<String, ?> verifyElementNotFound(
			String zone, String element, int index) {
		String locator = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(
				getSt(),
				"Verify '" + locator + "'" + (zone != null ? " in zone " + zone : "") + ", index: " + index
				+ ", is not found");
		try {
			ElementType elementType = checkZoneAndElement(zone, locator);
			if (winActiveWait(getSt())) {

				boolean showLink = false;

				// Try to handle links in case of a web element
				if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
					showLink = true;
					locator = locator.substring("nclick:".length());
					log.debug("Will use nclick");
				}
				
				zone = checkEmptyZoneName(zone);

				// A 1 ms timeout makes this one immediate check rather than a wait for the element
				// to appear.
				getSt().setFoundElement(
						waitForElementInt(zone, locator, index, 1,
								getWindow(), elementType,  showLink ? 2 : 0, getTextColor(),
								null, CodeLoc.CL0078));
				getSt().setFound(getSt().getFoundElement() != null);
				getSt().setStatus(getSt().isNotFound());

				if (getSt().isStatus() == false) {
					getSt().setErrorMessage("Element " + locator + " was found");
				} else {
					// A passing "not found" result carries no exception left over from the search.
					getSt().setException(null);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: "
					+ locator, 5);
		}
		return buildResponse(5);
	}

	// Verification method end

	// Query Methods
	@Override
	public Map<String, ?> waitForElement(String zone, String element,
			int index, int timeout) {

		CommandContext ct = new CommandContext();

		try {
			// This command reports through its own context, ct, and the results are built from ct.
			disableSt();

			ElementPosition pos = waitForElementPosition(zone, element, index, timeout, ct, CodeLoc.CL0080);

			if (pos != null){
				ct.setElementBounds(new Rectangle(pos.getLocation(), new Dimension(pos.getWidth(), pos.getHeight())));
			}

			return buildResponseWithSt(ct, 5);
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(ct, e, "Failed to wait for element " + element, 5);
		}

	}

	ElementPosition waitForElementPosition(
			String zone, String element, int index, int timeout, CommandContext ct, CodeLoc loc) {

		checkStop();

		String locator =  modifyElementNameIfNeeded(element);

		reportingLogic.logStep(ct, "Wait for '" + locator + "' in zone " + zone + ", timeout: " + timeout);

		ElementType elementType = checkZoneAndElement(zone, locator);

		boolean showLink = false;

		// Try to handle links in case of a web element
		if (locator != null && locator.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
			showLink = true;
			locator = locator.substring("nclick:".length());
			log.debug("Will use nclick");
		}

		if (winActiveWait(ct)) {

			ct.setFoundElement(waitForElementIntWithSt(zone, locator, index, timeout, getWindow(), elementType, false,
					getTextColor(), showLink , false, null, false, ct, loc));

			ct.setFound(ct.getFoundElement() != null);
			setStatusTextFound(ct);
			// Status is true even when nothing was found. Callers must read the found flag, and
			// the position is null if the window never became active.
			ct.setStatus(true);

		}

		return ct.getFoundElement();
	}

	private void setStatusTextFound(CommandContext ct) {
		// Gives "Found: true", or "Found: false. <error>" when an error message exists.
		ct.setText("Found: " + ct.isFound()+  (ct.getErrorMessage() != null ? ". " +  ct.getErrorMessage(): ""));
	}

	@Override
	public Map<String, ?> waitForElementToVanish(String zone,
			String element, int index, int timeout) {
		try {
			checkStop();

			element = modifyElementNameIfNeeded(element);
			reportingLogic.logStep(getSt(), "Wait for '" + element + "' in zone " + zone + " to vanish, timeout: " + timeout);

			ElementType elementType = checkZoneAndElement(zone, element);

			boolean showLink = false;

			// Try to handle links in case of a web element
			if (element != null && element.toLowerCase().startsWith("nclick:") && elementType.equals(ElementType.WEB)){
				showLink = true;
				element = element.substring("nclick:".length());
				log.debug("Will use nclick");
			}

			if (winActiveWait(getSt())) {

				long startTime = System.currentTimeMillis();
				do {

					checkStop();

					// A timeout of 0 makes each call a single search, and this loop does the
					// waiting.
					getSt().setFoundElement(
							waitForElementInt(zone, element, index, 0,
									getWindow(), elementType, showLink ? 2 : 0, getTextColor(),
									null, CodeLoc.CL0081));
					if (getSt().getFoundElement() == null) {
						// Here "found" means the element has vanished, so the text below reads
						// "Vanished: true".
						getSt().setFound(true);
						getSt().setStatus(true);
						break;
					} else {
						// The timeout is checked only after a poll still sees the element, so the
						// element gets one more poll after the deadline. The total wait can exceed
						// timeout by up to one second of sleep plus the search time.
						if (System.currentTimeMillis() - startTime > timeout) {
							getSt().setFound(false);
							// A timeout is not a failure: status stays true and the outcome is
							// carried by found=false.
							getSt().setStatus(true);
							break;
						}
						// Wait between polls: the elapsed time rounded down to 100 ms, kept within 100 ms to one second
						long sleepTime = System.currentTimeMillis()
								- startTime;
						if (sleepTime < 100) {
							sleepTime = 100;
						} else if (sleepTime > 1000) {
							sleepTime = 1000;
						} else {
							// For example, 50 ms elapsed sleeps 100, 350 ms sleeps 300, and 1500
							// ms sleeps 1000. The first pass always sleeps 100.
							sleepTime = (sleepTime / 100) * 100;
						}
						ThreadUtils.sleep(sleepTime);
					}
				} while (true);
				getSt().setText("Vanished: " + getSt().isFound());

			}
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to wait for element " + element, 5);
		}
	}

	@Override
	public Map<?, Object> waitForElementToAppear(String zoneName,
			String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, boolean onlyMatchTextBegin,
			String fontColor, boolean alsoFindLinks, boolean fromAndTo,
			Rectangle toWindow) {
		// The position, possibly null, is returned under the key "pos", searched on the first
		// screen.
		ElementPosition pos = waitForElementIntWithSt(zoneName, locatorName, locatorIndex, timeout, window,
				elementType, onlyMatchTextBegin, fontColor, alsoFindLinks,
				fromAndTo, toWindow, false, getSt(), CodeLoc.CL0009);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pos", pos);
		return result;
	}

	// Flag bits: 1 only match text begin, 2 also find links, 4 from and to, 8 second screen
	final ElementPosition waitForElementInt(
			String zoneName, String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, int searchFlags, String fontColor, Rectangle toWindow,
			CodeLocation loc) {
		return waitForElementIntWithSt(zoneName, locatorName, locatorIndex, timeout, window, elementType,
				(searchFlags & 1) != 0, fontColor, (searchFlags & 2) != 0,
				(searchFlags & 4) != 0, toWindow, (searchFlags & 8) != 0, getSt(), loc);
	}

	@NotNull
	private ElementPosition waitForElementIntWithSt(
			String zoneName, String locatorName, int locatorIndex, int timeout, Rectangle window,
			ElementType elementType, boolean onlyMatchTextBegin,
			String fontColor, boolean alsoFindLinks, boolean fromAndTo,
			Rectangle toWindow, boolean secondScreen, CommandContext ct, CodeLocation loc) {

		ElementWaitTask task = new ElementWaitTask(this, zoneName, locatorName, locatorIndex, timeout, window, elementType,
				onlyMatchTextBegin, fontColor, alsoFindLinks, fromAndTo, toWindow, secondScreen, ct, loc);

		return task.execute();
	}

	final Rectangle fixWindowByLegacyMode(Rectangle window) {
		// In legacy search mode, a window equal to the full window becomes null. Any other window
		// is kept.
		if (SearchMode.LEGACY_MODE.equals(ElementSearcher.getInstance().getMode())
				&& getWindow().equals(window)) {
			window = null;
		}
		return window;
	}

	/**
	 * Names that do not start with "xpath" (any case) are always identified on the device. An
	 * xpath name is identified on the device only when onDeviceXPath is set, the query is non-null
	 * and the query mentions none of the listed attributes. With the flag set and a null query the
	 * result is false.
	 */
	final boolean isOnDeviceIdentification(String elementName, String elementQuery){
		boolean isOnDevice = true;
		if ((elementName != null) && elementName.toLowerCase().startsWith("xpath") ){
			isOnDevice = false;
			if (onDeviceXPath) {
				log.info("On device XPath was set to true");
				if (elementQuery != null) {
					// These are plain substring tests, so "@x" also rules out any attribute
					// starting with x, and "@text" also rules out "@textContent".
					if (!elementQuery.contains("@onScreen") && !elementQuery.contains("@top")
							&& !elementQuery.contains("@css")
							&& !elementQuery.contains("@width")
							&& !elementQuery.contains("@height")
							&& !elementQuery.contains("@x")
							&& !elementQuery.contains("@y")
							&& !elementQuery.contains("@hidden")
							&& !elementQuery.contains("@text")
							&& !elementQuery.contains("@nodeName")) {
						isOnDevice = true;
					} else {
						log.info("Will not use on device XPath due to xpath competabilities");
						isOnDevice = false;
					}
				}
			}
		}

		return isOnDevice;
	}

	final ElementPosition getObjPositionByKVP(
			String zoneName, String locatorName, int locatorIndex, Rectangle window, boolean onlyMatchTextBegin,
			boolean fromAndTo, UiHandler deviceHelper,
			String identificationStrategy, String searchQuery, CodeLocation loc) {

		// A matching xpath listener throws XPathListenerException; the dump it answers is no element.
		checkMobileListeners(window, zoneName, loc, locatorName);
		HybridWebElement hybridObject = (HybridWebElement) deviceHelper.findElement(executionConfiguration.getSearchContext(), 0,
				identificationStrategy, searchQuery, locatorIndex, onlyMatchTextBegin, window, fromAndTo, webAutoScroll);

		
		if (hybridObject != null) {
			org.openqa.selenium.Point loc1 = hybridObject.getLocation();
			org.openqa.selenium.Dimension dim = hybridObject.getSize();

			org.openqa.selenium.Point winOffset = hybridObject.getWebViewElement().getLocation();
			org.openqa.selenium.Dimension winSize = hybridObject.getWebViewElement().getSize();

			return ElementPosition
					.builder()
					.withLocation(loc1.x, loc1.y)
					.withWidth(dim.width)
					.withHeight(dim.height)
					.withClickPoint(
							loc1.x + dim.width / 2,
							getScreenLimitation(winOffset.x, winSize.getWidth(),
									deviceHelper.getScreenWidth()),
							loc1.y + dim.height / 2,
							getScreenLimitation(winOffset.y,
									winSize.getHeight(), deviceHelper.getScreenHeight()))
					.withElement(hybridObject).build();
		}

		// This throws rather than returning null, so a miss reaches callers as
		// ELEMENT_IDENTIFICATION.
		throw new InternalException(null, "Element " + locatorName + " was not found", InternalException.ELEMENT_IDENTIFICATION);
	}

    /**
     * Finds all elements matching parentXpath joined with partialXpath. Each match is stored in
     * the Appium cache, and its cache id is returned under "ids". Only by="xpath" is accepted, and
     * zone, by and partialXpath must not be null.
     */
    @Override public Map<String, ?> findElements(final String zone, final String parentXpath, final String by, final String partialXpath) {
        try {
            checkStop();

            if(zone == null) {
                throw new InternalException(null, "'zone' is null", InternalException.USER_INPUT_ERROR);
            }

            if(by == null) {
                throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
            }

            if(!"xpath".equalsIgnoreCase(by)) {
                throw new InternalException(null, "'by' = '" + by + "'. Only by='xpath' syntax supported", InternalException.USER_INPUT_ERROR);
            }

            if(partialXpath == null) {
                throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
            }

            final String xpathLabel = StringUtils.isBlank(parentXpath) ? "parent xpath is empty" : String.format("parent xpath is '%s'", parentXpath);
            loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", zone, xpathLabel, by, partialXpath));

            final String xpath = AppiumElement.joinXpath(parentXpath, partialXpath);

            final String fullXpath = by + "=" + xpath;

            // Counts the matching elements on a separate thread, bounded by the operations timeout.
            final ElementCountThread findTask = new ElementCountThread(this, zone, fullXpath, getWindow(), this.opsTimeout.intValue());
            findTask.start();

            // Block until element count received.
            try {
                findTask.join();
            } catch (final InterruptedException e) {
                // Restore interrupted state.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for element count", e);
            }
            final int partialXpathCount = findTask.getCount();
            // With no matches an empty id list is returned with status true, without checking the
            // zone and element.
            if(0 == partialXpathCount) {
                this.getSt().setValues(new String[0]);
                this.getSt().setStatus(true);
                this.getSt().setMarkElement(false);

                final Map<String, Object> response = this.buildResponse(5);
                response.put("ids", new String[0]);
                return response;
            }

            final ElementType elementType = this.checkZoneAndElement(zone, partialXpath);
            final String[] requestedIds = new String[partialXpathCount];
            final String[] assignedIds = new String[partialXpathCount];

            // The first indexed element is searched with flags 2 (also find links), and every later
            // one with 10 (also find links, second screen).
            int searchFlags = 2;
            for(int i = 1; i <= partialXpathCount; i++) {

                // Select the i-th element matched by the xpath.
                final String indexedXpath = AppiumElement.indexXpath(xpath, i);

                // Index 0, because the indexed xpath already selects a single element.
                ElementPosition identifiedElement = this.waitForElementInt(zone, "xpath=" + indexedXpath, 0, 0, getWindow(),  elementType, searchFlags, this.getTextColor(), null, CodeLoc.CL0010);

                final String newId = this.mAppiumCache.storeElement(zone, indexedXpath, identifiedElement);
                // The step result holds the indexed xpaths, while the response holds the cache ids
                // in the same order.
                requestedIds[i - 1] = indexedXpath;
                assignedIds[i - 1] = newId;
                searchFlags = 10;
            }
            this.getSt().setValues(requestedIds);

            this.getSt().setStatus(true);
            this.getSt().setMarkElement(false);

            final Map<String, Object> response = this.buildResponse(5);
            response.put("ids", assignedIds);

            return response;
        }
        catch(Throwable e) {
            // Also catches the RuntimeException thrown when the wait for the count is interrupted.
            return this.buildExceptionResponse(e, "Failed to find elements.", 5);
        }
    }

    @ExecutionHook
    @Override
    public Optional<AppiumElement> getById(final String id) {
        return this.mAppiumCache.getById(id);
    }

    @ExecutionHook
    @Override
    public void setAppiumContextForAll(String[] contexts, AppiumBackendContext backendContext) {
        this.mAppiumCache.setContextForAll(contexts, backendContext);
    }

    @Override
    public Map<String, ?> getCurrentBrowserTabId() {
        try {
            checkStop();

            this.reportingLogic.logStep(this.getSt(), "Get Current Window Handle.");

            UiHandler uiHandler = this.getUiHandler();
            // Browser tab calls require the handler to be a Device.
            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            String currentBrowserTabId = uiHandler.getCurrentBrowserTabId();
            this.getSt().setText(currentBrowserTabId);
            this.getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return this.buildExceptionResponse(e, "Failed to get current Window Handle.");
        }
    }

    @Override
    public Map<String, ?> getBrowserTabIdList() {
        try {
            checkStop();

            this.reportingLogic.logStep(this.getSt(), "Get Current Window Handles.");

            UiHandler uiHandler = this.getUiHandler();

            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            List<String> windowHandles = uiHandler.getBrowserTabIds();
            this.getSt().setValues(windowHandles.toArray(new String[0]));
            this.getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get Window Handles.");
        }
    }

    @Override
    public Map<String, ?> switchToBrowserTab(String tabHandle) {
        try {
            checkStop();

            this.reportingLogic.logStep(this.getSt(), "Switch to Window.");

            UiHandler uiHandler = this.getUiHandler();

            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            boolean match = uiHandler.switchToBrowserTab(tabHandle);
            this.getSt().setStatus(match);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to Switch to Window.");
        }
    }

    /**
     * Throws only when width and height are both 0. A 0x5 element passes, and so does a null
     * element. If the property cannot be read, the check stays enabled.
     */
    final void assertElementDimension(ElementPosition element) {
        boolean assertDimensionEnabled = true;
        try {
            assertDimensionEnabled = StudioModel2.getInstance().getProperties().getBoolean(AppProperty.ASSERT_ELEMENT_DIMENSION);
        } catch (InternalException e) {
            log.debug("Could not parse property, using true a default.", e);
        }

        if (!assertDimensionEnabled) {
            return;
        }

        if (element == null) {
            return;
        }

        if (element.getWidth() == 0 && element.getHeight() == 0) {
            throw new InternalException(
                    null,
                    "Element can't have zero size. " +
                            "To disable this assertion use " + AppProperty.ASSERT_ELEMENT_DIMENSION + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Returns a cached element for this type and zone before any dump is taken, so a cache hit
     * skips the busy wait entirely. Otherwise polls dumps until the element's "busy" property is
     * false or the idle timeout passes.
     */
    final ElementPosition getIdleObjPositionByXpath(final String zone, final String type, final int imgMatchRatio, final Rectangle image, final boolean dontRescale, final Rectangle zoneRect, final boolean allowCache, final CodeLocation codeLoc) {

        final ElementPosition cachedR = this.mAppiumCache.getCached(type, zone);
        if (cachedR != null) {
            return cachedR;
        }

        // Default idle timeout in milliseconds, kept when the property cannot be read.
        int idleTimeout = 1500;
        boolean assertIdle = false;
        // The UI handler must be a Device here; the cast throws otherwise.
        final Device device = (Device) getUiHandler();

        try {
            idleTimeout = StudioModel2.getInstance().getProperties().getInt(AppProperty.ELEMENT_IDLE_TIMEOUT);
        } catch (final Exception e) {
            log.warn("Using default value: " + idleTimeout, e);
        }
        try {
            assertIdle = device.isAssertElementIdle();
        } catch (final Exception e) {
            log.warn("Using default value: " + assertIdle, e);
        }

        ElementPosition identifiedElementR = null;
        final StopWatch sw = new StopWatch();
        sw.start();
        // Each pass takes or reuses a dump, searches it, and either returns or loops while the
        // element reports busy. The wait between passes is 40 ms and starts from the second pass.
        do {
            if(null != identifiedElementR) {
                log.debug("Element is busy being drawn, waiting for it to complete loading");
                ThreadUtils.sleep(40L);
            }

            DumpNode dump = null;

            // Listeners may throw XPathListenerException, which leaves this method. When they do
            // not, their dump of the requested type is reused below.
            dump = this.checkMobileListeners(image, type, codeLoc, zone);

            if(null == dump) {
                if(ZoneType.NATIVE.is(type)) {
                    dump = getDumpSearch(allowCache && null == identifiedElementR,null, codeLoc, zone);
                }
                else if(ZoneType.WEB.is(type)) {
                    // With allowCache the last web dump is reused on the first pass; otherwise, and
                    // while the element is busy, a fresh dump is taken and replaces it.
                    if(lastWebDump != null && allowCache && null == identifiedElementR)
                        dump = lastWebDump;
                    else {
                        final WebDump webDump = HybridWebElement.createWebDump(device, this.executionConfiguration.getWebDumpMode());
                        final WebDumpContext webDetails = new WebDumpContext(null, null);
                        dump = new WebDumpElement(webDetails, webDump, null);
                        DumpProcessor.process(dump, device.getDumpContext());
                        DumpProcessor.finish(dump);
                        lastWebDump = dump;
                    }
                }
            }

            // A type that is neither native nor web leaves the dump null and ends here.
            if(null == dump) {
                throw new InternalException(null, "Can't get dump from Device", InternalException.ELEMENT_IDENTIFICATION);
            }

            ElementPosition foundElement = ElementSearcher.getInstance().search(imgMatchRatio, image, dontRescale, zoneRect, zone, dump);

            boolean elementNotVisible = false;
            if (null != foundElement) {
                elementNotVisible = !device.isVisible(foundElement.getBounds(),
                        new SearchParameters(imgMatchRatio, image, dontRescale, zoneRect),
                        foundElement.getNativeNode().isWeb());
            }

            // Only web elements are scrolled. FORCE_MAKE_VISIBLE is used when the element is off
            // screen, MAKE_VISIBLE when it only needs scrolling.
            if (webAutoScroll
                    && foundElement != null
                    && (elementNotVisible || foundElement.getNativeNode().needsScrolling())
                    && foundElement.getNativeNode() instanceof WebDumpElement) {
                try {
                    if (elementNotVisible) {
                        ((WebDumpElement) foundElement.getNativeNode()).makeVisible(device, VisibilityMode.FORCE_MAKE_VISIBLE);
                    }
                    else {
                        ((WebDumpElement) foundElement.getNativeNode()).makeVisible(device, VisibilityMode.MAKE_VISIBLE);
                    }

                    // Search again in a fresh web dump taken after scrolling.
                    final WebDump webDump = HybridWebElement.createWebDump(device, this.executionConfiguration.getWebDumpMode());
                    final WebDumpContext webDetails = new WebDumpContext(null, null);
                    final WebDumpElement webDumpNode = new WebDumpElement(webDetails, webDump, null);
                    DumpProcessor.process(webDumpNode, device.getDumpContext());
                    DumpProcessor.finish(webDumpNode);

                    // This post-scroll dump is not stored in lastWebDump.
                    foundElement = ElementSearcher.getInstance().search(imgMatchRatio, image, dontRescale, zoneRect, zone, webDumpNode);
                }
                catch (final Exception e) {
                    // If scrolling or the fresh search throws, the element found before scrolling
                    // is kept.
                    log.warn("Failed to scroll the element into view", e);
                }
            }


            // If nothing is found on the first pass the method returns null. If an element was
            // found earlier but is missing now, the earlier element is kept and polling goes on.
            if ((null == foundElement) && (null == identifiedElementR)) {
                return null;
            }
            else if (null != foundElement) {
                identifiedElementR = foundElement;
            }
            else {
                log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
            }

            String val = null;
            try {
                // A busy value of true jumps to the loop condition, so the timeout is checked
                // before the next search.
                val = identifiedElementR.getNativeNode().getPropertyValue("busy");
                if (StringUtils2.toBoolean(val, false)) {
                    // Still busy: search again until the idle timeout is reached.
                    continue;
                }
                if(mAppiumCache.isCacheable(type, zone)) {
                    mAppiumCache.putCached(type, zone, identifiedElementR);
                }
                return identifiedElementR;
            } catch (final InternalException e) {
                log.error("Cannot parse busy property value: '" + val + "'.", e);
                if (mAppiumCache.isCacheable(type, zone)) {
                    mAppiumCache.putCached(type, zone, identifiedElementR);
                }
                return identifiedElementR;
            }
        } while (sw.getTime() < idleTimeout);

        log.debug("Reached idle timeout: " + idleTimeout + "ms");

        // Without the idle assertion, an element that is still busy is returned and cached as if
        // it were idle.
        if (assertIdle) {
            throw new InternalException(
                    null,
                    "The element was found in a busy state. " +
                            "It is still busy after exceeding a timeout of: " + idleTimeout + "[milliseconds].\n" +
                            "To disable the idle assertion use: " + AppProperty.ASSERT_ELEMENT_IDLE + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }


        if(mAppiumCache.isCacheable(type, zone)) {
            mAppiumCache.putCached(type, zone, identifiedElementR);
        }

        return identifiedElementR;
    }

    /**
     * Adds the range to the size and scales the sum, truncating toward zero; for example (200 +
     * 1000) * 0.05 = 60.
     */
    private int getScreenLimitation(final int heightRangeOrWidthRange, final int heighOrWidth, final double ignoredPresentageRate) {
        return (int) ((heightRangeOrWidthRange + heighOrWidth) * ignoredPresentageRate);
    }


    /**
     * Checks every registered xpath listener against the current screen, in insertion order. At
     * most one native and one web dump is taken per call and shared by all listeners. The first
     * listener that matches is thrown inside an XPathListenerException. Otherwise returns the dump
     * of the requested type, or null if none was taken.
     */
    final DumpNode checkMobileListeners(final Rectangle zoneRect, final String type, final CodeLocation codeLoc, final String zone) {
        DumpNode dump = null;
        WebDumpElement webDumpElement = null;
        DumpNode dumpNonInstrumented = null;
        final UiHandler uiHandler = this.getUiHandler();
        boolean htmlFailed = false;

        // During recovery listeners are not checked and no dump is returned.
        if (inRecovery) {
            return null;
        }
        ElementPosition nativeSearch = null;

        for (final Map.Entry<String, XPathListener> entry : xpathListeners.entrySet()) {
            final XPathListener xPathListener = entry.getValue();

            String xpath = xPathListener.xpath;
            // Strips a case-insensitive "xpath=" prefix of 6 characters.
            if (xpath.toLowerCase().startsWith("xpath=")) {
                xpath = xpath.substring(6);
            }
            final String xpathType = xPathListener.type;
            try {
                if (ZoneType.NATIVE.is(xpathType) &&  dumpNonInstrumented==null) {
                    // Always a fresh dump; this also overwrites lastSearchDump.
                    dumpNonInstrumented = this.getDumpSearch(false, null, codeLoc,
                            xpath, zone);
                }
                else if (ZoneType.WEB.is(xpathType) && webDumpElement==null && !htmlFailed) {
                    try {
                        final WebDump webDump = HybridWebElement.createWebDump((Device)uiHandler, this.executionConfiguration.getWebDumpMode());
                        final WebDumpContext webDetails = new WebDumpContext(null, null);
                        webDumpElement = new WebDumpElement(webDetails, webDump, null);
                        DumpProcessor.process(webDumpElement,uiHandler.getDumpContext());
                        DumpProcessor.finish(webDumpElement);
                    } catch (final Exception e) {
                        // After one failed web dump, no further web dumps are tried for the rest
                        // of this call.
                        htmlFailed = true;
                    }
                }
            } catch (final Exception e) {
                log.warn("Failed to take "+xpathType+" dump. " + e.getMessage());
            }
            if(ZoneType.WEB.is(xpathType) && webDumpElement != null) {
                nativeSearch = ElementSearcher.getInstance().search(0,zoneRect,false,null, xpath, webDumpElement);
            }
            else if(ZoneType.NATIVE.is(xpathType) && dumpNonInstrumented != null) {
                nativeSearch = ElementSearcher.getInstance().search(0,zoneRect,false,null, xpath, dumpNonInstrumented);
            }
            // nativeSearch is null at the start of each pass, since any non-null result throws.
            if (nativeSearch != null) {
                log.info("xpath listener identified: " + xpath);
                final XPathListenerException ex = new XPathListenerException();
                ex.listener = xPathListener;
                throw ex;
            }
        }

        if (ZoneType.NATIVE.is(type)) {
            dump = dumpNonInstrumented;
        }
        else if (ZoneType.WEB.is(type)) {
            dump = webDumpElement;
        }
        return dump;
    }

    /**
     * Takes a UI dump for the given xpaths and keeps it in lastSearchDump. With lastDump set, a
     * kept dump is returned without asking the device.
     */
    private DumpNode getDumpSearch(final boolean lastDump, UiHandler uiHandler, final CodeLocation codeLoc, final String ... xpath) {

        if(lastDump && lastSearchDump != null){
            return lastSearchDump;
        }
        // A null handler falls back to the controller's own handler, which must be a Device.
        if(uiHandler == null)
            uiHandler = getUiHandler();

        if(!(uiHandler instanceof Device))
            throw new InternalException(null, "Can't get UI dump; No Device is set.", InternalException.USER_INPUT_ERROR);

        lastSearchDump = uiHandler.getDump(codeLoc, xpath);
        return lastSearchDump;
    }



    /**
     * Uses its own cache, lastDumpNonInstrumented, separate from lastSearchDump.
     */
    private DumpNode getDumpSearch(final boolean lastDump,DumpOptions dumpOptions) {
        if(lastDump && lastDumpNonInstrumented != null){
            return lastDumpNonInstrumented;
        }
        lastDumpNonInstrumented = this.getUiHandler().getDumpWithOptions(dumpOptions);
        return lastDumpNonInstrumented;
    }

    @Override
    public Map<String, ?> click(final String zone, final String element, final int index, final int clickCount) {
        return this.click(zone, element, index, clickCount, 0, 0);
    }

    public Map<String, ?> rightClick(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        return this.clickInt(zone, element, index, clickCount, x, y, true,
                executionConfiguration.getDefaultClickDownTime(), CodeLoc.CL0020);
    }

    /**
     * The numeric element is searched as its decimal text.
     */
    @Override
    public Map<String, ?> click(final String zone, final int element, final int index, final int clickCount, final int x,
            final int y) {
        final String text = String.valueOf(element);
        return this.click(zone, text, index, clickCount, x, y);
    }



    @Override
    public Map<String, ?> click(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        return this.clickInt(zone, element, index, clickCount, x, y, false,
                executionConfiguration.getDefaultClickDownTime(), CodeLoc.CL0021);
    }


    /**
     * x and y are offsets from appX and appY, which start at -1.
     */
    @Override
    public Map<String, ?> clickCoordinate(final int x, final int y, final int downTime) {
        this.reportingLogic.logStep(this.getSt(), "Click at window offset x: " + x + ", y: " + y);
        try {
            final boolean result = this.winActiveWait(this.getSt());
            this.getSt().setScreen(this.getScreen(true));
            // If the window is not active, no click is sent and the status is not set to true.
            if (result) {
                this.getSt().setStatus(true);
                final Point point = new Point(this.appX + x, this.appY + y);
                final ElementPosition.Builder builder = ElementPosition.builder().withScreen(this.getScreen(true)).withPoint(
                        point).withClickMarker().withHeight(9).withWidth(9).withLocation(
                        new Point(this.appX + x - 4, this.appY + y - 4));
                this.getSt().setFoundElement(builder.build());
                this.getUiHandler().clickAt(this.getAppTitle(), this.currentWindowId,
                        this.appX + x, this.appY + y, 1, false, downTime);
            }
        } catch (final Throwable e) {
            return this.buildExceptionResponse(e, "Failed to click at x: " + x + ", y: " + y, 5);
        }

        return this.buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    @Override
    public Map<String, ?> forceTouch(final String zone, final String element, final int index, final int duration,
            final int force, final int dragDistanceX, final int dragDistanceY, final int dragDuration) {
        final String suffix = zone != null ? " in zone " + zone : "";
        final String forceTouchElement = this.modifyElementNameIfNeeded(element);

        this.reportingLogic.logStep(this.getSt(), "Force touch on element '" + forceTouchElement + "'" + suffix);
        try {
            checkStop();

            final ElementType elementType = this.checkZoneAndElement(zone, forceTouchElement);
            final ElementPosition waitForR = this
                    .waitForElementInt(zone, forceTouchElement, index, 10000, this.getWindow(), elementType, 0, this.getTextColor(), null, CodeLoc.CL0011);

            this.getSt().setFoundElement(waitForR);

            if (this.getSt().getFoundElement() != null) {
                final Point point = this.getSt().getFoundElement().getCenter();

                // Force is a percentage, clamped to 0..100.
                int forceCounter = force;
                if (force > 100) {
                    forceCounter = 100;
                    log.warn("Limited force to max value (100%)");
                } else if (force < 0) {
                    forceCounter = 0;
                    log.warn("Limited force to min value (0%)");
                }

                // The arrow is drawn before the touch is sent.
                this.drawArrowWithinBoundaries(dragDistanceX, dragDistanceY, point);

                // Drag distances go to the device unclamped.
                this.getUiHandler().forceTouch(point.x, point.y, duration, forceCounter, dragDistanceX, dragDistanceY, dragDuration);
                this.getSt().setActionDone(true);
                this.getSt().setStatus(true);
            } else {
                this.getSt().setActionDone(false);
                this.getSt().setStatus(false);
            }
            return this.buildResponse(5 | ReportingLogic.FLAG_POINTS);
        }
        catch(Throwable e) {
            return this.buildExceptionResponse(e, "Failed to force touch on element", 5);
        }
    }


    /**
     * Clamps the arrow end to the screen: from x 300, a drag of 900 on a 1080-wide screen ends at
     * 1080, and a drag of -500 ends at 0. Only the drawn arrow is clamped.
     */
    private void drawArrowWithinBoundaries(final int x, final int y, final Point point) {

        final UiHandler uiHandler = this.getUiHandler();
        final int bottomBoundary = (int) uiHandler.getScreenSize().getHeight();
        final int rightBoundary = (int) uiHandler.getScreenSize().getWidth();

        int xDest;
        int yDest;
        if (x > 0) {
            xDest = (point.x + x) <= rightBoundary ? point.x + x : rightBoundary;
        }
        else {
            xDest = (point.x + x) > 0 ? point.x + x : 0;
        }
        if (y > 0) {
            yDest = (point.y + y) <= bottomBoundary ? point.y + y : bottomBoundary;
        }
        else {
            yDest = (point.y + y) > 0 ? point.y + y : 0;
        }
        this.getSt().setArrowStart(new Point(point.x, point.y));
        this.getSt().setArrowEnd(new Point(xDest, yDest));
        uiHandler.drawArrow(this.getSt().getArrowStart(), this.getSt().getArrowEnd(), false, false);
    }

    @Override
    public Map<String, ?> longClick(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        // The same as click, but with a fixed down time of 2000 instead of the configured default.
        return this.clickInt(zone, element, index, clickCount, x, y, false, 2000, CodeLoc.CL0022);
    }


    @Override
    public Map<String, ?> p2cx(final int percents) {
        this.reportingLogic.logStep(this.getSt(), "Percentage to pixels");
        this.getSt().setStatus(true);
        final Map<String, Object> map = this.buildResponse(5);
        final Point pixels = this.p2cPoint(percents);
        // On failure a new response is built after setting the status to false, so it has no
        // "pixel" key.
        if (pixels != null) {
            map.put("pixel", pixels.x);
            map.put("text", "Pixels: " + pixels.x);
        } else {
            this.getSt().setStatus(false);
            this.getSt().setErrorMessage("Failed to get screen dimension");
            return this.buildResponse(5);
        }
        return map;
    }

    @Override
    public Map<String, ?> p2cy(final int percents) {
        this.reportingLogic.logStep(this.getSt(), "Percentage to pixels");
        this.getSt().setStatus(true);
        final Map<String, Object> map = this.buildResponse(5);
        final Point pixels = this.p2cPoint(percents);
        if (pixels != null) {
            map.put("pixel", pixels.y);
            map.put("text", "Pixels: " + pixels.y);
        } else {
            this.getSt().setStatus(false);
            this.getSt().setErrorMessage("Failed to get screen dimension");
            return this.buildResponse(5);
        }
        return map;
    }

    @Override
    public Map<String, ?> getConnectedDevices() {
        this.reportingLogic.logStep(this.getSt(), "Collect all the connected devices");
        this.getSt().setStatus(true);
        final StringBuilder devices = new StringBuilder();
        // Only devices with status Ready, Open or Unknown are listed.
        for (final Device device : DeviceManager.getInstance().getDevices()) {
            if(device.getState() == DeviceState.Ready
                    || device.getState() == DeviceState.Open
                    || device.getState() == DeviceState.Unknown) {
                devices.append(device.getDeviceInfo().toString()).append("\n");
            }
        }
        final String deviceList = "\nconnected devices:\n" + devices;

        this.getSt().setText(deviceList);

        final Map<String, Object> response = this.buildResponse(5);
        // The response text has no "connected devices" header, while the step text has one.
        response.put("text", devices.toString());
        return response;
    }

    @Override
    public Map<String, ?> getSimCard() {
        return this.executeCommand(new GetSimCardCommand(this.getSt(), 5));
    }


    @Override
    public Map<String, ?> getSimCards(boolean refresh) {
        return this.executeCommand(new GetSimCardsCommand(this.getSt(), refresh, 5));
    }

    @Override
    public Map<String, ?> setSimCard(String simLabel) {
        return this.executeCommand(new SetSimCardCommand(this.getSt(), simLabel, 5));
    }

    /**
     * Looks up the device by deviceName and passes its serial number as both device id and serial.
     * With no device only an error message is set, and the response is still built from the
     * command.
     */
    private Map<String, ?> executeCommand(final AgentCommand command) {
        final Device device = DeviceManager.getInstance().getDevice(this.deviceName);
        if (device != null) {
            try {
                final String serialNumber = device.getDeviceInfo().getSerialNumber();
                command.setDeviceId(serialNumber);
                command.setSerialNumber(serialNumber);
                command.execute();
            }
            catch (final Exception e) {
                command.getSt().setErrorMessage(e.getMessage());
                return this.buildExceptionResponse(e, e.getMessage());
            }
        }
        else {
            command.getSt().setErrorMessage("You must set a device first");
        }

        return this.buildResponseFromCommandAction(command);
    }

	@Override
	public Map<String, ?> getPickerValues(String zone, String element, int elementIndex, int index) {
		// The element name is adjusted before reporting, so the report shows the adjusted name.
		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Get Picker Values for" + element);

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element,
					elementIndex, opsTimeout, getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0012));
			if (getSt().getFoundElement() != null) {
				DumpNode pickerNode = getSt().getSearchElement();
				getSt().setFound(true);
				// Picker values are read from the dump node of the last search, not from the match
				// object.
				getSt().setValues(getUiHandler().getPickerValues(pickerNode, index));
				getSt().setStatus(true);

			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
				getSt().setErrorMessage("Picker element " + element + "from zone" + zone + "was not found");
			}
			return buildResponse(5);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to execute get picker values", 5);
		}
	}

	@Override
	public Map<String, ?> getElementCount(String zone, String element) {

		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Count the number of times '" + element + "' is found");

		try {
			checkStop();
			int elementCount = getElementCountInt(zone, element, getWindow());
			getSt().setStatus(true);

			Map<String, Object> output = buildResponse(5);
			output.put("count", elementCount);
			output.put("text", "Count: " + elementCount);

			return output;
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to execute get element count", 5);
		}
	}

	@Override
	public Map<String, ?> getAllValues(String zone, String element, String property) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Get all values with property - " + property + " - for " +
				element + "'" + (zone != null ? " in zone " + zone : ""));
		// The screen grab and checkZoneAndElement run before the try, so anything they throw
		// reaches the caller instead of becoming an exception response.
		DumpNode[] nodes = null;
		getSt().setScreen(getScreen(true));
		checkZoneAndElement(zone, element);

		try {
			winActiveWait(getSt());
			String[] search = getXPath(zone, element);
			if (search == null) {
				throw new InternalException(null, Messages.getString("message.non.zone.support.error"),
						InternalException.USER_INPUT_ERROR);
			}
			String xpath = search[1];
			UiHandler uiHandler = getUiHandler();
			if (search[0].equals("WEB")) {
				if (xpath != null) {
					// The prefix is matched in any case, so "XPath=//a" becomes "//a".
					if (xpath.toLowerCase().startsWith("xpath=")) {
						xpath = xpath.substring("xpath=".length());
					}
					WebDump webDump = HybridWebElement.createWebDump((Device) uiHandler,
							executionConfiguration.getWebDumpMode());
					WebDumpContext webDetails = new WebDumpContext(null, null);
					WebDumpElement webDumpElement = new WebDumpElement(webDetails, webDump, null);
					Rectangle scaleDimension = null;
					// Screen bounds are passed only when the expression mentions "onscreen" in any
					// case. Otherwise no bounds are given to the search.
					if (xpath.toLowerCase().contains("onscreen")) {
						scaleDimension = uiHandler.getScreenRect();
					}
					nodes = ElementSearcher.getInstance().search(xpath, webDumpElement,
							SearchOptions.create(true).withBounds(scaleDimension));

				}
			} else {
				// The dump is taken before fixElementName runs and uses the unfixed xpath as its
				// argument.
				DumpNode father = uiHandler.getDump(CodeLoc.CL0122, new String[]{xpath});
				xpath = fixElementName(uiHandler, ElementKind.NATIVE, xpath);
				// The first six characters are cut off whether or not they spell "xpath=", so
				// fixElementName must return a value with that prefix here.
				xpath = xpath.substring("xpath=".length());
				nodes = ElementSearcher.getInstance().findNodes(xpath, father, false, true);
			}

			List<DumpNode> theNodes = new ArrayList<>();
			List<String> values = Lists.newArrayList();
			// No matching nodes leaves the list empty and the status false. Nodes found with no
			// descendant holding the property give the single row "NULL", with status true.
			if (nodes != null && nodes.length > 0) {
				for (DumpNode node : nodes) {
					theNodes.addAll(getAllElementsWithProperty(property, node));
				}
				if (theNodes.size() > 0) {
					values.addAll(Collections2.transform(theNodes, node -> translatePropertyValue(property, node)));
				} else {
					values.add("NULL");
				}
			}

			getSt().setStatus(values.size() > 0);
			// The array is sized to the list, so toArray fills it in place.
			getSt().setValues(new String[values.size()]);
			getSt().setValues(values.toArray(getSt().getValues()));
			StringBuilder builder = new StringBuilder();
			for (String row : getSt().getValues()) {
				builder.append(row).append("\n");
			}
			// The text begins with a newline, and every row, the last one included, ends with one.
			getSt().setText("\n" + builder.toString());

			return buildResponse(5);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to get All values with property of '" + element + "'", 5);
		}
	}

	/**
	 * Walks the node and all its descendants depth first, parent before children. A node and its
	 * ancestors are both listed when each has the property.
	 */
	private List<DumpNode> getAllElementsWithProperty(String property, DumpNode node) {

		List<DumpNode> nodeWithProperty = Lists.newArrayList();
		Object value = node.getPropertyValue(property);
		if (value != null) {
			nodeWithProperty.add(node);
		}
		for (DumpNode child : node.getChildren()) {
			nodeWithProperty.addAll(getAllElementsWithProperty(property, child));
		}
		return nodeWithProperty;
	}

	/**
	 * Returns {type, xpath}. It returns null for OCR, COMPOSE and ELEMENT, and for COMPLEX
	 * elements with neither locator; getAllValues turns null into a user input error.
	 */
	private String[] getXPath(String zone, String element) {
		ElementType elementType = checkZoneAndElement(zone, element);

		winActiveWait(getSt());
		switch (elementType) {
			case NATIVE:
				return new String[]{"NATIVE", valueToXPath(element, null)};
			case WEB:
				return new String[]{"WEB", valueToXPath(element, null)};
			case OCR:
				return null;
			case COMPOSE:
				return null;
			case ELEMENT:
				return null;
			case COMPLEX:
				DevicePlatform deviceType = getUiHandler().getDeviceType();
				ZoneElement zoneElement = getZoneController().getElement(zone, element);
				// For COMPLEX elements the native locator wins over the web one when both exist.
				if (zoneElement != null && zoneElement.hasNativeValues(deviceType) && zoneElement.getNativeLocator(deviceType) != null) {
					String name = valueToXPath(zoneElement.getNativeLocator(deviceType), null);
					return new String[]{"NATIVE", name};
				}

				if (zoneElement != null && zoneElement.hasWebValues()) {
					String text = valueToXPath(zoneElement.getWebProperty() + "=" + zoneElement.getWebValue(), null);
					return new String[]{"WEB", text};
				}
				return null;

		}
		return null;
	}

	private String valueToXPath(String text, String filter) {
		if (text == null) {
			return null;
		}
		if (filter == null) {
			filter = "";
		}
		String lowText = text.toLowerCase();
		if (lowText.startsWith("xpath=")) {
			return text;
		}
		// A path, with or without '=', is taken as an xpath.
		int index = text.indexOf('=');
		if (index == -1 && !lowText.startsWith("/")) {
			return "xpath=//*[@text=" + com.torlelin.imagestudio.model.XPathUtils.generateConcatForXPath(text) + " " + filter + "]";
		}
		if (lowText.startsWith("/")) {
			return "xpath=" + text;
		}
		String value = text.substring(index + 1);
		String key = text.substring(0, index);
		// Only the key "text" goes through generateConcatForXPath. Other values are placed between
		// single quotes as they are.
		if ("text".equals(key)) {
			return "xpath=" + "//*[@" + key + "=" + com.torlelin.imagestudio.model.XPathUtils.generateConcatForXPath(value) + " " + filter + "]";
		}
		return "xpath=" + "//*[@" + key + "=" + "'" + value + "' " + filter + "]";
	}

	@Override
	public int getElementCountInt(String zone, String element, Rectangle window) {
		return getElementCountInt(zone, element, window, 1);
	}

	@Override
	public int getElementCountInt(String zone, String element, Rectangle window, int flag) {
		// Bit 0 is forced on for every caller, so a flag of 0 still reaches waitForElementInt as
		// 1. The one-argument overload passes 1 anyway.
		flag |= 1;

		int returnVal = -1;
		ElementType elementType = checkZoneAndElement(zone, element);
		getSt().setScreen(getScreen(false));
		UiHandler handler = getUiHandler();
		// COMPOSE is the only type that returns -1 here. getElementCountIn treats -1 as "no
		// status", so it never marks success for it.
		if (elementType == ElementType.COMPOSE) {
			return -1;
		} else if (elementType == ElementType.OCR) {
			// OCR counting needs both an active window and an OCR licence. Either missing raises
			// INTERNAL_ERROR.
			if (winActiveWait(getSt()) && LicenseManager.getInstance().isOcrLicensed()) {
				returnVal = OcrHelper.getInstance().findText(element, getScreenInFullQuality().getImage(), window, executionConfiguration.getOcrMode(),
						getOcrZoom(), isOcrProcessAll(), getTextColor() != null, getOcrTrainingPath(),
						getTextColor(), getSensitivity(), executionConfiguration.getLanguage(), false, null, executionConfiguration.getOcrOptions()).length;
			} else {
				throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
			}
		} else if (elementType == ElementType.NATIVE) {
			winActiveWait(getSt());
			returnVal = 0;
			String name = fixElementName(handler, ElementKind.NATIVE, element);
			if (name != null && name.toLowerCase().startsWith("xpath=")) {
				if (name.toLowerCase().startsWith("xpath=")) {
					name = name.substring("xpath=".length());
				}
				DumpNode father = handler.getDump(CodeLoc.CL0125, new String[0]);
				if (father != null) {
					returnVal = com.torlelin.image.search.ElementSearcher.getInstance().findNodes(name, father, false, true).length;
				}
			} else {
				// The return value is not used. The count comes from findElements below and is 0
				// when that returns null.
				waitForElementInt("NATIVE", name,
						0, 2000, getWindow(), ElementType.NATIVE, flag, getTextColor(), null, CodeLoc.CL0013);

				List<DumpNode> nodes = handler.findElements(null, name);
				if (nodes != null) {
					returnVal = getElementsIn(nodes.toArray(new DumpNode[0])).size();
				}
			}
		} else if (elementType == ElementType.COMPLEX) {
			DevicePlatform deviceType = handler.getDeviceType();
			ZoneElement zoneElement = getZoneController().getElement(zone, element);
			if (zoneElement != null && zoneElement.hasNativeValues(deviceType) && zoneElement.getNativeLocator(deviceType) != null) {
				// A failed wait is only logged, so the combined search still runs and can count
				// through image, OCR or web.
				try {
					waitForElementInt("NATIVE", zoneElement.getNativeLocator(deviceType),
							0, 2000, getWindow(), ElementType.NATIVE, flag, getTextColor(), null, CodeLoc.CL0014);
				} catch (Throwable e) {
					logwarn("Exception during waitForElementInt", e);
				}
			}

			ComplexResult complexResult = new ComplexElementFinder().find(getZoneController(), handler,
					zone, element, getScreen(false).getImage(), window, 0, true, 6000L, false,
					true, executionConfiguration.getLanguage(), false, null, project, executionConfiguration.getWebDumpMode(), this);
			// Takes the highest of the four channel counts. For example, image 2, native -1, ocr 0
			// and web 3 give 3. The result is -1 only when all four are -1, and the next check
			// turns that into 0.
			returnVal = Math.max(Math.max(Math.max(complexResult.imageCount, complexResult.nativeCount), complexResult.ocrCount), complexResult.webCount);
			if (returnVal == -1) {
				returnVal = 0;
			}
		} else if (elementType == ElementType.WEB) {
			// A name without '=' is searched by text. "id=login" gives key "id" and value "login",
			// and only the first '=' splits.
			String key = "text";
			String name = fixElementName(handler, ElementKind.WEB, element);
			if (name != null && name.toLowerCase().startsWith("xpath=")) {
				String xpath = name.substring("xpath=".length());
				WebDump webDump = HybridWebElement.createWebDump((Device) handler, executionConfiguration.getWebDumpMode());
				WebDumpContext webDetails = new WebDumpContext(null, null);
				WebDumpElement webDumpElement = new WebDumpElement(webDetails, webDump, null);
				// Bounds are applied and the dump normalised before the xpath runs, so the search
				// sees screen-scaled nodes.
				DumpProcessor.process(webDumpElement, handler.getScreenRect());
				DumpProcessor.finish(webDumpElement);
				returnVal = com.torlelin.image.search.ElementSearcher.getInstance().findNodes(xpath, webDumpElement, false, true).length;

			} else {
				String text = name;

				assert (name != null);
				int index = name.indexOf('=');
				if (index >= 0) {
					key = name.substring(0, index);
					text = name.substring(index + 1);
				}

				returnVal = handler.countWebElements(executionConfiguration.getWebDumpMode(), 0, key, text);
			}
		} else {
			// Any other element type is counted on a fresh screenshot and needs an active window.
			if (winActiveWait(getSt())) {
				returnVal = getZoneController().countElements(getScreen(false).getImage(), element, zone, getWindow());
			} else {
				throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
			}
		}

		return returnVal;
	}

	@Override
	public Map<String, ?> getElementCountIn(String zone, String element, int index,
	                                        String direction, String secondZoneName, String secondElementName, int width, int height) {

		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Count the number of times '" + secondElementName + " : "
				+ secondZoneName + "' is found " + direction.toLowerCase()
				+ " relative to '" + element + " : " + zone + "'");

		int elementCount = getElementCountForInCmd(zone, element, direction, secondZoneName,
				secondElementName, width, height, index);
		// A count of -1 leaves the status untouched, so success is reported only for a real count,
		// 0 included.
		if (elementCount > -1) {
			getSt().setStatus(true);
		}

		Map<String, Object> output = buildResponse(5);
		output.put("count", elementCount);
		output.put("text", "Count: " + elementCount);
		return output;

	}

	@Override
	public Map<String, ?> touchDown(String zone, String element, int index) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Hold Touch on element '" + element + "'" + (zone != null ? " in zone " + zone : ""));

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element, index, 10000,
					getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0015));
			if (getSt().getFoundElement() != null) {
				Point touchPoint = getSt().getFoundElement().getCenter();
				getUiHandler().touchDown(touchPoint.x, touchPoint.y);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | ReportingLogic.FLAG_POINTS);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch down on element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchMove(String zone, String element, int index) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "TouchMove to element '" + element + "'" + (zone != null ? " in zone " + zone : ""));

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element, index, 10000,
					getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0016));
			if (getSt().getFoundElement() != null) {
				Point touchPoint = getSt().getFoundElement().getCenter();
				// touchMove requires an open touchDown. Without one the user input error is caught
				// and returned as an exception response, not thrown.
				if (getUiHandler().isTouchDown()) {
					getUiHandler().touchMove(touchPoint.x, touchPoint.y);
				} else {
					throw new InternalException(null, "TouchDown should be performed before touchMove",
							InternalException.USER_INPUT_ERROR);

				}
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | ReportingLogic.FLAG_POINTS);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to TouchMove to element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchUp() {
		reportingLogic.logStep(getSt(), "Touch Up from last coordinate touched down.");

		try {
			// touchUp is refused when no touch is down, so it cannot be sent twice in a row.
			if (getUiHandler().isTouchDown()) {
				getUiHandler().touchUp();
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "TouchDown should be performed before touchUp",
						InternalException.USER_INPUT_ERROR);
			}
			return buildResponse(5 | ReportingLogic.FLAG_POINTS);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to Touch Up from last coordinate touched down.", 5);
		}
	}


	@Override
	public Map<String, ?> touchDownCoordinate(int x, int y) {
		reportingLogic.logStep(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
		try {
			boolean winActive = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (winActive) {
				Point point = new Point(appX + x, appY + y);
				// Containment is tested on the point after appX/appY are added, not on the raw x,
				// y.
				if (new Rectangle(getUiHandler().getScreenDimension()).contains(point)) {
					// Builds a 9x9 cross mark centred on the offset point. With appX=appY=0 and
					// x=100, y=200, the top-left is (96,196) and the mark covers 96..104 by
					// 196..204.
					ElementPosition.Builder res = ElementPosition.builder()
							.withScreen(getScreen(true))
							.withPoint(point)
							.withClickMarker()
							.withWidth(9)
							.withHeight(9)
							.withLocation(new Point(appX + x - 4, appY + y - 4));
					getSt().setFoundElement(res.build());
					getUiHandler().touchDown(point.x, point.y);
					getSt().setStatus(true);

				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",
							InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait",
						InternalException.UNKNOWN);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch down at x: " + x + ", y: " + y);
		}
		return buildResponse(1 |
				ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		reportingLogic.logStep(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
		try {
			boolean winActive = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (winActive) {
				Point point = new Point(appX + x, appY + y);
				if (new Rectangle(getUiHandler().getScreenDimension()).contains(point)) {
					ElementPosition.Builder res = ElementPosition.builder()
							.withScreen(getScreen(true))
							.withPoint(point)
							.withClickMarker()
							.withWidth(9)
							.withHeight(9)
							.withLocation(new Point(appX + x - 4, appY + y - 4));
					getSt().setFoundElement(res.build());
					if (getUiHandler().isTouchDown()) {
						getUiHandler().touchMove(point.x, point.y);
					} else {
						throw new InternalException(null, "TouchDown should be performed before touchMove",
								InternalException.USER_INPUT_ERROR);
					}
					getSt().setStatus(true);

				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point", InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch move to x: " + x + ", y: " + y);
		}

		return buildResponse(1 |
				ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> startMultiGesture(String name) {

		checkStop();

		// Only one gesture can be pending at a time. A second start is rejected until the current
		// one is performed.
		if (null != multiGesture) {
			getSt().setStatus(false);
			String error = "A previous multi gesture has not been performed yet.\nPlease finish previous multi gesture before starting a new one.";
			log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");

			return buildExceptionResponse(new InternalException(null, error, InternalException.USER_INPUT_ERROR),
					error);
		}

		// A null or empty name becomes "Unnamed gesture".
		name = (null == name || name.isEmpty()) ? "Unnamed gesture" : name;

		multiGesture = new MultiGesture(name);
		reportingLogic.logStep(getSt(), "Start gesture steps - " + name);
		getSt().setStatus(true);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> performMultiGesture() {

		checkStop();

		if (null == multiGesture) {
			getSt().setStatus(false);
			String error = "Gesture can't be performed, since it was not started!";
			reportingLogic.logStep(getSt(), error);
			getSt().setErrorMessage(error);
			log.error(error);
			return buildExceptionResponse(new GestureNotStartedException(), "Gesture should be started before it's performed.");
		}

		// The flag is reset before failing, so a later perform call is not blocked by it again.
		// multiGesture is not cleared here, so the same gesture stays pending.
		if (nonGestureCommandExecutedDuringGestureBuilding) {
			nonGestureCommandExecutedDuringGestureBuilding = false;
			getSt().setStatus(false);
			reportingLogic.logStep(getSt(), "Gesture not performed");
			String error = "Gesture not performed - non-gesture commands are not allowed between start- and perform- gesture commands.";
			getSt().setErrorMessage(error);
			return buildExceptionResponse(new InternalException(null, error, InternalException.USER_INPUT_ERROR), error);
		}

		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");

		try {
			// buildGestures runs before multiGesture is cleared, so the gesture stays pending if
			// building throws, and startMultiGesture keeps refusing a new one. Once it is built,
			// the field is cleared before performGestures, so a failure on the device still ends
			// the pending gesture.
			List gestures = multiGesture.buildGestures(this::getElementCenterFromLastDump);
			String gestureName = multiGesture.getName();
			multiGesture = null;
			getUiHandler().performGestures(gestures);
			reportingLogic.logStep(getSt(), "Perform gesture: " + gestureName);
			getSt().setStatus(true);
		} catch (Throwable e) {
			String error = "Error encountered while building gesture" +
					(null != e.getMessage() ? " : " + e.getMessage() : "");
			log.error(error, e);
			reportingLogic.logStep(getSt(), "Failed to perform gesture. " + error);
			getSt().setErrorMessage(error);
			getSt().setException(e);
			getSt().setStatus(false);
			return buildExceptionResponse(e, error);
		}

		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	/**
	 * Resolves steps that were given by element instead of coordinates. A missing element throws
	 * instead of returning null, which aborts buildGestures.
	 */
	private Point getElementCenterFromLastDump(String zone, String element, int index) {
		ElementPosition foundElement = waitForElementInt(zone, element, index, 1000,
				getWindow(), checkZoneAndElement(zone, element), 8, getTextColor(), null, CodeLoc.CL0017);
		if (null == foundElement) {
			String errorMessage = "Unable to find element " + element + " from zone " + zone;
			log.error(errorMessage);
			throw new ElementNotFoundException(errorMessage);
		}
		return foundElement.getCenter();
	}

    @Override
    public Map<String, ?> multiTouchDown(String zoneName, String elementName,
                                         int index, int finger) {
        checkStop();
        // Every gesture method needs a started gesture. Without one the step fails and no event is
        // added.
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add touch down with finger " + finger + ", on element "
                        + elementName + ", in zone " + zoneName);

        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, finger, EventType.TOUCH_DOWN)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        // The point is checked against the screen size before any step is reported, so an
        // off-screen point never reaches the gesture.
        if (!isPointOnScreenDimension(x, y)) {
            String errorMessage = "The screen dimension doesn't contain the X, Y point";
            log.error(errorMessage);
            return buildExceptionResponse(null, errorMessage);
        }

        reportingLogic.logStep(getSt(),
                "Add touch down with finger " + finger + ", on x: " + x
                        + ", y:" + y);

        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, finger, EventType.TOUCH_DOWN)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchMove(String zoneName, String elementName,
                                         int index, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add touch move with finger " + finger + ", on element "
                        + elementName + ", in zone " + zoneName);

        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, finger, EventType.TOUCH_MOVE)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add touch move with finger " + finger + ", to x: " + x
                        + ", y:" + y);

        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, finger, EventType.TOUCH_MOVE)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchUp(int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add touch up with finger " + finger);

        executeAndSetStatus(() -> multiGesture.addEvent(new FingerEvent(finger, EventType.TOUCH_UP)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClick(String zoneName, String elementName,
                                     int index, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add click with finger " + fingers + ", on element "
                        + elementName + ", in zone " + zoneName);
        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClickOffset(String zoneName, String elementName,
                                           int index, int offsetX, int offsetY, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add click with finger " + fingers + "in offset x: " + offsetX +
                        ", y: " + offsetY + " , on element "
                        + elementName + ", in zone " + zoneName);
        executeAndSetStatus(() -> multiGesture.addEvent(new ElementOffsetEvent(zoneName, elementName, index, offsetX, offsetY, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClickCoordinate(int x, int y, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        if (!isPointOnScreenDimension(x, y)) {
            String errorMessage = "The screen dimension doesn't contain the X, Y point";
            log.error(errorMessage);
            return buildExceptionResponse(null, errorMessage);
        }

        reportingLogic.logStep(getSt(),
                "Add click with finger " + fingers + ", to x: " + x + ", y:"
                        + y);
        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    /**
     * Rectangle(Dimension) starts at 0,0 and contains() excludes the far edges. On a 1080x1920
     * screen, x 0..1079 and y 0..1919 pass, while x = 1080 fails.
     */
    private boolean isPointOnScreenDimension(int x, int y) {
        Point point = new Point(x, y);
        return new Rectangle(getUiHandler().getScreenSize()).contains(point);
    }

    @Override
    public Map<String, ?> multiSwipe(String direction, int offset,
                                     int timeMilli, int finger) {

        checkStop();

        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }
        Direction swipeDirection;

        try {
            // Any parse failure lands in the catch below, which lists the four valid directions.
            // Inside parses as a Direction but is rejected here because it has no swipe line.
            swipeDirection = Direction.valueOfIgnoringCaseOrThrow(direction);

            if (Direction.Inside.equals(swipeDirection)) {
                String message = "Unsupported direction for swupe - " + direction;
                log.error(message);
                getSt().setStatus(false);
                return buildExceptionResponse(new InternalException(null, message, InternalException.USER_INPUT_ERROR), message);
            }
        } catch (Exception e) {
            String message = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
            log.error(message);
            getSt().setStatus(false);
            getSt().setErrorMessage(message);
            return buildExceptionResponse(e, message);
        }

        // Zero is allowed for both values. Only negative offset or time is rejected.
        if (offset < 0 || timeMilli < 0) {
            String message = "Offset and swipe time must no be negative.";
            log.error(message);
            getSt().setStatus(false);
            getSt().setErrorMessage(message);
            return buildExceptionResponse(new IllegalArgumentException(message), message);
        }

        String msg = "Add swipe with finger " + finger + " from offset " + offset + ", in direction: "
                + direction + ", for " + timeMilli + "ms.";
        log.debug(msg);
        reportingLogic.logStep(getSt(), msg);

        // If no line can be built, the InternalException thrown here leaves the method uncaught.
        // In that case status is not set and nothing is added to the gesture.
        FiniteLine line = getLineAcrossScreenByDirection(direction, getWindow(), offset)
                .orElseThrow(() -> new InternalException(null, "Failed to prepare swipe operation.", InternalException.UNKNOWN));

        multiGesture.addSwipe(timeMilli, finger, line);

        // The swipe is added directly rather than through executeAndSetStatus, so success is
        // recorded here.
        getSt().setStatus(true);

        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiWait(int timeMilli, int finger) {
        checkStop();

        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.logStep(getSt(),
                "Add wait of " + timeMilli + "ms for finger " + finger);

        executeAndSetStatus(() ->  multiGesture.addEvent(new WaitEvent(finger, timeMilli)));
        return buildResponse(0);
    }

    private int getElementCountForInCmd(String zoneName, String elementName,
                                        String direction, String secondZoneName, String secondElementName,
                                        int width, int height, int index) {
        int count = 0;
        // The caller's webAutoScroll is saved so it can be switched off while the reference
        // element is waited for and then put back. The catch block restores it as well, so a
        // failure inside the wait cannot leave auto scroll disabled.
        boolean originalWebAutoScroll = webAutoScroll;
        try {
            checkStop();
            ElementType elementType, secondElementType;

            elementType = checkZoneAndElement(zoneName, elementName);

            webAutoScroll = false;
            getSt().setFoundElement(waitForElementInt(zoneName, elementName, index, 10, getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0018));
            webAutoScroll = originalWebAutoScroll;

            // The reference element must be found before positions are computed. Otherwise the
            // count is abandoned and 0 is returned.
            if (getSt().getFoundElement() == null)
                throw new Exception("Element was not found");

            calcPosition(direction, width, height, 0, 0, false);

            secondElementType = checkZoneAndElement(secondZoneName, secondElementName);
            UiHandler uiHandler = getUiHandler();

            // COMPOSE elements are not counted, so this always returns 0.
            if (secondElementType == ElementType.COMPOSE) {
                return count;
            } else if (secondElementType == ElementType.OCR) {

                boolean winActiveWaitRes = winActiveWait(getSt());
                getSt().setScreen(getScreen(false));

                // OCR counting needs both an active window and an OCR licence. If either is
                // missing, the exception yields a count of 0.
                if (!winActiveWaitRes || !LicenseManager.getInstance().isOcrLicensed())
                    throw new Exception("Failed to operate OCR");

                count = OcrHelper.getInstance().findText(secondElementName,
                        getScreenInFullQuality().getImage(), getWindow(),
                        executionConfiguration.getOcrMode(),
                        getOcrZoom(), isOcrProcessAll(), (getTextColor() != null),
                        getOcrTrainingPath(), getTextColor(),
                        getSensitivity(), executionConfiguration.getLanguage(),
                        false, null, executionConfiguration.getOcrOptions()).length;
            } else if (secondElementType == ElementType.NATIVE) {
                // A second element name is treated as XPath when it starts with "/" or with
                // "xpath=" in any case. substring(6) removes the six-character prefix, so
                // "XPATH=//a" becomes "//a".
                if (secondElementName != null
                        && (secondElementName.startsWith("/") || secondElementName
                        .toLowerCase().startsWith("xpath="))) {
                    if (secondElementName.toLowerCase().startsWith("xpath="))
                        secondElementName = secondElementName.substring(6);

                    DumpNode dump = uiHandler.getDump(CodeLoc.CL0123,
                            new String[]{secondElementName});
                    DumpNode[] nodes = ElementSearcher.getInstance()
                            .findNodes(secondElementName, dump, false, true);
                    List<DumpNode> list = getElementsIn(nodes);
                    return list.size();
                }

                // Elements that are not XPath are counted only when their bounds fall inside the
                // current search rectangle. A null result counts as 0.
                List<WebElement> elements = uiHandler.findElements(null, secondElementName);
                List<WebElement> list = new ArrayList<>();

                if (elements != null) {
                    for (WebElement webElement : elements) {
                        Rectangle newRect = new Rectangle(webElement.getLocation().getX(), webElement.getLocation().getY()
                                , webElement.getSize().getWidth(), webElement.getSize().getHeight());
                        if (ElementSearcher.getInstance().isInside(getSt().getSearchRect(), newRect, false))
                            list.add(webElement);
                    }
                }

                return list.size();
            } else if (secondElementType == ElementType.WEB) {
                String key = "text";
                String value = secondElementName;
                if (secondElementName != null
                        && (secondElementName.startsWith("/") || secondElementName
                        .toLowerCase().startsWith("xpath="))) {
                    if (secondElementName.toLowerCase().startsWith("xpath="))
                        secondElementName = secondElementName.substring(6);

                    WebDump dump = HybridWebElement.createWebDump((Device) uiHandler, this.executionConfiguration.getWebDumpMode());
                    WebDumpContext webDetails = new WebDumpContext(null, null);
                    WebDumpElement parent = new WebDumpElement(webDetails, dump, null);
                    DumpProcessor.process(parent, uiHandler.getWebContext());
                    DumpProcessor.finish(parent);
                    DumpNode[] nodes = ElementSearcher.getInstance()
                            .findNodes(secondElementName, parent, false, true);
                    List<DumpNode> list = getElementsIn(nodes);
                    return list.size();
                }

                // This assert runs only when assertions are enabled. Otherwise a null name reaches
                // indexOf, and the resulting exception is caught below, giving a count of 0.
                assert secondElementName != null;
                // The name is split at the first '=' only. "id=btn" searches key "id" for value
                // "btn", "text=a=b" searches key "text" for "a=b", and a name with no '=' keeps
                // the default key "text".
                int equalsIndex = secondElementName.indexOf('=');
                if (equalsIndex >= 0) {
                    key = secondElementName.substring(0, equalsIndex);
                    value = secondElementName.substring(equalsIndex + 1);
                }

                HybridWebElement.createWebDump((Device) uiHandler, this.executionConfiguration.getWebDumpMode());
                // Web elements are counted inside the search rectangle, as the other types are.
                Rectangle windowRect = getSt().getSearchRect();
                count = uiHandler.countWebElements(this.executionConfiguration.getWebDumpMode(), 0, key, value, windowRect);
                return count;
            } else if (secondElementType == ElementType.COMPLEX) {
                DevicePlatform deviceType = uiHandler.getDeviceType();
                ZoneElement zoneElement = getZoneController()
                        .getElement(secondZoneName, secondElementName);
                if (zoneElement != null && zoneElement.hasNativeValues(deviceType)
                        && zoneElement.getNativeLocator(deviceType) != null) {
                    // The native locator is given up to 2000 ms to appear before the complex
                    // search. A failure here is only logged, and the search runs anyway.
                    try {
                        waitForElementInt("NATIVE", zoneElement.getNativeLocator(deviceType), 0, 2000, getWindow(),
                                ElementType.NATIVE, 1, getTextColor(), null, CodeLoc.CL0019);
                    } catch (Throwable t) {
                        logwarn("exception during waitForElementInt", t);
                    }
                }
                ComplexResult complexRet = new ComplexElementFinder().find(getZoneController(), uiHandler, secondZoneName,
                        secondElementName, getScreen(false).getImage(), getSt()
                                .getSearchRect(), 0, true, 0L, false, true, executionConfiguration.getLanguage(), false, null, project, this.executionConfiguration.getWebDumpMode(), this);
                // The complex count is the largest of the image, native and OCR counts. -1 is
                // mapped to 0, so all three at -1 returns 0 rather than -1.
                count = Math.max(
                        Math.max(complexRet.imageCount, complexRet.nativeCount),
                        complexRet.ocrCount);
                if (count == -1)
                    count = 0;
                return count;
            } else {// Image
                boolean winActiveWaitRes = winActiveWait(getSt());
                getSt().setScreen(getScreen(false));
                if (!winActiveWaitRes)
                    throw new Exception("Failed to init device");
                count = getZoneController().countElements(getScreen(false).getImage(),
                        secondElementName, secondZoneName, getSt().getSearchRect());
            }
        } catch (Exception e) {
            // Any Exception ends up here and the method returns count as it stood. Every branch
            // assigns count only as its last step, so a failure anywhere returns 0.
            webAutoScroll = originalWebAutoScroll;
        }

        return count;
    }

    /**
     * Keeps only the nodes whose bounds lie inside the current search rectangle. A null array
     * gives an empty list.
     */
    private List<DumpNode> getElementsIn(DumpNode[] nodes) {
        List<DumpNode> list = new ArrayList<>();
        if (nodes != null) {
            for (DumpNode node : nodes) {
                Rectangle nodeRect = new Rectangle(node.getBounds().x,
                        node.getBounds().y, node.getBounds().width, node.getBounds().height);
                if (ElementSearcher.getInstance().isInside(getSt().getSearchRect(), nodeRect, false))
                    list.add(node);
            }
        }
        return list;
    }

    /**
     * If the search rectangle is still null, it is set to the full window before filtering. This
     * changes the step state seen by later calls.
     */
    private List<WebElement> getElementsIn(List<WebElement> list) {
        List<WebElement> retList = new LinkedList<>();
        if (list != null) {
            for (WebElement webElement : list) {
                Rectangle newRect = new Rectangle(webElement.getLocation().x, webElement.getLocation().y, webElement
                        .getSize().getWidth(), webElement.getSize().getHeight());
                if (getSt().getSearchRect() == null) {
                    getSt()
                            .setSearchRect(getWindow());
                }
                if (ElementSearcher.getInstance().isInside(getSt().getSearchRect(), newRect, false))
                    retList.add(webElement);
            }
        }
        return retList;
    }

    private Map<String, ?> clickInt(String zoneName, String _elementName,
                                    int index, int clickCount, int horizontalDelta,
                                    int verticalDelta, boolean discardClickLocation,
                                    int clickTime, CodeLocation codeLoc) {
        // A click counts as a long click only when clickTime is exactly 2000. Any other value is
        // reported as a plain click.
        boolean isLongClick = 2000 == clickTime;

        String elementName = modifyElementNameIfNeeded(_elementName);
        // A delta of 0 is left out of the step description. Deltas 0 and 15 give only ", y: 15".
        String deltaX = horizontalDelta == 0 ? "" : ", x: " + horizontalDelta;
        String deltaY = verticalDelta == 0 ? "" : ", y: " + verticalDelta;
        String description = (isLongClick ? "Long click '" : "Click '") + elementName + "'"
                + (zoneName != null ? " in zone " + zoneName : "") + ", index: " + index
                + ", click count: " + clickCount + deltaX + deltaY;
        reportingLogic.logStep(getSt(), description);
        try {
            ElementType elementType = checkZoneAndElement(zoneName, elementName);

            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setStatus(true);

                ElementNameEx elementNameEx = new ElementNameEx(this, elementName).resolve(clickTime, elementType);
                boolean forceNative = elementNameEx.isForceNative();
                boolean isInnerWeb = elementNameEx.isInnerWeb();
                elementName = elementNameEx.getElementName();

                // Flag 2 is passed only for an inner web name on a WEB element type. Every other
                // case waits with flag 0.
                int flags = isInnerWeb && elementType.equals(ElementType.WEB)
                        ? 2
                        : 0;

                ElementPosition waitResult = waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), elementType,
                        flags, getTextColor(), null, codeLoc);
                getSt().setFoundElement(waitResult);

                if (getSt().getFoundElement() == null) {
                    // NoWebInspectorDetected is rethrown so the caller gets an exception response.
                    // Any other "not found" outcome records the zone and a false status, and
                    // returns the normal response.
                    if (getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected) {
                        throw getSt().getException();
                    }

                    getSt().setZone(getZoneController().getZoneElement(zoneName,
                            getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName, zoneName);
                } else if (hybridClick) {
                    handleHybridClick();
                } else {
                    UiHandler uiHandler = getUiHandler();
                    // Operator precedence makes this (!hybrid && !innerWeb) || forceNative, so
                    // forceNative always takes the native internalClick path, even on a hybrid
                    // handler or for an inner web element.
                    if (!uiHandler.isHybrid() && !isInnerWeb
                            || forceNative) {
                        internalClick(false, forceNative, horizontalDelta, verticalDelta, discardClickLocation, clickCount, clickTime);
                    } else {
                        // On Android without web instrumentation the click goes to the element
                        // center through a "clicknative:x,y" command, after waiting up to 1000 ms
                        // for an android.view.View. horizontalDelta and verticalDelta are not
                        // applied on this path.
                        if (uiHandler instanceof AndroidDevice && !((AndroidDevice) uiHandler).isWebInstrumented()) {
                            Point pt = getSt().getFoundElement().getCenter();
                            uiHandler.waitForNativeElement("class", "android.view.View", 0, 1000L, null, false, null);
                            uiHandler.sendCommand("clicknative:" + pt.x + "," + pt.y, null);
                        } else {
                            if (getSt().getFoundElement().getElement() != null) {
                                // This must run before the click point is recorded and click() is
                                // called. On WP8 it may replace the found element with the one
                                // located at the offset point.
                                fixClickPosForWP(horizontalDelta, verticalDelta, uiHandler);
                                getSt().setClickPoint(getSt().getFoundElement().getCenter().x
                                                + horizontalDelta, getSt().getFoundElement().getCenter().y + verticalDelta,
                                        uiHandler);
                                getSt().getFoundElement().getElement().click();
                            } else if (uiHandler.getDeviceType() == DevicePlatform.WP8
                                    && getSt().getSearchElement() != null
                                    && !(getSt().getSearchElement() instanceof WebDumpElement)
                                    && !"web".equalsIgnoreCase(zoneName)) {
                                UiElement el = ((WpUiHandler) uiHandler)
                                        .findElement(getSt().getSearchElement(), Integer.valueOf(0));
                                el.getAttribute(
                                        "set.click.offset:" + horizontalDelta + "," + verticalDelta);
                                el.click();
                            } else {
                                internalClick(false, false, horizontalDelta, verticalDelta, discardClickLocation, clickCount, clickTime);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Every Throwable, including the rethrown NoWebInspectorDetected, becomes an exception
            // response for this click.
            return buildExceptionResponse(e, "Failed to click '" + elementName + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    /**
     * Does nothing when both deltas are 0. Off WP8 the offset is passed as a
     * "set.click.offset:dx,dy" attribute. On WP8 the element under center plus offset is located
     * first, and the attribute is used only if none is found.
     */
    private void fixClickPosForWP(int horizontalDelta, int verticalDelta,
                                  UiHandler uiHandler) {
        if (horizontalDelta != 0 || verticalDelta != 0) {

            if (uiHandler.getDeviceType() != DevicePlatform.WP8) {
                getSt().getFoundElement().getElement().getAttribute(
                        "set.click.offset:" +
                                horizontalDelta + "," + verticalDelta);
            } else {
                WpUiHandler wpHandler =
                        (WpUiHandler) uiHandler;

                DumpNode rootNode = wpHandler.getDump(CodeLoc.CL0135, new String[0]);
                HybridWebElement locatedElement =
                        new WpPointLocator(wpHandler,
                                new Point(getSt().getFoundElement().getCenter().x + horizontalDelta,
                                        getSt().getFoundElement().getCenter().y + verticalDelta), false)
                                .locate(wpHandler.convertDump(rootNode));

                if (locatedElement != null) {
                    getSt().getFoundElement().setElement(locatedElement);
                } else {
                    getSt().getFoundElement().getElement().getAttribute(
                            "set.click.offset:" +
                                    horizontalDelta + "," + verticalDelta);
                }
            }
        }
    }

    /**
     * If the found element carries no element, the search element is cast to WebDumpElement. A
     * search element of any other type throws ClassCastException, which clickInt turns into an
     * exception response.
     */
    private void handleHybridClick() {
        if (getSt().getFoundElement().getElement() != null) {
            getSt().getFoundElement().getElement().click();
        } else {
            OperationResult res = ((WebDumpElement) getSt().getSearchElement())
                    .perform((Device) getUiHandler(), WebOperation.WEB_CLICK);
            getSt().setStatus(!res.isError());
        }
    }

    @Override
    public Map<String, ?> elementSendText(String zoneName, String _elementName,
                                          int index, String text) {
        // All work, including reporting and status, happens in SendTextCommand.
        return new SendTextCommand(this, zoneName, _elementName, index, text).execute();
    }

    @Override
    public Map<String, ?> elementGetText(String zoneName, String element, int index) {
        try {
            element = modifyElementNameIfNeeded(element);
            reportingLogic.logStep(getSt(), "Get text from element " + zoneName + ":" + element + "[" + index + "]");
            ElementType elementType = checkZoneAndElement(zoneName, element);
            // When the window never becomes active, nothing is set and the response carries the
            // step's current state.
            if (winActiveWait(getSt())) {
                String zName = checkEmptyZoneName(zoneName);
                UiHandler uiHandler = getUiHandler();
                if (elementType == ElementType.COMPLEX) {
                    ZoneElement uiElement = getZoneController().getElement(zName, element);
                    DevicePlatform platform = uiHandler.getDeviceType();
                    if (uiElement.hasNativeValues(platform)) {
                        // A complex element is searched through its native property=value pair for
                        // this platform, for example "id=login". It falls back to the web pair
                        // only when no native values exist.
                        getSt().setFoundElement(waitForElementInt("NATIVE", uiElement.getNativeKey(platform) + "=" + uiElement.getNativeValue(platform), index, opsTimeout,
                                getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0028));
                    } else if (uiElement.hasWebValues()) {
                        getSt().setFoundElement(waitForElementInt("WEB", uiElement.getWebProperty() + "=" + uiElement.getWebValue(), index, opsTimeout,
                                getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0029));
                    } else {
                        throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
                    }
                    // Text from the dump search element is preferred. Otherwise the found
                    // element's textContent, then its value, then its visible text are tried in
                    // turn.
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            getSt().setText(getSt().getFoundElement().getElement().getAttribute("textContent"));
                            if (StringUtils.isEmpty(getSt().getText())) {
                                getSt().setText(getSt().getFoundElement().getElement().getAttribute("value"));
                            }
                            if (StringUtils.isEmpty(getSt().getText())) {
                                getSt().setText(getSt().getFoundElement().getElement().getText());
                            }
                        }
                        // A null text is turned into an empty string before status is set to true.
                        if (getSt().getText() == null) {
                            getSt().setText("");
                        }
                        getSt().setStatus(true);
                    }
                } else if (elementType == ElementType.NATIVE) {
                    getSt().setFoundElement(waitForElementInt("NATIVE", element, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                            getTextColor(), null, CodeLoc.CL0030));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        } else {
                            getSt().setScreen(uiHandler.captureScreen());
                            getSt().setText(uiHandler.getElementText());
                            getSt().setStatus(true);
                        }
                    }
                } else if (elementType == ElementType.WEB) {
                    getSt().setFoundElement(waitForElementInt("WEB", element, index, opsTimeout, getWindow(), ElementType.WEB, 0,
                            getTextColor(), null, CodeLoc.CL0031));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            if (getSt().getText() != null) {
                                getSt().setStatus(true);
                            } else {
                                // When the dump has no "text", textContent is read from the
                                // device, and value is read if textContent is empty. Status
                                // follows the error flag of the last operation run.
                                OperationResult result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.GET_PROPERTY,
                                        "textContent");
                                if (!result.isError()) {
                                    getSt().setText(result.getResult());
                                    if (getSt().getText().isEmpty()) {
                                        result = ((WebDumpElement) getSt().getSearchElement())
                                                .execute((Device) uiHandler, ElementOperation.GET_PROPERTY, "value");
                                        if (!result.isError()) {
                                            getSt().setText(result.getResult());
                                        }
                                    }
                                } else {
                                    getSt().setErrorMessage(result.getResult());
                                }
                                getSt().setStatus(!result.isError());
                            }
                        } else {
                            getSt().setText(getSt().getFoundElement().getElement().getAttribute("textContent"));
                            if (StringUtils.isEmpty(getSt().getText())) {
                                getSt().setText(getSt().getFoundElement().getElement().getAttribute("value"));
                            }
                            if (StringUtils.isEmpty(getSt().getText())) {
                                getSt().setText(getSt().getFoundElement().getElement().getText());
                            }
                            getSt().setStatus(true);
                        }
                    }
                } else {
                    throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);
                }
                // Every branch leaves the found element null on a miss. The zone is captured for
                // the report before the not-identified message is built.
                if (getSt().getFoundElement() == null) {
                    getSt().setScreen(getZoneController().captureZone(zName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get text from '" + element + "'", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> hybridGetHtml(String frame, int timeout) {
        try {
            reportingLogic.logStep(getSt(), "Get HTML content of: " + frame);
            boolean winActive = winActiveWait(getSt());
            // The screen is captured before the window check, so the report has an image even when
            // the script is not run.
            getSt().setScreen(getScreen(true));
            if (winActive) {
                UiHandler uiHandler = getUiHandler();
                JSResult result = JSResult
                        .createJSResult(uiHandler.runJavascript(frame, timeout, "result = document.body.parentNode.innerHTML;", opsTimeout));
                getSt().setText(result.getResult());
                getSt().setScreen(uiHandler.captureScreen());
                getSt().setStatus(result.isSucceed());
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get HTML content '" + frame + "'");
        }
        return buildResponse(5);
    }

    private Map<String, ?> hybridGet(String url, boolean isFromAddressBar, boolean isDstLoggedIn) {
        try {
            checkStop();
            // A null url throws here and is reported through the catch.
            url = url.trim();
            reportingLogic.logStep(getSt(), "Launch URL: " + url);
            UiHandler uiHandler = getUiHandler();
            // Navigation needs a Device. Any other handler gets an error response without
            // navigating.
            if (!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }
            boolean result = uiHandler.navigate(url, isFromAddressBar, isDstLoggedIn);
            getSt().setStatus(result);
            if (!result) {
                getSt().setErrorMessage("Failed to navigate to " + url);
            }
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to launch URL: " + url);
        }
    }

    private Map<String, ?> hybridSelect(ElementCommand command, String value) {
        String locator = command.getElementName();
        String how;
        if (locator.startsWith("//*") || locator.startsWith("xpath=")) {
            how = "xpath";
        } else {
            if (locator.startsWith("name=")) {
                how = "name";
                locator = locator.replace("name=", "");
            } else if (locator.startsWith("id=")) {
                how = "id";
                locator = locator.replace("id=", "");
            } else if (locator.startsWith("css")) {
                throw new RuntimeException("css identifier not supported for Set Picker values");
            } else {
                how = "xpath";
                locator = valueToXPath(locator, null);
            }
        }
        return hybridSelect(null, 0, how, locator, value);
    }

    @Override
    public Map<String, ?> hybridSelect(String frame, int timeout, String how, String locator, String value) {
        try {
            reportingLogic.logStep(getSt(), "Select " + value + " in WebView " + how + ":" + locator);
            boolean winActive = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            // Status starts false. It only becomes true on the xpath path if WEB_SELECT succeeds
            // on a dump element.
            getSt().setStatus(false);
            if (winActive) {
                UiHandler uiHandler = getUiHandler();
                if (how.toLowerCase().equals("xpath")) {
                    // The prefix is stripped and then re-added, so both "//a" and "xpath=//a" are
                    // searched as "xpath=//a".
                    if (locator.startsWith("xpath=")) {
                        locator = locator.substring("xpath=".length());
                    }
                    getSt().setFoundElement(waitForElementInt("WEB", "xpath=" + locator, 0, opsTimeout,
                            getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0032));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            OperationResult result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.WEB_SELECT,
                                    value);
                            getSt().setStatus(!result.isError());
                        }
                    }
                } else {
                    uiHandler.htmlSelect(frame, timeout, how, locator, value, opsTimeout);
                    getSt().setScreen(uiHandler.captureScreen());
                    getSt().setStatus(true);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to HTML select '" + frame + "'", 5);
        }
        // This command returns different response flags from the 5 used by the other commands.
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String frame, int timeout, String js) {
        try {
            reportingLogic.logStep(getSt(), "Run javascript on WebView");
            boolean winActive = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (winActive) {
                // A trailing semicolon is appended when missing, so "return 1" becomes "return
                // 1;".
                if (!js.endsWith(";")) {
                    js += ";";
                }
                UiHandler uiHandler = getUiHandler();
                String json = uiHandler.runJavascript(frame, timeout, js, opsTimeout);
                JSResult result = JSResult.createJSResult(json);
                getSt().setStatus(result.isSucceed());
                // On failure the JS message fills both the text and the error message. On success
                // the error message is cleared.
                getSt().setText(getSt().isStatus() ? result.getResult() : result.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : result.getMessage());
                getSt().setScreen(uiHandler.captureScreen());
                Map<String, Object> result_map = buildResponse(5);
                // The "type" and "jslog" keys are only added when the script actually ran. An
                // inactive window yields the plain response below.
                result_map.put("type", result.getResultType());
                result_map.put("jslog", result.getConsoleLog());
                if (Config.debugLogging) {
                    log.debug("json=" + json);
                }
                return result_map;
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to run javascript '" + frame + "'");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetProperty(String zoneName, String element, int index, String prop) {
        // A "text" request on a non-xpath locator goes to elementGetText, which falls back from
        // textContent to value to visible text. Xpath locators stay here and use the property
        // lookup below.
        if ("text".equalsIgnoreCase(prop) && !(element.startsWith("xpath="))) {
            return elementGetText(zoneName, element, index);
        }
        element = modifyElementNameIfNeeded(element);
        try {
            reportingLogic.logStep(getSt(), "Get " + prop + " from element " + zoneName + ":" + element + "[" + index + "]");
            ElementType elementType = checkZoneAndElement(zoneName, element);
            boolean winActive = winActiveWait(getSt());
            UiHandler uiHandler = getUiHandler();
            if (winActive) {
                String zName = checkEmptyZoneName(zoneName);
                if (elementType == ElementType.COMPLEX) {
                    ZoneElement uiElement = getZoneController().getElement(zName, element);
                    DevicePlatform platform = uiHandler.getDeviceType();
                    if (uiElement.hasNativeValues(platform)) {
                        boolean useNClick;
                        // An "nclick:" prefix on the element name selects the alternative search mode
                        if (element != null && element.toLowerCase().startsWith("nclick:")) {
                            useNClick = true;
                            // Strips the 7 characters of "nclick:". The stripped name only feeds
                            // later messages. The search itself uses the zone element's native
                            // property and value, with mode 2 instead of 0.
                            element = element.substring(7);
                            log.debug("Will use nclick");
                        } else {
                            useNClick = false;
                        }
                        // Each attempt re-runs the search from scratch. Not finding the element
                        // ends the loop at once, an error result sleeps 500 ms and retries, and
                        // any success ends it. In the worst case there are 5 searches and 2.5 s of
                        // sleeping.
                        int numOfAttempts = 5;
                        for (int i = 0; i < numOfAttempts; i++) {
                            getSt().setFoundElement(waitForElementInt("NATIVE", uiElement.getNativeKey(platform) + "=" + uiElement.getNativeValue(platform), index,
                                    opsTimeout, getWindow(), ElementType.NATIVE, useNClick ? 2 : 0, getTextColor(), null, CodeLoc.CL0033));
                            if (getSt().getFoundElement() == null) {
                                break;
                            }
                            if (getSt().getSearchElement() != null) {
                                OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.GET_PROPERTY, prop);
                                // A null result counts as an unknown property. It becomes an error
                                // so the loop retries instead of reporting success with null text.
                                if (result.getResult() == null) {
                                    result = new ErrorResult("Wrong property '" + prop + "'");
                                }
                                getSt().setText(result.getResult());
                                getSt().setStatus(!result.isError());
                                if (result.isError()) {
                                    ThreadUtils.sleep(500L);
                                } else {
                                    break;
                                }
                            } else {
                                getSt().setScreen(uiHandler.captureScreen());
                                getSt().setText(uiHandler.getElementProperty(prop, null));
                                getSt().setStatus(true);
                                break;
                            }
                        }
                    } else {
                        throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
                    }
                } else if (elementType == ElementType.NATIVE) {
                    int numOfAttempts = 3;
                    for (int i = 0; i < numOfAttempts; i++) {
                        getSt().setFoundElement(waitForElementInt("NATIVE", element, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                                getTextColor(), null, CodeLoc.CL0034));
                        if (getSt().getFoundElement() == null) {
                            break;
                        }
                        if (getSt().getSearchElement() != null) {
                            OperationResult result = null;
                            PropertyRequest req = PropertyRequest.of(prop);
                            // A value already present in the dump, matched case-insensitively, is
                            // used in preference to a GET_PROPERTY round trip to the device.
                            for (DumpProperty item : getSt().getSearchElement().getProperties(req)) {
                                String type = item.getType();
                                if (type.equalsIgnoreCase(prop)) {
                                    result = new OperationResult(getSt().getSearchElement().getPropertyValue(type), false);
                                    break;
                                }
                            }
                            if (result == null) {
                                result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.GET_PROPERTY, prop);
                                if (result.getResult() == null) {
                                    result = new ErrorResult("Wrong property '" + prop + "'");
                                }
                            }
                            getSt().setText(result.getResult());
                            getSt().setStatus(!result.isError());
                            if (result.isError()) {
                                ThreadUtils.sleep(500L);
                            } else {
                                break;
                            }
                        } else {
                            getSt().setScreen(uiHandler.captureScreen());
                            getSt().setText(uiHandler.getElementProperty(prop, null));
                            getSt().setStatus(true);
                            break;
                        }
                    }
                } else if (elementType == ElementType.WEB) {
                    int numOfAttempts = 3;
                    for (int i = 0; i < numOfAttempts; i++) {
                        getSt().setFoundElement(waitForElementInt("WEB", element, index, opsTimeout, getWindow(), ElementType.WEB, 0,
                                getTextColor(), null, CodeLoc.CL0035));
                        // A miss does not break here, so the search is repeated up to 3 times.
                        // This differs from the native branch, which stops on the first miss.
                        if (getSt().getFoundElement() != null) {
                            if (getSt().getSearchElement() != null) {
                                getSt().setWebContext(true);
                                OperationResult result = null;
                                // value and textContent are requested as well, because either one
                                // is accepted as the answer for "text".
                                PropertyRequest req = PropertyRequest.of(prop, "text", "value", "textContent");
                                for (DumpProperty item : getSt().getSearchElement().getProperties(req)) {
                                    String type = item.getType();
                                    if (type.equalsIgnoreCase(prop) || (prop.equalsIgnoreCase("text")
                                            && (type.equalsIgnoreCase("value") || type.equalsIgnoreCase("textContent")))) {
                                        result = new OperationResult(getSt().getSearchElement().getPropertyValue(type), false);
                                        break;
                                    }
                                }
                                if (result == null) {
                                    // "locationSize" is built from the dump as "x,y,width,height",
                                    // for example "10,20,100,40".
                                    if ("locationSize".equals(prop)) {
                                        result = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + "," + getSt().getSearchElement().getPropertyValue("y") + "," + getSt().getSearchElement().getPropertyValue("width") + "," + getSt().getSearchElement().getPropertyValue("height"), false);
                                    } else {
                                        result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.GET_PROPERTY, prop);
                                    }
                                }
                                getSt().setStatus(!result.isError());
                                getSt().setText(result.getResult());
                                if (result.isError()) {
                                    ThreadUtils.sleep(500L);
                                } else {
                                    break;
                                }
                            } else {
                                // For hybrid elements, x, y, width and height come from the
                                // element's location and size. Any other property is read through
                                // JavaScript, and its failure message goes into the text with
                                // status false.
                                if (getSt().getFoundElement().getElement() instanceof HybridWebElement) {
                                    if ("x".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getLocation().x);
                                        getSt().setStatus(true);
                                    } else if ("y".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getLocation().y);
                                        getSt().setStatus(true);
                                    } else if ("width".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getSize().width);
                                        getSt().setStatus(true);
                                    } else if ("height".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getSize().height);
                                        getSt().setStatus(true);
                                    } else {
                                        JSResult result = ((HybridWebElement) getSt().getFoundElement().getElement()).getProperty(prop);
                                        if (result.isSucceed()) {
                                            getSt().setText(result.getResult());
                                            getSt().setStatus(true);
                                        } else {
                                            getSt().setText(result.getMessage());
                                            getSt().setStatus(false);
                                        }
                                    }
                                } else {
                                    getSt().setText(getSt().getFoundElement().getElement().getAttribute(prop));
                                    getSt().setStatus(true);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    throw new InternalException(null, "The ElementGetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                if (getSt().getFoundElement() == null) {
                    getSt().setScreen(getZoneController().captureZone(zName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get property from '" + element + "'", 5);
        }
        // A failed property read leaves its failure message in the text. The message is moved into
        // an exception response, and the text is cleared so it is not returned as the property
        // value.
        if (!getSt().isStatus() && getSt().getText() != null) {
            String eMsg = getSt().getText();
            getSt().setText(null);
            return buildExceptionResponse(null, eMsg, 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetTableValue(String ElementRow, int index, String ElementCol) {
        try {
            reportingLogic.logStep(getSt(), "Get table value for '" + ElementRow + "' / '" + ElementCol + "'");
            if (winActiveWait(getSt())) {
                ElementPosition row = waitForElementInt("NATIVE", ElementRow, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                        getTextColor(), null, CodeLoc.CL0036);
                if (row != null) {
                    // The column is always looked up at index 0. Only the row uses the caller's
                    // index.
                    ElementPosition col = waitForElementInt("NATIVE", ElementCol, 0, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                            getTextColor(), null, CodeLoc.CL0037);
                    if (col != null) {
                        // The cell takes its x and width from the column and its y and height from
                        // the row. With a row at y=300, height 40 and a column at x=120, width 80,
                        // the cell is (120,300) sized 80x40.
                        getSt().setFoundElement(ElementPosition.builder().withLocation(new Point(col.getLocation().x, row.getLocation().y)).withWidth(col.getWidth())
                                .withHeight(row.getHeight()).build());
                        // When this list is null no text is set, but the status is still set to
                        // true below.
                        List out = getUiHandler().getNativeElements(null, null);
                        if (out != null) {
                            // Text is extracted from the cell padded by 5 px on each side. The
                            // 80x40 cell at (120,300) becomes (115,295) sized 90x50.
                            getSt().setText(NativeTextExtractor.extractText(out, new Rectangle(getSt().getFoundElement().getLocation().x - 5, getSt().getFoundElement().getLocation().y - 5, getSt().getFoundElement().getWidth() + 10,
                                    getSt().getFoundElement().getHeight() + 10), false, null));
                            getSt().setStatus(true);
                        }
                        getSt().setStatus(true);
                    } else {
                        getSt().setErrorMessage("Column location wasn't found: " + ElementCol);
                        getSt().setStatus(false);
                    }
                } else {
                    getSt().setErrorMessage("Row location wasn't found: " + ElementRow + "[" + index + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get table value from '" + ElementRow + "' / '" + ElementCol + "'", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetTableRowsCount(String element, int index, boolean visibleRowsOnly) {
        // This overload always searches in the "NATIVE" zone.
        return elementGetTableRowsCount("NATIVE", element, index, visibleRowsOnly);
    }

    @Override
    public Map<String, ?> elementGetTableRowsCount(String zoneName, String element, int index, boolean visibleRowsOnly) {
        try {
            reportingLogic.logStep(getSt(), "Get table rows count for '" + element + "'");
            if (winActiveWait(getSt())) {
                ElementType elementType = checkZoneAndElement(zoneName, element);
                String zName = checkEmptyZoneName(zoneName);
                getSt().setFoundElement(waitForElementInt(zName, element, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null,
                        CodeLoc.CL0038));
                if (getSt().getFoundElement() != null) {
                    UiHandler uiHandler = getUiHandler();
                    int count;
                    // A dump search element is queried by operation. Otherwise the handler counts
                    // rows by element name and index.
                    if (getSt().getSearchElement() != null) {
                        OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.TABLE_GET_ROWS,
                                Boolean.toString(visibleRowsOnly));
                        if (result.isError()) {
                            getSt().setStatus(false);
                            getSt().setErrorMessage(result.getResult());
                            // Returns at once, so the "Count" text and the "count" key are only
                            // present on success.
                            return buildResponse(5);
                        }
                        // The TABLE_GET_ROWS result must be a decimal integer string. Anything
                        // else throws NumberFormatException, which is reported through the catch
                        // below.
                        count = Integer.parseInt(result.getResult());
                    } else {
                        count = uiHandler.getTableRowsCount(element, index, visibleRowsOnly);
                    }
                    getSt().setStatus(true);
                    getSt().setText("Count: " + count);
                    Map<String, Object> result = buildResponse(5);
                    result.put("count", count);
                    return result;
                } else {
                    getSt().setErrorMessage("Table wasn't found: " + element + "[" + index + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get table rows count from '" + element + "' [" + index + "]", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementScrollToTableRow(String zoneName, String elementName, int elementIndex, int index) {
        try {
            reportingLogic.logStep(getSt(), "Scroll table '" + elementName + "[" + elementIndex + "]' to row " + index);
            if (winActiveWait(getSt())) {
                ElementType type = checkZoneAndElement(zoneName, elementName);
                // The zone check above runs with the caller's zone name, and only after it is an
                // empty name turned into null for the wait.
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setFoundElement(waitForElementInt(zoneName, elementName, elementIndex, opsTimeout, getWindow(), type, 0, getTextColor(), null, CodeLoc.CL0039));
                if (getSt().getFoundElement() != null) {
                    UiHandler uiHandler = getUiHandler();
                    OperationResult result;
                    // When a dump node is present, the scroll goes through performAction with the
                    // row as a string. Otherwise it falls back to the handler using the found
                    // element.
                    if (getSt().getSearchElement() != null) {
                        result = uiHandler.performAction(getSt().getSearchElement(), ElementAction.TABLE_SCROLL_TO_ROW, Integer.toString(index));
                    } else {
                        result = uiHandler.scrollTableToRow(elementName, elementIndex, index, getSt().getFoundElement().getElement());
                    }
                    if (result.isError()) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage(result.getResult());
                        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
                    }
                    getSt().setStatus(true);
                } else {
                    getSt().setErrorMessage("Table wasn't found: " + elementName + "[" + elementIndex + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + elementIndex + "]", 5);
        }
        // This is also reached when the window never became active. The status is then left as the
        // wait set it.
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    @Override
    public Map<String, ?> elementScrollToTableRow(String elementName, int elementIndex, int index) {
        return elementScrollToTableRow("NATIVE", elementName, elementIndex, index);
    }

    @Override
    public Map<String, ?> runNativeAPICall(String zoneName, String elementName, int elementIndex, String script) {
        // Uses its own response object instead of the shared one, which disableSt() switches off.
        // Every later call in this method takes st explicitly, so mixing in getSt() here would
        // write to the wrong response.
        CommandContext st = new CommandContext();
        disableSt();
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            reportingLogic.logStep(st, "Run native API call, element '" + elementName + "'" + (zoneName != null ? " in zone " + zoneName : "") + ", index: " + elementIndex +
                    " script: " + script.split("[\\r\\n]+")[0]);
            if (winActiveWait(st)) {
                UiHandler uiHandler = getUiHandler();
                DumpNode node = uiHandler.getDumpNode(CodeLoc.CL0130, new String[0]);
                // This check runs once, before the retry loop, so the dump is read only once per
                // call.
                if (!uiHandler.isInstrumentedApp() && node != null && !node.isWeb() && node.isAutomator()) {
                    throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.",
                            InternalException.USER_INPUT_ERROR);
                }
                // Retry the script a few times while the call reports an error
                int retries = 0;
                // Up to five attempts. Each attempt runs a full element wait, and a failed call
                // adds a 500 sleep. After the fifth error the loop ends with status false and the
                // last error text, and a normal response is built rather than an exception
                // response.
                while (retries < 5) {
                    st.setFoundElement(waitForElementIntWithSt(zoneName, elementName, elementIndex, opsTimeout, getWindow(), ElementType.NATIVE, false, getTextColor(), false, false, null, false, st, CodeLoc.CL0040));
                    if (st.isSearchElementFound()) {
                        OperationResult result = uiHandler.performAction(st.getSearchElement(), ElementAction.GET_PROPERTY, "jsExe:" + script);
                        st.setStatus(true);
                        // The text is set before the error check, so a caller whose retries all
                        // fail still receives the result of the last failed call.
                        st.setText(result.getResult());
                        if (result.isError()) {
                            st.setStatus(false);
                            ThreadUtils.sleep(500L);
                            retries++;
                        } else {
                            break;
                        }
                    } else {
                        // A missing element ends the loop at once with no retry. The thrown
                        // exception is turned into an error response, with st, by the catch below.
                        st.setFoundElement(getZoneController().getZoneElement(zoneName, getWindow()));
                        st.setStatus(false);
                        buildElementNotIdentifiedErrorMessageWithSt(st, elementName, null, null);
                        throw new ElementNotFoundException(st.getErrorMessage());
                    }
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponseWithSt(st, t, "Failed to perform native API call", 5);
        }
        return buildResponseWithSt(st, 5);
    }

    @Override
    public Map<String, ?> setPickerValues(String zoneName, String elementName, int elementIndex, int columnIndex, String element_value) {
        int responseFlags = 1 | ReportingLogic.FLAG_POINTS | 4;
        try {
            if (winActiveWait(getSt())) {
                ElementCommand command = generateCommandProperties(zoneName, elementName, elementIndex, responseFlags);
                return setPickerValues(command, columnIndex, element_value);
            } else {
                getSt().setText("");
            }

        } catch (Throwable t) {
            return buildExceptionResponse(t, t.getMessage(), 5);
        }
        return buildResponse(responseFlags);
    }

    private Map<String, ?> setPickerValues(ElementCommand command, int columnIndex, String valueToSelect) {
        // On iOS, web pickers go through hybridSelect. Elsewhere the value is split by the parser,
        // and its first two entries become the property name and the value, so the parser must
        // return at least two.
        if (command.getElementType() == ElementType.WEB) {
            if (DevicePlatform.IOS.equals(command.getUiHandler().getDeviceType())) {
                return hybridSelect(command, valueToSelect);
            } else {
                String[] pickerValues = PickerValueParser.parse(valueToSelect);
                return executeWebCommand(command, pickerValues[0], pickerValues[1]);
            }
        }

        // The native picker path always waits in the "NATIVE" zone, whatever zone the command
        // carries. The PickerCommand is built after the wait, so it sees its result.
        getSt().setFoundElement(waitForElementInt("NATIVE", command.getLocator(), command.getIndex(), opsTimeout,
                getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0041));

        AgentCommand agentCommand = new PickerCommand(getSt(), command, valueToSelect, columnIndex).build();
        return executeCommand(agentCommand);
    }


    @Override
    public Map<String, ?> elementSetProperty(String zoneName, String elementName, int elementIndex, String propertyName,
                                             String propertyValue) {

        int responseFlags = 1 | ReportingLogic.FLAG_POINTS | 4;
        try {
            // The command is built from the modified element name, but the log line gets the
            // caller's raw zone and element names.
            ElementCommand command = generateCommandProperties(zoneName, elementName, elementIndex, responseFlags);
            setCommandLogLine(zoneName, elementName, elementIndex, propertyName, propertyValue);
            UiHandler uiHandler = command.getUiHandler();

            // The order matters. Validation comes first, then "uiautomation", which is resolved
            // without waiting for the window or an element, and only then the active-window wait.
            if (!validateProperty(propertyName, propertyValue)) {
                return buildResponse(responseFlags);
            } else if (propertyName.equals("uiautomation")) {
                getSt().setText(uiHandler.resolveProperty(propertyName, propertyValue));
                getSt().setStatus(true);
                return buildResponse(responseFlags);
            } else if (!winActiveWait(getSt())) {
                getSt().setText("");
                return buildResponse(responseFlags);
            }

            if (command.getElementType() == ElementType.WEB) {
                return executeWebCommand(command, propertyName, propertyValue);
            }

            // Same retry rule as the native API call: at most five SET_PROPERTY attempts, with 500
            // between failed ones. Once they are exhausted, status stays false.
            int retries = 0;
            while (retries < 5) {
                getSt().setFoundElement(waitForElementInt("NATIVE", command.getLocator(), command.getIndex(), opsTimeout,
                        getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0042));

                if (getSt().getFoundElement() != null) {
                    if (getSt().getSearchElement() != null) {
                        getSt().setStatus(true);
                        DumpNode searchElementNode = getSt().getSearchElement();

                        // Text on elements without text input support is typed in instead
                        if (propertyName.equalsIgnoreCase("text") && !TextInputHelper.supportsTextInput(searchElementNode)
                                && (!PlatformChecks.isInstrumented(uiHandler) || !getSt().isAutomator())) {
                            return elementSendText(zoneName, elementName, elementIndex, propertyValue);
                        }

                        OperationResult operationResult = uiHandler.performAction(searchElementNode, ElementAction.SET_PROPERTY, propertyName, propertyValue);
                        if (operationResult.isError()) {
                            getSt().setStatus(false);
                            ThreadUtils.sleep(500L);
                            retries++;
                        } else {
                            break;
                        }
                    } else {
                        // A result was found but no dump node exists, so the property is resolved
                        // through the handler and no action is performed on an element.
                        getSt().setFoundElement(uiHandler.getElementResult());
                        getSt().setText(uiHandler.resolveProperty(propertyName, propertyValue));
                        getSt().setStatus(true);
                        return buildResponse(responseFlags);
                    }
                }
                // Unlike the native API call, a missing element here sets an error message and
                // leaves the loop without throwing.
                if (getSt().getFoundElement() == null) {
                    getSt().setFoundElement(getZoneController().getZoneElement(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                    break;
                }
            }
            getSt().setText("");
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to set property for '" + elementName + "'");
        }
        return buildResponse(responseFlags);
    }

    /**
     * The name is modified before the zone check, so the check and the locator both see the final
     * name. The zone check gets the raw zone name, and an empty zone becomes null only afterwards.
     */
    private ElementCommand generateCommandProperties(String zoneName, String elementName, int elementIndex, int responseFlags) {
        elementName = modifyElementNameIfNeeded(elementName);
        UiHandler uiHandler = getUiHandler();
        ElementType elementType = checkZoneAndElement(zoneName, elementName);
        zoneName = checkEmptyZoneName(zoneName);

        String locator = getLocator(zoneName, elementName, uiHandler, elementType);
        return new ElementCommand(uiHandler, zoneName, elementName, elementType, locator, elementIndex, responseFlags);
    }

    /**
     * COMPLEX elements map to their native key=value locator, and WEB and NATIVE use the name
     * itself. Any other type is refused as a user input error.
     */
    private String getLocator(String zoneName, String elementName, UiHandler uiHandler, ElementType type) {
        switch (type) {
            case COMPLEX: {
                return getComplexNativeLocator(zoneName, elementName, uiHandler);
            }
            case WEB:
            case NATIVE: {
                return elementName;
            }
        }
        throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.",
                InternalException.USER_INPUT_ERROR);
    }

    private void setCommandLogLine(String zoneName, String elementName, int elementIndex, String propertyName, String propertyValue) {
        reportingLogic.logStep(getSt(), "Set " + propertyName + "=" + propertyValue + " from element " + zoneName + ":" + elementName + "[" + elementIndex + "]");
    }

    /**
     * An empty zone name becomes null. Null and non-empty names pass through unchanged.
     */
    final String checkEmptyZoneName(String zoneName) {
        if (zoneName != null && zoneName.isEmpty()) {
            return null;
        }
        return zoneName;
    }

    /**
     * The locator takes the form "key=value". For example, a native key "id" with value "login"
     * gives "id=login". An element with no native values for the device platform is a user input
     * error.
     */
    private String getComplexNativeLocator(String zoneName, String elementName, UiHandler uiHandler) {
        ZoneElement zone = getZoneController().getElement(zoneName, elementName);
        DevicePlatform platform = uiHandler.getDeviceType();
        if (!zone.hasNativeValues(platform)) {
            throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
        }
        return zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
    }

    /**
     * Three outcomes are possible: a dump element is acted on through the device, a hybrid element
     * found only as a result gets setProperty, or an error response is built.
     */
    private Map<String, ?> executeWebCommand(ElementCommand command, String propertyName, String valueToSelect) {
        getSt().setDescription("Set picker " + command.getElementName() + " in WebView to" + propertyName + ":" + valueToSelect);
        getSt().setFoundElement(waitForElementInt("WEB", command.getElementName(), command.getIndex(), opsTimeout,
                getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0043));
        if (getSt().isSearchElementFound()) {
            WebDumpElement el = (WebDumpElement) getSt().getSearchElement();
            OperationResult operationResult = el.performAction(command.getDevice(), ElementAction.SET_PROPERTY, propertyName, valueToSelect);
            if (operationResult.isError()) {
                getSt().setStatus(false);
            } else {
                getSt().setHandledByWebView(true);
                getSt().setStatus(true);
            }
        } else if (getSt().hasElementResult()) {
            HybridWebElement hybridElement = (HybridWebElement) getSt().getFoundElement().getElement();
            hybridElement.setProperty(command.getElementName(), propertyName, valueToSelect);
            getSt().setHandledByWebView(true);
            getSt().setStatus(true);
        } else {
            getSt().setStatus(false);
           return buildExceptionResponse(null, "Element " + command.getElementName() + "was not found", 5);
        }
        return buildResponse(command.getResponseFlags());
    }

    @Override
    public Map<String, ?> elementSwipe(String zoneName, String locator, int imgIndex, String direction, int offset, int pressureDownTime) {
        try {
            locator = modifyElementNameIfNeeded(locator);
            reportingLogic.logStep(getSt(), "Element swipe " + zoneName + ":" + locator + "[" + imgIndex + "] direction " + direction);
            ElementType type = checkZoneAndElement(zoneName, locator);
            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setFoundElement(waitForElementInt(zoneName, locator, imgIndex, opsTimeout, getWindow(), type, 0, getTextColor(), null, CodeLoc.CL0044));
                getSt().setStatus(true);
                if (getSt().getFoundElement() == null) {
                    getSt().setFoundElement(getZoneController().getZoneElement(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(locator);
                } else {
                    // The swipe area is the found element's bounds.
                    Rectangle elementRect = new Rectangle(getSt().getFoundElement().getLocation().x,
                            getSt().getFoundElement().getLocation().y,
                            getSt().getFoundElement().getWidth(),
                            getSt().getFoundElement().getHeight());
                    swipeOperation(elementRect, direction, offset, pressureDownTime);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to swipe element '" + locator + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }


    @Override
    public Map<String, ?> elementListVisible(String listName, String elementName, int index) {
        // Same as a list pick without the final click.
        return elementListSelect(listName, elementName, index, false);
    }


    @Override
    public Map<String, ?> elementListPick(String listZone, String listName, String elementZone, String elementName,
                                          int index, boolean click) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            reportingLogic.logStep(getSt(), "Select element in a list " + elementName + (elementZone != null ? " in zone " + elementZone : "") + " [" + index + "] click: " + click );
            ElementType listPickType;
            ElementType type;

            // When both the list zone and the list name are empty, the list is taken as
            // NATIVE without a zone lookup.
            if ((listZone == null || listZone.length() == 0) && (listName == null || listName.length() == 0)) {
                listPickType = ElementType.NATIVE;
                type = checkZoneAndElement(elementZone, elementName);
            } else {
                listPickType = checkZoneAndElement(listZone, listName);
                type = checkZoneAndElement(elementZone, elementName);
            }

            if (winActiveWait(getSt())) {
                // The list name is not normalised here, so an empty list name is passed on
                // as an empty string.
                listZone = checkEmptyZoneName(listZone);
                elementZone = checkEmptyZoneName(elementZone);
                DevicePlatform platform = getUiHandler().getDeviceType();

                if (listPickType == ElementType.COMPLEX && listName != null && !listName.isEmpty()) {
                    ZoneElement zone = getZoneController().getElement(listZone, listName);
                    if (!zone.hasNativeValues(platform)) {
                        throw new InternalException(null, "No native values for element: " + listName,
                                InternalException.USER_INPUT_ERROR);
                    }
                    listName = zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
                }

                if (type == ElementType.COMPLEX) {
                    ZoneElement zone = getZoneController().getElement(elementZone, elementName);
                    if (!zone.hasNativeValues(platform)) {
                        throw new InternalException(null, "No native values for element: " + elementName,
                                InternalException.USER_INPUT_ERROR);
                    }
                    elementName = zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
                }

                // Only NATIVE and COMPLEX pass this check. It runs after the COMPLEX translation,
                // so a COMPLEX element without native values fails earlier with its own message.
                if ((listPickType != ElementType.NATIVE && listPickType != ElementType.COMPLEX)
                        || (type != ElementType.NATIVE && type != ElementType.COMPLEX)) {
                    throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.",
                            InternalException.USER_INPUT_ERROR);
                }
                return elementListSelect(listName, elementName, index, click);
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to list select '" + elementName + "' in list " + listName, 5);
        }
        // Reached only when the window is not active.
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    /**
     * This selects the entry at the given index in a list. It scrolls to the entry and can
     * optionally click it. Any Throwable is turned into an error response.
     */
    @Override
    public Map<String, ?> elementListSelect(String listName, String searchText, int index,
                                            boolean click) {
        try {
            searchText = modifyElementNameIfNeeded(searchText);
            reportingLogic.logStep(getSt(), "Select element in a list " + searchText + "["
                    + index + "] click: " + click);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            UiHandler uiHandler = getUiHandler();
            if (uiHandler.getDeviceType() == DevicePlatform.ANDROID
                    && (listName == null || listName.isEmpty())
                    && uiHandler.supportsDump() && !uiHandler.hasCapability(1L)) {
                // On Android with dump support and without capability 1, an empty list name falls
                // back to any ListView, ScrollView or RecyclerView.
                listName = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class" +
                        "='android.support.v7.widget.RecyclerView']";
            }
            if (listName != null && !listName.isEmpty()) {
                getSt().setFoundElement(waitForElementInt("NATIVE", listName, 0, opsTimeout, getWindow(),
                        ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0045));
                if (getSt().getFoundElement() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + listName + "' could not be identified");
                    throw new InternalException(null, "List could not be identified: " + listName,
                            InternalException.ELEMENT_IDENTIFICATION);
                }
                if (getSt().isAutomator()) {
                    // A "text=" prefix (5 characters) is removed before the value is turned into
                    // an xpath.
                    if (searchText.toLowerCase().startsWith("text=")) {
                        searchText = searchText.substring(5);
                    }
                    if (AndroidSupport.supportsDumpScroll(uiHandler)) {
                        DumpNode rootNode;
                        Rectangle rect = getSt().getSearchElement().getBounds();
                        // The swipe area is the middle 70% of the list, which keeps swipes clear
                        // of the list's edges. For example, a list at y=200 with a height of 1000
                        // gives a swipe area at y=350 with a height of 700.
                        Rectangle swipeRect = new Rectangle(rect.x, (int) (rect.y + rect.height * 0.15),
                                rect.width, (int) (rect.height * 0.7));
                        rootNode = getSt().getFoundElement().getNativeNode();
                        // The text xpath is appended to the list xpath, so the text is searched
                        // only inside the list. Both are stripped of a 6-character "xpath=" prefix
                        // before they are joined.
                        String xpathToSearch = valueToXPath(listName, null).substring("xpath=".length()) +
                                valueToXPath(searchText, null).substring("xpath=".length());
                        DumpNode[] res = ElementSearcher.getInstance().findNodes(xpathToSearch,
                                rootNode, false, true);
                        DumpNode textNode = null;
                        // The index is zero-based and must be less than the number of matches.
                        // Otherwise an identification error is raised.
                        if (res.length > index) {
                            textNode = res[index];
                        } else {
                            throw new InternalException(null, "Unable to identify element: " + xpathToSearch,
                                    InternalException.ELEMENT_IDENTIFICATION);
                        }
                        // Swiping is skipped only when the item's centre lies within the swipe
                        // area.
                        if (textNode.getBounds().getCenterY() > swipeRect.y
                                && textNode.getBounds().getCenterY() < swipeRect.y + swipeRect.height) {
                            log.info("No need to swipe");
                        } else {
                            rect = swipeRect;
                            DumpOptions dumpOptions = DumpOptions.builder().includeBounds(true).includeOnScreen(true)
                                    .includeWebViews(false).build();
                            // A node reported at (0,0) is treated as having no usable position.
                            // The list is rewound to its start and then scanned downward until the
                            // text appears.
                            if (textNode.getBounds().x == 0 && textNode.getBounds().y == 0) {
                                String xpath = valueToXPath(listName, null).substring("xpath=".length());
                                DumpNode firstItem = ElementSearcher.getInstance().findNodes(xpath + "/*"
                                        , rootNode, false, false)[0];
                                // If the first child is not at x=0, the list is treated as
                                // horizontal. The on-screen check then tests x instead of y.
                                boolean horizontal = firstItem.getBounds().x != 0;
                                // need to swipe to beginning
                                int swipeCount = 0;
                                // This loop runs for at most 10 rounds, each with four "Up"
                                // swipes, a 1 s pause and a fresh dump. It stops once the first
                                // visible child is the list's first child. If the query matches
                                // nothing, indexing [0] throws, and the outer catch reports a
                                // failure.
                                while (swipeCount < 10 && !firstItem.matches(ElementSearcher.getInstance()
                                        .findNodes(xpath + "/*[@onScreen='true' and @"
                                        + (horizontal ? "x" : "y") + " > 0]", rootNode, false, false)[0], true)) {
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    Thread.sleep(1000);
                                    rootNode = uiHandler.dump(dumpOptions);
                                    checkStop();
                                    swipeCount++;
                                }
                                // The extra "and @y > 0" condition is appended to the text
                                // predicate so that only items with a positive y match.
                                String visibleXpath = valueToXPath(listName, null).substring("xpath=".length())
                                        + valueToXPath(searchText, "and @y > 0").substring("xpath=".length());

                                // The list is swiped down at most 10 times. If the item is found
                                // but lies outside the swipe area, one more swipe brings it in
                                // before the loop ends.
                                for (int i = 0; i < 10; i++) {
                                    swipeOperation(rect, "Down", 0, 1000);
                                    rootNode = uiHandler.dump(dumpOptions);
                                    checkStop();
                                    res = ElementSearcher.getInstance().findNodes(visibleXpath, rootNode, false, true);
                                    if (res.length > 0) {
                                        if (!res[0].getBounds().intersects(rect)) {
                                            swipeOperation(rect, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // The offset is split into whole swipes of the swipe area's height
                                // plus one partial swipe. For example, with a height of 700 and a
                                // centre gap of 1500, there are 2 full swipes and 100 px left
                                // over.
                                int dif = (int) (textNode.getBounds().getCenterY() - rect.getCenterY());
                                // When the target is above the centre, the direction is "Up". An
                                // "Up" line starts near the top of the area and ends near the
                                // bottom.
                                boolean up = dif < 0;
                                dif = Math.abs(dif);
                                int swipeCount = dif / rect.height;
                                for (int i = 0; i < swipeCount; i++) {
                                    swipeOperation(rect, up ? "Up" : "Down", 0, 1000);
                                }
                                dif -= swipeCount * rect.height;
                                if (dif > 0) {
                                    // The amount moves the drag's start point inward, so the drag
                                    // covers about height minus amount. With a height of 700 and
                                    // 100 px left over, the amount is 600 and the finger moves
                                    // about 100 px less the edge margin.
                                    swipeOperation(rect, up ? "Up" : "Down", rect.height - dif, 1000);
                                }
                            }
                        }
                        if (click) {
                            // item is in visible area: now click on it:
                            getSt().setFoundElement(waitForElementInt("NATIVE", xpathToSearch,
                                    index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                                    getTextColor(), null, CodeLoc.CL0046));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0,
                                        false, 1, executionConfiguration.getDefaultClickDownTime());
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
                    } else {
                        OperationResult result = uiHandler.performOperation(getSt().getSearchElement(),
                                UiOperation.SWIPE_TEXT, searchText);
                        getSt().setStatus(!result.isError());
                        if (click) {
                            searchText = valueToXPath(searchText, null).substring("xpath=".length());
                            getSt().setFoundElement(waitForElementInt("NATIVE", searchText,
                                    0, opsTimeout, getWindow(), ElementType.NATIVE,
                                    0, getTextColor(), null, CodeLoc.CL0047));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0,
                                        false, 1, executionConfiguration.getDefaultClickDownTime());
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
                    }
                }
            }

            if (uiHandler.getDeviceType() == DevicePlatform.BB) {
                if (getSt().getFoundElement() != null) {
                    BBUIElement elem = (BBUIElement) getSt().getFoundElement().getElement();
                    elem.select(searchText);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                int count = 0;
                // There are up to 3 scroll attempts, 1 s apart. The first success stops the loop.
                while (count < 3) {
                    getSt().setFound(uiHandler.scrollToListElement(listName, searchText, index));

                    if (!getSt().isFound()) {
                        count++;
                        ThreadUtils.sleep(1000);
                    } else {
                        if (!click) {
                            try {
                                // Without a click, the element is looked up once with a zero
                                // timeout. A failed lookup is ignored, because the scroll already
                                // counted as found.
                                getSt().setFoundElement(waitForElementInt("NATIVE", searchText, index, 0,
                                        getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0048));
                            } catch (Exception ignore) {
                                log.debug("pos is null maybe because elementLocator is: " + searchText);
                            }
                        }
                        break;
                    }
                }
                if (!getSt().isFound()) {
                    if (uiHandler instanceof IosUiHandler) {
                        String bundleID = null;
                        IosUiHandler iosHandler = (IosUiHandler) uiHandler;
                        if (iosHandler.hasActiveApplication()) {
                            bundleID = iosHandler.getActiveApplication().getPackageName();
                        }
                        if (bundleID != null && bundleID.equals("com.apple.springboard")) {
                            if (iosHandler.getOsMajorVersion() >= 8 && iosHandler.execute(CodeLoc.CL0131) != null) {
                                // SpringBoard
                                String elemText = "";
                                if (searchText != null
                                        && searchText.startsWith("xpath=//*[@text='")) {
                                    elemText = searchText.substring(17, searchText.indexOf("']"));
                                }
                                if (!elemText.isEmpty()) {
                                    getSt().setFound(iosHandler.selectSpringboardElement(elemText, click));
                                }
                            }
                        }
                    }
                }
                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + searchText + " in the list");
                } else {
                    ThreadUtils.sleep(1000);
                    if (click) {
                        // WP8 tries its own list click first. If that fails, the generic
                        // lookup-and-click below runs.
                        if (uiHandler.getDeviceType() == DevicePlatform.WP8) {
                            getSt().setStatus(((WpUiHandler) uiHandler)
                                    .clickListElement(listName, searchText, index));
                            if (getSt().isStatus()) {
                                return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
                            }
                        }
                        boolean nativeClick = false;
                        // The "nclick:" prefix (7 characters) is removed and makes internalClick
                        // use the element's own click.
                        if (searchText != null && searchText.toLowerCase().startsWith("nclick:")) {
                            nativeClick = true;
                            searchText = searchText.substring(7);
                        }

                        getSt().setFoundElement(waitForElementInt("NATIVE", searchText,
                                index, opsTimeout, getWindow(), ElementType.NATIVE, 0, getTextColor(), null,
                                CodeLoc.CL0049));
                        if (getSt().getFoundElement() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                        } else {
                            internalClick(nativeClick, false, 0, 0,
                                    false, 1, executionConfiguration.getDefaultClickDownTime());
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + searchText + "' in list " + listName, 5);
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    /**
     * x and y are offsets added to the result's top-left corner. taps and clickDownTime are passed
     * to the handler.
     */
    private void internalClick(boolean nativeClick, boolean fastClick, int x, int y,
                               boolean scrollToVisible, int taps, int clickDownTime) {
        UiHandler uiHandler = getUiHandler();
        // The element's click is used when the handler supports it or nativeClick is set, provided
        // fastClick is off and an element exists. Otherwise a coordinate tap is sent.
        if ((uiHandler.supportsElementClick() || nativeClick)
                && !fastClick && getSt().getFoundElement().getElement() != null) {
            getSt().getFoundElement().getElement().click();
        } else {
            // The result's x and y are held within 0..width-1 and 0..height-1 of the window. For
            // example, x=1200 in a 1080-wide window becomes 1079. The offsets are added
            // afterwards, so the tapped point can still fall outside the window.
            Point press = getSt().getFoundElement().getClickPoint();
            if (press.x < 0) {
                log.debug("Change x=0");
                press.x = 0;
            }
            Rectangle rect = getWindow();

            if (press.x >= rect.width) {
                press.x = rect.width - 1;
                log.debug("Change x=" + press.x);
            }
            if (press.y < 0) {
                log.debug("Change y=0");
                press.y = 0;
            }
            if (press.y >= rect.height) {
                press.y = rect.height - 1;
                log.debug("Change y=" + press.y);
            }
            getSt().setClickPoint(press.x + x, press.y + y,
                    uiHandler);
            uiHandler.click(getAppTitle(), currentWindowId,
                    press.x + x,
                    press.y + y, taps, scrollToVisible, clickDownTime);
        }
    }

    /**
     * This calls winActivate repeatedly with no pause between calls until it succeeds. It returns
     * false once opsTimeout ms have passed.
     */
    final boolean winActiveWait(CommandContext st) {
        checkStop();
        long startMS = System.currentTimeMillis();
        while (!winActivate(st)) {
            if (System.currentTimeMillis() - startMS > opsTimeout) {
                return false;
            }
        }
        return true;
    }

    /**
     * This returns false if the window cannot be activated. Otherwise it returns whether the
     * element was found.
     */
    final boolean isElementFoundInt(String zone, String elementLocator, int index, CodeLocation codeLocation) {
        ElementType type = checkZoneAndElement(zone, elementLocator);
        boolean ok = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (ok) {
            // Bit 0 is always set. Bit 1 is added only for a WEB element whose locator starts with
            // "nclick:". For other types the prefix stays in the locator.
            int flags = 1;
            if (elementLocator != null && elementLocator.toLowerCase().startsWith("nclick:")) {
                if (type.equals(ElementType.WEB)) {
                    // "nclick:" prefix on a web element is passed on as a flag
                    flags |= 1 << 1;
                    elementLocator = elementLocator.substring(7);
                    log.debug("Will use nclick");
                }
            }
            zone = checkEmptyZoneName(zone);
            // This uses a fixed 3000 ms wait, not opsTimeout.
            getSt().setFoundElement(waitForElementInt(zone, elementLocator, index, 3000, getWindow(), type, flags,
                    getTextColor(), null, codeLocation));
            getSt().setStatus(true);
            return getSt().getFoundElement() != null;
        }
        return false;
    }

    @Override
    public Map<String, ?> isElementFound(String zone, String elementLocator, int index) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.logStep(getSt(), "Check if '" + elementLocator + "' is found in zone '" + zone + "' index " + index);
        try {
            getSt().setStatus(false);
            getSt().setFound(isElementFoundInt(zone, elementLocator, index, CodeLoc.CL0050));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + elementLocator, 5);
        }

        // Special web handler
        if ("WEB".equals(zone) && getSt().isFound()) {
            return buildResponse(1 | ReportingLogic.RESPONSE_WEB_ELEMENT | 4);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> isElementBlank(String zone, String elementLocator, int index, int tollerance) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.logStep(getSt(), "Check if '" + elementLocator + "' in zone '" + zone + "' index " + index + " is blank");
        try {
            checkStop();
            ElementType type = checkZoneAndElement(zone, elementLocator);
            getSt().setFoundElement(waitForElementInt(zone, elementLocator, index, 2000, getWindow(), type, 0,
                    getTextColor(), null, CodeLoc.CL0054));
            // The result is looked up first, and the screen is captured only after a 2 s pause.
            ThreadUtils.sleep(2000);
            getSt().setScreen(getScreen(false));
            if (getSt().getFoundElement() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(elementLocator, zone);
            } else {
                getSt().setStatus(true);
                // The tolerance is clamped to 1..100 before the blank test.
                if (tollerance > 100) {
                    tollerance = 100;
                }
                if (tollerance < 1) {
                    tollerance = 1;
                }
                BufferedImage img = getScreen(false).getImage();
                // The crop uses the element's screen position together with its own width and
                // height.
                img = ImageUtils.crop(img, new Rectangle(getSt().getFoundElement().getBounds().x,
                        getSt().getFoundElement().getBounds().y, getSt().getFoundElement().getWidth(),
                        getSt().getFoundElement().getHeight()));
                getSt().setFound(ImageUtils.isBlank(img, tollerance, 50));
                getSt().setText("Is Blank: " + getSt().isFound());
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + elementLocator, 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> isElementFound(String zone, String elementLocator) {
        return isElementFound(zone, elementLocator, 0);
    }

    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset) {
        // The default press time is 2000 ms.
        return drag(zone, elementLocator, index, xOffset, yOffset, 2000);
    }

    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset, int pressureDownTime) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.logStep(getSt(), "Drag '" + elementLocator + "'" + (zone != null ? " in zone " + zone : "") + ", X offset: " + xOffset + ", Y offset: " + yOffset);
        try {
            ElementType type = checkZoneAndElement(zone, elementLocator);
            boolean ok = winActiveWait(getSt());
            if (ok) {
                zone = checkEmptyZoneName(zone);
                getSt().setStatus(true);
                getSt().setFoundElement(waitForElementInt(zone, elementLocator, index, opsTimeout, getWindow(), type, 0,
                        getTextColor(), null, CodeLoc.CL0055));
                if (getSt().getFoundElement() == null) {
                    // When the element is missing, the zone area is stored as the result, so the
                    // report still has a region.
                    getSt().setFoundElement(getZoneController().getZoneElement(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementLocator, zone);
                } else {
                    // The drag starts at the element's click point and ends at that point plus the offsets.
                    getSt().setDragStart(new Point(getSt().getFoundElement().getClickPoint().x, getSt().getFoundElement().getClickPoint().y));
                    getSt().setDragEnd(new Point(getSt().getFoundElement().getClickPoint().x + xOffset,
                            getSt().getFoundElement().getClickPoint().y + yOffset));
                    UiHandler uiHandler = getUiHandler();
                    uiHandler.prepareDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
                    uiHandler.drag(getDragStartDelay(), getSt().getFoundElement().getClickPoint().x,
                            getSt().getFoundElement().getClickPoint().y, getSt().getFoundElement().getClickPoint().x + xOffset,
                            getSt().getFoundElement().getClickPoint().y + yOffset, pressureDownTime);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to drag: '" + elementLocator + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    private void swipeOperation(Rectangle area, String direction, int amount, long pressure) {
        // If the window does not activate, nothing is swiped and the status is not set to true.
        boolean ok = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (!ok) {
            return;
        }
        getSt().setStatus(true);

        UiHandler uiHandler = getUiHandler();
        Optional<FiniteLine> lineOptional = getLineAcrossScreenByDirection(direction, area, amount);

        // A direction that is not recognised produces no line, so the swipe falls back to a
        // whole-window swipe using the configured time and distance.
        if (lineOptional.isPresent()) {
            FiniteLine line = lineOptional.get();
            getSt().setDragStart(line.getStart());
            getSt().setDragEnd(line.getEnd());
            uiHandler.prepareDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
            uiHandler.drag(getDragStartDelay(),
                    line.getStart().x,
                    line.getStart().y,
                    line.getEnd().x,
                    line.getEnd().y,
                    pressure
            );
        } else {
            winActiveWait(getSt());
            uiHandler.swipeWindow(direction, getAppTitle(), currentWindowId,
                    true, executionConfiguration.getSwipeTime(),
                    executionConfiguration.getSwipeDistance());
        }
    }

    /**
     * This clips the given area in place, which changes the caller's rectangle. The bottom edge is
     * also kept above the WP bottom padding.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle area, int amount) {
        UiHandler uiHandler = getUiHandler();
        int bottomPadding = uiHandler instanceof WpUiHandler
                ? ((WpUiHandler) uiHandler).getBottomPadding() : 0;

        int x1, x2, y1, y2;
        Rectangle window = getWindow();
        if (area.x < 0) {
            int offScreen = area.x;
            area.x = 0;
            area.width -= offScreen;
        }
        if (area.y < 0) {
            int offScreen = area.y;
            area.y = 0;
            area.height -= offScreen;
        }
        if (area.x + area.width > window.width) {
            area.width = window.width - area.x;
        }
        if (area.y + area.height > window.height - bottomPadding) {
            area.height = window.height - bottomPadding - area.y;
        }
        // The direction is matched case-insensitively. For "right" the drag runs from near the
        // right edge to x=10, and for "left" it runs the other way. A larger amount moves the
        // start inward and shortens the drag.
        if ("right".equalsIgnoreCase(direction)) {
            x1 = area.width - 1 - amount;
            x2 = 10;
            y1 = area.height / 2;
            y2 = y1;
        } else if ("left".equalsIgnoreCase(direction)) {
            x1 = amount;
            x2 = area.width - 10;
            y1 = area.height / 2;
            y2 = y1;
        } else if ("up".equalsIgnoreCase(direction)) {
            x1 = area.width / 2;
            y1 = amount;
            x2 = x1;
            y2 = area.height - bottomPadding - 10;
        } else if ("down".equalsIgnoreCase(direction)) {
            x1 = area.width / 2;
            y1 = area.height - 1 - amount;
            x2 = x1;
            y2 = 10 + bottomPadding;
        } else {
            return Optional.empty();
        }
        return Optional.of(FiniteLine.builder()
                .setStartX(area.x + x1)
                .setStartY(area.y + y1)
                .setEndX(area.x + x2)
                .setEndY(area.y + y2)
                .build()
        );
    }

    @Override
    public Map<String, ?> swipe(String direction, int offset) {
        // The default press time is 1000 ms.
        return swipe(direction, offset, 1000);
    }

    @Override
    public Map<String, ?> swipe(String direction, int offset, int pressureDownTime) {
        checkStop();
        reportingLogic.logStep(getSt(), "Swipe '" + direction + "'");
        try {
            swipeOperation(getWindow(), direction, offset, pressureDownTime);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }
	
	@Override
	public Map<String, ?> flick(String dir, int distance) {
		checkStop();
		reportingLogic.logStep(getSt(), "Flick '" + dir + "'");
		try {
			Rectangle rect = getWindow();
			boolean res = winActiveWait(getSt());
	
			// Prepare st
			getSt().setScreen(getScreen(true));
			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
			Rectangle window = getWindow();
			// A negative origin is moved to 0. The two checks below then trim the size so the
			// rectangle ends inside the second getWindow() result.
			if (rect.x < 0) {
				int addWidth = rect.x;
				rect.x = 0;
				rect.width = rect.width + addWidth;
			}
			if (rect.y < 0) {
				int addHeight = rect.y;
				rect.y = 0;
				rect.height = rect.height + addHeight;
			}
			if (rect.x + rect.width > window.width) {
				rect.width = window.width - rect.x;
			}
			if (rect.y + rect.height > window.height) {
				rect.height = window.height - rect.y;
			}
			getSt().setStatus(true);
	
			int flickX = 0;
			int flickY = 0;
			// The requested direction is inverted before the gesture. "right" starts distance+1
			// pixels in from the right edge at mid-height and flicks left. With width 480 and
			// distance 50, it starts at x=429 and ends at x=10.
			if ("right".equalsIgnoreCase(dir)) {
				flickX = rect.width - (1 + distance);
				flickY = rect.height / 2;
				dir = "left";
			} else if ("left".equalsIgnoreCase(dir)) {
				flickX = distance;
				flickY = rect.height / 2;
				dir = "right";
			} else if ("up".equalsIgnoreCase(dir)) {
				flickX = rect.width / 2;
				flickY = distance;
				dir = "down";
			} else if ("down".equalsIgnoreCase(dir)) {
				flickX = rect.width / 2;
				flickY = rect.height - (1 + distance);
				dir = "up";
			} else {
				// An unrecognized direction is handed as-is to the handler's own flickDirection
				// and skips the rectangle-based flick.
				winActiveWait(getSt());
				getUiHandler().flickDirection(dir, getAppTitle(), currentWindowId, true,
						executionConfiguration.getSwipeDelay(), executionConfiguration.getSwipeSpeed());
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
			flickOperation(rect, flickX, flickY, dir);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick '" + dir + "'");
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> flickCoordinate(int startX, int startY, String direction) {
		checkStop();
		reportingLogic.logStep(getSt(), "Flick '" + direction + "' from (" + startX + ", " + startY + ")");
		try {
			Rectangle windowRect = getWindow();

			boolean res = winActiveWait(getSt());

			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}

			getSt().setStatus(true);
			flickOperation(windowRect, startX, startY, direction);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick from point " + startX + ", " + startY);
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> flickElement(String zone, String element, int index, String direction) {
		checkStop();
		try {
			element = modifyElementNameIfNeeded(element);
			reportingLogic.logStep(getSt(), "Flick element" + zone + ":" + element + "[" + index + "], direction: '" + direction + "'");
			ElementType et = checkZoneAndElement(zone, element);

			Rectangle windowRect = getWindow();

			boolean res = winActiveWait(getSt());
	
			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}
	
			zone = checkEmptyZoneName(zone);
	
			getSt().setFoundElement(waitForElementInt(zone, element, index, opsTimeout, getWindow(), et, 0, getTextColor(), null, CodeLoc.CL0056));
			getSt().setStatus(true);
	
			// When the element is not found, the zone element is stored for the report and no
			// flick is made.
			if (getSt().getFoundElement() == null) {
				getSt().setFoundElement(getZoneController().getZoneElement(zone, getWindow()));
				getSt().setStatus(false);
				buildElementNotIdentifiedErrorMessage(element);
			} else {
				// The flick starts at the element center. For start (100,200) with size 50x40,
				// that is (125,220).
				int startX = getSt().getFoundElement().getLocation().x + getSt().getFoundElement().getWidth() / 2;
				int startY = getSt().getFoundElement().getLocation().y + getSt().getFoundElement().getHeight() / 2;
				flickOperation(windowRect, startX, startY, direction);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to flick element '" + element + "'", 5);
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	private void flickOperation(Rectangle windowRect, int startX, int startY, String direction) {
		// Validate the start point and compute the end point
		int endX, endY;
		// The start point is checked inclusively against the rectangle's width and height, not
		// x+width or y+height. A point outside records an error and returns without throwing.
		if (startX <= windowRect.width && startY <= windowRect.height && startX >= windowRect.x && startY >= windowRect.y) {
			if ("right".equalsIgnoreCase(direction)) {
				// The end point stops 10 pixels short of the edge in the flick direction.
				endX = windowRect.width - 10;
				endY = startY;
			} else if ("left".equalsIgnoreCase(direction)) {
				endX = 10;
				endY = startY;
			} else if ("up".equalsIgnoreCase(direction)) {
				
				endX = startX;
				endY = 10;
			} else if ("down".equalsIgnoreCase(direction)) {
				endX = startX;
				endY = windowRect.height - 10;
			} else {
				// Any other direction is a user input error, unlike the out-of-bounds case above.
				throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
			}
		} else {
			getSt().setStatus(false);
			buildErrorMessage("Cannot flick from point x: " + startX + " y: " + startY + ". Outside screen limits.");
			return;
		}
		// The start and end points are stored before the screen update and the gesture, so the
		// report holds them even if the gesture fails.
		getSt().setDragStart(new Point(startX, startY));
		getSt().setDragEnd(new Point(endX, endY));
		UiHandler uiHandlerDrag = this.getUiHandler();
		uiHandlerDrag.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
		// -------------------- Execute
		uiHandlerDrag.flick(startX, startY, endX, endY, 5);
	}
	
	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, String zone, String element, int swipeDelay,
			int maxSwipe, boolean preClick) {
		// The default swipe time is 1000.
		return swipeWhileNotFound(dir, distance, 1000, zone, element, swipeDelay, maxSwipe, preClick);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, int swipeTime, String zone, String element,
			int swipeDelay, int maxSwipe, boolean preClick) {
		// The default element index is 0.
		return swipeWhileNotFound(dir, distance, swipeTime, zone, element, 0, swipeDelay, maxSwipe, preClick);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick) {
		checkStop();
		log.debug("swipeWhileNotFound: d=" + dir + ", o=" + distance + ", t=" + swipeTime + ", z=" + zone + ", e=" + element + ", dl=" + swipeDelay + ", r=" + maxSwipe + ", c=" + preClick);
		String type = null;
		String name = null;
		// The direction may carry a container as "dir:name". "down:list" becomes direction "down"
		// with NATIVE container "list", split at the first colon.
		int colonIndex = dir.indexOf(':');
		if (colonIndex >= 0) {
			name = dir.substring(colonIndex + 1);
			type = "NATIVE";
			dir = dir.substring(0, colonIndex);
		}
		return swipeWhileNotFoundInt(type, name, dir, distance, swipeTime, zone, element, index, swipeDelay, maxSwipe, preClick, new SwipeCondition(this), CodeLoc.CL0053);
	}

	@Override
	public Map<String, ?> elementSwipeWhileNotFound(String type, String name, String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick) {
		checkStop();
		log.debug("elementSwipeWhileNotFound: cz=" + type + "ce" + name + "d=" + dir + ", o="+ distance + ", t=" + swipeTime + ", z=" + zone + ", e=" + element 
				+ ", dl=" + swipeDelay + ", r=" + maxSwipe + ", c=" + preClick);
		int startDelay = getDragStartDelay();
	    // The drag start delay is raised to 1 only for this call and restored afterwards. This is
	    // safe because swipeWhileNotFoundInt catches all throwables and always returns.
	    if (startDelay<=0) {
			setDragStartDelay(1);
	    }
		
		Map<String, ?> result = swipeWhileNotFoundInt(type, name, dir, distance, swipeTime, zone, element, index, swipeDelay, maxSwipe, preClick, new ElementSwipeCondition(this), CodeLoc.CL0052);
		if (startDelay<=0) {
			setDragStartDelay(startDelay);
		}
		return result;
		
	}

	private Map<String, ?> swipeWhileNotFoundInt(String containerType, String containerName, String dir, int distance, int swipeTime, String zone, String element,
			int index, int swipeDelay, int maxSwipe, boolean preClick, ImageSwipeCondition swipeCondition, CodeLoc cl) {
		try {
			element = modifyElementNameIfNeeded(element);
			reportingLogic.logStep(getSt(), "Swipe to find " + element);
			getSt().setFound(false);
			ElementType et = checkZoneAndElement(zone, element);
			Rectangle rect = getWindow();
			rect = setRectToComponentElem(containerType, containerName, cl, rect);
			boolean watchSwiped = false;
			UiHandler handler = this.getUiHandler();
			// The loop makes maxSwipe+1 match checks and at most maxSwipe swipes, because no swipe
			// follows the final check. With maxSwipe 3, that is four checks and three swipes.
			for (int i = 0; i <= maxSwipe; i++) {
				// check that test was not interrupted by the user
				checkStop();

				if (swipeCondition.matches(zone, element, index, rect, cl.minor(1))) {
					getSt().setFound(true);

					// Scroll watch elements to the center of the embedded list
					if ((watchSwiped== false) &&
					 (((Device) handler).getDeviceInfo().getFormFactor() == DeviceFormFactor.WATCH) && swipeWatchElementToCenter()) {
						watchSwiped = true;
					} else {
						if (preClick) {
							handleClickAferSwipe(zone, element, index, cl, et);
						}
						getSt().setStatus(true);
						break;
					}


				} else if (i < maxSwipe) {
					swipeOperation(rect, dir, distance, swipeTime);
					// The delay between swipes applies only to web handlers or non-native
					// elements.
					if ((handler instanceof WebUiHandler == true) || (et != ElementType.NATIVE)) {
						ThreadUtils.sleep(swipeDelay);
					}
				}				
				}
			setStatusTextFound(getSt());
			
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Error in element search '" + element + "'", 5);
		}
		if (!getSt().isFound()) {
			getSt().setStatus(false);
		}
		Map<String, ?> response = buildResponse(1 | ReportingLogic.FLAG_FOUND | 4);

		// POST
		Map<String, Object> result = new HashMap<String, Object>(response);
		// "status" is always forced to true here, so callers must read the found flag for the
		// outcome. The exception path above returns without this override.
		result.put("status", true);

		return result;
	}

	private void handleClickAferSwipe(String zone, String element, int index, CodeLoc cl, ElementType et) {
		// check if click operation use native , right click etc..
		boolean nativeClick = false;
		boolean rightClick = false;
		// The "nclick:" and "rclick:" prefixes match case-insensitively and their 7 characters are
		// stripped before the search.
		if (element != null && element.toLowerCase().startsWith("nclick:")) {
			nativeClick = true;
			element = element.substring(7);
			log.debug("Will use nclick");
		} else if (element != null && element.toLowerCase().startsWith("rclick:")) {
			rightClick = true;
			element = element.substring(7);
			log.debug("Will use rclick");
		}
		boolean clickUseNative=false;
		if (nativeClick && et.equals(ElementType.WEB)) {
			clickUseNative=true;
		}
			
		// After syncing, the element is searched again with zero timeout, since the swipe may have
		// moved it. If it is gone, the earlier match stays in st and is clicked.
		if ((et != ElementType.NATIVE) || (getUiHandler() instanceof NativeUiHandler)) {
			// did we scroll the element to other zone ?
			syncElementsInner(500, 5000, 500);

			ElementPosition em = waitForElementInt(zone, element, index, 0, getWindow(), et, clickUseNative ? 2 : 0, getTextColor(), null, cl.minor(2));
			// check that we still see the element in the zone
			if (em != null) {
				getSt().setFoundElement(em);
			} else {
				log.debug("After wait element disapear");
			}
			
		}
		internalClick(nativeClick, rightClick, 0, 0, false, 1, executionConfiguration.getDefaultClickDownTime());
		
	}
	
	private Rectangle setRectToComponentElem(String containerType, String containerName, CodeLoc cl, Rectangle rect) {
		// A named container narrows the swipe and search area to its bounds. If it is not found,
		// the command fails with ELEMENT_IDENTIFICATION.
		if (containerName != null) {
            ElementType type = checkZoneAndElement(containerType, containerName);
            getSt().setFoundElement(waitForElementInt(containerType, containerName, 0, opsTimeout, rect, type, 0, null, null, cl.minor(0)));
            if (getSt().getFoundElement() == null) {
                throw new InternalException(null, "Failed to identify container: " + containerType + ':' + containerName, InternalException.ELEMENT_IDENTIFICATION);
            }
            rect = new Rectangle(getSt().getFoundElement().getLocation().x, getSt().getFoundElement().getLocation().y, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight());
        }
		return rect;
	}
	
	// Scroll watch elements to the center of the embedded list
	private boolean swipeWatchElementToCenter() {
		UiHandler handler = this.getUiHandler();
		if (((Device) handler).getDeviceInfo().getFormFactor() == DeviceFormFactor.WATCH) {
			DumpNode tmpNode = getSt().getSearchElement();

			// This walks up to the nearest RecyclerView ancestor. If there is none, tmpNode ends
			// at the root node.
			while (tmpNode.getParent() != null) {
				tmpNode = tmpNode.getParent();
				if ("android.support.v7.widget.RecyclerView".equals(tmpNode.getPropertyValue("class"))) {
					break;
				}
			}
			// Keep the element's center inside the screen
       		int elementMiddleY = (int) getSt().getSearchElement().getBounds().getCenterY();
			int screenHeight = handler.getScreenBounds().height;
			// The element center is clamped into 1..screenHeight-1 so the drag starts on screen.
			if (elementMiddleY < 0) {
				elementMiddleY = 1;
			}
			if (elementMiddleY > screenHeight) {
				elementMiddleY = screenHeight -1;
			}

			int endX = (int) tmpNode.getBounds().getCenterX();
			int endY = (int) tmpNode.getBounds().getCenterY();

			// A drag is made only when the element is more than 10 pixels from the list center.
			// The 2000 ms sleep lets the list settle before the next match.
			if (Math.abs(endY - elementMiddleY) > 10) {
				handler.drag(getDragStartDelay(), endX, elementMiddleY, endX, endY, 1500L);
				ThreadUtils.sleep(2000L);
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}
	

	@Override
	public Map<String, ?> dragCoordinates(int startX, int startY, int endX, int endY) {
		return dragCoordinates(startX, startY, endX, endY, executionConfiguration.getDefaultClickDownTime());
	}

	@Override
	public Map<String, ?> dragCoordinates(int startX, int startY, int endX, int endY, int downTime) {
		reportingLogic.logStep(getSt(), "Drag from: X1: " + startX + ", Y1: " + startY + ", to X2: " + endX + ", Y2: " + endY);
		try {

			winActiveWait(getSt());

			getSt().setScreen(getScreen(true));
			getSt().setStatus(true);

			getSt().setDragStart(new Point(startX, startY));
			getSt().setDragEnd(new Point(endX, endY));
			UiHandler uiHandler = this.getUiHandler();
			uiHandler.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
			// -------------------- Execute
			uiHandler.drag(getDragStartDelay(), startX, startY, endX, endY, downTime);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to perform coordinate drag");
		}

		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> dragDrop(String zone, String element, int index, String dropOn, int dropIndex) {
		return dragDrop(zone, element, index, dropOn, dropIndex, executionConfiguration.getDefaultClickDownTime());
	}

	@Override
	public Map<String, ?> dragDrop(String zone, String element, int index, String dropOn, int dropIndex, int downTime) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.logStep(getSt(), "Drag '" + element + "' and drop it on '" + dropOn + "'");
		try {
			ElementType elementType = checkZoneAndElement(zone, element);
			ElementType dropOnType = checkZoneAndElement(zone, dropOn);

			boolean res = winActiveWait(getSt());

			if (!res) {
				return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
			}

			// Prepare st
			zone = checkEmptyZoneName(zone);
			getSt().setStatus(true);
			getSt().setFoundElement(waitForElementInt(zone, element, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0057));
			if (getSt().getFoundElement() == null) {
				getSt().setFoundElement(getZoneController().getZoneElement(zone, getWindow()));
				getSt().setStatus(false);
				buildElementNotIdentifiedErrorMessage(element, zone);
			} else {
				ElementPosition sourceElement = getSt().getFoundElement();
				// The drop target is searched with the second text color set by textFilter.
				getSt().setFoundElement(waitForElementInt(zone, dropOn, dropIndex, opsTimeout, getWindow(), dropOnType, 0, getTextColor2(), null, CodeLoc.CL0058));
				if (getSt().getFoundElement() == null) {
					getSt().setFoundElement(getZoneController().getZoneElement(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(dropOn, zone);
				} else {
					// -------------------- Points
					getSt().setDragStart(new Point(sourceElement.getClickPoint().x, sourceElement.getClickPoint().y));
					getSt().setDragEnd(new Point(getSt().getFoundElement().getClickPoint().x, getSt().getFoundElement().getClickPoint().y));
	
					// -------------------- Screen
					UiHandler uiHandler = this.getUiHandler();
					uiHandler.updateScreen(getSt().getScreenImage(), getSt().getScreenRegion(), false, false);
	
					// -------------------- Execute
					uiHandler.drag(getDragStartDelay(), sourceElement.getClickPoint().x, sourceElement.getClickPoint().y,
							getSt().getFoundElement().getClickPoint().x, getSt().getFoundElement().getClickPoint().y, downTime);
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to drag: '" + element + "' and drop it at '" + dropOn + "'", 5);
		}
		// POST
		return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
	}

	@Override
	public Map<String, ?> run(String name) {
		name = name.trim();
		reportingLogic.logStep(getSt(),"Run '" + name + "'");
		getSt().setStatus(true);
		try {
			checkStop();
			String methodName;
			String params = null;
			// A quoted name allows spaces in the method name. "\"my m\" a b" gives method "my m"
			// and params "a b". With no closing quote, the rest is the method and params stay
			// null.
			if (name.startsWith("\"")) {
				int index = name.indexOf('"', 1);
				if (index < 0) {
					methodName = name.substring(1);
				}else {
					methodName = name.substring(1, index);
					params = name.substring(index+1).trim();
				}
			}else {
				// Unquoted, the first space splits method from params. "foo a b" gives "foo" and
				// "a b".
				int index = name.indexOf(' ');
				if (index >= 0) {
					methodName = name.substring(0, index).trim();
					params = name.substring(index+1);
				}else {
					methodName = name;
				}
			}
			UiHandler handler = getUiHandler();
			if (DevicePlatform.ANDROID.equals(handler.getDeviceType())) {
				// Android runs go through ReflectionSample with opsTimeout; other platforms use
				// runCommand.
				String result = ((ReflectionSample)handler).runAndroid(methodName, params, opsTimeout);
		        getSt().setText(result);
			}else {
		        String result = handler.runCommand(methodName, params);
		        getSt().setText(result);
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Error in running '" + name + "'");
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile) {
		return setNetworkConditions(profile, 0);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile, int duration) {
		try {
			checkStop();
			String txt;
			if (NetworkProfiles.isCancelProfile(profile)) {
				txt = "Cancel network condition profile";
			} else {
				txt = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profile,
						duration);
			}
			reportingLogic.logStep(getSt(), txt);
			UiHandler handler = getUiHandler();
			NetworkProfiles.instance().apply((Device)handler, profile, duration);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable t) {
			// On failure, the status and the message are set on st directly, and the response is
			// built with no throwable.
			getSt().setStatus(false);
			getSt().setErrorMessage(t.getMessage());
			return buildExceptionResponse(null, t.getMessage());
		}
	}

	@Override
	public Map<String, ?> isTextFound(String zone, String lookFor, boolean ignoreCase) {
		reportingLogic.logStep(getSt(),
				"Check if the text: '" + lookFor + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
		getText(zone);
		// Case folding happens only when text was read. The stored text itself is lowercased, so
		// the response carries the folded text.
		if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
			lookFor = lookFor.toLowerCase();
			getSt().setText(getSt().getText().toLowerCase());
		}
		getSt().setFound(getSt().isStatus() && getSt().getText() != null && getSt().getText().contains(lookFor));
		return buildResponse(5);
	}
	

	@Override
	public Map<String, ?> textFilter(String color, int sensitivity) {
		reportingLogic.logStep(getSt(),"Set OCR text filter to color: " + color + ", sensitivity: " + sensitivity);
		getSt().setStatus(true);
		// The response is built before the filter is applied.
		Map<String, ?> ret = buildResponse(4);
		// Exactly two comma-separated parts set separate colors for the element and the drop
		// target. Anything else, including null, sets both to the same value.
		if ((color != null) && (color.split(",").length == 2)) {
			setTextColor(color.split(",")[0]);
			setTextColor2(color.split(",")[1]);
			
		} else {
			setTextColor(color);
			setTextColor2(color);
		}
		
		setSensitivity(sensitivity);
		return ret;
	}

	@Override
	public Map<String, ?> setOcrTrainingFilePath(String path) {
		reportingLogic.logStep(getSt(),"Set OCR training file path to : " + path);
		getSt().setStatus(true);
		Map<String, ?> ret = buildResponse(4);
		// Null, empty, or the literal string "null" clears the training path.
		if ((path != null) && (!path.isEmpty()) && (!path.equals("null"))) {
			setOcrTrainingPath(path);
		} else {
			setOcrTrainingPath(null);
		}
		return ret;
	}

	@Override
	public Map<String, ?> setInKeyDelay(int delayInMillis) {
		reportingLogic.logStep(getSt(), "Set the delay between key down and key up " + delayInMillis);
		getSt().setStatus(true);
		Map<String, ?> ret = buildResponse(5);
		executionConfiguration.setSendTextDelay(delayInMillis);
		return ret;
	}	
	
	@Override
	public Map<String, ?> setProperty(String name, String value) {
		// A fresh context is used and st is disabled, so this call leaves the shared command state
		// as it was.
		CommandContext st = new CommandContext();
		disableSt();
		try {
			setPropertyInt(st, name, value, true);
		} catch (Throwable t) {
			st.setStatus(false);
			return buildExceptionResponseWithSt(st, t, "Failed to set '" + name + "' to '" + value + "'");
		}
		st.setStatus(true);
		return buildResponseWithSt(st, 5);
	}	

    /**
     * Applies one named setting, matched case-insensitively for most keys, to the current UI
     * handler or to state kept in this controller. Unknown keys throw USER_INPUT_ERROR. When
     * getPrevious is true, the value before the change is recorded per device serial in
     * storedProperties, unless that value is null.
     */
    final void setPropertyInt(CommandContext st, String key, String value, boolean getPrevious) {
        reportingLogic.logStep(st, "Set property " + key + " to: " + value);
        String prevProperty = null;
        // With no handler, every key is a no-op, including keys that never touch the device
        // (hybridClick, manager.test.id). Nothing is thrown or stored.
        UiHandler device = getUiHandler();
        if (device == null) {
            log.warn("Can not set property " + key + ", can not get device.");
            return;
        }
        if (key.equalsIgnoreCase("adb.port.forward")) {
            if (getPrevious) {
                // The previous port is read before the new one is set. A non-numeric value throws
                // NumberFormatException directly, not InternalException.
                prevProperty = String.valueOf(DeviceUtils.AdbSettings.getInstance().getPortForward());
            }
            // do not check if port is available
            int port = Integer.parseInt(value);
            DeviceUtils.AdbSettings.getInstance().setPortForward(port);
        } else if (key.equalsIgnoreCase("manager.test.id")) {
            managerHelper.setManagerTestId(value);
        } else if (DeviceProperty.CHROME_LOAD_TIMEOUT.getKey().equals(key)) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getChromeLoadTimeout());
            }
            int timeout;
            try {
                timeout = Integer.parseInt(value);
            } catch (Exception ex) {
                log.warn(ex.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative timeouts are clamped to 0 instead of rejected.
            if (timeout < 0) {
                log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
                timeout = 0;
            }
            // Any failure here, including a handler that is not a Device, is reported as an
            // Android-only key.
            try {
                ((Device) device).setChromeLoadTimeout(timeout);
            } catch (Exception ex) {
                throw new InternalException(ex, "The key " + key + " is supported only for Android devices ",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("screen.quality")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getScreenQuality());
            }
            int quality;
            try {
                quality = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Quality is clamped to 1..100. For example, 0 becomes 1 and 150 becomes 100.
            if (quality <= 0) {
                log.warn("change quality parameter from " + quality + " to 1.");
                quality = 1;
            } else if (quality > 100) {
                log.warn("change quality parameter from " + quality + " to 100.");
                quality = 100;
            }
            device.setScreenQuality(quality);
        } else if (key.equalsIgnoreCase("screen.refresh")) {
            // The source of the previous rate depends on the platform. The generic "image.rate"
            // property may be null, and then nothing is stored.
            if (getPrevious) {
                if (device instanceof IosDevice) {
                    prevProperty = String.valueOf(DeviceProperty.IMAGE_RATE_IOS.readAsIntProperty(((Device) device).getDeviceInfo()));
                } else if (device instanceof AndroidDevice) {
                    prevProperty = String.valueOf(DeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(((Device) device).getDeviceInfo()));
                } else {
                    prevProperty = ((Device) device).getDeviceProperty("image.rate");
                }
            }
            int rate;
            try {
                rate = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative rates are clamped to 0.
            if (rate < 0) {
                log.warn("change quality parameter from " + rate + " to 0.");
                rate = 0;
            }
            device.setScreenRefresh(rate);
        } else if (key.equalsIgnoreCase("window.size")) {
            if (getPrevious) {
                prevProperty = String.valueOf(DeviceProperty.WINDOW_SIZE.readAsIntProperty(((Device) device).getDeviceInfo()));
            }
            int size;
            try {
                size = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Every negative size collapses to -1. For example, -5 becomes -1, while 0 and
            // positive sizes pass through unchanged.
            if (size < 0) {
                log.warn("change windowSize parameter from " + size + " to -1");
                size = -1;
            }
            device.setWindowSize(size);
        } else if (key.equalsIgnoreCase("elementSwipe.partialAppearance")) {
            if (getPrevious) {
                // The previous value is a fixed "false", not read from the searcher.
                prevProperty = "false";
            }
            boolean partial;
            try {
                // Boolean.parseBoolean never throws. Any text other than "true" in any case means
                // false, so the catch only covers the searcher calls.
                partial = Boolean.parseBoolean(value);
                // Enabling only upgrades LEGACY_MODE to CENTER. Other levels are left alone, and
                // "false" changes nothing.
                if (partial) {
                    if (SearchMode.LEGACY_MODE.equals(ElementSearcher.getInstance().getMode())) {
                        ElementSearcher.getInstance().setMode(SearchMode.CENTER);
                    }
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("element.visibility.level")) {
            try {
                // An unrecognised level name is rethrown as user input error quoting the value.
                SearchMode level = SearchMode.getLevel(value);
                ElementSearcher.getInstance().setMode(level);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        value + " is invalid for property key = " + key,
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("assert.element.idle")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).isAssertElementIdle());
            }
            boolean wait;
            try {
                // parseBoolean cannot throw, so an invalid value silently becomes false.
                wait = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            // Any failure of the setter is reported as an Android-only key.
            try {
                ((Device) device).setAssertElementIdle(wait);
            } catch (Exception e) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for Android devices",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("android.swipeWithFlick")) {
            if (getPrevious) {
                prevProperty = "false";
            }
            boolean swipeWithFlick;
            try {
                swipeWithFlick = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            device.setSwipeWithFlick(swipeWithFlick);
        } else if (key.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
            // The type check comes before reading the previous value, so an unsupported device
            // throws with nothing recorded.
            if (!(device instanceof WindowsPhoneDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for WindowsPhone devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = ((WindowsPhoneDevice) device).getNonInstrumentedObjects();
            }
            WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
            wpDevice.setNonInstrumentedObjects(value);
        } else if (key.equalsIgnoreCase("iosDevice.nonInstrumented")) {
            if (!(device instanceof IosDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for ios devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                // The previous value is stored as "enable"/"disable", which getBooleanProperty
                // accepts back.
                prevProperty = ((IosDevice) device).isNonInstrumented() ? "enable" : "disable";
            }
            boolean nonInstrument = getBooleanProperty(value,
                    "iosDevice.nonInstrumented");
            ((IosDevice) device).setNonInstrumented(nonInstrument);
        } else if (key.equalsIgnoreCase("android.native.nonInstrumented")) {
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = String.valueOf(((AndroidDevice) device).isNativeNonInstrumented());
            }
            // The value is validated before the version check, so a bad value is reported first.
            boolean nonInstrument = getBooleanProperty(value,
                    "android.native.nonInstrumented");

            if (!((AndroidDevice) device).supportsNativeNonInstrumented()) {

                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices version 4.1 and higher",
                        InternalException.USER_INPUT_ERROR);
            }
            ((AndroidDevice) device).setNativeNonInstrumented(nonInstrument);
        } else if (key.equalsIgnoreCase("clicks.time.gap")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getClicksTimeGap());
            }
            long time;
            try {
                // A non-numeric value is reported as an illegal time, and a setter failure as an
                // unsupported device.
                time = Long.parseLong(value);
            } catch (Exception e) {
                throw new InternalException(null, "Illegal time value",
                        InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) device).setClicksTimeGap(time);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + key
                        + " is not supported for the selected device",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("hybridClick")) {
            if (getPrevious) {
                prevProperty = String.valueOf(hybridClick);
            }
            // This is controller state, not device state, but the early return above still
            // requires a handler.
            hybridClick = getBooleanProperty(value, "hybridClick");
        } else if (key.equalsIgnoreCase("screen.latency")) {
            if (getPrevious) {
                prevProperty = String.valueOf(device.getScreenLatency());
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            device.setScreenLatency(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("report.image.width")) {
            if (getPrevious) {
                prevProperty = String.valueOf(imageSaver.getReportImageWidth());
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            imageSaver.setReportImageWidth(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("on.device.xpath")) {
            if (getPrevious) {
                prevProperty = String.valueOf(onDeviceXPath);
            }
            // Any value other than "true" in any case turns it off, without error.
            onDeviceXPath = "true".equalsIgnoreCase(value);
        } else if (key.equalsIgnoreCase("ignore.ocr.recommendation")) {
            if (getPrevious) {
                prevProperty = String.valueOf(executionConfiguration.isIgnoreOcrRecommendation());
            }
            // Any value other than "true" in any case turns it off.
            executionConfiguration.setIgnoreOcrRecommendation(("true".equalsIgnoreCase(value)));
        } else if (key.equalsIgnoreCase("ios.elementsendtext.action.fire")) {
            if (getPrevious) {
                prevProperty = String.valueOf(executionConfiguration.isElementSendTextActionFire());
            }
            executionConfiguration.setElementSendTextActionFire(("true".equalsIgnoreCase(value)));
        } else if (key.equalsIgnoreCase("ios.atomic.sendText")) {
            // On other device types the key is only logged, and no previous value is recorded.
            if (device instanceof NativeReflectionDevice) {
                if (getPrevious) {
                    prevProperty = String.valueOf(((NativeReflectionDevice) device).isAtomicSendText());
                }
                ((NativeReflectionDevice) device).setAtomicSendText(StringUtils2.toBoolean(value, false));
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("ios.native.nonInstrumented")) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    // The previous value is a fixed "false", not read from the device.
                    prevProperty = "false";
                }
                ((IosDevice) device).setNativeNonInstrumented(StringUtils2.toBoolean(value, false));
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("xcelement.type.include")) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    // The previous value is the string "null", which the branch below maps back to
                    // a null setting.
                    prevProperty = "null";
                }
                // A value other than true/false leaves this null and clears the setting. The
                // warning is logged only when getPrevious is set.
                Boolean includeTypeParam = null;
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    includeTypeParam = Boolean.parseBoolean(value);
                } else if (getPrevious) {
                    log.warn("Got inavlid value, value is boolean but got: "
                            + value + " will not use the value");
                }
                ((IosDevice) device).setIncludeElementType(includeTypeParam);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("max.text.size")) {
            if (getPrevious) {
                // The previous value is a fixed "255", not read from the settings.
                prevProperty = "255";
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            DeviceSettings.forSerial(((Device) device).getSerialNumber())
                    .setMaxTextSize(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) {
            if (device instanceof NativeReflectionDevice) {
                // The previous value is read even when getPrevious is false, but it is stored only
                // when getPrevious is true.
                prevProperty = StudioModel.getInstance()
                        .getProperty(StudioPropertyKey.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
                // Setter failures are only logged, so the key still reports success.
                try {
                    NativeReflectionDevice nativeReflectionDevice = (NativeReflectionDevice) device;
                    nativeReflectionDevice.setEscapeDumpAttributes(StringUtils2.toBoolean(value, false));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) {
            if (device instanceof NativeReflectionDevice) {
                // Setter failures are only logged, so the key still reports success.
                try {
                    if (getPrevious) {
                        prevProperty = StudioModel.getInstance()
                                .getProperty(StudioPropertyKey.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
                    }

                    NativeReflectionDevice nativeReflectionDevice = (NativeReflectionDevice) device;
                    nativeReflectionDevice.setDumpParameters(StringUtils2.valueOrDefault(value, ""));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrumentation.security")) {
            if (device instanceof InstrumentationDevice) {
                if (getPrevious) {
                    // The previous value is a fixed "smart", not read from the device.
                    prevProperty = "smart";
                }
                InstrumentationDevice instrDevice = (InstrumentationDevice) device;
                instrDevice.setInstrumentationSecurity(value);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrumentation.camera")) {
            if (device instanceof AndroidDevice) {
                if (getPrevious) {
                    prevProperty = StudioModel.getInstance()
                            .getProperty(StudioPropertyKey.ANDROID_INSTRUMENTATION_CAMERA);
                }
                // Bit 1 of the overrides mask is set whether the value enables or disables the
                // option. Only the flags mask carries the on/off state. For example, flags 0b101
                // with "false" becomes 0b100, and the overrides bit stays set.
                executionConfiguration.setInstrumentationOverrides(executionConfiguration.getInstrumentationOverrides() | 1);
                if (getBooleanProperty(value, "android.instrumentation.camera")) {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() | 1);
                } else {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() & ~1);
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrument.fingerprint.secure")) {
            if (device instanceof AndroidDevice) {
                if (getPrevious) {
                    prevProperty = StudioModel.getInstance()
                            .getProperty(StudioPropertyKey.ANDROID_INSTRUMENT_FINGERPRINT_SECURE);
                }
                // Same scheme as the camera key, using bit value 4 in both masks.
                executionConfiguration.setInstrumentationOverrides(executionConfiguration.getInstrumentationOverrides() | 4);
                if (getBooleanProperty(value, "android.instrument.fingerprint.secure")) {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() | 4);
                } else {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() & ~4);
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("js.max.string.size")) {
            // The previous value is read unconditionally and stored only when getPrevious is true.
            prevProperty = String.valueOf(DeviceSettings.forSerial(((Device) device).getSerialNumber()).getMaxTextSize());
            DeviceSettings.forSerial(((Device) device).getSerialNumber())
                    .setMaxTextSize(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("location.service.gps")) {
            // Location keys record no previous value.
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            boolean enable = getBooleanProperty(value, "location.service.gps");
            ((AndroidDevice) device).setLocationService(LocationService.GPS, enable);
        } else if (key.equalsIgnoreCase("location.service.network")) {
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            boolean enable = getBooleanProperty(value, "location.service.network");
            ((AndroidDevice) device).setLocationService(LocationService.NETWORK, enable);
        } else if ("ios.auto.dismiss.alerts".equalsIgnoreCase(key)) {
            // Same rule for ios.auto.accept.alerts below. The value is passed through as a raw
            // device property, without validation.
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "The key " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "false";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if ("ios.auto.accept.alerts".equalsIgnoreCase(key)) {
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "The key " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "false";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if (key.toLowerCase().startsWith("report:")) {
            String m_key = key.substring("report:".length());
            // The map is created on the first report: key.
            if (desiredCapabilities == null) {
                desiredCapabilities = new HashMap<String, Object>();
            }
            desiredCapabilities.put(m_key, value);
        } else if (StudioPropertyKey.SPLIT_VIEW_DUMP_IOS.toString().equalsIgnoreCase(key)) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    prevProperty = "null";
                }
                // Exactly "null" (case-sensitive) clears the setting, and so does any other
                // non-boolean value.
                Boolean includeTypeParam = null;
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    includeTypeParam = Boolean.parseBoolean(value);
                } else if ("null".equals(value)) {
                    includeTypeParam = null;
                } else if (getPrevious) {
                    log.warn("Got invalid value, value is boolean but got: "
                            + value + " will not use the value");
                }
                ((IosDevice) device).setSplitViewDump(includeTypeParam);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (StudioPropertyKey.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED.toString().equalsIgnoreCase(key)) {
            // The value is passed through as a raw device property, without validation.
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "Property " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "null";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if (StudioPropertyKey.IOS_HYBRID_CONSIDER_NAVIGATION_BAR.toString().equalsIgnoreCase(key)) {
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "Property " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "null";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else {
            // Any key not matched above is rejected.
            throw new InternalException(null, "The key "
                    + key + " is not supported", InternalException.USER_INPUT_ERROR);

        }

        // Storing happens only when all three hold. Branches that leave prevProperty null store
        // nothing: manager.test.id, element.visibility.level, location.*, report:* and ignored
        // device types.
        if (getPrevious && device instanceof Device && prevProperty != null) {
            storedProperties.store(
                    ((Device) device).getDeviceInfo().getSerialNumber(),
                    key,
                    prevProperty);
        }
    }

    /**
     * Sets the mocked authentication reply. Failures are returned as an error response, not
     * thrown.
     */
    @Override
    public Map<String, ?> setAuthenticationReply(String _reply, int timeout) {
        CommandContext st = new CommandContext();
        disableSt();
        try {
            Device device = (Device) getUiHandler();
            device.setAuthenticationReply(MockAuthenticationResponse.valueOf(_reply), timeout);
        } catch (IllegalArgumentException e){
            st.setStatus(false);
            st.setText("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(st, new InternalException(null, "Illegal argument: " + _reply, InternalException.USER_INPUT_ERROR),
                    "Failed to set authentication reply");
        } catch (Throwable t) {
            st.setStatus(false);
            st.setText("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(st, t, "Failed to set authentication reply");
        }

        st.setStatus(true);
        st.setText("Authentication reply is set to " + _reply);
        // Success is built only after the device call returned.
        return buildResponseWithSt(st, 5);
    }

    /**
     * Accepts "true"/"enable" and "false"/"disable", ignoring case. Any other value is logged and
     * throws USER_INPUT_ERROR. A null value throws NullPointerException from equalsIgnoreCase.
     */
    private boolean getBooleanProperty(String value, String key) {
        boolean ret = true;
        if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true")) {
            ret = true;
        } else if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false")) {
            ret = false;
        } else {
            String errorMessage = "The value " + value
                    + " is not supported for property " + key;
            log.error(errorMessage);
            throw new InternalException(null, "The property '" + key
                    + "' can be set only to true/false or enable/disable.",
                    InternalException.USER_INPUT_ERROR);
        }
        return ret;
    }

    /**
     * The delay is not validated, and the response is built before the delay is stored.
     */
    @Override
    public Map<String, ?> setKeyToKeyDelay(int delay) {
        reportingLogic.logStep(getSt(), "Set the delay between 2 key type to: " + delay);

        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(5);
        executionConfiguration.setSendTextInterval(delay);
        return response;
    }

    /**
     * Delegates to the longer overload with 0 for both added arguments.
     */
    @Override
    public Map<String, ?> pressWhileNotFound(String zone,
                                             String clickElement, String element, int timeout, int interval) {

        return pressWhileNotFound(zone, clickElement, 0, element, 0, timeout, interval);
    }

    @Override
    public Map<String, ?> pressWhileNotFound(String zone, String clickElement, int clickIndex,
                                             String element, int searchIndex, int timeout, int pollIntervalMs) {

        int nclickClick = 0;
        int nativeClick = 0;
        element = modifyElementNameIfNeeded(element);
        reportingLogic.logStep(getSt(),  "Press on: '" + clickElement + "' while '" + element + "' not found in zone: " + zone);
        try {
            // Type of the element to click.
            ElementType clickElementType = checkZoneAndElement(zone, clickElement);
            // Type of the element to wait for.
            ElementType elementType = checkZoneAndElement(zone, element);
            boolean success = winActiveWait(getSt());
            if (success) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - startTime > timeout) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + element);
                        log.debug("Operation timeout");
                        break;
                    }
                    log.debug("Search for " + element);
                    ElementPosition text_result = waitForElementInt(zone, element, searchIndex, 500,
                            getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0059);
                    getSt().setFoundElement(text_result);
                    if (getSt().getFoundElement() != null) {
                        log.debug("Find and quit " + element);
                        getSt().setStatus(true);
                        break;
                    } else {
                        log.debug("Didn't find " + element);
                    }
                    if (clickElement != null && clickElement.toLowerCase().startsWith("nclick:")) {
                        nclickClick = 1;
                        clickElement = clickElement.substring(7);
                        log.debug("Will use nclick");
                    }
                    if (nclickClick == 1) {
                        if (clickElementType.equals(ElementType.WEB)) {
                            nativeClick = 1;
                        }
                    }
                    ElementPosition clk_result = waitForElementInt(zone, clickElement, clickIndex, 500, getWindow(),
                            clickElementType, nativeClick != 0 ? 2 : 0, getTextColor(), null, CodeLoc.CL0060);
                    if (clk_result != null) {
                        if (getUiHandler().isNativeClick() || nclickClick != 0) {
                            if (clk_result.getElement() == null) {
                                getUiHandler().clickAt(getAppTitle(), currentWindowId, clk_result.getClickPoint().x,
                                        clk_result.getClickPoint().y, 1, false, executionConfiguration.getDefaultClickDownTime());
                            }
                            else {
                                clk_result.getElement().click();
                            }
                        } else {
                            getUiHandler().clickAt(getAppTitle(), currentWindowId, clk_result.getClickPoint().x,
                                    clk_result.getClickPoint().y, 1, false, executionConfiguration.getDefaultClickDownTime());
                        }
                    } else {
                        log.debug("Click element wasn't found " + clickElement);
                        getSt().setStatus(false);
                        buildElementNotIdentifiedErrorMessage(clickElement);
                        break;
                    }
                    ThreadUtils.sleep(pollIntervalMs);
                }
            }
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to wait for: " + element, 5);
        }
    }

    @Override
    public Map<String, ?> sendWhileNotFound(String text, String zone, String element, int timeout, int pollIntervalMs) {
        return sendWhileNotFound(text, zone, element, 0, timeout, pollIntervalMs);
    }

    @Override
    public Map<String, ?> sendWhileNotFound(String text, String zone, String element, int index, int timeout, int pollIntervalMs) {
        element = modifyElementNameIfNeeded(element);
        reportingLogic.logStep(getSt(),  "Send: '" + text + "' while '" + element + "' not found in zone: " + zone);

        try {
            boolean success;
            // Identify the appropriate element.
            ElementType elementType = checkZoneAndElement(zone, element);
            success = winActiveWait(getSt());
            if (success) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - startTime > timeout) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + element);
                        break;
                    }

                    ElementPosition text_result = waitForElementInt(zone, element, index, pollIntervalMs,
                            getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0061);
                    getSt().setFoundElement(text_result);
                    if (getSt().getFoundElement() != null) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    } else {
                        getUiHandler().sendKeys(text, getAppTitle(), currentWindowId, false, executionConfiguration.getSendTextDelay(),
                                executionConfiguration.getSendTextInterval());
                    }
                    ThreadUtils.sleep(pollIntervalMs);
                }
            }
            return buildResponse(1 | ReportingLogic.FLAG_FOUND | 4);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to send: " + text + " while " + element + " not found", 5);
        }
    }

    @Override
    public Map<String, ?> sleep(int msTimeout) {

        reportingLogic.logStep(getSt(),  "Sleep for: " + msTimeout + " milliseconds");
        ThreadUtils.sleep(msTimeout);
        try {
            // For sleep we want the image to be taken.
            getSt().setScreen(getScreen(true));
        }
        catch (Exception ignore) {
        }
        getSt().setStatus(true);
        return buildResponse(4);
    }

    @Override
    public Map<String, ?> startStepsGroup(String caption) {
        reportingLogic.logStep(getSt(),  "Start steps group " + (caption.isEmpty() ? "" : "'" + caption + "'"));
        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(0);
        response.put("caption", caption);
        return response;
    }

    @Override
    public Map<String, ?> stopStepsGroup() {
        reportingLogic.logStep(getSt(),  "Stop steps group");
        getSt().setStatus(true);
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> startTransaction(String txName) {
        if ((txName != null) && (!txName.trim().isEmpty())) {
            reportingLogic.logStep(getSt(),  String.format("Start transaction '%s'", txName));
            if (!mTxManager.isStarted(txName)) {
                mTxManager.start(txName);
            }
            getSt().setStatus(true);
            Map<String, Object> response = buildResponse(0);
            response.put("name", txName);
            return response;
        } else {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
    }

    @Override
    public Map<String, ?> endTransaction(String txName) {
        if ((txName != null) && (!txName.trim().isEmpty())) {
            reportingLogic.logStep(getSt(),  String.format("End transaction '%s'", txName));
            if (mTxManager.isStarted(txName)) {
                File target = ReportFolders.getCurrentFolder();
                mTxManager.finish(target, txName);
            }
            getSt().setStatus(true);
            return buildResponse(0);
        } else {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String message) {
        return buildExceptionResponseWithSt(getSt(), e, message, 1);
    }

    final Map<String, Object> buildExceptionResponse(Throwable e, String message, int responseMode) {
        return buildExceptionResponseWithSt(getSt(), e, message, responseMode);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandContext st, Throwable e,
                                                             String message) {
        return buildExceptionResponseWithSt(st, e, message, 1);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandContext st, Throwable e,
                                                             String message, int responseMode) {
        return reportingLogic.buildErrorResponse(st, e, message, responseMode, Controller.this.getUiHandler());
    }

    private Map<String, Object> buildResponseFromCommandAction(AgentCommand commandAction) {
        return buildResponseWithSt(commandAction.getSt(), commandAction.getResponseMode());
    }

    final Map<String, Object> buildResponse(int responseMode) {
        return buildResponseWithSt(getSt(), responseMode);
    }

    @Override
    public Map<String, ?> setTestStatus(boolean status, String message) {
        executionConfiguration.setPassed(status);
        getSt().setStatus(status);
        if (message != null && !message.isEmpty()) {
            getSt().setText(message);
            if (!status) {
                getSt().setErrorMessage(message);
            }
        }
        reportingLogic.logStep(getSt(), "Set test status: " + (status ? " Passed " : "Failed"));
        Map<String, Object> result;
        try {
            Map<String, Object> ret = buildResponse(1);
            result = new HashMap<>(ret);
            result.put("status", Boolean.TRUE);
        } catch (Exception e) {
            result = buildExceptionResponse(e, "add response failed");
        }
        return result;
    }

    @Override
    public Map<String, ?> report(String text, boolean success) {
        return report(null, text, success, null);
    }

    @Override
    public Map<String, ?> report(String imagePath, String text, boolean success) {
        return report(imagePath, text, success, null);
    }

    @Override
    @Internal
    public Map<String, ?> reportWithResult(String text,
                                           boolean success,
                                           String result,
                                           Map<String, Object> optional,
                                           long startTime,
                                           long endTime) {
        List<ExecutionStep> optionalSteps = optional.entrySet()
                .stream()
                .map(entry -> {
                    ExecutionStep step = new ExecutionStep();
                    step.setName(entry.getKey());
                    step.setValue(String.valueOf(entry.getValue()));
                    return step;
                })
                .collect(Collectors.toList());
        getSt().setStartTime(startTime);
        getSt().setEndTime(endTime);
        reportingLogic.setCustomFields(optionalSteps);
        return report(null, text, success, result);
    }

    @Override
    public Map<String, ?> report(String imagePath, String text, boolean success, String result) {
        String errorMessage = null;
        if (imagePath != null) {

            getSt().setScreen((ScreenCapture) null);

            if (StringUtils2.startsWithAny(imagePath, new String[]{"file://", "http://", "https://"})) {

                try {
                    BufferedImage image = ImageIO.read(new URL(imagePath));
                    getSt().setScreen(new ImageScreenCapture(image, 0, null, imagePath));
                } catch (Throwable t) {
                    errorMessage = "Failed to parse '" + imagePath + "' as a valid URL";
                    log.error(errorMessage, t);
                }

            } else {

                try {
                    BufferedImage image = ImageIO.read(new File(imagePath));
                    getSt().setScreen(new ImageScreenCapture(image, 0, null, imagePath));
                } catch (Throwable t) {
                    errorMessage = "Failed to locate image in path: '" + imagePath + "'";
                    log.error(errorMessage, t);
                }
            }
        }

        getSt().setStatus(success);
        if (result != null) {
            getSt().setText(result);
        }

        reportingLogic.logStep(getSt(), errorMessage == null ? text : "(" + errorMessage + ") " + text);
        Map<String, Object> map;
        try {
            Map<String, Object> ret = buildResponse(5);
            map = new HashMap<>(ret);
            map.put("status", Boolean.TRUE);
        } catch (Exception e) {
            map = buildExceptionResponse(e, "add response failed");
        }
        return map;
    }

    @Override
    public Map<String, ?> generateReport() {
        return generateReport(true);
    }

    @Override
    public Map<String, ?> generateReport(boolean releaseClient) {
        return generateReport(releaseClient, null);
    }

    @Override
    public Map<String, ?> generateReport(boolean releaseClient, String externalToolProperties) {
        if (reportingLogic.hasNoReporter()) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("text", "No Reporter was set, please use the setReporter command at the beginning of the test");
            return hashMap;
        }
        disableSt();
        CommandContext response = new CommandContext();
        boolean monitoringCollected = (getMonitorsData().get("text") != null);
        if (currentlyVideoRecording) {
            stopVideoRecord();
        }
        try {
            response.setText(null);
            inRecovery = false;

            xpathListeners = new LinkedHashMap<>();

            if (reportingLogic.isEndTestCapture() && reportingLogic.getFailureFlag()!=null && reportingLogic.getFailureFlag()) {
                capture("End Test");
            } else {
                reportingLogic.logStep(response, "End Test");
                response.setStatus(true);
                buildResponseWithSt(response, 5);
            }
            imageSaver.saveFinalImage();
        } catch (Exception e) {
            log.warn("Cannot capture image for End Test step", e);
        }

        if (reportingLogic.isShowPassImage()) {
            setShowPassImageInReportInt(true, response);
        }

        mTxManager.saveTo(ReportFolders.getCurrentFolder());
        Triple<Boolean, String, String> triple = reportingLogic.collectReport(externalToolProperties, response, desiredCapabilities, monitoringCollected);
        boolean apihandle = triple.getLeft();
        String reportPath = triple.getMiddle();
        String externalTool = triple.getRight();
        boolean genrateReportSuccess = true;

        if (!StringUtils.isEmpty(externalTool)) {
            genrateReportSuccess = false;
            File externalToolFile = new File(externalTool);
            if (externalToolFile.isFile()) {
                try {
                    String id = controllerUI.updateExternalTool(externalToolFile, reportPath);
                    response.setStatus(true);
                    if (!apihandle) {
                        response.setText(id);
                    }
                } catch (InternalException e) {
                    response.setStatus(false);
                    response.setException(e);
                    response.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
                } catch (Exception e) {
                    response.setStatus(false);
                    response.setException(new InternalException(e, "Failed to Update/Create external tool entity",
                        InternalException.OPERATION_FAILURE));
                    response.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
                }
            } else {
                response.setStatus(false);
                response.setErrorMessage(
                    "Failed to Update/Create external tool entity: " + "please provide a full path to .properties file");
            }

        } else {
            response.setStatus(true);
            if (reportPath == null) {
                reportPath = "";
            }
            if (!apihandle) {
                response.setText(getClientPathFromLocalPath(reportPath));
                addAdditionalHeadlessInfo(response, reportPath, true);
            }

        }

        resetMonitoringData();

        if (releaseClient) {
            releaseController();
        }

        else {
            reportingLogic.finishReporting();
        }

        loginfo("End Test");
        if (genrateReportSuccess && (response.getText() != null && !response.getText().isEmpty())) {
            try {
                if (!Config.headless && !new File(response.getText()).exists()) {
                    response.setStatus(false);
                }
            } catch (Exception e) {
                log.warn("the report folder path- " + getSt().getText() + " is not exist", e);
            }
        }
        return reportingLogic.buildResponse(response, 1, getUiHandler());
    }

    private Map<String, Object> buildResponseWithSt(CommandContext st, int mode) {
        return reportingLogic.buildResponse(st, mode, getUiHandler());
    }

    @Override
    public Map<String, ?> releaseClient() {
        releaseController();
        getSt().setStatus(true);
        reportingLogic.logStep(getSt(), "releaseClient");
        return buildResponse(1);
    }

    @Override
    public void releaseController() {
        log.info("Releasing controller clientId: " + clientID);
        releaseDevices();
        reportingLogic.setReleasing(true);
        ControllerRegistry.getInstance().unregister(this);
        LicenseManager.getInstance().releaseClient(clientID);
        reportingLogic.finishReporting();
    }

    private void releaseDevices() {
        releaseDevices(false, false);
    }

    private void releaseDevices(boolean suppressRelease, boolean ideLocalRelease) {
        stopVideo(false);

        Set<Device> usedDevices = new HashSet<>();
        for (Device device : DeviceManager.getInstance().getDevices()) {
            String serialNumber = device.getDeviceInfo().getSerialNumber();
            if (serialNumber != null && controllerDeviceRegistry.isRegistered(serialNumber)) {
                usedDevices.add(device);
            }
        }

        for (Device device : usedDevices) {
            try {
                device.closeSession();
                if (device.isOnline()) {
                    if (device.isAudioPlaying()) {
                        device.stopAudioPlay();
                    }
                }
                if (device.isOnline()) {
                    if (device.isVideoPlaying()) {
                        device.stopVideoPlay();
                    }
                }
                try {
                    if (device.isTouchActive()) {
                        device.touchUp();
                    }
                } catch (Exception e) {
                    log.warn("Failed to touch up while releasing Device.", e);
                }

                storedProperties.removeDevice(device.getDeviceInfo().getSerialNumber());
                String udid = DeviceReservationManager.getInstance().releaseDevice(device.getDeviceInfo().getName(), suppressRelease, ideLocalRelease);
                DeviceManager.removeDevice(device);
                stopCollectingEnergyForDevice(device);
                StudioLogger.logDeviceEvent(device, "Device has been released");
                if (udid != null) {
                    unbindDeviceBySN(udid);
                }
            } catch (Exception e) {
                log.error("Cannot release device: " + device.getDeviceInfo().getName(), e);
            }
        }
    }

    private void stopCollectingEnergyForDevice(Device device) {
        // if energy monitoring was active we should stop it.
        EnergyMonitor energyMonitor = energyMonitoringData.get(device.getDeviceInfo().getSerialNumber());
        if (null != energyMonitor) {
            energyMonitor.stop();
        }
    }

    @Override
    public Map<String, ?> getMonitorsData() {
        StudioModel studioModel = AppEnvironment.get();
        if (studioModel != null && studioModel.isEnabled(ModelOptions.MONITORING_DISABLE)) {
            return new HashMap<>();
        }
        if (reportingLogic.isMonitoringEnabled()) {
            return getMonitorsData(
                    reportingLogic.getReportFolder() + File.separator + "monitor." + "csv", false);
        }
        return new HashMap<>();
    }

    @Override
    public Map<String, ?> getMonitorsData(String path) {
        return getMonitorsData(path, true);
    }

    @Override
    public Map<String, ?> getMonitorsData(String path, boolean reportMonitorData) {
        disableSt();
        CommandContext ctx = new CommandContext();
        StringBuilder allDevicesMonitorData = new StringBuilder();
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getDeviceInfo() == null || device.getDeviceInfo().getSerialNumber() == null) {
                log.warn("Unable to get monitor data for device: " + device.getDeviceInfo());
                continue;
            }

            if (!controllerDeviceRegistry.isRegistered(device.getDeviceInfo().getSerialNumber())) {
                continue;
            }
            String serialNumber = device.getDeviceInfo().getSerialNumber();
            EnergyMonitor energyMonitor = energyMonitoringData.get(serialNumber);
            MonitorCapabilities monitor = MonitorFactory.getInstance().getCapabilities(serialNumber);
            if (monitor.isSupported() || (energyMonitor != null && energyMonitor.isActive())) {
                List<String> applications = new ArrayList<>();
                applications.addAll(monitoredApplications);
                String monData = monitor.getMonitorData(monitorStartTime, applications);
                if (monData != null && !monData.trim().isEmpty()) {
                    allDevicesMonitorData.append(device.getDeviceInfo().getName());
                    allDevicesMonitorData.append(",\n");
                    allDevicesMonitorData.append(monData);
                }

                if (null != energyMonitor) {
                    allDevicesMonitorData.append(energyMonitor.getData());
                }
            }
        }
        Map<String, Object> monitorData = new HashMap<>();
        if (reportMonitorData) {
            reportingLogic.logStep(ctx, "Collect monitors information");
            ctx.setStatus(true);
            monitorData = buildResponseWithSt(ctx, 5);
        }

        if (!allDevicesMonitorData.toString().trim().isEmpty()) {
            monitorData.put("text", allDevicesMonitorData.toString());
        }

        try {
            if (path != null && !path.isEmpty()) {
                FileUtils.writeStringToFile(new File(path), allDevicesMonitorData.toString(), Charset.defaultCharset());
            }
        } catch (Exception e) {
            log.warn("Failed to write to path: " + path, e);
        }

        return monitorData;
    }

    private boolean setWindowPosition(Rectangle rect) {
        if (rect == null) {
            loginfo("Windows position is NULL");
            return false;
        } else {
            if (getUiHandler() == WindowHelper.getDefaultHandler()) {
                rect = WindowHelper.adjustRect(rect);
            }

            setViewport(rect);
            return true;
        }
    }

    @Override
    public void setViewport(Rectangle rect) {
        if (!(appX == rect.x && appY == rect.y && appWidth == rect.width && appHeight == rect.height)) {
            appX = rect.x;
            appY = rect.y;
            appWidth = rect.width;
            appHeight = rect.height;
        }
    }

    final Rectangle getWindow() {
        if (appX == 0 && appY == 0 && appWidth == 0 && appHeight == 0) {
            throw new InternalError(getAppTitle() + " wasn't identified");
        }
        return new Rectangle(appX, appY, appWidth, appHeight);
    }

    public Map<String, ?> setWindowSize(int width, int height) {
        try {
            reportingLogic.logStep(getSt(), "Set " + getAppTitle() + " window size to width: " + width + ", height: " + height);
            Rectangle rectangle = getUiHandler().getWindowBounds(getAppTitle(), currentWindowId);
            rectangle.width = width;
            rectangle.height = height;
            Rectangle adjusted = WindowHelper.adjustRect(rectangle);
            getUiHandler().setWindowBounds(getAppTitle(), adjusted.x, adjusted.y, adjusted.x + adjusted.width,
                    adjusted.y + adjusted.height);
            setWindowPosition(adjusted);
            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to set window size");
        }
    }

    private boolean winActivate(CommandContext ctx) {
        focused = true;
        if (getAppTitle() == null || getAppTitle().equals("desktop")) {
            setWindowPosition(getUiHandler().getDefaultBounds());
        } else {
            Rectangle window;
            window = WindowHelper.resolveWindow((Device) getUiHandler(), ctx);
            setWindowPosition(window);
        }
        return true;
    }

    @Override
    @Internal
    public UiHandler getUiHandler() {
        try {
            String deviceName = getAppTitle();
            UiHandler uiHandler = DeviceFinder.getInstance().getHandler(deviceName);
            if (uiHandler == null) {
                log.warn("Could not get current uihandler with name " + deviceName);
                return null;
            }
            return uiHandler;
        } catch (Exception e) {
            log.warn("Could not get current uihandler", e);
            return null;
        }
    }

    @Override
    public HashMap<String, ?> getDefaultTimeout() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("logLine", "Get default timeout: " + opsTimeout);
        map.put("timeout", opsTimeout);
        map.put("status", true);
        return map;
    }


    @Override
    public HashMap<String, ?> setDefaultTimeout(final int timeout) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set default timeout: " + timeout);
        result.put("status", true);
        // -1 means "reset to the default of 10000 ms". Every other value, including 0 or other
        // negatives, is stored as given.
        if (timeout == -1) {
            opsTimeout = 10000;
        } else
            opsTimeout = timeout;
        result.put("timeout", opsTimeout.toString());

        return result;
    }

    @Override
    public synchronized HashMap<String, ?> setDragStartDelay(int delay) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set drag start delay: " + delay);
        result.put("status", true);
        executionConfiguration.setDragStartDelay(delay);
        return result;
    }

    @Override
    public synchronized int getDragStartDelay() {
        return executionConfiguration.getDragStartDelay();
    }

    @Override
    public HashMap<String, ?> setShowImageInReport(final boolean showImageInReport) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set show image in report to: " + showImageInReport);
        result.put("status", true);
        // One switch controls both the general and the passed-step image flags.
        reportingLogic.setImageInReport(showImageInReport);
        reportingLogic.setPassImageInReport(showImageInReport);
        return result;
    }

    @Override
    public HashMap<String, ?> setShowReport(boolean showReport) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set show report to: " + showReport);
        result.put("status", true);
        reportingLogic.setReportVisible(showReport);
        return result;
    }

    @Override
    public Map<String, ?> setShowPassImageInReport(final boolean showPassImageInReport) {
        // The response is built from this fresh local context rather than the shared one returned
        // by getSt().
        disableSt();
        final CommandContext st = new CommandContext();
        reportingLogic.logStep(st, "Set show pass image in report to: " + showPassImageInReport);

        setShowPassImageInReportInt(showPassImageInReport, st);
        return buildResponseWithSt(st, 0);
    }

    private void setShowPassImageInReportInt(final boolean showPassImageInReport,
                                             final CommandContext st) {
        st.setStatus(true);
        reportingLogic.setPassImageInReport(showPassImageInReport);
    }

    @Override
    public HashMap<String, ?> setShowImageAsLink(final boolean showImagesAsLink) {
        final HashMap<String, Object> result = new HashMap<>();

        result.put("logLine", "Set show image as link to: " + showImagesAsLink);
        result.put("status", true);
        reportingLogic.setShowImageAsLink(showImagesAsLink);

        return result;
    }

    @Override
    public HashMap<String, ?> setDefaultClickDownTime(final int clickDownTime) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set default click down time: " + clickDownTime);
        result.put("status", true);
        executionConfiguration.setDefaultClickDownTime(clickDownTime);

        return result;
    }


    @Override
    public HashMap<String, ?> setOcrIgnoreCase(final boolean ignoreCase) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set OCR ignore case to: " + ignoreCase);
        result.put("status", true);
        executionConfiguration.setOcrIgnoreCase(ignoreCase);

        return result;
    }

    @Override
    public Map<String, ?> reboot(int rebootTimeout) {
        try {
            checkStop();

            String desc = "Reboot " + getAppTitle();


            // Reboot waits shorter than 40000 ms are raised. For example, 30000 becomes 40000, and
            // the note is added to the step description.
            if (rebootTimeout < 40000) {
                String res = "Requested timeout " + rebootTimeout + " too short, "
                        + "timeout set to " + 40000;
                log.warn(res);
                rebootTimeout = 40000;
                desc += ".\n" + res;
            }

            reportingLogic.logStep(getSt(), desc);

            boolean suc = getUiHandler().waitForReboot(rebootTimeout);
            getSt().setStatus(suc);

            if (!suc) {
                getSt().setErrorMessage("Timed out waiting for device to return after reboot");
            }

            return buildResponse(5);

        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to reboot the device", 1);
        }
    }

    @Override
    public Map<String, ?> install(final String apkFileName, final boolean instrument) {
        return install(apkFileName, instrument, false);
    }

    @Override
    public Map<String, ?> install(final String appFileName, final boolean instrument, final boolean reinstall) {
        // The null keystore arguments skip the custom-signing branch, so the plain install
        // overloads log and sign the usual way.
        return installWithCustomKeystore(appFileName, instrument, reinstall, null, null, null, null);
    }

    @Override
    public Map<String, ?> installWithCustomKeystore(String appFileName, final boolean instrument, final boolean reinstall,
                                                    final String keystoreClientPath, final String keyAlias, final String keystorePassword,
                                                    final String keyPassword) {
        final CommandContext st = new CommandContext();
        KeystoreSigning keystoreSigning = null;
        try {
            // Custom signing applies only when a non-empty keystore path is given, and it requires
            // instrument to be true.
            if (keystoreClientPath != null && !keystoreClientPath.isEmpty()) {
                reportingLogic.logStep(getSt(), "Install " + appFileName + " signed with the keystore: " + keystoreClientPath);

                if (!instrument) {
                    log.error("Application re-sign is not supported yet without instrumenting the application");
                    throw new InternalException(null,
                            "Application re-sign is not supported ,yet, without instrumenting the application",
                            InternalException.USER_INPUT_ERROR);
                }

                // Any failure while resolving, validating or building the keystore becomes a
                // single USER_INPUT_ERROR "Invalid keystore". The underlying cause appears only in
                // the log.
                try {
                    final String localPath = getLocalPathFromClientPath(keystoreClientPath);

                    KeystoreUtils.validateKeystore(localPath, keyAlias, keystorePassword, keyPassword);

                    keystoreSigning = new KeystoreSigning(localPath, keyAlias, keystorePassword, keyPassword);
                } catch (Exception e) {
                    log.error("Invalid keystore was received", e);
                    throw new InternalException(null, "Invalid keystore", InternalException.USER_INPUT_ERROR);
                }
            } else {
                reportingLogic.logStep(getSt(), "Install " + appFileName);
            }

            // Without USB the call returns a failure response instead of throwing, before the
            // client path is resolved.
            boolean usb = DeviceManager.getInstance().getDevice(getAppTitle()).isUsbConnected();

            if (!usb) {
                String errMsg = "Can not install application without USB connection";
                return reportingLogic.reportFailure(getSt(),
                        new InternalException(null, errMsg, InternalException.USER_INPUT_ERROR),
                        errMsg, getUiHandler());
            }

            appFileName = getLocalPathFromClientPath(appFileName);

            checkStop();
            // Install flags and keystore flags are OR-combined, so a bit set in either source is
            // passed on.
            int flags = executionConfiguration.getInstallFlags() | InstallFlags.toFlags(executionConfiguration.getKeystoreFlags());
            final Map<String, ?> res = executeCommand(new InstallCommand(getSt(), 5, appFileName, instrument,
                    reinstall, flags, keystoreSigning));
            // Package and version come from the install result and feed later report entries. A
            // missing key stores null.
            reportingLogic.setPackage((String) res.get("Package"));
            reportingLogic.setVersion((String) res.get("Version"));
            return res;
        } catch (final Throwable e) {
            st.setStatus(false);
            log.error("Failed to install application: " + appFileName + "; " + e.getMessage());
            return buildExceptionResponse(e, "Failed to install application: " + appFileName + "; " + e.getMessage());
        }
    }

    @Override
    public Map<String, ?> applicationClearData(String bundleId) {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Clear application data for " + bundleId);

            getUiHandler().applicationClearData(bundleId);
            getSt().setStatus(true);

            return buildResponse(5);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to clear the application data");
        }
    }


    @Override
    public Map<String, ?> applicationClose(final String bundleId) {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Close application " + bundleId);

            final UiHandler device = getUiHandler();
            getSt().setFound(device.applicationClose(bundleId));
            getSt().setStatus(true);

            return buildResponse(5 | ReportingLogic.FLAG_FOUND);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to close the application");
        }
    }

    @Override
    public Map<String, ?> killAllRunningApps() {
        try {
            checkStop();

            this.reportingLogic.logStep(this.getSt(), "killAllRunningApps ");

            this.getUiHandler().killAllApps();

            this.getSt().setStatus(true);
            return this.buildResponse(5);
        } catch (final Throwable e) {
            return this.buildExceptionResponse(e, "Failed to kill all runnings applications");
        }
    }

    @Override
    public Map<String, ?> extractLanguageFiles(String bundleId, String path, boolean allowOverwrite) {
        String msg = "Extract language files from " + bundleId + " to " + path + " (allowOverwrite=" + allowOverwrite + ")";
        reportingLogic.logStep(getSt(), msg);

        try {
            checkStop();

            // A null map leaves the text unchanged and adds no LanguageFiles entry, while an empty
            // map reports that no files exist.
            Map<String, String> languageFiles = controllerUI.extractLanguageFiles(path, bundleId, allowOverwrite);

            if (languageFiles != null) {

                if (languageFiles.isEmpty()) {
                    getSt().setText("There are no language files for this application");
                } else {
                    StringBuilder msgRes = new StringBuilder();
                    msgRes.append("Language files:");

                    // Only the map values are listed, in the map's key order. The keys appear only
                    // in the LanguageFiles entry.
                    for (String lang : languageFiles.keySet()) {
                        msgRes.append("\n");
                        msgRes.append(languageFiles.get(lang));
                    }

                    getSt().setText(msgRes.toString() + "\n");
                }
            }

            getSt().setStatus(true);
            getSt().setErrorMessage(null);

            Map<String, Object> result = buildResponse(5);

            if (languageFiles != null) {
                result.put("LanguageFiles", languageFiles);
            }

            return result;
        } catch (final Throwable e) {
            getSt().setText(null);
            getSt().setStatus(false);
            return buildExceptionResponse(null, "Failed to extract language files. " + e.getMessage());
        }
    }

    @Override
    public Map<String, ?> uninstall(final String bundleId) {
        reportingLogic.logStep(getSt(), "Uninstall " + bundleId);

        boolean usb = DeviceManager.getInstance().getDevice(getAppTitle()).isUsbConnected();

        if (!usb) {
            String errMsg = "Can not uninstall application without USB connection";
            return reportingLogic.reportFailure(getSt(),
                    new InternalException(null, errMsg, InternalException.USER_INPUT_ERROR),
                    errMsg, getUiHandler());
        }

        try {
            checkStop();
            final UiHandler device = getUiHandler();
            getSt().setFound(device.uninstall(bundleId, false));
            getSt().setStatus(true);
            return buildResponse(5 | ReportingLogic.FLAG_FOUND);

        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to uninstall the application");
        }
    }

    @Override
    public Map<String, ?> listSelect(String listStartXpath, String listOffsetXpath, int sleep, String text,
                                     String color, int offset, String listEndXpath) {
        reportingLogic.logStep(getSt(), "Navigate list to find '" + text + '\'');

        // Null arguments become empty strings, so the isEmpty checks below mean "not given".
        if (listStartXpath == null) {
            listStartXpath = "";
        }

        if (color == null) {
            color = "";
        }

        if (listEndXpath == null) {
            listEndXpath = "";
        }

        try {
            boolean suc = winActiveWait(getSt());

            getSt().setScreen(getScreen(true));
            // A requested text color also sets the sensitivity to 15 for the OCR search.
            if (!color.isEmpty()) {
                setTextColor(color);
                setSensitivity(15);
            }

            if (suc) {
                UiHandler device = getUiHandler();

                // The list is moved to its start offset times, so the same count drives both the
                // positioning and the search attempts.
                if (!listStartXpath.isEmpty()) {
                    for (int i = 0; i < offset; i++) {
                        device.navigateList(listStartXpath, getAppTitle(), currentWindowId, false, executionConfiguration.getSwipeDelay(), executionConfiguration.getSwipeDelay());
                    }
                }

                getSt().setStatus(true);

                boolean eleOk;
                // At most offset OCR attempts are made. With offset 0 or less nothing is searched,
                // found stays false, and status is still true.
                for (int i = 0; i < offset; i++) {
                    checkStop();
                    getSt().setFoundElement(waitForElementInt("TEXT", text, 0, sleep, getWindow(), ElementType.OCR, 0, getTextColor(), null, CodeLoc.CL0062));
                    eleOk = getSt().getFoundElement() != null;

                    if (eleOk) {
                        getSt().setFound(true);
                        break;
                    }

                    // If element not found, navigate list by the direction
                    device.navigateList(listOffsetXpath, getAppTitle(), currentWindowId, false, executionConfiguration.getSwipeDelay(), executionConfiguration.getSwipeDelay());
                    // The wait after each move is half the sleep value. For example, sleep 1000
                    // waits 500 ms before the next OCR attempt.
                    ThreadUtils.sleep(sleep / 2);
                }

                // The end navigation runs only after the text was found.
                if (getSt().isFound() && !listEndXpath.isEmpty()) {
                    device.navigateList(listEndXpath, getAppTitle(), currentWindowId, false, executionConfiguration.getSwipeDelay(), executionConfiguration.getSwipeDelay());
                }
            }
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to select '" + text + '\'', 5);
        }

        return buildResponse(5);
    }

    @Override
    public Map<String, ?> getProperty(final String propertyName) {
        try {
            checkStop();
            reportingLogic.logStep(getSt(), "Get property: " + propertyName);

            // "app.path", compared case-insensitively, is answered locally with the application
            // base directory and never reaches the device.
            if ("app.path".equalsIgnoreCase(propertyName)) {
                getSt().setText(AppEnvironment.getApplicationBaseDir().getAbsolutePath());
            } else {
                final UiHandler device = getUiHandler();
                getSt().setText(device.getProperty(propertyName));

                // A missing property still succeeds, with empty text.
                if (getSt().getText() == null) { // no such property
                    getSt().setText("");
                }
            }

            getSt().setStatus(true);

            return buildResponse(5);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to get property");
        }
    }

    @Override
    public Map<String, ?> getDeviceProperty(String propertyName) {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Get device property: " + propertyName);

            if ("app.path".equalsIgnoreCase(propertyName)) {
                getSt().setText(AppEnvironment.getApplicationBaseDir().getAbsolutePath());
            } else {
                UiHandler device = getUiHandler();
                getSt().setText(device.getProperty(propertyName));

                if (getSt().getText() == null) { // no such property
                    getSt().setText("");
                }
            }

            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get device property");
        }
    }

    @Override
    public Map<String, ?> getLastSMS(int timeOut) {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Get Last SMS");
            final long started = System.currentTimeMillis();
            getSt().setText(getUiHandler().getLastSms(timeOut));

            getSt().setStatus(true);

            if (getSt().getText() == null && (System.currentTimeMillis()) - started >= timeOut) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Time-out while waiting for an SMS - please check if there are SMS on the device.");

                return buildResponse(5);
            }

            return buildResponse(5);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to get last SMS.");
        }
    }

    @Override
    public Map<String, ?> getAllSms(int timeOut) {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Get All SMS");
            String[] smsArray = getUiHandler().getAllSmsArray(timeOut);
            StringBuilder smsResult = new StringBuilder();
            // Numbering starts at 1. Each entry is written as "Sms number : n" followed by the
            // message on its own line.
            int smsCounter = 1;

            for (String sms : smsArray) {
                smsResult.append("Sms number : ").append(smsCounter).append("\n");
                smsResult.append(sms).append("\n");
                smsCounter++;
            }

            getSt().setSmsArray(smsArray);
            getSt().setText("\n" + smsResult.toString());
            getSt().setStatus(true);

            if (getSt().getText() == null) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Timed-out while waiting for an SMS.");

                return buildResponse(5);
            }

            // Escape characters from the surrogate range upwards
            for (int i = 0; i < getSt().getSmsArray().length; i++) {
                // Only the stored array is escaped. The joined text was built earlier and keeps
                // the raw characters.
                getSt().getSmsArray()[i] = UnicodeEscaper.above(55296).translate(getSt().getSmsArray()[i]);
            }

            return buildResponse(5);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to get all SMS.");
        }
    }

    @Override
    public Map<String, ?> clearAllSms() {
        try {
            checkStop();

            reportingLogic.logStep(getSt(), "Clear all SMS");
            getUiHandler().clearAllSms();

            getSt().setStatus(true);

            return buildResponse(5);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to clear SMS.");
        }
    }

    @Override
    public Map<String, ?> sync(int silence, int diffThreshold, int maxTime) {
        try {
            reportingLogic.logStep(getSt(), "Synchronize screen");

            DeviceImageSource prevImageSource = getScreen(false);
            BufferedImage prevImage = prevImageSource.getImage();

            getSt().setScreen(prevImageSource);

            long start = System.currentTimeMillis();
            // The deadline is checked only before each sleep, so the total wait can exceed maxTime
            // by up to one silence interval plus capture time.
            long limit = maxTime;

            while (true) {
                checkStop();

                // Running out of time is not an error: status stays true and found is false, so
                // callers must check found.
                if (System.currentTimeMillis() - start > limit) {
                    getSt().setFound(false);
                    getSt().setStatus(true);
                    break; // time out
                }

                ThreadUtils.sleep(silence);

                prevImageSource = getScreen(false);
                BufferedImage currentImage = prevImageSource.getImage();

                // Each frame is compared only with the frame before it, and a changed frame
                // becomes the new baseline. The screen counts as settled once two captures taken
                // one silence interval apart are similar within diffThreshold.
                if (!ImageUtils.isSimilar(currentImage, prevImage, diffThreshold)) {
                    prevImage = currentImage;
                    continue;
                }

                getSt().setFound(true);
                getSt().setStatus(true);

                break;
            }

            return buildResponse(1 | ReportingLogic.FLAG_FOUND | 4);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to synch UI", 5);
        }
    }

    @Override
    public Map<String, ?> syncElements(final int silentTime, final int maxTime) {
        // This is the poll interval in milliseconds between dumps.
        final int waitTime = 500;

        try {
            reportingLogic.logStep(getSt(), "Synchronize UI elements");

            DeviceImageSource imageSource = getScreen(true);
            getSt().setScreen(imageSource);

            // maxTime must be strictly greater than silentTime. Otherwise only an error message is
            // built, no polling happens and status is not set here.
            if (maxTime > silentTime) {
                final boolean found = syncElementsInner(silentTime, maxTime, waitTime);
                getSt().setFound(found);
                getSt().setStatus(true);

            } else {
                buildErrorMessage("Timeout too short for the requested silent time");
            }

            return buildResponse(1 | ReportingLogic.FLAG_FOUND | 4);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to synch UI", 5);
        }
    }


    private boolean syncElementsInner(final int silentTime, final int maxTime, final int waitTime) {
        long start = System.currentTimeMillis();
        boolean found = false;
        // This is an absolute deadline in epoch milliseconds. For example, start 1000 and maxTime
        // 5000 stop the loop after 6000.
        long timeOut = start + maxTime;

        final UiHandler device = getUiHandler();

        // The first dump uses the all-attributes options, while the polling dumps below use the
        // default options.
        DumpNode prevDump = device.dump(msDumpOptionsWhenXpathUnknown.get());
        long prevChange = start;
        while (true) {
            // This check also covers each later dump, because prevDump takes currentDump's value
            // at the end of the loop. A null current dump counts as a change on one pass, then
            // fails here on the next.
            if (prevDump == null) {
                throw new InternalException(null,
                        "Dump could not be executed", InternalException.DEVICE_INTERACTION);
            }
            checkStop();

            // Exit in case of timeout.
            if (System.currentTimeMillis() > timeOut) {
                break;
            }

            ThreadUtils.sleep(waitTime);

            DumpNode currentDump = device.dump(DumpOptionsFactory.defaults(), new String[0]);

            // Any difference between consecutive dumps restarts the silence window.
            if (!prevDump.equals(currentDump)) {
                prevChange = System.currentTimeMillis();
            }

            // The dump has not changed for at least silentTime, so the UI is considered stable.
            if (System.currentTimeMillis() - prevChange >= silentTime) {
                found = true;
                break;
            }

            prevDump = currentDump;
        }
        return found;
    }

    @Override
    public Map<String, ?> launch(final String urlOrPackage, final boolean instrument, final boolean clearCache) {
        return nativeLaunch(urlOrPackage, instrument, clearCache);
    }

    @Override
    public Map<String, ?> launch(final String appName, Map<String, ?> settings) {
        try {
            checkStop();
            reportingLogic.logStep(getSt(), "Launch " + appName);
            return executeCommand(new LaunchCommand(
                    getSt(),
                    appName,
                    (Map) settings,
                    5,
                    launchedApp -> monitoredApplications.add(launchedApp)
            ));
        } catch (InternalException e) {
            return buildExceptionResponse(e, e.getMessage());
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Launch Application Command Failed.");
        }
    }

    @Override
    public Map<String, ?> getVisualDump(String dumpType) {


        try {
            checkStop();
            reportingLogic.logStep(getSt(), "Get visual dump: " + dumpType);

            DumpType type;

            // Names match case-insensitively: "web" maps to WEB, "native" to APP and
            // "non-instrumented" to OUT_APP. Anything else is a user input error.
            if (dumpType.equalsIgnoreCase("web")) {
                type = DumpType.WEB;
            } else if (dumpType.equalsIgnoreCase("native")) {
                type = DumpType.APP;
            } else if (dumpType.equalsIgnoreCase("non-instrumented")) {
                type = DumpType.OUT_APP;
            } else {
                throw new InternalException(null,
                        "Dump type is not supported: " + dumpType, InternalException.USER_INPUT_ERROR);
            }

            DumpNode dumpNode = DumpTypeFactory.create(type, (Device) getUiHandler());
            dumpNode.prepare();
            Document dump = dumpNode.toDocument(false);
            getSt().setText(com.torlelin.imagestudio.model.FileUtils.toString(dump));
            getSt().setStatus(true);

            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get visual dump.");
        }
    }

    @Override
    public Map<String, ?> startActivity(String appPackage, String appActivity, String action, String dataURI,
                                        String category, String mimeType, String extras, String flags,
                                        boolean waitForLaunch, long timeout) {
        try {
            checkStop();
            reportingLogic.logStep(getSt(), "start activity " + appPackage + '/' + appActivity);

            getUiHandler().startActivity(appPackage, appActivity, action, dataURI, category,
                    mimeType, extras, flags, waitForLaunch, timeout);
            getSt().setStatus(true);
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Failed to start activity ");
        }

        return buildResponse(5);
    }

    private Map<String, ?> nativeLaunch(final String actionStr, final boolean instrument, final boolean clearCache) {
        String appName = actionStr;
        try {
            checkStop();
            reportingLogic.logStep(getSt(), "Launch native activity / URL " + appName);

            // Trimming happens after the first log step, so that step shows the argument as
            // received.
            appName = appName.trim();

            // Hybrid apps return here, before the blacklist check and before being added to the
            // monitored set.
            if (getUiHandler() instanceof Device && AppLaunchUtils.isHybridApp(appName, (Device) getUiHandler())) {
                return hybridGet(appName, clearCache, instrument);
            }

            if (AppLaunchUtils.isBlacklisted(appName)) {
                throw new InternalException(null,
                        Messages.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
            }

            // The monitored name is the part before the first '/', with any "cloud:" prefix
            // removed. For example, "cloud:pkg/.Main" becomes "pkg".
            String monitoredApp = appName.split("/")[0];

            if (monitoredApp.startsWith("cloud:")) {
                monitoredApp = monitoredApp.substring("cloud:".length());
            }

            // The name is recorded before the launch runs, so it stays recorded even when the
            // launch below fails.
            monitoredApplications.add(monitoredApp);

            reportingLogic.logStep(getSt(), "Launch native activity " + appName);

            boolean useElement = false;
            boolean searchInDevice = false;
            String searchForApp = null;

            final UiHandler device = getUiHandler();
            if (device instanceof SearchableDevice) {
                // A "type:value" argument, other than one starting with "cloud:", is treated as an
                // element reference. Only the first two parts of the split are used, so "a:b:c"
                // searches for "b".
                if (appName.contains(":") && !appName.startsWith("cloud:")) {
                    String elementType = appName.split(":")[0];
                    searchForApp = appName.split(":")[1];

                    // The "search" prefix launches through the device's own search instead of an
                    // element.
                    if (elementType.equalsIgnoreCase("search")) {
                        searchInDevice = true;
                    }

                    // If the element check throws, the warning is logged and useElement stays false, so
                    // the launch falls back to device.launch with the full, unsplit name.
                    try {
                        checkZoneAndElement(elementType, searchForApp);
                        useElement = true;
                    } catch (Exception e) {
                        logwarn("exeption during launching checkZoneAndElement", e);
                    }
                }
            }

            if (searchInDevice) {
                ((SearchableDevice) device).launchSearch(searchForApp, true);
            } else {
                if (useElement) {
                    launchUsingElement(appName, clearCache);
                } else {
                    // clearCache is passed on as the "relaunch" option.
                    device.launch(appName, CommandBuilder.create()
                            .put("instrumented", instrument)
                            .put("relaunch", clearCache));
                }
            }

            // On WP8 the active window is awaited before the screenshot is taken.
            if (device.getDeviceType() == DevicePlatform.WP8) {
                winActiveWait(getSt());
            }

            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);

            return buildResponse(5);
        } catch (final Throwable e) {
            log.warn("Failed to launch activity / URL " + appName, e);
            reportingLogic.logStep(getSt(), "Failed to launch activity / URL " + appName);
            // The failure is written both to the logger and as a report step, and status is
            // cleared before the response is built.
            getSt().setStatus(false);
            return buildExceptionResponse(e, "Failed to launch activity / URL");
        }
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ConstantConditions"})
    final boolean verifyDeviceConnected(String appTitleDevice) {
        // A null title or any exception during the check is reported as not connected instead of
        // being thrown.
        if (appTitleDevice == null) {
            log.warn("on verifyDeviceConnected: appTitle is null");
            return false;
        }
        try {
            return verifyAppTitle(getAppTitle());
        } catch (Exception ex) {
            log.warn("on verifyDeviceConnected: return verifyAppTitle(getAppTitle()) throw exception");
            return false;
        }
    }


    private void launchUsingElement(String element, boolean shouldUseLaunchCmd) {
        boolean launchResult = false;
        UiHandler uiHandler = this.getUiHandler();
        // A failed launch command is only printed, and the element search below runs anyway.
        if (shouldUseLaunchCmd) {
            try {
                ((DeviceHandle) uiHandler).launchByElement(element);
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        // Screens taller than 1500 pixels get 3000 ms waits after HOME or a swipe instead of 1000
        // ms.
        boolean isLargerScreen = uiHandler.getScreenSize().height > 1500;
        // element must be "type:value". Without a colon, indexing [1] throws. With "id:a:b" only
        // "a" becomes the value.
        String elementType = element.split(":")[0];
        String elementValue = element.split(":")[1];
        com.torlelin.image.ElementType type = this.checkZoneAndElement(elementType, elementValue);
        int checkHomePageCounter = 0;
        // First phase: up to 4 attempts, each waiting up to 2000 ms for the element and pressing
        // HOME between attempts.
        while (checkHomePageCounter < 4) {
            this.checkStop();
            getSt().setFoundElement(this.waitForElementInt(elementType, elementValue, 0, 2000, this.getWindow(), type, 0, this.getTextColor(), null, CodeLoc.CL0063));
            if (getSt().getFoundElement() != null) {
                this.internalClick(false, false, 0, 0, false, 1, this.executionConfiguration.getDefaultClickDownTime());
                ThreadUtils.sleep(2000);
                getSt().setPassed(true);
                launchResult = true;
                getSt().setStatus(true);
                getSt().setPassed(true);
                break;
            }
            // All whitespace is removed so the "123" check below still matches when OCR splits the
            // characters across spaces or lines.
            String ocrText = OcrHelper.getInstance().recognize(this.getScreenInFullQuality().getImage(), this.getWindow(), this.getOcrZoom(), this.isOcrProcessAll(), true, this.getOcrTrainingPath(), "0xFFFFFF", 15, null, this.executionConfiguration.getLanguage()).replaceAll("\\s+", "");
            // On a match, one more HOME press is sent and the first phase ends without a click.
            // launchResult stays false, so the swipe phase still runs.
            if (ocrText.contains("123")) {
                uiHandler.sendKeyEvent("{HOME}", this.getAppTitle(), this.currentWindowId, true, this.executionConfiguration.getHomeOffsetX(), this.executionConfiguration.getHomeOffsetY());
                ThreadUtils.sleep(isLargerScreen ? 3000L : 1000L);
                break;
            }
            uiHandler.sendKeyEvent("{HOME}", this.getAppTitle(), this.currentWindowId, true, this.executionConfiguration.getHomeOffsetX(), this.executionConfiguration.getHomeOffsetY());
            ThreadUtils.sleep(isLargerScreen ? 3000L : 1000L);
            ++checkHomePageCounter;
        }
        // Second phase runs only when the first phase did not click. It swipes right between up to
        // 4 attempts. If neither phase finds the element, the method ends without marking the step
        // passed.
        if (!launchResult) {
            checkHomePageCounter = 0;
            while (checkHomePageCounter < 4) {
                this.checkStop();
                getSt().setFoundElement(this.waitForElementInt(elementType, elementValue, 0, 2000, this.getWindow(), type, 0, this.getTextColor(), null, CodeLoc.CL0064));
                if (getSt().getFoundElement() != null) {
                    this.internalClick(false, false, 0, 0, false, 1, this.executionConfiguration.getDefaultClickDownTime());
                    ThreadUtils.sleep(2000);
                    getSt().setStatus(true);
                    getSt().setPassed(true);
                    break;
                }
                this.swipeOperation(this.getWindow(), "Right", 0, 1000L);
                ThreadUtils.sleep(isLargerScreen ? 3000L : 1000L);
                ++checkHomePageCounter;
            }
        }
    }

    final DeviceImageSource getScreenInFullQuality() {
        return this.getUiHandler().getScreenInFullQuality();
    }

    final DeviceImageSource getScreen(boolean useHashImage) {
        return this.getScreenFrom(this.getUiHandler(), useHashImage);
    }

    @Override
    public void setInRecovery(boolean inRecovery) {
        this.inRecovery = inRecovery;
    }

    @Override
    @ExecutionHook
    public DeviceImageSource getScreenFrom(UiHandler uiHandler, boolean useHashImage) {
        Checks.requireNonNull(uiHandler, "Cannot get screen of null device", log);
        // Returns null when a hashed capture is requested but screen capture is not allowed.
        // Callers passing true must accept a null screen.
        if (useHashImage && !StudioModel.getInstance().isCaptureDeviceScreenAllowed(StudioFeature.CAPTURE_DEVICE_SCREEN)) {
            return null;
        }
        // SLOW adds a 1000 ms pause before every capture.
        if (this.executionConfiguration.getSpeed() == ExecutionSpeed.SLOW) {
            ThreadUtils.sleep(1000);
        }
        DeviceImageSource image = uiHandler.getScreen(this.executionConfiguration.getSpeed() != ExecutionSpeed.FAST);
        if (image != null && image.getImage() != null) {
            // The viewport follows the size of every successful capture.
            this.setViewport(new Rectangle(image.getImage().getWidth(), image.getImage().getHeight()));
        }
        return image;
    }

    @Override
    public Map<String, ?> setSpeed(String speedString) {
        try {
            HashMap<String, Object> response = new HashMap<>();
            response.put("timeout", this.opsTimeout);
            response.put("logLine", "Set speed: " + speedString);
            response.put("status", true);
            // The response is built before parsing. Parsing is case-insensitive, so "slow" selects
            // SLOW. Null or an unknown name falls into the exception response instead.
            this.executionConfiguration.setSpeed(ExecutionSpeed.valueOf(speedString.toUpperCase()));
            return response;
        }
        catch (Throwable ex) {
            return this.buildExceptionResponse(ex, "Failed to send speed, value should be: FAST,NORMAL or SLOW");
        }
    }

    @Override
    public Map<String, ?> setRedToBlue(boolean redToBlue) {
        try {
            HashMap<String, Object> response = new HashMap<>();
            response.put("logLine", "Set red to blue: " + redToBlue);
            response.put("status", true);
            this.getUiHandler().setRedToBlue(redToBlue);
            return response;
        }
        catch (Throwable ex) {
            return this.buildExceptionResponse(ex, "Failed to set redToBlue");
        }
    }

    @Override
    public Map<String, ?> hybridWaitForPageLoad(int timeout) {
        this.reportingLogic.logStep(getSt(), "Wait for web page to load, timeout: " + timeout);
        UiHandler uiHandler = this.getUiHandler();
        try {
            // The int timeout is widened to long. Exceptions mark the step failed instead of
            // propagating.
            if (uiHandler.waitForPageLoad(null, timeout)) {
                getSt().setText("Page has loaded");
                getSt().setStatus(true);
            } else {
                getSt().setErrorMessage("Page has not completely loaded");
                getSt().setStatus(false);
            }
        } catch (Throwable t) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to wait for hybrid page to load");
        }
        return this.buildResponse(5);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	public Map<String, ?> resetDeviceBridge() {
        return this.resetDeviceBridge(null);
    }

    @Override
    public Map<String, ?> resetDeviceBridge(String macroVersion) {
        HashMap<String, Object> response = new HashMap<>();
        this.checkStop();
        log.warn("Reset device bridge: No action preformed. this command is deprecated");
        response.put("logLine", "Reset device bridge: This command is DEPRECATED and will be removed in upcoming versions");
        response.put("status", true);
        return response;
    }


    @Override
    public Map<String, ?> simulateCapture(String pictureName) {
        checkStop();
        this.reportingLogic.logStep(getSt(), "Simulate capture " + pictureName);
        File f = null;
        try {
            String fName = this.getLocalPathFromClientPath(pictureName);
            // Only a URL is downloaded and tracked in f. A local path leaves f null, so the
            // finally block never deletes a caller's own file.
            if (com.torlelin.utils.FileUtils.isUrl(fName)) {
                fName = com.torlelin.utils.FileUtils.resolveUrl(fName, ContextSource.getDownloadFolder());
                f = new File(fName);
            }
            this.getUiHandler().simulateCapture(fName);
        } catch (Exception e) {
            return buildExceptionResponse(e, "Failed to simulate capture");
        } finally {
            FileUtils.deleteQuietly(f);
        }
        getSt().setStatus(true);
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> setLanguage(String language) {
        HashMap<String, Object> response = new HashMap<>();
        response.put("logLine", "Set language to: " + language);
        response.put("status", true);
        boolean validLanguage = true;
        // The license check runs before "" is mapped to null, so an empty string is also checked
        // against the license. A rejected language leaves the previous setting in place.
        if (language != null &&
                !com.torlelin.licenseutil.LicenseManager.getInstance().isLicensed(language, "clientID:General:UI")) {
            response.put("errorMessage", "Your license doesn't support " + language + " language");
            response.put("status", false);
            validLanguage = false;
        }
        // An empty string is stored as null, the same as passing null.
        if ("".equals(language)) {
            language = null;
        }
        if (validLanguage) {
            this.executionConfiguration.setLanguage(language);
        }
        return response;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	@Deprecated
    public synchronized Map<String, ?> pingServer() {
        HashMap<String, Object> response = new HashMap<>();
        response.put("status", true);
        response.put("pong", true);
        return response;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	@Deprecated
    public synchronized Map<String, ?> getAvailableAgentPort() {
        return this.getAvilableAgentPort(null);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
	@Deprecated
    public synchronized Map<String, ?> getAvailableAgentPort(String osName) {
        return this.getAvilableAgentPort(osName);
    }

    @Override
    @Deprecated
    public synchronized Map<String, ?> getAvilableAgentPort(String osName) {
        CommandContext commandContext = new CommandContext();
        HashMap<String, Object> response = new HashMap<>();
        response.put("status", true);
        try {
            int agentPort = AgentPortRegistry.getInstance().getAgentPort();
            // -1 means no port is free. It is still returned as "port", with status true.
            if (agentPort != -1) {
                response.put("logLine", "Available agent port: " + agentPort);
            } else {
                response.put("logLine", "No available agent Port");
            }

            response.put("port", agentPort);
            return response;
        } catch (Throwable th) {
            commandContext.setStatus(false);
            // osName is used only in this error message.
            return buildExceptionResponse(th, "Unknown device type: " + osName);
        }
    }

    /**
     * Add device to "List of connected devices" and lock it
     */
    @Override
    public synchronized Map<String, ?> addDevice(String serialNumber, String deviceName) {
        this.reportingLogic.logStep(getSt(), "Add / reserve device");
        getSt().setStatus(true);

        HashMap<String, Object> response = new HashMap<>();
        try {
            checkStop();
            // A device already in the registry is only renamed. A new one is tried as a simulator
            // first and otherwise locked.
            if (!this.controllerDeviceRegistry.isRegistered(serialNumber)) {
                // Try to activate simulator instances
                Map<String, ?> responseForSimulator = this.addDeviceIfIosSimulator(serialNumber, deviceName);
                if (null != responseForSimulator) {
                	log.debug("add device - got result for simulator");
                    return responseForSimulator;
                }
                log.debug("add device - not simulator");
                // The serial number is lowercased inside the lock query.
                LockRequest lockRequest = DeviceLockManager.getInstance().requestLock("@serialnumber='" + serialNumber.toLowerCase() + "'", deviceName, this.clientID);
                if (lockRequest.isSuccess()) {
                    response.putAll(lockRequest.toMap());
                } else {
                    // Thrown so the catch below turns a failed lock into an exception response
                    // with status false.
                    throw new InternalException(null, lockRequest.getErrorMessage(), InternalException.INTERNAL_ERROR);
                }
                loginfo("Device " + serialNumber + " added. Device name: " + DeviceManager.getInstance().getDevice(serialNumber).getDeviceInfo().toString());
            } else {
                com.torlelin.device.Device device = DeviceManager.getInstance().getDevice(serialNumber);
                enforceLicense(device);
                String name = DeviceManager.getInstance().generateName(device.getDeviceInfo(), deviceName);
                device.getDeviceInfo().setName(name);
                this.deviceName = device.getFullName();
                response.put("name", device.getDeviceInfo().toString());
                response.put("sn", serialNumber);
                loginfo("Device " + serialNumber + " already added. Device name: " + device.getDeviceInfo().toString());
            }
            getSt().setPassed(true);
            Map<String, Object> genericResponse = this.buildResponse(5);
            // Lock and device entries are merged last, so they override generic response keys with
            // the same name.
            genericResponse.putAll(response);
            return genericResponse;
        } catch (Throwable e) {
            getSt().setStatus(false);
            return this.buildExceptionResponse(e, "Add device failed");
        }
    }

    /**
     * Null means "not handled here, continue with normal locking". Any non-null map is the final
     * answer, whether it reports success or failure.
     */
    private Map<String, ?> addDeviceIfIosSimulator(String serialNumber, String deviceName) {
        if (Platform.isNotMacOs()) {
            log.trace("add device if simulator - not OSX - simulator isn't supported");
            return null;
        }
        try {
            if (SimulatorManager.INSTANCE.addIfSimulator(serialNumber, deviceName)) {
                return this.buildResponse(5);
            }
        } catch (Exception ex) {
            return this.buildExceptionResponse(ex, "Failed to add simulator");
        }
        return null;
    }

    @Override
    public Map<String, ?> getCounter(String counterName) {
        this.reportingLogic.logStep(getSt(), "Get counter: " + counterName);
        getSt().setStatus(true);
        UiHandler uiHandler = this.getUiHandler();
        try {
            // A handler that is not a Device throws here and is reported as a failed counter read.
            Device device = (Device) this.getUiHandler();
            if (!DeviceManager.isDeviceReady(device)) {
                DeviceManager.activate(device, true);
            }
            String counterValue = uiHandler.getCounter(counterName, uiHandler.getCounterType(counterName));
            Map<String, Object> mapResponse = this.buildResponse(5);
            mapResponse.put("text", counterValue);
            return mapResponse;
        } catch (Throwable t) {
            getSt().setStatus(false);
            return this.buildExceptionResponse(t, "Get counter '" + counterName + "' failed");
        }
    }

    @Override
    public Map<String, ?> startMonitor(String monitorName) {
        HashMap<String, Object> response = new HashMap<>();
        String resolvedMonitorName = monitorName == null ? "" : monitorName;
        response.put("logLine", "Start monitor: " + resolvedMonitorName);
        response.put("status", true);

        // A ":battery" suffix starts energy monitoring first. For "com.app:battery" the energy
        // monitor gets "com.app". On iOS the method returns right away. Elsewhere the suffix is
        // stripped and general monitoring continues with "com.app".
        if (null != monitorName && monitorName.endsWith(":battery")) {
            try {
                startEnergyMonitoring(monitorName);
                if(this.getUiHandler().getDeviceType() == DevicePlatform.IOS_APP || this.getUiHandler().getDeviceType() == DevicePlatform.IOS)
                    return response;
                monitorName = monitorName.replace(":battery", "");

            } catch (Exception e) {
                return buildExceptionResponse(e, "Failed to start Energy monitoring");

            }
        }

        try {
            // resetMonitoringData runs before the add below and leaves monitoredApplications as
            // it is.
            this.resetMonitoringData();
            if (monitorName != null && !monitorName.isEmpty()) {
                this.monitoredApplications.add(monitorName);
            }
            DeviceManager.activate((Device) this.getUiHandler(), true);

        } catch (RuntimeException e) {
            // Unlike later failures, errors here are rethrown as user input errors rather than
            // turned into a response map.
            throw new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
        }

        try {
            String currentSerialNumber = deviceInfo.getSerialNumber();
            DeviceManager.getInstance().getDevice(currentSerialNumber).startMonitoring(monitorName);
            return response;
        } catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to start monitoring for app: " + monitorName);
        }
    }

    private void startEnergyMonitoring(String monitorName) {
        String appName = monitorName.split(":")[0];

        // Android below 5.0 is rejected: 4.4 throws, while 5.0 is accepted.
        if(deviceInfo.getDeviceType() == DevicePlatform.ANDROID && (deviceInfo.getOsVersion()<5.0))
        {
            log.warn("Android battery monitor is only available for OS version greater than 5.0");
            throw new InternalException(null, "Android battery monitor is only available for OS version greater than 5.0", InternalException.DEVICE_INTERACTION);
        }
        String currentSerialNumber = deviceInfo.getSerialNumber();

        EnergyMonitor currEnergyMonitor;
        // One EnergyMonitor per serial number is created once and reused by later battery monitor
        // calls.
        if (this.energyMonitoringData.containsKey(currentSerialNumber)) {
            currEnergyMonitor = this.energyMonitoringData.get(currentSerialNumber);
        } else {
            com.torlelin.device.Device device = DeviceManager.getInstance().getDevice(currentSerialNumber);
            currEnergyMonitor = new EnergyMonitor(device);
            this.energyMonitoringData.put(currentSerialNumber, currEnergyMonitor);
        }
        currEnergyMonitor.startBatteryMonitor(appName);
    }

    private boolean validateProperty(final String propertyName, final String propertyValue) {
        boolean validated = true;
        // Only "date" and "time", in any case, are checked. Every other property name counts as
        // valid.
        if ("date".equalsIgnoreCase(propertyName)) {
            validated = validateDateProperty(propertyValue);

        } else if ("time".equalsIgnoreCase(propertyName)) {
            validated = validateTimeProperty(propertyValue);

        }
        return validated;
    }

    private boolean validateTimeProperty(final String time) {
        final String timeFormat = "HH.mm";
        final String errorMessage = "Time is invalid. Please use valid time in format " + timeFormat.toUpperCase();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            sdf.setLenient(false);
            // Non-lenient, so "25.00" fails. parse(String) reads only a prefix, so trailing text
            // after a valid time passes. A null time throws NullPointerException, which is not
            // caught here.
            sdf.parse(time);
            return true;
        } catch (ParseException ex) {
            getSt().setErrorMessage(errorMessage);
            Controller.log.warn(errorMessage);
            return false;
        }
    }

    private boolean validateDateProperty(String date) {
        final String dateFormat = "dd.MM.yyyy";
        final String errorMessage = "Date is invalid. Please use valid date in format " + dateFormat.toUpperCase();
        // Slashes are accepted as separators: "dd/MM/yyyy" input is checked as "dd.MM.yyyy". A
        // null date throws here.
        date = date.replace('/', '.');
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Non-lenient, so day 31 in a 30-day month is rejected instead of rolling over.
            sdf.setLenient(false);
            sdf.parse(date);
            return true;
        } catch (ParseException ex) {
            getSt().setErrorMessage(errorMessage);
            Controller.log.warn(errorMessage);
            return false;
        }
    }

    @Override
    public Map<String, ?> setLanguagePropertiesFile(String filePath) {
        CommandContext commandContext = new CommandContext();
        // Uses its own CommandContext with the step disabled, so the shared step is left
        // untouched.
        this.disableSt();
        this.reportingLogic.logStep(commandContext, "Set language properties file to: " + filePath);
        commandContext.setStatus(true);
        try {
            this.languageProperties.loadFile(filePath);
        } catch (Throwable th) {
            return this.buildExceptionResponseWithSt(commandContext, th, "Failed to read properties file: " + filePath);
        }
        return this.buildResponseWithSt(commandContext, 5);
    }

    @Override
    @ExecutionHook
    public Map<String, ?> isKeyboardOpen() {
        this.reportingLogic.logStep(getSt(), "Is Keyboard Open");
        getSt().setStatus(true);
        // The screenshot may be null when capture is not allowed.
        getSt().setScreen(getScreen(true));
        try {
            this.checkStop();
            boolean keyboardIsOpen = ((Device) this.getUiHandler()).isKeyboardOpen();
            // Passed reflects whether the keyboard is open. Status stays true even when it is
            // closed.
            getSt().setPassed(keyboardIsOpen);
        } catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to execute Is Keyboard Open");
        }
        Map<String, Object> response = this.buildResponse(5);
        response.put("passed", getSt().isPassed());
        return response;
    }

    @Override
    public Map<String, ?> closeKeyboard() {
        this.reportingLogic.logStep(getSt(), "Close keyboard");
        getSt().setStatus(true);
        getSt().setScreen(getScreen(true));
        try {
            this.checkStop();
            getUiHandler().hideKeyboard();
        } catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to execute close keyboard");
        }
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> setMonitorTestState(String statusString) {
        this.reportingLogic.logStep(getSt(), "Set monitor test state: " + statusString);
        getSt().setStatus(true);
        // No try block here: exceptions from the handler propagate to the caller.
        this.getUiHandler().setMonitorTestState(statusString);
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> setWebAutoScroll(boolean autoScroll) {
        this.reportingLogic.logStep(getSt(), "Web auto scroll set to: " + autoScroll);
        getSt().setStatus(true);
        this.webAutoScroll = autoScroll;
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> setMonitorPollingInterval(int interval) {
        this.reportingLogic.logStep(getSt(), "Set monitor polling interval: " + interval);
        getSt().setStatus(true);
        this.getUiHandler().setPollingInterval(interval);
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> setDefaultWebView(String webView) {
        this.reportingLogic.logStep(getSt(), "Set default WebView locator: " + webView);
        getSt().setStatus(true);
        this.executionConfiguration.setDefaultWebViewLocator(webView);
        return this.buildResponse(5);
    }

    @Override
    public Map<String, ?> getClientConfigurationFromUI() {
        try {
            String[] clientConfiguration;
            this.reportingLogic.logStep(getSt(), "Get client configuration from UI");

            clientConfiguration = controllerUI.getClientConfiguration();

            getSt().setClientConfiguration(clientConfiguration);
            getSt().setStatus(true);
            return this.buildResponse(5);
        } catch (Throwable th) {
            return this.buildExceptionResponse(th, "Failed to get client configuration.");
        }
    }

    @Override
    public Map<String, ?> lockPreReservedDevice(int timeoutMs) {
        long time = System.currentTimeMillis();
        boolean isServerReady = CloudDeviceCache.CACHE.isDeviceCacheDataReadyWithValidData();
        while (!isServerReady) {
            Controller.log.debug("lockPreReservedDevice : Trying to connect to the cloud server, waiting 2500ms to retry.");
            // The timeout is checked before each 2500 ms sleep, so the real wait can overrun
            // timeoutMs by up to one interval. With timeoutMs 6000, checks run at about 0, 2500,
            // 5000 and 7500 ms, and the exception comes at about 7500.
            if ((System.currentTimeMillis() - time) > timeoutMs) {
                Controller.log.debug("Couldn't connect to cloud server after " + timeoutMs, null);
                // The controller is released before throwing, so a timed-out caller does not keep
                // it.
                this.releaseController();
                throw new InternalException(null, "Command lockPreReservedDevice got timeout.  Couldn't connect to cloud server", InternalException.INTERNAL_ERROR);
            }
            ThreadUtils.sleep(2500);
            isServerReady = CloudDeviceCache.CACHE.isDeviceCacheDataReadyWithValidData();
        }
        final String preReservedSerialNumber = ReservationModel.getInstance().getPreReservedSerialNumber();
        // A null or empty pre-reserved serial number is an error, not a no-op.
        if (preReservedSerialNumber != null && !preReservedSerialNumber.isEmpty()) {
            Map<String, ?> lockResponse = this.lockDevice("@serialnumber='" + preReservedSerialNumber + "'");
            // A failed lock also releases the controller, but the failed response is still
            // returned rather than thrown.
            if (!((Boolean) lockResponse.get("status"))) {
                this.releaseController();
                Controller.log.debug("Can't init device with serialNumber=" + preReservedSerialNumber, null);
            }

            return lockResponse;
        } else {
            throw new InternalException(null, "Pre reserved device not found", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public String createNewManagerTest() {
        return this.managerHelper.createTest(this.desiredCapabilities);
    }

    @Override
    public Map<String, ?> lockDevice(String xpathExpression) {
        CommandContext commandContext = new CommandContext();
        this.disableSt();
        this.checkStop();
        this.reportingLogic.logStep(commandContext, "Lock Device by query: " + xpathExpression);
        HashMap<String, Object> response = new HashMap<>();
        response.put("logLine", commandContext.getLogLine());
        response.put("status", false);
        try {
            // Holding the lock manager's monitor makes the lock request and tryToLockDevice one
            // step for any other code that synchronizes on the same instance.
            synchronized (DeviceLockManager.getInstance()) {
                this.setDuringLockDevice(true);
                LockRequest lockRequest = DeviceLockManager.getInstance().requestLock(xpathExpression, null, this.clientID);
                response.putAll(lockRequest.toMap());
                if ((Boolean) response.get("status")) {
                    this.tryToLockDevice(response, lockRequest, commandContext);
                }
            }
            // The step object is cleared only on the normal path.
            this.setSt(null);
            return response;
        } catch (InternalException e) {
            // XPath compile failures are answered with validXPath false and no exception logging,
            // so callers can tell a bad query from a failed lock.
            if (e.getCause() instanceof XPathExpressionException) {
                response.put("errorMessage", "Exception while compiling xpath");
                response.put("validXPath", false);
                return response;
            }
            return this.reportingLogic.reportFailure(commandContext, e, "Failed to lock device", this.getUiHandler());
        } catch (Throwable th) {
            return this.buildExceptionResponseWithSt(commandContext, th, "Failed to lock device");
        } finally {
            // Cleared in finally so the during-lock flag never stays set after an exception.
            this.setDuringLockDevice(false);
        }
    }

    private void tryToLockDevice(HashMap<String, Object> response, LockRequest lockRequest, CommandContext context) {
        waitForDeviceLock.lock();
        try {
            if ((clientID != null &&
                    !clientID.toLowerCase().startsWith("localport") &&
                    !verifyAppTitle(lockRequest.getDeviceName()))) {
                log.warn("failed to try to lock a device");
            } else {
                UiHandler uiHandler = DeviceFinder.getInstance().getHandler(lockRequest.getDeviceName());
                if (null != uiHandler && uiHandler instanceof Device) {
                    Map map = setDevice(lockRequest.getDeviceName());
                    Object status = map.get("status");
                    if (status != null && Boolean.TRUE.equals(status)) {
                        matchLicense(context);
                        response.put("status", true);
                        context.setText(deviceInfo.getSummary());
                        reportingLogic.reportDeviceLocked(context, response);
                    } else {
                        Object errorMessage = map.get("errorMessage");
                        if (errorMessage != null) {
                            throw new InternalException(null, errorMessage.toString(), InternalException.DEVICE_INTERACTION);
                        } else {
                            throw new InternalException(null, "Could not set device.", InternalException.DEVICE_INTERACTION);
                        }
                    }
                }
            }
        } finally {
            waitForDeviceLock.unlock();
        }
    }


    // Releases active devices whose platform is not licensed for the current client
    private void matchLicense(CommandContext context) {
        String owner = getClientId();
        ArrayList<String> handlersToKick = new ArrayList<>();
        Collection<String> activeSNList = getActiveDevicesSerialNumbers();
        for (Device handler : DeviceManager.getInstance().getDevices()) {
            String serialNumber = handler.getDeviceInfo().getSerialNumber();
            if (null != serialNumber && activeSNList.contains(serialNumber)) {
                switch (handler.getDeviceType()) {
                    case ANDROID:
                        if (!LicenseManager.getInstance().hasLicense(LicenseDeviceType.ANDROID, owner)) {
                            handlersToKick.add(handler.getDeviceInfo().getName());
                        }
                        break;
                    case IOS_APP:
                    case IOS:
                        if (!LicenseManager.getInstance().hasLicense(LicenseDeviceType.IPHONE, owner)) {
                            handlersToKick.add(handler.getDeviceInfo().getName());
                        }
                        break;
                }
            }
            for (String deviceIdToKick : handlersToKick)
                releaseDeviceRec(context, deviceIdToKick, true, false, false);
        }
    }

    @Override
    public Map<String, ?> releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
        CommandContext context = new CommandContext();
        disableSt();

        releaseDeviceRec(context, deviceName, releaseAgent, removeFromList, releaseFromCloud);

        return buildResponseWithSt(context, 1);
    }

    private void releaseDeviceRec(CommandContext context, String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {

        if ("*".equals(deviceName)) {
            reportingLogic.logStep(context, "Release devices: , release agent: " + releaseAgent +
                    ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);

            releaseDeviceRec(context, getAppTitle(), true, removeFromList, releaseFromCloud);

            if (controllerDeviceRegistry.hasReservedDevices())
                releaseDevices(removeFromList, releaseFromCloud);

            context.setStatus(true);
            return;
        }

        if (releaseDeviceRecIfSimulator(deviceName, removeFromList)) {
            log.debug("Release device was handled for simulator");
            context.setStatus(true);
            return;
        }

        UiHandler uiHandler = getUiHandler();
        if ("".equals(deviceName) && uiHandler != null && uiHandler instanceof Device)
            deviceName = uiHandler.toString();
        // Only the active device is closed and has its licence released. Naming another device
        // releases that one alone.
        if (uiHandler != null && DeviceFinder.getInstance().getHandler(deviceName) != uiHandler)
            uiHandler = null;

        if (uiHandler != null && uiHandler instanceof Device) {
            Device deviceToClose = (Device) uiHandler;
            DeviceManager.closeDevice(deviceToClose);

            stopCollectingEnergyForDevice((Device) uiHandler);
            storedProperties.removeDevice(deviceToClose.getDeviceInfo().getSerialNumber());
        }

        reportingLogic.logStep(context, "Release device: " + deviceName + ", release agent: " + true +
                ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);

        final String deviceSn = DeviceReservationManager.getInstance().releaseDevice(deviceName, removeFromList, releaseFromCloud);
        if (deviceSn != null) {
            unbindDeviceBySN(deviceSn);
            if (this.deviceName != null && this.deviceName.equals(deviceName)) {
                resetAppTitle();
            }
        }

        if (uiHandler != null) {
            if (uiHandler instanceof Device) {
                LicenseManager.getInstance().releaseLicense(uiHandler.getDeviceType(), clientID);
            }
        }

        if (getUiHandler() == null && uiHandler instanceof Device) {
            showCommandLogLineOnReleasedDevice((Device) uiHandler);
        }

        context.setStatus(true);
    }

    private boolean releaseDeviceRecIfSimulator(String deviceName, boolean removeFromList) {
        if (Platform.isNotOsx()) {
            log.trace("release device if simulator - not OSX - simulator isn't supported");
            return false;
        }

        final Optional<IosSimulatorDevice> simulatorDeviceO = SimulatorManager.INSTANCE.getSimulatorDevice(deviceName);
        if (!simulatorDeviceO.isPresent()) {
            return false;

        }
        if (removeFromList) {
            final IosSimulatorDevice iosSimulatorDevice = simulatorDeviceO.get();
            unbindDeviceBySN(iosSimulatorDevice.getDeviceInfo().getSerialNumber());
            SimulatorManager.INSTANCE.shutdownAndRemoveSimulator(iosSimulatorDevice);
        }
        return true;
    }

    private void resetAppTitle() {
        deviceName = null;
    }

    @Override
    public Map<String, ?> exit() {

        return seeTestClose();
    }

    protected Map<String, ?> seeTestClose() {

        controllerUI.exit();

        reportingLogic.logStep(getSt(), "Close SeeTest");
        getSt().setStatus(true);
        return buildResponse(5);
    }

    /**
     * pinch the screen
     *
     * @param x            - x
     * @param y            - y
     * @param zoomToInside - true if zoom direction is inside
     * @return result map
     */
    @Override
    @Deprecated
    public Map<String, ?> pinch(boolean zoomToInside, int x, int y, int distance) {
        return pinch(zoomToInside, x, y, distance, false);
    }

    @Override
    public Map<String, ?> pinch(boolean zoomToInside, int x, int y, int distance, boolean horizontal) {
        reportingLogic.logStep(getSt(), "Pinch at x: " + x + ", y: " + y + ", in: " + zoomToInside + ", horizontal: " + horizontal);
        DeviceImageSource deviceImageSource;
        try {
            boolean winActive = winActiveWait(getSt());
            int SPACE_WHEN_IN = 200;
            if (x == 0 && y == 0) {
                Point point = p2cPoint(50);
                if (point != null) {
                    x = point.x;
                    y = point.y;
                } else {
                    throw new Exception("Unable to perform pinch");
                }
            }
            int offset = (SPACE_WHEN_IN + distance) / 2 - 1;
            deviceImageSource = getScreen(true);
            getSt().setScreen(deviceImageSource);
            if (winActive) {
                Point firstPoint = null;
                Point secondPoint = null;
                if (horizontal) {
                    firstPoint = new Point(x - offset, y);
                    secondPoint = new Point(x + offset, y);
                } else {
                    firstPoint = new Point(x, y - offset);
                    secondPoint = new Point(x, y + offset);
                }
                getSt().setFirstPoint(firstPoint);
                getSt().setSecondPoint(secondPoint);
                getSt().setZoomOut(!zoomToInside);
                UiHandler uiHandler = getUiHandler();

                uiHandler.showPinch(getSt().getFirstPoint(), getSt().getSecondPoint(), true, zoomToInside);

                getSt().setActionResult(uiHandler.pinch(zoomToInside, x, y, distance, horizontal));
                getSt().setStatus(true);
                getSt().finishAction();
            }

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to pinch at x: " + x + ", y: " + y);
        }
        return buildResponse(1 | ReportingLogic.FLAG_POINTS | 4);
    }

    // Point at the given percentage of the screen width and height
    private Point p2cPoint(int percents) {
        BufferedImage bufferedImage = getUiHandler().getScreen(false).getImage();
        Point point = null;
        if (bufferedImage != null) {
            point = new Point(bufferedImage.getWidth() * percents / 100, bufferedImage.getHeight() * percents / 100);
        }
        return point;
    }

    private static String st2appiumContextName(String stContextName) {
        try {
            if ("NON_INSTRUMENTED".equals(stContextName)) {
                return "NATIVE_APP";
            } else if ("INSTRUMENTED".equals(stContextName)) {
                return "NATIVE_APP_INSTRUMENTED";
            } else if (!stContextName.startsWith("WEBVIEW_")) {
                return stContextName;
            } else {
                stContextName = stContextName.substring(stContextName.indexOf("_") + 1);
                return "WEBVIEW_" + (Integer.parseInt(stContextName) + 1);
            }
        } catch (NumberFormatException f) {
            f.printStackTrace();
            return stContextName;
        }
    }

    @Override
    public Map<String, ?> getContextList() {
        CommandContext commandContext = new CommandContext();
        disableSt();
        reportingLogic.logStep(commandContext, "Get context list");
        String[] contextList;
        try {
            checkStop();
            UiHandler uiHandler = getUiHandler();
            if (!(getUiHandler() instanceof Device)) {
                return reportingLogic.reportFailure(getSt(), new InternalException(null,
                        "Cannot get context list when no device has been set as active",
                        InternalException.USER_INPUT_ERROR),
                        "", getUiHandler());
            }

            contextList = ContextLister.getContextNames((ContextSource) uiHandler).toArray(new String[0]);

            if (Config.appiumContextNames) {
                Set<String> translatedContextNames = Arrays.stream(contextList).map(Controller::st2appiumContextName).collect(Collectors.toSet());
                if (translatedContextNames.contains("NATIVE_APP_INSTRUMENTED")) {
                    translatedContextNames.add("NATIVE_APP");
                }
                if (getUiHandler().getDeviceType() == DevicePlatform.ANDROID) {
                    String packageName = getUiHandler().getCurrentApp().getPackageName();
                    if (packageName.contains("chrome") || packageName.contains("chromium")) {
                        translatedContextNames.removeIf(contextName -> contextName.startsWith("WEBVIEW_"));
                        translatedContextNames.add("CHROMIUM");
                    }
                }
                contextList = translatedContextNames.toArray(new String[0]);
            }
            commandContext.setTextLines(contextList);
            commandContext.setStatus(true);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(commandContext, e, "Failed to get context list", 0);
        }
        return buildResponseWithSt(commandContext, 5);
    }

    @Override
    public Map<String, ?> getDevicesInformation() {
        CommandContext commandContext = new CommandContext();
        disableSt();
        reportingLogic.logStep(commandContext, "Get devices information");
        try {
            checkStop();
            commandContext.setText(DeviceListProvider.formatDevices(DeviceManager.getInstance().getDevices()));
            commandContext.setStatus(true);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(commandContext, e, "Failed to get devices information", 0);
        }
        return buildResponseWithSt(commandContext, 5);
    }

    @Override
    public Map<String, ?> getInstalledApplications() {
        reportingLogic.logStep(getSt(), "Get applications installed on the current device");

        UiHandler uiHandler = getUiHandler();
        if (!(uiHandler instanceof Device)) {
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    "Cannot get application list when no device has been set as active",
                    InternalException.USER_INPUT_ERROR),
                    "", getUiHandler());
        }

        if (!DeviceManager.getInstance().getDevice(getAppTitle()).isUsbConnected()) {
            String errMessage = "Cannot get application list without USB connection";
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    errMessage, InternalException.USER_INPUT_ERROR),
                    "", getUiHandler());
        }
        try {
            checkStop();
            List<String> list = uiHandler.getInstalledApps();
            getSt().setTextLines(list.toArray(new String[0]));
            getSt().setText("");
            for (String packageInfo : list) {
                getSt().setText(getSt().getText() + "\n" + packageInfo + ";");
            }
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get applications installed on device");
        }
    }

    @Override
    public Map<String, ?> getCurrentApplicationName() {
        reportingLogic.logStep(getSt(), "Get the application name of the current running activity");

        if (!DeviceManager.getInstance().getDevice(getAppTitle()).isUsbConnected()) {
            String errMessage = "Can not get application name without USB connection";
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    errMessage, InternalException.USER_INPUT_ERROR),
                    "Can not get application list without USB connection", getUiHandler());
        }
        try {
            checkStop();
            AppInfo appInfo = getUiHandler().getCurrentApp();
            getSt().setText(appInfo.getPackageName());
            String activityName = appInfo.getActivityName();
            if (activityName != null && !activityName.isEmpty())
                getSt().addProperty("Current Activity", activityName);
            if (getSt().getText() == null) {
                getSt().setText("");
            }
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get applications installed on device");
        }
    }

    @Override
    public Map<String, ?> runLayoutTest(final String layoutFile) {
        reportingLogic.logStep(getSt(), "Run Layout Test " + layoutFile);

        if (layoutFile.isEmpty()) {
            String errMessage = "Can not validate layout, No layout file defined";
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    errMessage, InternalException.USER_INPUT_ERROR),
                    "No layout file defined", getUiHandler());

        }
        try {
            checkStop();
            LayoutTest lt = new LayoutTest();
            lt.loadFromXML(layoutFile);

            initLayoutTestElements(lt);

            Map<String, Map<String, Object>> result = lt.testLayout();
            StringBuilder sb = new StringBuilder();
            sb.append("Running Layout test '" + lt.getName() + "'\n");

            getSt().setStatus(true);
            for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
                entry.getValue().remove("Layout");
                sb.append("Relation " + entry.getKey() + " = " + entry.getValue() + '\n');
                for (Map.Entry<String, Object> e : entry.getValue().entrySet()) {
                    if ("Layout_elements".equals(e.getKey())) {
                        continue;
                    }

                    getSt().setStatus(getSt().isStatus() & Boolean.valueOf(e.getValue().toString()));
                }
            }
            getSt().setText(new Gson().toJson(result));
            getSt().setTextLines(sb.toString().split("\n"));
            lt.drawOnScrean(getScreen(false));
            if (!getSt().isStatus()) {
                getSt().setErrorMessage(new Gson().toJson(result));
                getSt().setActionResult(false);
            }
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to run layout validation");
        }
    }

    private void initLayoutTestElements(LayoutTest lt) {
        Map<String, Map<LayoutElement, ElementPosition>> toInit = lt.getElementsToInit();
        Rectangle window = getWindow();
        lastSearchDump = null;
        lastDumpNonInstrumented = null;
        for (String type : toInit.keySet()) {
            Map<LayoutElement, ElementPosition> elementsMap = toInit.get(type);
            for (LayoutElement le : elementsMap.keySet()) {
                String elementName = le.id;
                int pos = le.index;
                ElementPosition element;
                try {
                    element = waitForElementInt(type, elementName, pos, 100, window, checkZoneAndElement(type, elementName), 10, getTextColor(), null, CodeLoc.CL0065);
                } catch (Exception e) {
                    element = null;
                }
                elementsMap.put(le, element);
            }
        }
    }

    @Override
    public Map<String, ?> hybridClearCache(boolean clearCookies, boolean clearCache) {
        reportingLogic.logStep(getSt(), "Hybrid Clear Cache");

        try {
            checkStop();
            UiHandler uiHandler = getUiHandler();

            getSt().setStatus(uiHandler.clearBrowserData(clearCookies, clearCache));
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to clear device browser cookies and/or cache");
        }
        return buildResponse(5);
    }


    @Override
    public Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile,
                                             String deviceIdentifier, String crashReportsPaths,
                                             String customLogsPaths, String zipDirsPath) {
        return collectSupportDataInt(elementRepositoryPath, outFile, deviceIdentifier, crashReportsPaths, customLogsPaths, zipDirsPath, true, true);
    }

    @Override
    public Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile,
                                             String deviceIdentifier, String crashReportsPaths,
                                             String customLogsPaths, String zipDirsPath,
                                             boolean deviceLogs, boolean networkLogs) {
        return collectSupportDataInt(elementRepositoryPath, outFile, deviceIdentifier,
                crashReportsPaths, customLogsPaths, zipDirsPath, deviceLogs, networkLogs);
    }

    private Map<String, ?> collectSupportDataInt(String elementRepositoryPath, String outFile,
                                                 String deviceIdentifier, String crashReportsPaths,
                                                 String customLogsPaths, String zipDirsPath,
                                                 boolean deviceLogs, boolean networkLogs) {
        File tmpFile = null;
        Device device = null;
        try {
            reportingLogic.logStep(getSt(), "Collect support data");
            UiHandler uiHandler = DeviceFinder.getInstance().getHandler(deviceIdentifier);
            if (null == uiHandler) {
                throw new InternalException(null, "Failed to identify device " + deviceIdentifier, InternalException.DEVICE_INTERACTION);
            } else {
                if (uiHandler instanceof Device) {
                    device = (Device) uiHandler;
                }
            }

            String saveDir = SupportDataCollector.prepareDirectory(elementRepositoryPath);
            if (!outFile.equals("")) {
                tmpFile = new File(outFile);
            }
            SupportDataCollector.collect(false, new File(saveDir), tmpFile, device, crashReportsPaths, customLogsPaths, zipDirsPath, com.torlelin.utils.RuntimeInfo.getInstance(), deviceLogs, networkLogs, true, false);
            String localPath = this.saveToHeadlessDirectory(new File(saveDir));
            addExternalClientToLocalMachineMapping(elementRepositoryPath, localPath, true);
            addAdditionalHeadlessInfo(getSt(), localPath);
            getSt().addProperty("source", getClientPathFromLocalPath(localPath));
            getSt().setStatus(true);
        } catch (Exception e) {
            log.error("Collect support data failed!", e);
            getSt().setStatus(false);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> addXPathListener(String listenerType, final String xpath) {
        XPathListener listener = new XPathListener();
        listener.type = listenerType;
        String xpathString = valueToXPath(xpath, null);
        listener.xpath = xpathString;
        xpathListeners.put(listenerType + ":" + xpath, listener);
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", true);
        return map;
    }

    @Override
    public Map<String, ?> removeXPathListener(String xpath) {
        // Listeners are kept under type:xpath, and are removed by that key or by their xpath.
        xpathListeners.keySet().removeIf(key -> key.equals(xpath) || key.endsWith(":" + xpath));
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", true);
        return map;
    }


    @Override
    public Object getRemoteFile(String remoteFilePath, int timeoutInMilliSeconds) {
        remoteFilePath = convertToAbsolutePath(remoteFilePath);
        File file = new File(remoteFilePath);
        File zipFile = null;
        long start = System.currentTimeMillis();
        try {
            boolean isInValidPlace = false;
            do {
                if (file.exists() && file.canRead()) {
                    isInValidPlace = true;
                    break;
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() - start < timeoutInMilliSeconds);
            if (isInValidPlace) {
                if (file.isDirectory()) {
                    zipFile = File.createTempFile("reportFolder", "zip");
                    com.torlelin.utils.FileUtils.zip(file, zipFile);
                    file = zipFile;
                }
                if (file.length() > MAX_ALLOWED_REMOTE_FILE_SIZE) {
                    throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
                }
                FileInputStream inputStream = new FileInputStream(file);
                byte[] fileBytes = IOUtils.toByteArray(inputStream);
                inputStream.close();
                return DatatypeConverter.printBase64Binary(fileBytes);
            } else {
                getSt().setErrorMessage("timeout waiting for file: " + remoteFilePath);
                getSt().setStatus(false);
            }
        } catch (Exception e) {
            return buildExceptionResponse(e, "Failed to find file: " + remoteFilePath);
        } finally {
            FileUtils.deleteQuietly(zipFile);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> disableRecovery() {
        inRecovery = false;
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", true);
        return map;
    }

    @Override
    public Map<String, ?> displayDump(final String dumpName, final String dumpMode) {
        try {
            reportingLogic.logStep(getSt(), "Display dump");

            getSt().setScreen((DeviceImageSource) null);

            boolean isSuccess = controllerUI.showDump(dumpMode, dumpName);
            getSt().setStatus(isSuccess);
            return buildResponse(0);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error during displaying dump");
        }
    }

    @Override
    public Map<String, ?> startAudioPlay(String localAudioPath) {
        loginfo("Start audio play for: " + localAudioPath);
        reportingLogic.logStep(getSt(), "Start audio play for: " + localAudioPath);
        try {
            localAudioPath = getLocalPathFromClientPath(localAudioPath);
            UiHandler handler = getUiHandler();
            if (handler != null && handler instanceof Device) {
                Device device = (Device) handler;
                device.startAudioPlay(localAudioPath);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error during audio start");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> stopAudioPlay() {
        loginfo("Stop audio playing");
        reportingLogic.logStep(getSt(), "Stop audio playing");
        try {
            UiHandler handler = getUiHandler();
            if (handler != null && handler instanceof Device) {
                Device device = (Device) handler;
                device.stopAudioPlay();
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error during audio stop");
        }
        return buildResponse(5);
    }

    {
        executionConfiguration = new ExecutionConfiguration();
        deviceInfo = null;
    }

    @Override
    public Map<String, ?> waitForAudioPlayEnd(int timeout) {
        loginfo("Wait for audio play to end");
        reportingLogic.logStep(getSt(), "Wait for audio play to end");
        try {
            final UiHandler uiHandler = getUiHandler();
            if (uiHandler != null) {
                if (uiHandler instanceof Device) {
                    long time = System.currentTimeMillis();
                    // The static stop flag is shared by every Controller, so setting it ends this
                    // wait in all instances at once.
                    while (((Device) uiHandler).isAudioPlaying() && !stop) {
                        // The timeout is in milliseconds and is checked only once per second, so
                        // the wait can overrun by up to a second. For example, timeout 3000 allows
                        // sleeps at about 0, 1000, 2000 and 3000 ms elapsed. A negative timeout
                        // breaks out before any sleep.
                        if (System.currentTimeMillis() - time <= timeout) {
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    }
                    // Status is set to true even when the loop ended on timeout or stop while
                    // audio was still playing.
                    getSt().setStatus(true);
                }
            }
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Error in wait for audio play to end");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> startAudioRecording(String path) {
        loginfo("Start audio recording, to: " + path);
        reportingLogic.logStep(getSt(), "Start audio recording, to: " + path);
        try {
            path = createFileMapping(path, false);
            final UiHandler uiHandler = getUiHandler();
            if (uiHandler != null) {
                if (uiHandler instanceof Device) {
                    ((Device) uiHandler).startAudioRecording(path);
                    getSt().setStatus(true);
                }
            }
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Error during audio start");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> stopAudioRecording() {
        String path = null;
        loginfo("Stop audio recording");
        reportingLogic.logStep(getSt(), "Stop audio recording");
        try {
            final UiHandler uiHandler = getUiHandler();
            if (uiHandler != null) {
                if (uiHandler instanceof Device) {
                    // path stays null when there is no Device handler, and
                    // addAdditionalHeadlessInfo then does nothing.
                    path = ((Device) uiHandler).stopRecording();
                    getSt().setStatus(true);
                }
            }
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Error during audio stop");
        }
        addAdditionalHeadlessInfo(getSt(), path);
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> activateVoiceAssistance(String command) {
        loginfo("Activate Voice Assistance with text: " + command);
        reportingLogic.logStep(getSt(), "Activate Voice Assistance with text: " + command);
        try {
            final UiHandler uiHandler = getUiHandler();
            if (uiHandler != null) {
                if (uiHandler instanceof Device) {
                    Device device = (Device) uiHandler;
                    device.activateVoiceAssistance(command);
                    getSt().setStatus(true);
                }
            }
        } catch (final Throwable e) {
            return buildExceptionResponse(e, "Activate Voice Assistance failed");
        }
        return buildResponse(5);
    }

    /**
     * The newest message is put first. With "A" already stored, adding "B" gives "B", a line
     * separator, then "A".
     */
    private void buildErrorMessage(String errorMessage) {
        if (getSt().getErrorMessage() == null) {
            getSt().setErrorMessage(errorMessage);
        } else {
            getSt().setErrorMessage(errorMessage + System.getProperty("line.separator") + getSt().getErrorMessage());
        }
    }

    private void buildElementNotIdentifiedErrorMessage(String path) {
        buildElementNotIdentifiedErrorMessage(path, null);
    }

    final void buildElementNotIdentifiedErrorMessage(String path, String zone) {
        buildElementNotIdentifiedErrorMessage(path, zone, null);
    }

    private void buildElementNotIdentifiedErrorMessage(String path, String zone, String type) {
        buildElementNotIdentifiedErrorMessageWithSt(getSt(), path, zone, type);
    }

    private void buildElementNotIdentifiedErrorMessageWithSt(CommandContext st, String path, String zone, String type) {
        // An existing non-empty message is kept, so a more specific error set earlier is not
        // replaced by this generic one.
        if (st.getErrorMessage() == null || st.getErrorMessage().isEmpty()) {
            st.setErrorMessage("Element was not identified: " + (type == null ? "" : type + " ") + "'" + path + "'" +
                    (zone == null ? "" : " at zone " + zone));
        }
        st.setExecuted(false);
        // The XPath note is appended whether or not the message above was written here.
        if (st.getException() != null && st.getException().getCause() != null && st.getException().
                getCause() instanceof XPathExpressionException) {
            st.setErrorMessage(st.getErrorMessage() + System.getProperty("line.separator") +
                    "Invalid XPath expression");
        }
    }

    @Override
    public int getDefaultClickDownTime() {
        return executionConfiguration.getDefaultClickDownTime();
    }

    @Override
    public boolean ownsDeviceBySN(String serialNumber) {
        return controllerDeviceRegistry.isRegistered(serialNumber);
    }

    @Override
    public boolean bindDeviceBySN(String serialNumber) {
        return controllerDeviceRegistry.bindDevice(serialNumber);
    }

    @Override
    public boolean unbindDeviceBySN(String serialNumber) {
        return controllerDeviceRegistry.unbindDevice(serialNumber);
    }

    @Override
    public Collection<String> getActiveDevicesSerialNumbers() {
        return controllerDeviceRegistry.getActiveDeviceSerialNumbers();
    }

    @Override
    @ExecutionHook
    public synchronized File saveImage(DeviceImageSource imageSource, ImageSaveOptions options, Map<String, Object> metadata, String suffix, boolean createBottomImage) {
        UiHandler uiHandler = getUiHandler();
        // dimension stays null when there is no UI handler, and the saver gets null.
        Dimension dimension = null;
        if (uiHandler != null) {
            dimension = uiHandler.getDimension();
        }
        return imageSaver.save(imageSource, options, metadata, suffix, createBottomImage, dimension);
    }

    private void addAdditionalHeadlessInfo(CommandContext st, String path) {
        addAdditionalHeadlessInfo(st, path, false);
    }

    private void addAdditionalHeadlessInfo(CommandContext st, String path, boolean isJson) {
        if (Config.headless && path != null) {
            externalClientFileMapping.addAdditionalHeadlessInfo(st, path, isJson);
        }
    }

    private String saveToHeadlessDirectory(File f) {
        if (Config.headless) {
            return externalClientFileMapping.saveToHeadlessDirectory(f);
        }
        return f.getAbsolutePath();
    }

    private String getClientPathFromLocalPath(String localPath) {
        if (Config.headless && localPath != null) {
            // The local path is made relative before it is mapped to a client path.
            localPath = getRelativePath(localPath);
            return externalClientFileMapping.getClientPath(localPath);
        }
        return localPath;
    }

    @Override
    public ExternalClientFileMapping getExternalClientFileMapping() {
        return externalClientFileMapping;
    }

    private String getLocalPathFromClientPath(String clientPath) {
        if (Config.headless) {
            return externalClientFileMapping.getLocalPath(clientPath);
        }
        return clientPath;
    }

    @Override
    public String convertClientPathToLocalPath(String clientPath) {
        return convertToAbsolutePath(clientPath);
    }

    private String convertToAbsolutePath(String clientPath) {
        if (Config.headless) {
            return externalClientFileMapping.convertToAbsolutePath(clientPath);
        }
        return clientPath;
    }

    @Override
    public String getRelativePath(String absolutePath) {
        // A mapping failure is only logged, and the absolute path is returned unchanged, the same
        // as in non-headless mode.
        try {
            if (Config.headless) {
                return externalClientFileMapping.getRelativePath(absolutePath);
            }
        } catch (Exception e) {
            log.warn("Relative file not found to file: " + absolutePath + " " + e.getMessage());
        }
        return absolutePath;
    }

    private void addExternalClientToLocalMachineMapping(String alias, String externalDirPath, boolean notifyUser) {
        if (Config.headless) {
            externalClientFileMapping.addExternalClientToLocalMachineMapping(alias, externalDirPath, notifyUser);
        }
    }

    @Override
    public void updatePostScreen() {
        reportingLogic.updatePostScreen();
    }

    private String textForNotSupportedOperationException(Exception ex) {
        if (ex == null)
            return null;

        String str = ex.getMessage();
        // Only this exact message counts; any other message, or none, gives null.
        if (str != null && str.equals("This option is not supported on this device"))
            return "This option is not supported on this device";

        return null;
    }

    /**
     * This never returns null. A missing context is replaced by a new one, and the error log
     * records who asked for it.
     */
    final CommandContext getSt() {
        if (st == null) {
            // Thrown and caught only to log the stack trace of the caller
            try {
                throw new NullPointerException();
            } catch (NullPointerException n) {
                log.error("st variable is null", n);
                setSt(new CommandContext());
            }
        } else {
            // touch is called only on a context that already existed, not on one just created
            // above.
            st.touch();
        }
        return st;
    }

    @Override
    @ExecutionHook
    public void setAppiumStMode() {
        // Appium mode always starts from a fresh context and drops any earlier one.
        setSt(new CommandContext());
        mAppiumStMode = true;
    }

    private void setSt(CommandContext st) {
        this.st = st;
    }

    // Stop using st for current execution
    private void disableSt() {
        // disable needs an object, so a blank context is created if there is none.
        if (st == null) {
            setSt(new CommandContext());
        }
        st.disable();
    }

    private void resetMonitoringData() {
        monitorStartTime = new Date();
        MonitoringService.getInstance().resetData();
    }

    private void executeAndSetStatus(CommandExecutor commandExecutor) {
        try {
            commandExecutor.execute();
            getSt().setStatus(true);

        } catch (final Throwable e) {
            final String errorMessage = e.getMessage();
            // A null message would overwrite an earlier useful one, so only a non-null message is
            // stored.
            if (null != errorMessage) {
                getSt().setErrorMessage(errorMessage);
            }
            getSt().setException(e);
            getSt().setStatus(false);
        }
    }

    @Override
    public void addCapabilitiesToReport(Map<String, Object> reportProperties) {
        reportingLogic.addCapabilitiesToReport(reportProperties);
    }

    @Override
    public void setCapabilities(Map<String, Object> capabilities) {
        // The caller's map is stored, not copied, so the defaults and device info added later go
        // into that same map, which must be mutable.
        desiredCapabilities = capabilities;
        if (capabilities != null) {
            // Reporting is off when report.disable is the string "true" in any case or
            // Boolean.TRUE, or when generateReport is Boolean.FALSE. The string "false" for
            // generateReport does not turn it off.
            if (!"true".equalsIgnoreCase(String.valueOf(capabilities.get("report.disable"))) &&
                    !Boolean.TRUE.equals(capabilities.get("report.disable")) &&
                    !Boolean.FALSE.equals(capabilities.get("generateReport"))) {
                updateRepostsCapabilities();
            } else {
                log.info("result will not be sent to the manager");
                managerHelper.setSkipSend(true);
            }
            // Device info is added whether or not reporting is enabled.
            addDeviceInfoToCapabilities();
        }
    }

    private void addDeviceInfoToCapabilities() {
        if (deviceInfo != null) {
            Properties props = new Properties();
            DeviceReportProperties.fill(deviceInfo, props, reportingLogic.getApplicationVersion(), reportingLogic.getOsVersion());
            // Device properties overwrite any capability with the same key.
            for (Object key : props.keySet()) {
                desiredCapabilities.put(String.valueOf(key), props.get(key));
            }
        }
    }

    private void updateRepostsCapabilities() {
        // containsKey is used, so a key present with a null value keeps its null and gets no
        // default.
        if (!desiredCapabilities.containsKey("reportFormat"))
            desiredCapabilities.put("reportFormat", "xml");
        if (!desiredCapabilities.containsKey("testName"))
            desiredCapabilities.put("testName", "Untitled");
        if (!desiredCapabilities.containsKey("reportDirectory"))
            desiredCapabilities.put("reportDirectory", "reports");
    }

    private static String translatePropertyValue(String name, DumpNode node) {
        assert node != null;
        String value = node.getPropertyValue(name);
        if (null != value) {
            value = UnicodeEscaper.above(55296).translate(value);
        }
        return value == null ? "NULL" : value;
    }
}
