package com.torlelin.image.agent;

import com.torlelin.core.validation.Checks;
import com.torlelin.device.ContextSource;
import com.torlelin.device.DeviceHandle;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.Device;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.device.manager.SimulatorManager;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.cloudserver.cache.CloudDeviceCache;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ExecutionSpeed;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.model.ReservationModel;
import com.torlelin.imagestudio.model.StudioFeature;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.monitor.energy.EnergyMonitor;
import com.torlelin.utils.Platform;
import com.torlelin.utils.ThreadUtils;
import java.awt.Rectangle;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, DeviceController, ControllerCallbacks {
    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
    ReportingLogic reportingLogic;
    static final Logger log = Logger.getLogger(Controller.class.getName());
    public static ControllerUi controllerUI = new DefaultControllerUi();
    Integer opsTimeout = 10000;
    private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();
    private boolean inRecovery = false;
    private boolean webAutoScroll = true;
    private String clientID = null;
    DeviceInfo deviceInfo = null;
    LanguageProperties languageProperties = new LanguageProperties();
    private String deviceName;
    /**
     * -1 until assigned. Passed as the window id with HOME key events.
     */
    int currentWindowId = -1;
    /**
     * Starts as null and is filled only through startMonitor.
     */
    private Set<String> monitoredApplications = null;
    /**
     * Keyed by device serial number.
     */
    private Map<String, EnergyMonitor> energyMonitoringData = new HashMap<>();
    private Map<String, Object> desiredCapabilities = null;
    private ManagerHelper managerHelper = new ManagerHelper();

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
            getSt().setResult(this.waitForElementInt(elementType, elementValue, 0, 2000, this.getWindow(), type, 0, this.getTextColor(), null, CodeLoc.CL0063));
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
                getSt().setResult(this.waitForElementInt(elementType, elementValue, 0, 2000, this.getWindow(), type, 0, this.getTextColor(), null, CodeLoc.CL0064));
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
            if (uiHandler.waitForPageLoad(null, (long) timeout)) {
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
            int resultPort = agentPort;
            // -1 means no port is free. It is still returned as "port", with status true.
            if (agentPort != -1) {
                response.put("logLine", "Available agent port: " + resultPort);
            } else {
                response.put("logLine", "No available agent Port");
            }

            response.put("port", resultPort);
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
            if (!this.controllerDeviceRegistry.containsDevice(serialNumber)) {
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
            // resetMonitoringData runs before the add below, so it must leave
            // monitoredApplications as a set, since the field starts as null.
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
        return this.buildResponse(5);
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
            return this.reportingLogic.logException(commandContext, e, "Failed to lock device", this.getUiHandler());
        } catch (Throwable th) {
            return this.buildExceptionResponseWithSt(commandContext, th, "Failed to lock device");
        } finally {
            // Cleared in finally so the during-lock flag never stays set after an exception.
            this.setDuringLockDevice(false);
        }
    }


}
