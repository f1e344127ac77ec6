package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.SearchableDevice;
import com.torlelin.device.capture.DeviceImageSource;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsFactory;
import com.torlelin.device.instrumentation.android.KeystoreSigning;
import com.torlelin.device.instrumentation.android.KeystoreUtils;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.env.AppEnvironment;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementType;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.commands.CommandBuilder;
import com.torlelin.image.agent.commands.app.InstallCommand;
import com.torlelin.image.agent.commands.app.LaunchCommand;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.imagestudio.apps.AppLaunchUtils;
import com.torlelin.imagestudio.apps.InstallFlags;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.Messages;
import com.torlelin.utils.ThreadUtils;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Most commands follow the same order: check for stop, log the step, act on the device, set status
 * and build the response. Any Throwable becomes an exception response, so callers always get a
 * map.
 */
public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {

    static final Logger log = Logger.getLogger(Controller.class.getName());
    private static final Lazy<DumpOptions> msDumpOptionsWhenXpathUnknown =
            Lazy.of(() -> DumpOptions.builder()
                    .withAllAttributes()
                    .build());
    /**
     * This is static, so every Controller instance shares one UI implementation.
     */
    public static ControllerUi controllerUI = new ControllerUiImpl();
    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
    ReportingLogic reportingLogic;
    int currentWindowId = -1;
    Integer opsTimeout = 10000;
    private Set<String> monitoredApplications = null;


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
    public HashMap<String, ?> setShowReport(boolean showImageInReport) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("logLine", "Set show report to: " + showImageInReport);
        result.put("status", true);
        reportingLogic.setReportVisible(showImageInReport);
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

            return buildResponse(5);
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
            getSt().setFound(device.uninstall(bundleId, true));
            getSt().setStatus(true);
            return buildResponse(5);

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

            if (getSt().getText() == null && (System.currentTimeMillis()) - started < timeOut) {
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

            return buildResponse(1 | ReportingLogic.SYNC_FLAGS | 4);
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

            return buildResponse(1 | ReportingLogic.SYNC_FLAGS | 4);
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
            Map<String, ?> result = executeCommand(new LaunchCommand(
                    getSt(),
                    appName,
                    (Map) settings,
                    5,
                    launchedApp -> monitoredApplications.add(launchedApp)
            ));

            return result;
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

            DumpNode device = DumpTypeFactory.create(type, (Device) getUiHandler());
            device.prepare();
            Document dump = device.toDocument(false);
            getSt().setText(FileUtils.toString(dump));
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

            boolean ele = false;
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

                    // If the element check throws, the warning is logged and ele stays false, so
                    // the launch falls back to device.launch with the full, unsplit name.
                    try {
                        checkZoneAndElement(elementType, searchForApp);
                        ele = true;
                    } catch (Exception e) {
                        logwarn("exeption during launching checkZoneAndElement", e);
                    }
                }
            }

            if (searchInDevice) {
                ((SearchableDevice) device).launchSearch(searchForApp, true);
            } else {
                if (ele) {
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
}
