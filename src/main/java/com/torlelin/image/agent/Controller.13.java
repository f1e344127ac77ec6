package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.capture.ImageScreenCapture;
import com.torlelin.device.capture.ScreenCapture;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceFinder;
import com.torlelin.image.ElementResult;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.WindowHelper;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.XPathListener;
import com.torlelin.image.agent.controller.window.ControllerWindowHelper;
import com.torlelin.image.agent.report.ReportFolders;
import com.torlelin.imagestudio.execution.ExecutionStep;
import com.torlelin.imagestudio.logging.StudioLogger;
import com.torlelin.imagestudio.model.ModelOptions;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.monitor.MonitorCapabilities;
import com.torlelin.monitor.MonitorFactory;
import com.torlelin.monitor.energy.EnergyMonitor;
import com.torlelin.report.model.TransactionManager;
import com.torlelin.settings.RuntimeSettings;
import com.torlelin.utils.StringUtils2;
import com.torlelin.utils.ThreadUtils;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
    static final Logger log = Logger.getLogger(com.torlelin.image.agent.Controller.class.getName());
    public static ControllerUi controllerUI = new ControllerUiImpl();
    private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();
    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
    ReportingLogic reportingLogic;
    private ImageSaver imageSaver;
    private boolean inRecovery = false;
    private boolean currentlyVideoRecording = false;
    private String clientID = null;
    private StoredProperties storedProperties;
    private Date monitorStartTime = null;
    private int appX = -1;
    private int appY = -1;
    private int appWidth = -1;
    private int appHeight = -1;
    private boolean focused = false;
    int currentWindowId = -1;
    Integer opsTimeout = 10000;
    private TransactionManager mTxManager = new TransactionManager();
    private Set<String> monitoredApplications = null;
    private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();
    private Map<String, EnergyMonitor> energyMonitoringData = new HashMap<>();
    private Map<String, Object> desiredCapabilities = null;

    @Override
    public Map<String, ?> pressWhileNotFound(String nameOrEntityName, String val1, int clickIndex,
                                             String nameOrEntityName1, int searchIndex, int timeOut2, int pollIntervalMs) {

        int nclickClick = 0;
        int nativeClick = 0;
        nameOrEntityName1 = modifyElementNameIfNeeded(nameOrEntityName1);
        reportingLogic.logStep(getSt(),  "Press on: '" + val1 + "' while '" + nameOrEntityName1 + "' not found in zone: " + nameOrEntityName);
        try {
            // Type of the element to click.
            ElementType type1 = checkZoneAndElement(nameOrEntityName, val1);
            // Type of the element to wait for.
            ElementType type2 = checkZoneAndElement(nameOrEntityName, nameOrEntityName1);
            boolean success = winActiveWait(getSt());
            if (success) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - startTime > timeOut2) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + nameOrEntityName1);
                        log.debug("Operation timeout");
                        break;
                    }
                    log.debug("Search for " + nameOrEntityName1);
                    ElementResult text_result = waitForElementInt(nameOrEntityName, nameOrEntityName1, searchIndex, 500,
                            getWindow(), type2, 0, getTextColor(), null, CodeLoc.CL0059);
                    getSt().setElementResult(text_result);
                    if (getSt().getElementResult() != null) {
                        log.debug("Find and quit " + nameOrEntityName1);
                        getSt().setStatus(true);
                        break;
                    } else {
                        log.debug("Didn't find " + nameOrEntityName1);
                    }
                    if (val1 != null && val1.toLowerCase().startsWith("nclick:")) {
                        nclickClick = 1;
                        val1 = val1.substring(7);
                        log.debug("Will use nclick");
                    }
                    if (nclickClick == 1) {
                        if (type1.equals(ElementType.WEB)) {
                            nativeClick = 1;
                        }
                    }
                    ElementResult clk_result = waitForElementInt(nameOrEntityName, val1, clickIndex, 500, getWindow(),
                            type1, nativeClick != 0 ? 2 : 0, getTextColor(), null, CodeLoc.CL0060);
                    if (clk_result != null) {
                        if (getUiHandler().isNativeClick() || nclickClick != 0) {
                            if (clk_result.getElement() == null) {
                                getUiHandler().clickAt(getAppTitle(), currentWindowId, clk_result.getLocation().x,
                                        clk_result.getLocation().y, 1, false, executionConfiguration.getDefaultClickDownTime());
                            }
                            else {
                                clk_result.getElement().click();
                            }
                        } else {
                            getUiHandler().clickAt(getAppTitle(), currentWindowId, clk_result.getLocation().x,
                                    clk_result.getLocation().y, 1, false, executionConfiguration.getDefaultClickDownTime());
                        }
                    } else {
                        log.debug("Click element wasn't found " + val1);
                        getSt().setStatus(false);
                        buildElementNotIdentifiedErrorMessage(val1);
                        break;
                    }
                    ThreadUtils.sleep(pollIntervalMs);
                }
            }
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to wait for: " + nameOrEntityName1, 5);
        }
    }

    @Override
    public Map<String, ?> sendWhileNotFound(String text, String nameOrEntityName, String nameOrEntityName1, int timeOut2, int pollIntervalMs) {
        return sendWhileNotFound(text, nameOrEntityName, nameOrEntityName1, 0, timeOut2, pollIntervalMs);
    }

    @Override
    public Map<String, ?> sendWhileNotFound(String text, String nameOrEntityName, String nameOrEntityName1, int val1, int timeOut2, int pollIntervalMs) {
        nameOrEntityName1 = modifyElementNameIfNeeded(nameOrEntityName1);
        reportingLogic.logStep(getSt(),  "Send: '" + text + "' while '" + nameOrEntityName1 + "' not found in zone: " + nameOrEntityName);

        try {
            boolean success;
            // Identify the appropriate element.
            ElementType type2 = checkZoneAndElement(nameOrEntityName, nameOrEntityName1);
            success = winActiveWait(getSt());
            if (success) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - startTime > timeOut2) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + nameOrEntityName1);
                        break;
                    }

                    ElementResult text_result = waitForElementInt(nameOrEntityName, nameOrEntityName1, val1, pollIntervalMs,
                            getWindow(), type2, 0, getTextColor(), null, CodeLoc.CL0061);
                    getSt().setElementResult(text_result);
                    if (getSt().getElementResult() != null) {
                        getSt().setStatus(true);
                        break;
                    } else {
                        getUiHandler().sendKeys(text, getAppTitle(), currentWindowId, false, executionConfiguration.getSendDelay(),
                                executionConfiguration.getSendInterval());
                    }
                    ThreadUtils.sleep(pollIntervalMs);
                }
            }
            return buildResponse(1 | ReportingLogic.SEND_RESPONSE_FLAG | 4);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to send: " + text + " while " + nameOrEntityName1 + " not found", 5);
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

    private Map<String, Object> buildExceptionResponseWithSt(CommandResponse st, Throwable e,
                                                             String message) {
        return buildExceptionResponseWithSt(st, e, message, 1);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandResponse st, Throwable e,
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
    public Map<String, ?> report(String text, boolean val1) {
        return report(null, text, val1, null);
    }

    @Override
    public Map<String, ?> report(String imagePath, String text, boolean val1) {
        return report(imagePath, text, val1, null);
    }

    @Override
    @Internal
    public Map<String, ?> reportWithResult(String text,
                                           boolean val1,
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
        return report(null, text, val1, result);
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
        CommandResponse response = new CommandResponse();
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
                reportingLogic.logEnd(response, "End Test");
                response.setStatus(true);
                buildResponseWithSt(response, 5);
            }
            imageSaver.saveFinalImage();
        } catch (Exception e) {
            log.warn("Cannot capture image for End Test step", e);
        }

        if (reportingLogic.shouldShowPassImage()) {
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
                if (!RuntimeSettings.headlessMode && !new File(response.getText()).exists()) {
                    response.setStatus(false);
                }
            } catch (Exception e) {
                log.warn("the report folder path- " + getSt().getText() + " is not exist", e);
            }
        }
        return reportingLogic.buildResponse(response, 1, getUiHandler());
    }

    private Map<String, Object> buildResponseWithSt(CommandResponse st, int mode) {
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

                storedProperties.clearDevice(device.getDeviceInfo().getSerialNumber());
                String udid = DeviceSessionService.getInstance().resolveSerial(device.getDeviceInfo().getName(), suppressRelease, ideLocalRelease);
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
        StudioModel studioModel = (StudioModel) AppEnvironment.get();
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
        CommandResponse st1 = new CommandResponse();
        StringBuilder allDevicesMonitorData = new StringBuilder();
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getDeviceInfo() == null || device.getDeviceInfo().getSerialNumber() == null) {
                log.warn("Unable to get monitor data for device: " + device.getDeviceInfo());
                continue;
            }

            if (!controllerDeviceRegistry.isMonitored(device.getDeviceInfo().getSerialNumber())) {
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
            reportingLogic.logStep(st1, "Collect monitors information");
            st1.setStatus(true);
            monitorData = buildResponseWithSt(st1, 5);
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

    private boolean winActivate(CommandResponse st1) {
        focused = true;
        if (getAppTitle() == null || getAppTitle().equals("desktop")) {
            setWindowPosition(getUiHandler().getDefaultBounds());
        } else {
            Rectangle window;
            window = ControllerWindowHelper.resolveWindow((Device) getUiHandler(), st1);
            setWindowPosition(window);
        }
        return true;
    }

    @Override
    @Internal
    public UiHandler getUiHandler() {
        try {
            String deviceName = getAppTitle();
            UiHandler uiHandler = DeviceFinder.getInstance().find(deviceName);
            if (uiHandler.getDeviceType().equals(DevicePlatform.WINDOWS)) {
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


}
