/*
 * Drives one Android device over adb through the client connection. Most actions are device shell
 * commands sent by shell(), and results are read back by matching text in the output. Screens come
 * from screencap pulled to a temporary file. openDevice and startMonitoring each start one daemon
 * loop, guarded by the volatile open and monitoring flags, which closeDevice and closeSession
 * clear. Element work dumps the UI with uiautomator on every lookup and searches it by XPath.
 * waitForNativeElement must run before getElementResult, getElementText and getElementProperty,
 * which read the element it stored, and web-inspector calls throw NoWebInspectorDetected.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.LocationService;
import com.torlelin.device.capture.CaptureDispatcher;
import com.torlelin.device.capture.CapturedImage;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsFactory;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ElementAction;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ErrorResult;
import com.torlelin.image.agent.NodeCollector;
import com.torlelin.image.agent.commands.multitouch.gesture.event.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitoringService;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiOperation;
import com.torlelin.image.agent.commands.CommandBuilder;
import org.apache.commons.lang3.ArrayUtils;
import org.openqa.selenium.WebElement;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handler of an Android device, reached through adb.
 */
public class AndroidDevice extends ReflectionSample {

    /**
     * Timeout in ms for adb calls: 30 s. startActivity and getAllSmsArray fall back to it when
     * their own timeout is zero or less, and stopRecording waits this long for the recorder
     * thread.
     */
    private static final long TIMEOUT = 30000L;
    /**
     * Device path that screencap writes to before the pull; each capture overwrites it.
     */
    private static final String SCREEN_FILE = "/sdcard/agent_screen.png";
    /**
     * The lazy group takes the text between "body=" and the first following ", date=", so a body
     * is cut at that marker if it holds one.
     */
    private static final Pattern SMS_BODY = Pattern.compile("body=(.*?), date=");
    /**
     * Matches cpuinfo lines such as "  3.2% 812/system_server: ...", giving 3.2 and system_server.
     * The pid prefix is optional, and the name stops at a colon or a space, so the "  25% TOTAL:
     * ..." line yields TOTAL.
     */
    private static final Pattern CPU_USAGE = Pattern.compile("^\\s*([\\d.]+)% (?:\\d+/)?([^:\\s]+):", Pattern.MULTILINE);
    /**
     * Matches meminfo lines such as "  123,456K: com.example (pid 42)", giving "123,456" and
     * com.example.
     */
    private static final Pattern PROCESS_PSS = Pattern.compile("^\\s*([\\d,]+)K: (\\S+) \\(pid", Pattern.MULTILINE);

    /**
     * The adb connection, built from the serial number and the adb path; every command of this
     * class goes through it.
     */
    private final com.torlelin.device.android.AndroidDevice client;
    /**
     * Only stored here and reported back; resolveProperty("uiautomation", ...) sets it.
     */
    private boolean nativeNonInstrumented;
    /**
     * The last mock location sent, or null after clearLocation; it is cached and never read back
     * from the device.
     */
    private MockLocation location;
    /**
     * Application passed to startMonitoring; getCounter uses it to ask meminfo for that app alone.
     * closeSession clears it.
     */
    private String monitor;
    /**
     * Seconds between monitoring samples; a value below 1 is treated as 1.
     */
    private int pollingInterval;
    /**
     * Device path of the screen recording; it is non-null only between startAudioRecording and
     * stopRecording.
     */
    private String recording;
    /**
     * Local destination that stopRecording pulls the recording to.
     */
    private String recordingFile;
    /**
     * Thread blocked in screenrecord until stopRecording signals it.
     */
    private Thread recorder;
    /**
     * Volatile because the screen thread reads it while other threads set it.
     */
    private volatile boolean open;
    /**
     * Volatile for the same reason, read by the sampler thread.
     */
    private volatile boolean monitoring;
    /**
     * Running number given to each captured image, incremented by every captureScreen call from
     * any caller.
     */
    private int frame;

    /**
     * Marks the device Ready at once; whether it is online is checked only when openDevice runs.
     */
    public AndroidDevice(DeviceInfo deviceInfo) {
        super(deviceInfo);
        client = new com.torlelin.device.android.AndroidDevice(deviceInfo.getSerialNumber(), AndroidDeviceUtils.getAdbPath());
        state = DeviceState.Ready;
    }

    /**
     * The adb connection of this device.
     */
    public com.torlelin.device.android.AndroidDevice getClient() {
        return client;
    }

    /** Where the device writes its UI dump. */
    private static final String UI_DUMP_FILE = "/sdcard/window_dump.xml";

    /** The finger's place while it is down, else null. */
    private Point touchPoint;

    /**
     * Prepends "shell" so the command runs on the device. It turns null output into "", which lets
     * callers use contains or trim without a null check.
     */
    private String shell(String... command) {
        String rv = client.executeWithTimeout(TIMEOUT, ArrayUtils.insert(0, command, "shell"));
        return rv == null ? "" : rv;
    }

    /**
     * No web instrumentation is offered; the web calls below throw NoWebInspectorDetected.
     */
    public boolean isWebInstrumented() {
        return false;
    }

    public boolean isNativeNonInstrumented() {
        return nativeNonInstrumented;
    }

    /**
     * The non-instrumented dump runs on UiAutomator, Android 4.1 and later.
     */
    public boolean supportsNativeNonInstrumented() {
        // Compares the OS version number with 4.1, so a device reporting 4.0 answers false.
        return AndroidDeviceUtils.getDeviceOsVersion(client) >= 4.1;
    }

    public void setNativeNonInstrumented(boolean nativeNonInstrumented) {
        this.nativeNonInstrumented = nativeNonInstrumented;
    }

    public void setLocationService(LocationService service, boolean enable) {
        // A leading "+" adds the provider to the allowed list and "-" removes it, leaving the
        // other providers as they are.
        shell("settings", "put", "secure", "location_providers_allowed", (enable ? "+" : "-") + service.getProvider());
    }

    // ---- the device

    @Override
    public String getLocale() {
        // persist.sys.locale is tried first, and ro.product.locale is used only when that property
        // is null.
        String locale = client.getProperty("persist.sys.locale");
        return locale != null ? locale : client.getProperty("ro.product.locale");
    }

    @Override
    public boolean isReady(long timeout) {
        // The timeout is not waited on; the answer is the online state right now.
        return isOnline();
    }

