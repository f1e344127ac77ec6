package com.torlelin.image.agent;

import com.torlelin.CommandExecutor;
import com.torlelin.image.ControllerInterface;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.image.DeviceImageSource;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.mapping.ExternalClientFileMapping;
import com.torlelin.config.Config;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.report.DeviceReportProperties;
import com.torlelin.monitor.MonitoringService;
import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import javax.xml.xpath.XPathExpressionException;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {

    static final Logger log = Logger.getLogger(Controller.class.getName());

    private static boolean stop = false;

    private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();

    ExecutionConfiguration executionConfiguration;

    ReportingLogic reportingLogic;

    private ImageSaver imageSaver;

    DeviceInfo deviceInfo;

    private ExternalClientFileMapping externalClientFileMapping;

    private Date monitorStartTime = null;
    private CommandContext st = null;
    private Map<String, Object> desiredCapabilities = null;
    private ManagerHelper managerHelper = new ManagerHelper();
    private boolean mAppiumStMode = false;

    {
        executionConfiguration = new ExecutionConfiguration();
        deviceInfo = null;
    }

    @Override
    public Map<String, ?> waitForAudioPlayEnd(int timeout) {
        loginfo("Wait for audio play to end");
        reportingLogic.addStep(getSt(), "Wait for audio play to end");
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
        reportingLogic.addStep(getSt(), "Start audio recording, to: " + path);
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
        reportingLogic.addStep(getSt(), "Stop audio recording");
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
        reportingLogic.addStep(getSt(), "Activate Voice Assistance with text: " + command);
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
        return controllerDeviceRegistry.ownsDevice(serialNumber);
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
