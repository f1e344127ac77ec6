/*
 * Builds each command's response map and, while a report is open, gathers the test's steps in
 * memory. When collectReport is called, it writes them to report.json in the report folder. A
 * non-null reportFolder marks an open report. startReport sets it and clears the steps, the header
 * and failureFlag, while finishReporting sets it back to null. The usual order is startReport,
 * then for each command logStep followed by buildResponse or buildErrorResponse, then
 * collectReport, then finishReporting. Step images are handed to ImageSaver, which writes them in
 * the background.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.Device;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerUi;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.ManagerHelper;
import com.torlelin.image.agent.report.ReportFolders;
import com.torlelin.imagestudio.execution.ExecutionStep;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the steps of a client's test to its report folder and builds the response map of each
 * command from its {@link CommandContext}.
 * <p>
 * Response mode bits: 1 writes the step to the report, 4 adds the screen image to it,
 * {@link #FLAG_POINTS} draws the element and gesture marks on that image, {@link #FLAG_FOUND}
 * puts "found" in the response and {@link #RESPONSE_WEB_ELEMENT} also the found web element's bounds (and, like 4,
 * the screen image: a capture answers 1 | FLAG_FOUND | RESPONSE_WEB_ELEMENT).
 */
public class ReportingLogic {
    public static final int FLAG_POINTS = 2;
    public static final int FLAG_FOUND = 8;
    public static final int RESPONSE_WEB_ELEMENT = 16;

    private static final Logger log = Logger.getLogger(ReportingLogic.class);

    private final Controller controller;
    private final ExternalClientFileMapping fileMapping;
    private final ManagerHelper managerHelper;
    private final ImageSaver imageSaver;

    /**
     * Null while no report is open; the step, image, video and log methods all test it.
     */
    private File reportFolder;
    /**
     * Step maps in the order they were added; each map's "index" is its 1-based position, and the
     * step image file names use that index.
     */
    private final List<Map<String, Object>> steps = new ArrayList<>();
    private final Map<String, Object> header = new LinkedHashMap<>();
    private List<ExecutionStep> customFields;
    /**
     * Three states: null means no step recorded yet, false means every recorded step passed, and
     * true means at least one failed. Once true, it stays true until startReport or
     * resetReporting.
     */
    private Boolean failureFlag;
    private Boolean dumpEnabled = false;
    private Boolean dumpStatus = false;
    private boolean imageInReport = true;
    private boolean passImageInReport = true;
    private boolean endTestCapture = true;
    private boolean releasing;
    private String applicationVersion;

    public ReportingLogic(Controller controller, ExternalClientFileMapping fileMapping, ManagerHelper managerHelper,
                          ImageSaver imageSaver, ControllerUi controllerUi) {
        this.controller = controller;
        this.fileMapping = fileMapping;
        this.managerHelper = managerHelper;
        this.imageSaver = imageSaver;
    }

    /**
     * Names the step the command is about to run; it is written to the report when the command's
     * response is built.
     */
    public void logStep(CommandContext ctx, String text) {
        // The log line is replaced on every call, but the start time is set only once, so a
        // command that logs several lines keeps its earliest start.
        ctx.setLogLine(text);
        if (ctx.getStartTime() == 0) {
            ctx.setStartTime(System.currentTimeMillis());
        }
    }