    /**
     * This agent shows no device window: opening checks that the device is there and streams its screen to the
     * capture listeners until the device is closed.
     */
    @Override
    public void openDevice() {
        // Throws before anything changes, so a device that is offline stays unopened.
        if (!isOnline()) {
            throw new IllegalStateException("The device " + getSerialNumber() + " is not online");
        }
        state = DeviceState.Ready;
        // Only the first open starts the stream; opening again while open keeps one thread.
        if (!open) {
            open = true;
            // Captures a frame, which also dispatches it to listeners, then sleeps 500 ms, so
            // frames come at most about twice a second. A failed capture is dropped and the loop
            // goes on.
            Thread stream = new Thread(() -> {
                while (open) {
                    try {
                        captureScreen();
                    } catch (RuntimeException e) {
                        // the device went away; the next frame is tried again
                    }
                    ThreadUtils.sleep(500);
                }
            }, "Screen of " + getSerialNumber());
            // Daemon, so an open device never keeps the JVM alive.
            stream.setDaemon(true);
            stream.start();
        }
    }

    @Override
    public void closeDevice() {
        // The stream thread sees the flag after its current capture and sleep, then ends.
        open = false;
    }

    @Override
    public String getProperty(String name) {
        return client.getProperty(name);
    }

    @Override
    public boolean isOnline() {
        return client.isOnline();
    }

    @Override
    public boolean isUsbConnected() {
        // A serial in host:port form, one with a colon, counts as a network connection rather than
        // USB.
        return !getSerialNumber().contains(":");
    }

    @Override
    public Dimension getScreenSize() {
        // Takes a full screenshot each call, and dump() calls it too, so every UI dump also costs
        // a screencap and pull.
        BufferedImage image = readScreen();
        return new Dimension(image.getWidth(), image.getHeight());
    }

