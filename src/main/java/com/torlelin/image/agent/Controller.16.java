package com.torlelin.image.agent;

import com.torlelin.config.Config;
import com.torlelin.device.AppInfo;
import com.torlelin.device.ContextLister;
import com.torlelin.device.ContextSource;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceListProvider;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.device.management.DeviceManager;
import com.torlelin.device.management.SimulatorManager;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceFinder;
import com.torlelin.image.FoundElement;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.XPathListener;
import com.torlelin.image.layoutTest.LayoutElement;
import com.torlelin.image.layoutTest.LayoutTest;
import com.torlelin.licenseutil.LicenseDeviceType;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.Platform;
import com.torlelin.utils.SupportDataCollector;
import com.google.gson.Gson;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {

    static final Logger log = Logger.getLogger(Controller.class.getName());
    public static ControllerUi controllerUI = new DefaultControllerUi();
    private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();
    ReportingLogic reportingLogic;
    private boolean inRecovery = false;
    DumpNode lastDumpKeyboard;
    private DumpNode lastDumpNonInstrumented;
    private String clientID = null;
    DeviceInfo deviceInfo = null;
    private final Lock waitForDeviceLock = new ReentrantLock();
    private StoredProperties storedProperties;

    private String deviceName;

    private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();

    private void tryToLockDevice(HashMap<String, Object> response, LockRequest lockRequest, CommandContext context) {
        waitForDeviceLock.lock();
        try {
            if ((clientID != null &&
                    !clientID.toLowerCase().startsWith("localport") &&
                    !verifyAppTitle(lockRequest.getDeviceName()))) {
                log.warn("failed to try to lock a device");
            } else {
                UiHandler uiHandler = DeviceFinder.getInstance().findDevice(lockRequest.getDeviceName());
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
            reportingLogic.reportCommand(context, "Release devices: , release agent: " + releaseAgent +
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

        if (uiHandler != null && uiHandler instanceof Device) {
            Device deviceToClose = (Device) uiHandler;
            DeviceManager.closeDevice(deviceToClose);

            stopCollectingEnergyForDevice((Device) uiHandler);
            storedProperties.removeDevice(deviceToClose.getDeviceInfo().getSerialNumber());
        }

        reportingLogic.reportCommand(context, "Release device: " + deviceName + ", release agent: " + true +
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

        reportingLogic.reportCommand(getSt(), "Close SeeTest");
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
        reportingLogic.reportCommand(getSt(), "Pinch at x: " + x + ", y: " + y + ", in: " + zoomToInside + ", horizontal: " + horizontal);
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
        return buildResponse(1 | ReportingLogic.EXTENDED_RESPONSE_FLAG | 4);
    }

    // Point at the given percentage of the screen width and height
    private Point p2cPoint(int i) {
        BufferedImage bufferedImage = getUiHandler().getScreen(false).getImage();
        Point point = null;
        if (bufferedImage != null) {
            point = new Point(bufferedImage.getWidth() * i / 100, bufferedImage.getHeight() * i / 100);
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
        reportingLogic.reportCommand(commandContext, "Get context list");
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
                contextList = translatedContextNames.toArray(contextList);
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
        reportingLogic.reportCommand(commandContext, "Get devices information");
        try {
            checkStop();
            commandContext.setText(DeviceListProvider.formatDevices(DeviceListProvider.getInstance().getDevices()));
            commandContext.setStatus(true);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(commandContext, e, "Failed to get devices information", 0);
        }
        return buildResponseWithSt(commandContext, 5);
    }

    @Override
    public Map<String, ?> getInstalledApplications() {
        reportingLogic.reportCommand(getSt(), "Get applications installed on the current device");

        UiHandler uiHandler = getUiHandler();
        if (!(uiHandler instanceof Device)) {
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    "Cannot get application list when no device has been set as active",
                    InternalException.USER_INPUT_ERROR),
                    "", getUiHandler());
        }

        if (!DeviceManager.getInstance().getDeviceHandler(getAppTitle()).isUsbConnected()) {
            String ErrMessage = "Cannot get application list without USB connection";
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    ErrMessage, InternalException.USER_INPUT_ERROR),
                    "", getUiHandler());
        }
        try {
            checkStop();
            List<String> list = uiHandler.getInstalledApps();
            getSt().setTextLines((String[]) list.toArray(new String[0]));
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
        reportingLogic.reportCommand(getSt(), "Get the application name of the current running activity");

        if (!DeviceManager.getInstance().getDeviceHandler(getAppTitle()).isUsbConnected()) {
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
    public Map<String, ?> runLayoutTest(final String s) {
        reportingLogic.reportCommand(getSt(), "Run Layout Test " + s);

        if (s.isEmpty()) {
            String errMessage = "Can not validate layout, No layout file defined";
            return reportingLogic.reportFailure(getSt(), new InternalException(null,
                    errMessage, InternalException.USER_INPUT_ERROR),
                    "No layout file defined", getUiHandler());

        }
        try {
            checkStop();
            LayoutTest lt = new LayoutTest();
            lt.loadFromXML(s);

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
        Map<String, Map<LayoutElement, FoundElement>> toInit = lt.getElementsToInit();
        Rectangle window = getWindow();
        lastDumpKeyboard = null;
        lastDumpNonInstrumented = null;
        for (String type : toInit.keySet()) {
            Map<LayoutElement, FoundElement> elementsMap = toInit.get(type);
            for (LayoutElement le : elementsMap.keySet()) {
                String zone = le.id;
                int pos = le.index;
                FoundElement element;
                try {
                    element = waitForElementInt(type, zone, pos, 100, window, checkZoneAndElement(type, zone), 10, getTextColor(), null, CodeLoc.CL0065);
                } catch (Exception e) {
                    element = null;
                }
                elementsMap.put(le, element);
            }
        }
    }

    @Override
    public Map<String, ?> hybridClearCache(boolean clearCookies, boolean clearCache) {
        reportingLogic.reportCommand(getSt(), "Hybrid Clear Cache");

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
            reportingLogic.reportCommand(getSt(), "Collect support data");
            UiHandler uiHandler = DeviceFinder.getInstance().findDevice(deviceIdentifier);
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
        xpathListeners.remove(xpath);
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
                if (file.length() > 10 * 1024 * 1024) {
                    throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
                }
                FileInputStream inputStream = new FileInputStream(file);
                byte[] outputStream = IOUtils.toByteArray(inputStream);
                inputStream.close();
                return DatatypeConverter.printBase64Binary(outputStream);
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
            reportingLogic.reportCommand(getSt(), "Display dump");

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
        reportingLogic.reportCommand(getSt(), "Start audio play for: " + localAudioPath);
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
        reportingLogic.reportCommand(getSt(), "Stop audio playing");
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

}