    /**
     * Adds the steps a client ran on its side before this command.
     */
    public void logSteps(List<ExecutionStep> executionSteps) {
        // Client-side steps are kept only while a report is open. Each one is recorded as passed
        // and continues the shared index numbering.
        if (executionSteps == null || reportFolder == null) {
            return;
        }
        for (ExecutionStep step : executionSteps) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("index", steps.size() + 1);
            s.put("description", step.getName());
            s.put("value", step.getValue());
            s.put("status", true);
            steps.add(s);
        }
    }

    public Map<String, Object> buildResponse(CommandContext ctx, int mode, UiHandler handler) {
        // A step is recorded only when mode has bit 1, logging is on, the context is not disabled
        // and a log line exists. addStep itself still returns early when no report is open.
        if ((mode & 1) != 0 && ctx.isLogEnabled() && !ctx.isDisabled() && ctx.getLogLine() != null) {
            addStep(ctx, mode);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", ctx.isStatus());
        response.put("logLine", ctx.getLogLine());
        putIfSet(response, "text", ctx.getText());
        putIfSet(response, "errorMessage", ctx.getErrorMessage());
        putIfSet(response, "values", ctx.getValues());
        putIfSet(response, "items", ctx.getItems());
        putIfSet(response, "textLines", ctx.getTextLines());
        putIfSet(response, "SmsArray", ctx.getSmsArray());
        putIfSet(response, "clientConfiguration", ctx.getClientConfiguration());
        // The context's own properties go in after the named keys, so a property named, for
        // example, "status" replaces the value set above.
        response.putAll(ctx.getProperties());
        // Example: a capture's mode 1 | 8 | 16 = 25 adds "found" and the element bounds here, and
        // bit 16 also makes addStep save the screen image.
        if ((mode & (FLAG_FOUND | RESPONSE_WEB_ELEMENT)) != 0) {
            response.put("found", ctx.isFound());
        }
        if ((mode & RESPONSE_WEB_ELEMENT) != 0 && ctx.getFoundElement() != null) {
            response.put("x", ctx.getFoundElement().getLocation().x);
            response.put("y", ctx.getFoundElement().getLocation().y);
            response.put("width", ctx.getFoundElement().getWidth());
            response.put("height", ctx.getFoundElement().getHeight());
        }
        return response;
    }

    public Map<String, Object> buildErrorResponse(CommandContext ctx, Throwable e, String message, int mode,
                                                  UiHandler handler) {
        ctx.setStatus(false);
        ctx.setException(e);
        // Example: the message "Click failed" with the exception message "timeout" gives "Click
        // failed: timeout". With no exception, or an exception without a message, the error is the
        // message alone.
        ctx.setErrorMessage(e != null && e.getMessage() != null ? message + ": " + e.getMessage() : message);
        // Falling back to the message keeps the log line non-null, so a failure with no logged
        // step is still recorded as a step.
        if (ctx.getLogLine() == null) {
            ctx.setLogLine(message);
        }
        Map<String, Object> response = buildResponse(ctx, mode, handler);
        // causeId is added after the response is built, so it wins over any context property with
        // the same key.
        if (e instanceof InternalException) {
            response.put("causeId", ((InternalException) e).getCauseId());
        }
        return response;
    }

    public Map<String, Object> reportFailure(CommandContext ctx, InternalException e, String message, UiHandler handler) {
        // Mode 5 is 1 | 4: the failure is recorded as a step with the screen image, but without
        // the marks.
        return buildErrorResponse(ctx, e, message, 5, handler);
    }

    public void reportDeviceLocked(CommandContext ctx, Map<String, Object> response) {
        logStep(ctx, "Device locked: " + ctx.getText());
        ctx.setStatus(true);
        // Mode 1 records the step without an image; the result is merged into the caller's map,
        // replacing keys it already has.
        response.putAll(buildResponse(ctx, 1, null));
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void addStep(CommandContext ctx, int mode) {
        if (reportFolder == null) {
            return;
        }
        Map<String, Object> step = new LinkedHashMap<>();
        // Counts continue after any steps from logSteps. Because startReport clears the list,
        // numbering starts again at 1 in each new folder.
        int index = steps.size() + 1;
        step.put("index", index);
        step.put("description", ctx.getLogLine());
        step.put("status", ctx.isStatus());
        putIfSet(step, "text", ctx.getText());
        putIfSet(step, "errorMessage", ctx.getErrorMessage());
        step.put("startTime", ctx.getStartTime());
        step.put("endTime", ctx.getEndTime() != 0 ? ctx.getEndTime() : System.currentTimeMillis());
        // Custom fields apply only to this one step and are then dropped. They are put after the
        // standard keys, so a field named "status" or "index" replaces that key.
        if (customFields != null) {
            for (ExecutionStep field : customFields) {
                step.put(field.getName(), field.getValue());
            }
            customFields = null;
        }
        if (!ctx.isStatus()) {
            failureFlag = true;
        } else if (failureFlag == null) {
            failureFlag = false;
        }
        DeviceImageSource screen = ctx.getScreen();
        // An image is saved when mode has bit 4 or 16, a screen is present and report images are
        // on, and either the step failed or pass images are allowed. Example: with
        // passImageInReport off, a passing step gets no "image" key.
        if ((mode & (4 | RESPONSE_WEB_ELEMENT)) != 0 && screen != null && imageInReport && (!ctx.isStatus() || passImageInReport)) {
            BufferedImage image = (mode & FLAG_POINTS) != 0 ? drawMarks(ctx, screen.getImage()) : screen.getImage();
            File file = new File(reportFolder, "step_" + index + ".png");
            imageSaver.saveReportImage(image, file);
            step.put("image", file.getName());
            // The clean image uses the capture taken before marks, and is only saved when dumps
            // are enabled.
            if (dumpEnabled && ctx.getCaptured() != null) {
                File clean = new File(reportFolder, "step_" + index + "_clean.png");
                imageSaver.saveReportImage(ctx.getCaptured().getImage(), clean);
                step.put("cleanImage", clean.getName());
            }
        }
        steps.add(step);
    }

    private static BufferedImage drawMarks(CommandContext ctx, BufferedImage source) {
        // Drawing on a copy leaves the screen's own image unmarked, so it can be reused, for
        // example as the clean image.
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(3));
        for (Rectangle r : Arrays.asList(ctx.getHighlight(), ctx.getElementBounds())) {
            if (r != null) {
                g.drawRect(r.x, r.y, r.width, r.height);
            }
        }
        if (ctx.getFoundElement() != null) {
            Rectangle r = ctx.getFoundElement().getBounds();
            g.drawRect(r.x, r.y, r.width, r.height);
        }
        Point[][] lines = {{ctx.getDragStart(), ctx.getDragEnd()}, {ctx.getArrowStart(), ctx.getArrowEnd()},
                {ctx.getFirstPoint(), ctx.getSecondPoint()}};
        // Each of the three lines is drawn only when both of its ends are set.
        for (Point[] line : lines) {
            if (line[0] != null && line[1] != null) {
                g.drawLine(line[0].x, line[0].y, line[1].x, line[1].y);
            }
        }
        if (ctx.getClickPoint() != null) {
            Point c = ctx.getClickPoint();
            // The click point is drawn as a cross 20 pixels wide and 20 pixels tall, centred on
            // the point.
            g.drawLine(c.x - 10, c.y, c.x + 10, c.y);
            g.drawLine(c.x, c.y - 10, c.x, c.y + 10);
        }
        g.dispose();
        return image;
    }

    /**
     * Ends any report still open, so a new one can start.
     */
    public void prepareReport() {
        // Closing here does not write report.json; any steps gathered for the open report are
        // discarded.
        if (reportFolder != null) {
            finishReporting();
        }
    }

    /**
     * Opens the report folder {@code <reports>/<project>/<test>_<time>} and answers its path.
     */
    public Map<String, ?> startReport(String reportServer, String projectName, String testName, CommandContext ctx,
                                      String appTitle, UiHandler handler) {
        try {
            // Without a project name the folder is "reports"; a relative name is placed under the
            // application base folder.
            File projectFolder = new File(projectName == null ? "reports" : projectName);
            if (!projectFolder.isAbsolute()) {
                projectFolder = new File(AppEnvironment.getApplicationBaseDir(), projectFolder.getPath());
            }
            reportFolder = ReportFolders.create(projectFolder, testName);
            // The header is cleared here, so header values set before startReport (package,
            // version, capabilities) are lost; set them afterwards.
            steps.clear();
            failureFlag = null;
            header.clear();
            header.put("reporter", reportServer);
            header.put("test", testName);
            header.put("device", appTitle);
            header.put("startTime", System.currentTimeMillis());
            ctx.setStatus(true);
            // The answer is the folder's path as the client sees it, mapped by fileMapping, not
            // the local path.
            ctx.setText(fileMapping.getClientPath(reportFolder.getAbsolutePath()));
            return buildResponse(ctx, 1, handler);
        } catch (Exception e) {
            // If creating the folder throws, reportFolder keeps its previous value, which is null
            // after prepareReport.
            return buildErrorResponse(ctx, e, "Failed to start the report", 1, handler);
        }
    }

    public void setCustomFields(List<ExecutionStep> customFields) {
        this.customFields = customFields;
    }

    public boolean hasNoReporter() {
        return reportFolder == null;
    }

    public boolean isEndTestCapture() {
        return endTestCapture;
    }

    public Boolean getFailureFlag() {
        return failureFlag;
    }

    /**
     * Writes report.json: the header, the capabilities and the steps. Answers whether the manager
     * handles the result (left), the report folder (middle) and the external tool file (right).
     */
    public Triple<Boolean, String, String> collectReport(String externalToolProperties, CommandContext ctx,
                                                         Map<String, Object> capabilities, boolean monitoringCollected) {
        Map<String, Object> report = new LinkedHashMap<>(header);
        // A report with no recorded steps counts as passed.
        report.put("status", failureFlag == null || !failureFlag);
        report.put("endTime", System.currentTimeMillis());
        report.put("monitoring", monitoringCollected);
        putIfSet(report, "managerTestId", managerHelper.getTestIdToSend());
        putIfSet(report, "capabilities", capabilities);
        report.put("steps", steps);
        // Requires an open report: a null reportFolder throws NullPointerException here.
        String path = reportFolder.getAbsolutePath();
        try {
            // The JSON is written on this thread, but step images queued in ImageSaver may still
            // be pending; saveFinalImage waits for them.
            FileUtils.writeStringToFile(new File(reportFolder, "report.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is logged and put in the context's error message instead of being
            // thrown; the same triple is returned either way.
            log.error("Could not write the report in " + path, e);
            ctx.setErrorMessage("Could not write the report: " + e.getMessage());
        }
        // The left value is always false here.
        return Triple.of(false, path, externalToolProperties);
    }

    public void finishReporting() {
        // The header and failureFlag are kept, so getFailureFlag still gives the finished test's
        // result; resetReporting clears them too.
        reportFolder = null;
        steps.clear();
        customFields = null;
    }

    public void resetReporting() {
        finishReporting();
        failureFlag = null;
        header.clear();
    }

    public void setReleasing(boolean releasing) {
        this.releasing = releasing;
    }

    public boolean isMonitoringEnabled() {
        // Monitoring runs only while a report is open and the client is not releasing.
        return reportFolder != null && !releasing;
    }

    public String getReportFolder() {
        return reportFolder == null ? null : reportFolder.getAbsolutePath();
    }

    /**
     * Device logs go to the report folder's "logs" folder, or to the client's folder when no
     * report is open.
     */
    public String getLogDirectory() {
        // The folder is created on each call if missing; without a report, logs go to ImageSaver's
        // home folder.
        File folder = reportFolder != null ? new File(reportFolder, "logs") : imageSaver.getHomeFolder();
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public boolean shouldSaveVideo() {
        return reportFolder != null;
    }

    public File getVideoDirectory() {
        // With no open report, the parent is null and this gives a relative "video" folder in the
        // working directory; check shouldSaveVideo first.
        File folder = new File(reportFolder, "video");
        folder.mkdirs();
        return folder;
    }

    public void setDeviceName(String deviceName) {
        // Overwrites the device name that startReport took from appTitle.
        header.put("device", deviceName);
    }

    public void setProjectDirectory(String directory) {
        header.put("projectDirectory", directory);
    }

    public void setLocalProjectDirectory(String directory) {
        header.put("localProjectDirectory", directory);
    }

    public boolean isShowPassImage() {
        return passImageInReport;
    }

    public void setPassImageInReport(boolean passImageInReport) {
        this.passImageInReport = passImageInReport;
    }

    public void setImageInReport(boolean imageInReport) {
        this.imageInReport = imageInReport;
    }

    public void setReportVisible(boolean reportVisible) {
        header.put("visible", reportVisible);
    }

    public void setShowImageAsLink(boolean showImageAsLink) {
        header.put("imagesAsLinks", showImageAsLink);
    }

    public Boolean getDumpEnabled() {
        return dumpEnabled;
    }

    public void setDumpEnabled(Boolean dumpEnabled) {
        this.dumpEnabled = dumpEnabled;
    }

    public Boolean getDumpStatus() {
        return dumpStatus;
    }

    public void setDumpStatus(Boolean dumpStatus) {
        this.dumpStatus = dumpStatus;
    }

    public void setPackage(String appPackage) {
        header.put("package", appPackage);
    }

    public void setVersion(String version) {
        applicationVersion = version;
        header.put("version", version);
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * The OS version of the Controller's device, or null without one.
     */
    public String getOsVersion() {
        UiHandler handler = controller.getUiHandler();
        // Only a handler that is a Device has an OS version; any other handler, or none, gives
        // null.
        return handler instanceof Device ? String.valueOf(((Device) handler).getDeviceInfo().getOsVersion()) : null;
    }

    /**
     * Re-reads the screen into the last step's image after the command changed it.
     */
    public void updatePostScreen() {
        // The post image is attached to the last step in the list, which may also be a step added
        // by logSteps.
        if (reportFolder == null || steps.isEmpty()) {
            return;
        }
        Map<String, Object> last = steps.get(steps.size() - 1);
        DeviceImageSource screen = controller.getScreenFrom(controller.getUiHandler(), false);
        if (screen != null) {
            File file = new File(reportFolder, "step_" + last.get("index") + "_post.png");
            imageSaver.saveReportImage(screen.getImage(), file);
            last.put("postImage", file.getName());
        }
    }

    public void addCapabilitiesToReport(Map<String, Object> reportProperties) {
        if (reportProperties != null) {
            // Capabilities share the header's keys, so they can replace values such as "test" or
            // "device". In collectReport, "status", "endTime" and "steps" are put after the
            // header, so those three always come from collectReport.
            header.putAll(reportProperties);
        }
    }
}