    /**
     * The device's screen as it is now: screencap on the device, pulled to a temporary file.
     */
    private BufferedImage readScreen() {
        try {
            // A fresh local temporary file for each read, removed in the finally block even when
            // the pull or decode fails.
            File file = File.createTempFile("screen", ".png");
            try {
                shell("screencap", "-p", SCREEN_FILE);
                client.executeWithTimeout(TIMEOUT, "pull", SCREEN_FILE, file.getAbsolutePath());
                // An empty pull is not decoded, and ImageIO.read gives null for data it can't
                // read; both end in the exception below.
                BufferedImage image = file.length() > 0 ? ImageIO.read(file) : null;
                if (image == null) {
                    throw new IllegalStateException("No screen from device " + getSerialNumber());
                }
                return image;
            } finally {
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception, which the screen-stream loop catches and skips.
            throw new IllegalStateException("Failed to read the screen of " + getSerialNumber(), e);
        }
    }

    /**
     * The screen now, also handed to the device's capture listeners.
     */
    @Override
    public DeviceImageSource captureScreen() {
        BufferedImage image = readScreen();
        // The same image goes to the capture listeners and to the caller, numbered by frame.
        CaptureDispatcher.INSTANCE.dispatch(this, new CapturedImage(image, frame++, this));
        return new DeviceImageSource(image, this);
    }

    @Override
    public DeviceImageSource getScreen(boolean useHashImage) {
        // The hash flag is not used; every screen is a fresh full capture.
        return captureScreen();
    }

    @Override
    public DeviceImageSource getScreenInFullQuality() {
        // Same capture as getScreen; there is no lower-quality path to step up from.
        return captureScreen();
    }

    /**
     * This agent shows no device window, so there are no window bounds to set.
     */
    @Override
    public void setWindowBounds(String title, int x1, int y1, int x2, int y2) {
    }

    @Override
    public void maximizeWindow(String title, int windowId) {
    }

    /**
     * Puts the image in the device's camera folder.
     */
    @Override
    public void simulateCapture(String fileName) {
        // Pushed with the same file name into the camera folder.
        client.executeWithTimeout(TIMEOUT, "push", fileName, "/sdcard/DCIM/Camera/" + new File(fileName).getName());
    }

    @Override
    public AppInfo getCurrentApp() {
        return AndroidDeviceUtils.getFocusedApp(client);
    }

    @Override
    public List<String> getInstalledApps() {
        return AndroidDeviceUtils.listInstalledPackages(client, false);
    }

    /**
     * Starts an app given as "package/activity", or a package's launcher activity.
     */
    @Override
    public void launch(String app, CommandBuilder options) {
        // The package is the part before the first '/'. For example, "com.example/.Main" gives
        // com.example and activity ".Main".
        String pkg = app.contains("/") ? app.substring(0, app.indexOf('/')) : app;
        // Only a Boolean TRUE relaunches; the string "true" does not count.
        if (Boolean.TRUE.equals(options.get("relaunch"))) {
            AndroidDeviceUtils.forceStopApp(pkg, client);
        }
        // With no activity, monkey sends one launcher-category event to the package, which starts
        // its launcher activity.
        String rv = app.contains("/")
                ? AndroidDeviceUtils.startActivity(client, pkg, app.substring(app.indexOf('/') + 1))
                : shell("monkey", "-p", pkg, "-c", "android.intent.category.LAUNCHER", "1");
        // Failure is read from the text: null output or any of the three words throws.
        if (rv == null || rv.contains("Error") || rv.contains("not found") || rv.contains("aborted")) {
            throw new IllegalStateException("Failed to launch " + app + ": " + rv);
        }
    }

    @Override
    public boolean uninstall(String app, boolean keepData) {
        String rv = AndroidDeviceUtils.uninstallApp(client, app, keepData);
        // True only when the output contains "Success"; null output gives false.
        return rv != null && rv.contains("Success");
    }

    @Override
    public boolean applicationClose(String app) {
        AndroidDeviceUtils.forceStopApp(app, client);
        // True whether or not the app was running.
        return true;
    }

    @Override
    public void applicationClearData(String app) {
        AndroidDeviceUtils.clearAppData(client, app);
    }

    @Override
    public void killAllApps() {
        shell("am", "kill-all");
    }

    @Override
    public void startActivity(String appPackage, String appActivity, String action, String dataURI, String category,
                              String mimeType, String extras, String flags, boolean waitForLaunch, long timeout) {
        // Built as a list and run through the client directly rather than shell(), so the caller's
        // timeout applies.
        List<String> cmd = new ArrayList<>(Arrays.asList("shell", "am", "start"));
        // -W makes am wait until the launch completes.
        if (waitForLaunch) {
            cmd.add("-W");
        }
        addOption(cmd, "-a", action);
        addOption(cmd, "-d", dataURI);
        addOption(cmd, "-c", category);
        addOption(cmd, "-t", mimeType);
        addOption(cmd, "-f", flags);
        // Extras are split on whitespace into raw am arguments, so "--es key value" gives three
        // arguments. A value holding a space can't be passed this way.
        if (extras != null && !extras.isEmpty()) {
            cmd.addAll(Arrays.asList(extras.trim().split("\\s+")));
        }
        // -n with package/activity goes last. For example, a VIEW action with waiting gives "shell
        // am start -W -a android.intent.action.VIEW -n pkg/act".
        cmd.add("-n");
        cmd.add(appPackage + "/" + appActivity);
        // A timeout of zero or less falls back to TIMEOUT.
        String rv = client.executeWithTimeout(timeout > 0 ? timeout : TIMEOUT, cmd.toArray(new String[0]));
        if (rv == null || rv.contains("Error")) {
            throw new IllegalStateException("Failed to start activity " + appPackage + "/" + appActivity + ": " + rv);
        }
    }

    /**
     * Adds nothing for a null or empty value, so am never gets a flag without its argument.
     */
    private static void addOption(List<String> cmd, String option, String value) {
        if (value != null && !value.isEmpty()) {
            cmd.add(option);
            cmd.add(value);
        }
    }

    /**
     * Reboots the device and waits, up to timeout ms, until it has booted again.
     */
    @Override
    public boolean waitForReboot(int timeout) {
        // The reboot is sent first; the wait below counts from when that call returns.
        client.executeWithTimeout(TIMEOUT, "reboot");
        // Polls once a second until the deadline, and needs the device both online and reporting a
        // finished boot.
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (isOnline() && AndroidDeviceUtils.isBootCompleted(client)) {
                return true;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Device actions by name, as key events.
     */
    @Override
    public boolean performDeviceAction(String action) {
        String key;
        // Names are lower-cased, so "Home" and "HOME" both match. An unknown name returns false
        // without sending anything.
        switch (action.toLowerCase()) {
            case "home": key = "3"; break;
            case "back": key = "4"; break;
            case "menu": key = "82"; break;
            case "power": key = "26"; break;
            case "volumeup": key = "24"; break;
            case "volumedown": key = "25"; break;
            case "wake": key = "224"; break;
            case "unlock": key = "82"; break;
            case "recentapps": key = "187"; break;
            case "landscape":
            case "portrait":
                // Auto-rotation is switched off first so that the fixed user_rotation holds: 1 for
                // landscape, 0 for portrait.
                shell("settings", "put", "system", "accelerometer_rotation", "0");
                shell("settings", "put", "system", "user_rotation", action.equalsIgnoreCase("landscape") ? "1" : "0");
                return true;
            default:
                return false;
        }
        // Reached only by the key cases, which each set key before the break.
        shell("input", "keyevent", key);
        return true;
    }

    @Override
    public void shake() {
        // Always throws; no shake is sent to an Android device.
        throw new UnsupportedOperationException("Shake is not supported on Android devices");
    }

    @Override
    public boolean isKeyboardOpen() {
        // The keyboard counts as shown when the input_method dump contains mInputShown=true.
        return shell("dumpsys", "input_method").contains("mInputShown=true");
    }

    @Override
    public void hideKeyboard() {
        // The back key is sent only while the keyboard is shown, since back on a screen without it
        // would go back in the app.
        if (isKeyboardOpen()) {
            shell("input", "keyevent", "4");
        }
    }

    @Override
    public void enableMockLocationMode() {
        shell("settings", "put", "secure", "mock_location", "1");
    }

    @Override
    public MockLocation getLocation() {
        return location;
    }

    @Override
    public void setLocation(MockLocation location) {
        // The location goes out as a broadcast: a string extra for the action and float extras for
        // latitude, longitude and altitude. The cached copy is set after the broadcast is sent.
        shell("am", "broadcast", "--es", MockLocation.INTENT_KEY_MLOC_ACTION, MockLocation.ACTION_MOCK_LOCATION,
                "--ef", MockLocation.INTENT_KEY_LATITUDE, String.valueOf(location.latitude()),
                "--ef", MockLocation.INTENT_KEY_LONGITUDE, String.valueOf(location.longitude()),
                "--ef", MockLocation.INTENT_KEY_ALTITUDE, String.valueOf(location.altitude()));
        this.location = location;
    }

    @Override
    public void clearLocation() {
        // A broadcast carrying the clear action; the cached location is dropped after it.
        shell("am", "broadcast", "--es", MockLocation.INTENT_KEY_MLOC_ACTION, MockLocation.ACTION_CLEAR_MOCK);
        location = null;
    }

    /**
     * Connections by name: wifi, data, bluetooth or airplane_mode.
     */
    @Override
    public boolean getNetworkConnection(String connection) {
        // Maps the name to a global setting: "data" gives mobile_data, and "wifi" gives wifi_on.
        // Only a trimmed value of exactly "1" counts as on.
        String setting = "data".equalsIgnoreCase(connection) ? "mobile_data" : connection.toLowerCase() + "_on";
        return "1".equals(shell("settings", "get", "global", setting).trim());
    }

    @Override
    public void setNetworkConnection(String connection, Boolean enable) {
        String name = connection.toLowerCase();
        // Any name starting with "airplane" writes the setting; the others go to svc, for example
        // "wifi" gives "svc wifi enable".
        if (name.startsWith("airplane")) {
            shell("settings", "put", "global", "airplane_mode_on", enable ? "1" : "0");
        } else {
            shell("svc", name, enable ? "enable" : "disable");
        }
    }

    @Override
    public String getLastSms(int timeout) {
        String[] all = getAllSmsArray(timeout);
        // The first entry is the newest, since the query sorts by date descending; an empty inbox
        // gives "".
        return all.length == 0 ? "" : all[0];
    }

    /**
     * The inbox, newest first.
     */
    @Override
    public String[] getAllSmsArray(int timeout) {
        // The sort is single-quoted so that the device shell keeps "date DESC" as one argument. A
        // timeout of zero or less uses TIMEOUT.
        String rv = client.executeWithTimeout(timeout > 0 ? timeout : TIMEOUT, "shell", "content", "query",
                "--uri", "content://sms/inbox", "--projection", "body:date", "--sort", "'date DESC'");
        List<String> list = new ArrayList<>();
        Matcher m = SMS_BODY.matcher(rv == null ? "" : rv);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list.toArray(new String[0]);
    }

    @Override
    public void clearAllSms() {
        shell("content", "delete", "--uri", "content://sms");
    }

    @Override
    public void clearDeviceLog() {
        // -c clears the device log buffer.
        shell("logcat", "-c");
    }

    @Override
    public String getLog() {
        // -d prints the log and exits instead of following it, and -v time adds timestamps. The
        // call bypasses shell(), so null output is returned as null.
        return client.executeWithTimeout(TIMEOUT, "logcat", "-d", "-v", "time");
    }

    /**
     * Samples the CPU and memory of the device's processes every polling interval (seconds, at least one) into the
     * MonitoringService, until the session is closed.
     */
    @Override
    public void startMonitoring(String monitor) {
        // The app is updated on every call, even when sampling is already running.
        this.monitor = monitor;
        // Only one sampler thread runs at a time.
        if (!monitoring) {
            monitoring = true;
            Thread sampler = new Thread(() -> {
                while (monitoring) {
                    try {
                        // A failed sample is dropped and the loop goes on.
                        MonitoringService.getInstance().addSample(getSerialNumber(), sample());
                    } catch (RuntimeException e) {
                        // the device went away; the next sample is tried again
                    }
                    // The interval is read on every pass, so a change applies from the next sleep.
                    // For example, 0 gives 1000 ms and 5 gives 5000 ms.
                    ThreadUtils.sleep(1000L * Math.max(pollingInterval, 1));
                }
            }, "Monitor of " + getSerialNumber());
            // Daemon, so monitoring never keeps the JVM alive.
            sampler.setDaemon(true);
            sampler.start();
        }
    }

    /**
     * Each process's CPU (dumpsys cpuinfo, percent) and memory (dumpsys meminfo, PSS in KB), their totals as "total".
     */
    private DeviceMonitorSample sample() {
        Map<String, Double> cpu = new HashMap<>();
        Map<String, Double> memory = new HashMap<>();
        Matcher m = CPU_USAGE.matcher(shell("dumpsys", "cpuinfo"));
        while (m.find()) {
            // The device-wide TOTAL line is stored as "total"; every other name is stored as it
            // appears.
            cpu.put(m.group(2).equals("TOTAL") ? "total" : m.group(2), Double.valueOf(m.group(1)));
        }
        String meminfo = shell("dumpsys", "meminfo");
        // When the header is missing, matching runs on "" and no memory is recorded.
        int from = meminfo.indexOf("Total PSS by process:");
        // Only the block from the header up to the first blank line is matched, so process lines
        // in later sections are not counted again.
        m = PROCESS_PSS.matcher(from < 0 ? "" : meminfo.substring(from).split("\\R\\s*\\R", 2)[0]);
        while (m.find()) {
            // Thousands separators are removed, so "123,456" becomes 123456.0.
            double pss = Double.parseDouble(m.group(1).replace(",", ""));
            memory.put(m.group(2), pss);
            // Memory "total" is the sum of the matched processes. For example, 1000 and 2500 give
            // 3500, while the CPU total is the device's own TOTAL line.
            memory.merge("total", pss, Double::sum);
        }
        DeviceMonitorSample sample = new DeviceMonitorSample();
        sample.setTime(new Date());
        // The union of both key sets. A name found in only one dump gets null for the other value.
        Set<String> names = new HashSet<>(cpu.keySet());
        names.addAll(memory.keySet());
        for (String name : names) {
            sample.addCpuAndMemoryMeasurement(name, cpu.get(name), memory.get(name));
        }
        return sample;
    }

    /**
     * A counter is read from dumpsys: cpu from cpuinfo, memory from meminfo (of the monitored application when there
     * is one), battery from battery.
     */
    @Override
    public String getCounterType(String counter) {
        // "cpu" and "memory" map to their dumpsys services; any other name, for example "battery",
        // is used lower-cased as the service.
        switch (counter.toLowerCase()) {
            case "cpu": return "cpuinfo";
            case "memory": return "meminfo";
            default: return counter.toLowerCase();
        }
    }

    @Override
    public String getCounter(String counter, String type) {
        // Per-app memory is asked only for meminfo while an app is monitored. For example, meminfo
        // with monitor com.example gives "dumpsys meminfo com.example".
        return monitor == null || !type.equals("meminfo") ? shell("dumpsys", type) : shell("dumpsys", type, monitor);
    }

    @Override
    public void setMonitorTestState(String state) {
        // The samples of this device carry no test state.
    }

    @Override
    public void setPollingInterval(int interval) {
        this.pollingInterval = interval;
    }

    @Override
    public boolean clearBrowserData(boolean clearCookies, boolean clearCache) {
        // pm clear wipes all of Chrome's app data; success is read from "Success" in the output.
        return shell("pm", "clear", "com.android.chrome").contains("Success");
    }

    @Override
    public void closeSession() {
        // Clearing the flag stops the sampler after its current sleep; the screen stream is not
        // affected.
        monitor = null;
        monitoring = false;
    }

    @Override
    public boolean isTouchActive() {
        return isTouchDown();
    }

    @Override
    public boolean isAudioPlaying() {
        // Playback is detected by this playback-state text in the media_session dump.
        return shell("dumpsys", "media_session").contains("state=PlaybackState {state=3");
    }

    /**
     * Pushes the file to the device and plays it there.
     */
    @Override
    public void startAudioPlay(String file) {
        // The file keeps its name under /sdcard on the device.
        String target = "/sdcard/" + new File(file).getName();
        String rv = client.executeWithTimeout(TIMEOUT, "push", file, target);
        // The push must report "pushed", otherwise nothing is played.
        if (rv == null || !rv.contains("pushed")) {
            throw new IllegalStateException("Failed to push " + file + ": " + rv);
        }
        // A VIEW intent with a file URI and an audio type opens whatever player handles it.
        shell("am", "start", "-a", "android.intent.action.VIEW", "-d", "file://" + target, "-t", "audio/*");
    }

    @Override
    public void stopAudioPlay() {
        shell("input", "keyevent", "86");
    }

    @Override
    public boolean isVideoPlaying() {
        // Video uses the same media_session check as audio.
        return isAudioPlaying();
    }

    @Override
    public void stopVideoPlay() {
        shell("input", "keyevent", "86");
    }

    /**
     * Records the screen (with its sound, where the device gives it) on the device; stopping brings the recording to the file.
     */
    @Override
    public void startAudioRecording(String file) {
        // The device path keeps the local file's name; both paths are kept for stopRecording.
        recording = "/sdcard/" + new File(file).getName();
        recordingFile = file;
        // screenrecord blocks until it is stopped, so it runs on its own thread.
        recorder = new Thread(() -> shell("screenrecord", recording), "record " + getSerialNumber());
        recorder.start();
    }

    @Override
    public String stopRecording() {
        // Without a recording in progress it returns null, so a second stop does nothing.
        if (recording == null) {
            return null;
        }
        // An interrupt signal ends screenrecord the way Ctrl-C would, letting it finish its file.
        shell("pkill", "-INT", "screenrecord");
        try {
            // Waits up to TIMEOUT for the recorder to exit, so the file is complete before the
            // pull.
            recorder.join(TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.executeWithTimeout(TIMEOUT, "pull", recording, recordingFile);
        recording = null;
        return recordingFile;
    }

    @Override
    public void activateVoiceAssistance(String text) {
        // Opens the voice command activity.
        shell("am", "start", "-a", "android.intent.action.VOICE_COMMAND");
    }

    // ---- elements: dumps, lookup, input, gestures, web views

    private static final int SCROLL_TRIES = 10;
    /**
     * Matches "{NAME}" tokens made of letters, digits and underscores, for example "{ENTER}".
     */
    private static final Pattern KEY_TOKEN = Pattern.compile("\\{([A-Za-z_0-9]+)\\}");

    /** The last element waitForNativeElement found, else null. */
    private volatile ElementPosition elementResult;

    /**
     * Each call takes a fresh UI dump, so results reflect the screen at that moment.
     */
    private DumpNode[] findNodes(String xpath) {
        return ElementSearcher.getInstance().findNodes(xpath, dump(DumpOptionsFactory.defaults()), false, true);
    }

    /**
     * Takes its own fresh dump and only asks whether anything matched.
     */
    private boolean onScreen(String xpath) {
        return ElementSearcher.getInstance().findNodes(xpath, dump(DumpOptionsFactory.defaults()), true, false).length > 0;
    }

    /** The node's place in its dump, as an XPath of child positions. */
    private static String xpathOf(DumpNode node) {
        StringBuilder path = new StringBuilder();
        for (DumpNode n = node; n.getParent() != null; n = n.getParent()) {
            int i = 1;
            for (DumpNode sibling : n.getParent().getChildren()) {
                if (sibling == n) {
                    break;
                }
                i++;
            }
            path.insert(0, "/*[" + i + "]");
        }
        return "/*" + path;
    }

    /**
     * Returns the index-th child counted from 0, or null when there are fewer children.
     */
    private static DumpNode child(DumpNode node, int index) {
        int i = 0;
        for (DumpNode c : node.getChildren()) {
            if (i++ == index) {
                return c;
            }
        }
        return null;
    }

    /**
     * Counts direct children. With visibleOnly, those with onScreen "false" are left out, and a
     * row without that property counts as visible.
     */
    private static int rows(DumpNode table, boolean visibleOnly) {
        int count = 0;
        for (DumpNode row : table.getChildren()) {
            if (!visibleOnly || !"false".equals(row.getPropertyValue("onScreen"))) {
                count++;
            }
        }
        return count;
    }

    /** Swipes up within the area (half its height), to show what comes below. */
    private void scrollIn(Rectangle r) {
        // Swipes over 300 ms from three quarters down to one quarter down the area. For example, y
        // 100 and height 800 go from 700 to 300.
        int x = (int) r.getCenterX();
        shell("input", "swipe", "" + x, "" + (r.y + r.height * 3 / 4), "" + x, "" + (r.y + r.height / 4), "300");
    }

    /** Swipes in the list until a node with the text shows in it; false when the list is gone or never shows it. */
    private boolean scrollUntil(String listXpath, String text) {
        // Up to SCROLL_TRIES + 1 checks with SCROLL_TRIES swipes between them, and no swipe after
        // the last check. The list is looked up again each time because its dump is renewed.
        for (int i = 0; i <= SCROLL_TRIES; i++) {
            DumpNode[] lists = findNodes(listXpath);
            if (lists.length == 0) {
                return false;
            }
            if (ElementSearcher.getInstance().findNodes(".//*[@text=" + XPathUtils.generateConcatForXPath(text) + "]", lists[0], true, false).length > 0) {
                return true;
            }
            if (i < SCROLL_TRIES) {
                scrollIn(lists[0].getBounds());
            }
        }
        return false;
    }

    /** Swipes the column-th wheel of the picker (the picker itself when it has none) until the value shows, then taps it. */
    private OperationResult pick(DumpNode picker, int column, String value) {
        // All NumberPicker nodes at or under the picker.
        String wheels = xpathOf(picker) + "/descendant-or-self::*[@class='android.widget.NumberPicker']";
        // With more wheels than column, the column-th wheel is chosen with a 1-based index, for
        // example column 1 gives "(...)[2]"; otherwise the picker itself is used.
        String wheel = findNodes(wheels).length > column ? "(" + wheels + ")[" + (column + 1) + "]" : xpathOf(picker);
        if (!scrollUntil(wheel, value)) {
            return new ErrorResult("Value '" + value + "' was not found in the picker");
        }
        // A fresh dump is searched again, and the first node with the value is tapped at its
        // centre.
        DumpNode item = ElementSearcher.getInstance().findNodes(wheel + "//*[@text=" + XPathUtils.generateConcatForXPath(value) + "]",
                dump(DumpOptionsFactory.defaults()), true, false)[0];
        shell("input", "tap", "" + (int) item.getBounds().getCenterX(), "" + (int) item.getBounds().getCenterY());
        return new OperationResult(value, false);
    }

    /** The point distance away from the centre of the screen r in the direction (up, down, left, right). */
    private static Point toward(Rectangle r, String direction, int distance) {
        // Screen y grows downward, so "up" subtracts from y. An unknown direction throws.
        Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
        switch (direction.toLowerCase()) {
            case "up": p.translate(0, -distance); break;
            case "down": p.translate(0, distance); break;
            case "left": p.translate(-distance, 0); break;
            case "right": p.translate(distance, 0); break;
            default: throw new IllegalArgumentException("Unknown direction: " + direction);
        }
        return p;
    }

    /** The Android key code of a key name (ENTER, HOME, ...): KEYCODE_<NAME>, or the number given. */
    private static String keyCode(String name) {
        // A number passes through as it is, and a name is upper-cased after KEYCODE_, so "enter"
        // gives KEYCODE_ENTER.
        return name.matches("\\d+") ? name : "KEYCODE_" + name.toUpperCase();
    }

    private NoWebInspectorDetected noWebInspector() {
        return new NoWebInspectorDetected("No web inspector is reached on " + getSerialNumber());
    }

    /**
     * Hybrid means the dump holds at least one WebView node.
     */
    @Override public boolean isHybrid() {
        return findNodes("//*[@class='android.webkit.WebView']").length > 0;
    }
    /**
     * True when some instrumentation package lists the foreground app's package as its target.
     */
    @Override public boolean isInstrumentedApp() {
        AppInfo app = getCurrentApp();
        return app != null && shell("pm", "list", "instrumentation").contains("(target=" + app.getPackageName() + ")");
    }
    @Override public boolean supportsDump() { return true; }
    @Override public boolean hasCapability(long capability) {
        // This handler declares no extra capabilities.
        return false;
    }
    @Override public boolean supportsElementClick() {
        return true;
    }
    @Override public boolean isAutomatorAvailable() {
        // UiAutomator is available under the same OS-version rule as the non-instrumented dump.
        return supportsNativeNonInstrumented();
    }
    @Override public boolean isNativeClick() {
        return true;
    }
    /**
     * Empty: no reflection session is held.
     */
    @Override public void closeReflection() {
        // No reflection session is kept on an Android device.
    }
    @Override public String runCommand(String method, String params) {
        // Always throws.
        throw new UnsupportedOperationException("Android devices run methods through runAndroid");
    }
    @Override public Object getDumpContext() {
        // The web view's bounds on the screen: where a web dump's nodes are placed.
        DumpNode[] views = findNodes("//*[@class='android.webkit.WebView']");
        // The first WebView's bounds, or null when the dump has none.
        return views.length > 0 ? views[0].getBounds() : null;
    }
    @Override public Object getScriptContext() {
        // No script has a context here: no web inspector is reached.
        return null;
    }
    @Override public Object getWebContext() {
        return getDumpContext();
    }
    @Override public DumpNode getDump(CodeLocation codeLocation, String... xpaths) { return dump(DumpOptionsFactory.defaults(), xpaths); }
    @Override public DumpNode getDumpNode(CodeLocation codeLocation, String[] xpaths) { return getDump(codeLocation, xpaths); }
    @Override public DumpNode getDumpWithOptions(DumpOptions options) { return dump(options); }
    @Override public DumpNode dump(DumpOptions options, String... xpaths) {
        // The device writes its UI hierarchy to a file, which is then read back.
        shell("uiautomator", "dump", UI_DUMP_FILE);
        // The screen rectangle from a fresh screenshot is given to the parser along with the
        // dumped XML.
        return DumpNode.parse(shell("cat", UI_DUMP_FILE), new Rectangle(getScreenSize()));
    }
    @Override public DumpNode findNode(CodeLocation codeLocation, String[] xpaths) { return getDump(codeLocation, xpaths); }
    @Override public List<DumpNode> getListNodes(String list, String item) {
        // The items of the list (by default every scrollable node), or those matching item.
        DumpNode root = dump(DumpOptionsFactory.defaults());
        // The item query is searched over the whole dump, and a child is kept only if it is among
        // those matches.
        List<DumpNode> wanted = item == null ? null
                : Arrays.asList(ElementSearcher.getInstance().findNodes(XPathUtils.toXPath(item, false), root, false, true));
        List<DumpNode> items = new ArrayList<>();
        for (DumpNode node : ElementSearcher.getInstance().findNodes(list != null ? XPathUtils.toXPath(list, false)
                : "//*[@scrollable='true']", root, false, true)) {
            // Only direct children of each list count as items.
            for (DumpNode child : node.getChildren()) {
                if (wanted == null || wanted.contains(child)) {
                    items.add(child);
                }
            }
        }
        return items;
    }
    /**
     * The context is not used; the query is turned into an XPath over a fresh dump.
     */
    @Override public List findElements(String context, String query) {
        return Arrays.asList(findNodes(XPathUtils.toXPath(query, false)));
    }
    @Override public List getNativeElements(String property, String value) {
        List<DumpNode> nodes = new ArrayList<>();
        NodeCollector.collect(dump(DumpOptionsFactory.defaults()), nodes);
        // Null property returns every node. The value is compared through String.valueOf, so a
        // null value matches only the text "null".
        if (property != null) {
            nodes.removeIf(n -> !String.valueOf(value).equals(n.getPropertyValue(property)));
        }
        return nodes;
    }
    @Override public WebElement findWebElement(String xpath, int index, String frame) {
        throw noWebInspector();
    }
    @Override public Object findElement(String searchContext, int index, String strategy, String query, int locatorIndex, boolean onlyMatchTextBegin, Rectangle window, boolean fromAndTo, boolean webAutoScroll) {
        throw noWebInspector();
    }
    @Override public int countWebElements(String webSettings, int index, String key, String value) {
        throw noWebInspector();
    }
    @Override public int countWebElements(String webSettings, int index, String key, String value, Rectangle window) {
        throw noWebInspector();
    }
    /**
     * The index is 0-based among matches that lie inside window.
     */
    @Override public void waitForNativeElement(String property, String value, int index, long timeout, String frame, boolean visible, Rectangle window) {
        // Looks in the UI dump until the index-th match is there (or the timeout passes); getElementResult answers it.
        long end = System.currentTimeMillis() + timeout;
        // Cleared first, so a timeout leaves null for getElementResult to report.
        elementResult = null;
        while (true) {
            List<DumpNode> found = new ArrayList<>();
            for (DumpNode node : ElementSearcher.getInstance().findNodes(XPathUtils.toXPath(property + "=" + value, false),
                    dump(DumpOptionsFactory.defaults()), visible, true)) {
                if (ElementSearcher.getInstance().isInside(window, node.getBounds(), false)) {
                    found.add(node);
                }
            }
            if (index < found.size()) {
                elementResult = ElementPosition.fromRectangle(found.get(index).getBounds()).withNode(found.get(index)).build();
                return;
            }
            // The deadline is checked after a full search, so a timeout of zero or less still
            // searches once.
            if (System.currentTimeMillis() >= end) {
                return;
            }
            // Re-dumps every 200 ms until found or past the deadline.
            ThreadUtils.sleep(200L);
        }
    }
    @Override public ElementPosition getElementResult() {
        return elementResult;
    }
    @Override public String getElementText() {
        // Text of the element stored by the last waitForNativeElement, or null when none was
        // found.
        return elementResult == null ? null : elementResult.getNativeNode().getPropertyValue("text");
    }
    @Override public String getElementProperty(String property, String frame) {
        // Reads the property from the same stored element.
        return elementResult == null ? null : elementResult.getNativeNode().getPropertyValue(property);
    }
    @Override public int getTableRowsCount(String element, int index, boolean visibleOnly) {
        DumpNode[] tables = findNodes(XPathUtils.toXPath(element, false));
        // An index past the matches throws rather than giving 0.
        if (index >= tables.length) {
            throw new IllegalArgumentException("No element " + element + " at index " + index);
        }
        return rows(tables[index], visibleOnly);
    }
    @Override public String resolveProperty(String property, String value) {
        // "uiautomation" chooses the UiAutomator (non-instrumented) dump.
        if (!"uiautomation".equals(property)) {
            throw new UnsupportedOperationException("Unknown property: " + property);
        }
        setNativeNonInstrumented(Boolean.parseBoolean(value));
        return String.valueOf(isNativeNonInstrumented());
    }
    /**
     * Non-empty texts of the nodes NodeCollector gathers from the chosen wheel.
     */
    @Override public String[] getPickerValues(DumpNode picker, int index) {
        // The texts shown in the picker's index-th wheel (the picker itself when it has no wheels).
        DumpNode[] wheels = ElementSearcher.getInstance().findNodes(".//*[@class='android.widget.NumberPicker']", picker, false, true);
        List<DumpNode> nodes = new ArrayList<>();
        NodeCollector.collect(index < wheels.length ? wheels[index] : picker, nodes);
        List<String> values = new ArrayList<>();
        for (DumpNode node : nodes) {
            String text = node.getPropertyValue("text");
            if (text != null && !text.isEmpty()) {
                values.add(text);
            }
        }
        return values.toArray(new String[0]);
    }
    @Override public void sendCommand(String command, String frame) {
        // "clicknative:x,y" taps the screen; other commands are for a web view.
        if (!command.startsWith("clicknative:")) {
            throw noWebInspector();
        }
        // "clicknative:120, 340" taps 120,340 after trimming. A command without a comma fails on
        // xy[1].
        String[] xy = command.substring("clicknative:".length()).split(",");
        shell("input", "tap", xy[0].trim(), xy[1].trim());
    }
    @Override public OperationResult executeOperation(DumpNode node, ElementOperation operation, String value) {
        // Only property reads and row counts are answered; for TABLE_GET_ROWS the value is parsed
        // as visibleOnly.
        switch (operation) {
            case GET_PROPERTY:
                return new OperationResult(node.getPropertyValue(value), false);
            case TABLE_GET_ROWS:
                return new OperationResult(Integer.toString(rows(node, Boolean.parseBoolean(value))), false);
            default:
                throw noWebInspector();
        }
    }
    @Override public OperationResult performAction(DumpNode node, ElementAction action, String... values) {
        switch (action) {
            case GET_PROPERTY:
                String property = node.getPropertyValue(values[0]);
                // A missing property gives an ErrorResult naming it rather than a null result.
                return property != null ? new OperationResult(property, false) : new ErrorResult("Wrong property '" + values[0] + "'");
            case SET_PROPERTY:
                if ("picker".equals(values[0])) {
                    // values[1] is the 0-based wheel column and values[2] the wanted text.
                    return pick(node, Integer.parseInt(values[1]), values[2]);
                }
                // Otherwise only the text can be set: the element is tapped, then the text typed.
                if (!"text".equals(values[0])) {
                    return new ErrorResult("Property '" + values[0] + "' can't be set on " + node.getName());
                }
                Rectangle b = node.getBounds();
                shell("input", "tap", "" + (int) b.getCenterX(), "" + (int) b.getCenterY());
                sendText(values[1], null, -1, false, 0, 0);
                return new OperationResult(values[1], false);
            default:
                // TABLE_SCROLL_TO_ROW: the list is scrolled until its row-th row is on the screen.
                int row = Integer.parseInt(values[0]);
                String xpath = xpathOf(node);
                // Row is 0-based. It succeeds once the list has more than row children and that
                // child is not marked off screen. For example, row 12 in a list showing 8 children
                // leads to a swipe and a new check. The list is found again by its path after each
                // swipe.
                for (int i = 0; i <= SCROLL_TRIES; i++) {
                    DumpNode[] now = findNodes(xpath);
                    if (now.length > 0 && row < rows(now[0], false)
                            && !"false".equals(child(now[0], row).getPropertyValue("onScreen"))) {
                        return new OperationResult(Integer.toString(row), false);
                    }
                    // Stops when the list disappears or after the last try, without a final swipe.
                    if (now.length == 0 || i == SCROLL_TRIES) {
                        break;
                    }
                    scrollIn(now[0].getBounds());
                }
                return new ErrorResult("Row " + row + " was not reached");
        }
    }
    @Override public OperationResult performOperation(DumpNode node, UiOperation operation, String value) {
        // SWIPE_TEXT: the list is swiped until the text shows in it.
        return scrollUntil(xpathOf(node), value) ? new OperationResult(value, false) : new ErrorResult("Text '" + value + "' was not found");
    }
    @Override public OperationResult scrollTableToRow(String element, int elementIndex, int row, WebElement table) {
        throw noWebInspector();
    }
    @Override public boolean scrollToListElement(String list, String text, int index) {
        return scrollUntil(XPathUtils.toXPath(list, false), text);
    }
    @Override public void navigateList(String xpath, String title, int windowId, boolean flick, int delay, int speed) {
        // Swipes up the screen until the element is on it.
        for (int i = 0; i < SCROLL_TRIES && !onScreen(xpath); i++) {
            scrollIn(getScreenRect());
            ThreadUtils.sleep(delay);
        }
    }
    @Override public String executeScript(WebElement element, int timeout, String script, Integer opsTimeout) {
        throw noWebInspector();
    }
    @Override public String runJavascript(String frame, int timeout, String script, Integer opsTimeout) {
        throw noWebInspector();
    }
    @Override public boolean navigate(String url, boolean fromAddressBar, boolean loggedIn) {
        // Opens the URL with a VIEW intent; success means the output has no "Error".
        return !shell("am", "start", "-a", "android.intent.action.VIEW", "-d", url).contains("Error");
    }
    @Override public void htmlSelect(String frame, int timeout, String how, String locator, String value, Integer opsTimeout) {
        throw noWebInspector();
    }
    @Override public boolean waitForPageLoad(String frame, long timeout) {
        throw noWebInspector();
    }
    @Override public String getCurrentBrowserTabId() {
        throw noWebInspector();
    }
    @Override public List<String> getBrowserTabIds() {
        throw noWebInspector();
    }
    @Override public boolean switchToBrowserTab(String tabId) {
        throw noWebInspector();
    }
    @Override public void click(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime) { clickAt(title, windowId, x, y, count, scrollToVisible, downTime); }
    @Override public void clickAt(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime) {
        // Repeats count times; zero or less does nothing.
        for (int i = 0; i < count; i++) {
            // A swipe that stays at one point for downTime ms acts as a long press.
            if (downTime > 0) {
                shell("input", "swipe", "" + x, "" + y, "" + x, "" + y, "" + downTime);
            } else {
                shell("input", "tap", "" + x, "" + y);
            }
        }
    }
    @Override public void forceTouch(int x, int y, int duration, int force, int dx, int dy, int dragDuration) {
        // Android has no touch force: a press held for the duration, then dragged by dx, dy.
        shell("input", "swipe", "" + x, "" + y, "" + (x + dx), "" + (y + dy), "" + (duration + dragDuration));
    }
    /**
     * The point is kept so that touchUp lifts where the finger last was.
     */
    @Override public void touchDown(int x, int y) { shell("input", "motionevent", "DOWN", "" + x, "" + y); touchPoint = new Point(x, y); }
    @Override public void touchMove(int x, int y) { shell("input", "motionevent", "MOVE", "" + x, "" + y); touchPoint = new Point(x, y); }
    /**
     * Without a touch down, nothing is sent.
     */
    @Override public void touchUp() {
        if (touchPoint != null) {
            shell("input", "motionevent", "UP", "" + touchPoint.x, "" + touchPoint.y);
            touchPoint = null;
        }
    }
    @Override public boolean isTouchDown() { return touchPoint != null; }
    @Override public void drawArrow(Point start, Point end, boolean a, boolean b) {
        // This agent shows no device window to draw on.
    }
    @Override public void prepareDrag(Point start, Point end, boolean a, boolean b) {
        // This agent shows no device window to draw on.
    }
    @Override public void drag(int startDelay, int x1, int y1, int x2, int y2, long time) {
        // The start delay is added to the drag time; there is no separate wait.
        shell("input", "draganddrop", "" + x1, "" + y1, "" + x2, "" + y2, "" + (startDelay + time));
    }
    /**
     * Duration is 10 ms per step, at least 10 ms. For example, 5 steps give 50 ms.
     */
    @Override public void flick(int x1, int y1, int x2, int y2, int steps) { shell("input", "swipe", "" + x1, "" + y1, "" + x2, "" + y2, "" + Math.max(1, steps) * 10); }
    @Override public void flickDirection(String direction, String title, int windowId, boolean a, int delay, int speed) {
        // A fast swipe from the centre of the screen to its edge in the direction.
        Rectangle r = getScreenRect();
        // Half the longer side: on 1080x1920 that is 960, so "up" from the centre at y 960 ends at
        // y 0. Duration is speed ms, at least 1.
        Point to = toward(r, direction, Math.max(r.width, r.height) / 2);
        shell("input", "swipe", "" + (int) r.getCenterX(), "" + (int) r.getCenterY(), "" + to.x, "" + to.y, "" + Math.max(1, speed));
    }
    @Override public void swipeWindow(String direction, String title, int windowId, boolean a, int time, int distance) {
        Rectangle r = getScreenRect();
        // distance is in pixels from the screen centre, and time is the swipe's duration in ms.
        Point to = toward(r, direction, distance);
        shell("input", "swipe", "" + (int) r.getCenterX(), "" + (int) r.getCenterY(), "" + to.x, "" + to.y, "" + time);
    }
    @Override public void updateScreen(BufferedImage image, Rectangle region, boolean a, boolean b) {
        // This agent shows no device window to draw on.
    }
    @Override public void showPinch(Point first, Point second, boolean a, boolean zoomIn) {
        // This agent shows no device window to draw on.
    }
    /**
     * Always false, and nothing is sent.
     */
    @Override public boolean pinch(boolean zoomIn, int x, int y, int distance, boolean horizontal) {
        // adb input moves one finger only: a pinch is not done.
        return false;
    }
    @Override public void performGestures(List gestures) {
        // The events in order through one pointer (adb input has no other): down, move, up, tap, wait.
        Map<Integer, Point> fingers = new HashMap<>();
        for (Object o : gestures) {
            GestureEvent e = (GestureEvent) o;
            // A move or up for a pointer that never went down and has no position gives a null
            // point.
            Point p = e.getPosition() != null ? e.getPosition() : fingers.get(e.getPointer());
            switch (e.getType()) {
                case TOUCH_DOWN: shell("input", "motionevent", "DOWN", "" + p.x, "" + p.y); fingers.put(e.getPointer(), p); break;
                case TOUCH_MOVE: shell("input", "motionevent", "MOVE", "" + p.x, "" + p.y); fingers.put(e.getPointer(), p); break;
                case TOUCH_UP: shell("input", "motionevent", "UP", "" + p.x, "" + p.y); fingers.remove(e.getPointer()); break;
                case CLICK: shell("input", "tap", "" + p.x, "" + p.y); break;
                // Any other type is cast to WaitEvent and its wait time slept.
                default: ThreadUtils.sleep(((WaitEvent) e).getWaitTime());
            }
        }
    }
    @Override public void sendKeys(String keys, String title, int windowId, boolean a, int delay, int interval) {
        // Text is typed; {NAME} sends the key of that name.
        Matcher m = KEY_TOKEN.matcher(keys);
        // Splits around tokens. For example, "abc{ENTER}d" types abc, sends KEYCODE_ENTER, then
        // types d.
        int at = 0;
        while (m.find()) {
            if (m.start() > at) {
                sendText(keys.substring(at, m.start()), title, windowId, a, delay, interval);
            }
            shell("input", "keyevent", keyCode(m.group(1)));
            at = m.end();
        }
        if (at < keys.length()) {
            sendText(keys.substring(at), title, windowId, a, delay, interval);
        }
    }
    @Override public void sendKeyEvent(String key, String title, int windowId, boolean a, int offsetX, int offsetY) {
        // Outer braces are stripped, so "{HOME}" gives KEYCODE_HOME and "66" stays 66.
        shell("input", "keyevent", keyCode(key.replaceAll("^\\{|\\}$", "")));
    }
    /**
     * input text takes %s for a space, so "a b" is sent as "a%sb".
     */
    @Override public void sendText(String text, String title, int windowId, boolean a, int delay, int interval) { shell("input", "text", text.replace(" ", "%s")); }
}
