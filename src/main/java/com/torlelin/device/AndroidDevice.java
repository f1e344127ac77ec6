package com.torlelin.device;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.LocationService;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsFactory;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ElementAction;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiOperation;
import com.torlelin.image.agent.commands.CommandBuilder;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handler of an Android device, reached through adb.
 */
public class AndroidDevice extends Device {

    private static final long TIMEOUT = 30000L;
    private static final String SCREEN_FILE = "/sdcard/agent_screen.png";
    private static final Pattern SMS_BODY = Pattern.compile("body=(.*?), date=");

    private final com.torlelin.device.android.AndroidDevice client;
    private boolean nativeNonInstrumented;
    private MockLocation location;
    private String monitor;
    private String monitorTestState;
    private int pollingInterval;
    private String recording;
    private String recordingFile;
    private Thread recorder;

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

    private String shell(String... command) {
        String[] args = new String[command.length + 1];
        args[0] = "shell";
        System.arraycopy(command, 0, args, 1, command.length);
        String rv = client.executeWithTimeout(TIMEOUT, args);
        return rv == null ? "" : rv;
    }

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
        return AndroidDeviceUtils.getDeviceOsVersion(client) >= 4.1;
    }

    public void setNativeNonInstrumented(boolean nativeNonInstrumented) {
        this.nativeNonInstrumented = nativeNonInstrumented;
    }

    public void setLocationService(LocationService service, boolean enable) {
        shell("settings", "put", "secure", "location_providers_allowed", (enable ? "+" : "-") + service.getProvider());
    }

    // ---- the device

    @Override
    public String getLocale() {
        String locale = client.getProperty("persist.sys.locale");
        return locale != null ? locale : client.getProperty("ro.product.locale");
    }

    @Override
    public boolean isReady(long timeout) {
        return isOnline();
    }

    /**
     * This agent shows no device window: opening checks that the device is there.
     */
    @Override
    public void openDevice() {
        if (!isOnline()) {
            throw new IllegalStateException("The device " + getSerialNumber() + " is not online");
        }
        state = DeviceState.Ready;
    }

    @Override
    public void closeDevice() {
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
        return !getSerialNumber().contains(":");
    }

    @Override
    public Dimension getScreenSize() {
        BufferedImage image = readScreen();
        return new Dimension(image.getWidth(), image.getHeight());
    }

    /**
     * The device's screen as it is now: screencap on the device, pulled to a temporary file.
     */
    private BufferedImage readScreen() {
        try {
            File file = File.createTempFile("screen", ".png");
            try {
                shell("screencap", "-p", SCREEN_FILE);
                client.executeWithTimeout(TIMEOUT, "pull", SCREEN_FILE, file.getAbsolutePath());
                BufferedImage image = file.length() > 0 ? ImageIO.read(file) : null;
                if (image == null) {
                    throw new IllegalStateException("No screen from device " + getSerialNumber());
                }
                return image;
            } finally {
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read the screen of " + getSerialNumber(), e);
        }
    }

    @Override
    public DeviceImageSource captureScreen() {
        return new DeviceImageSource(readScreen(), this);
    }

    @Override
    public DeviceImageSource getScreen(boolean useHashImage) {
        return captureScreen();
    }

    @Override
    public DeviceImageSource getScreenInFullQuality() {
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
        String pkg = app.contains("/") ? app.substring(0, app.indexOf('/')) : app;
        if (Boolean.TRUE.equals(options.get("relaunch"))) {
            AndroidDeviceUtils.forceStopApp(pkg, client);
        }
        String rv = app.contains("/")
                ? AndroidDeviceUtils.startActivity(client, pkg, app.substring(app.indexOf('/') + 1))
                : shell("monkey", "-p", pkg, "-c", "android.intent.category.LAUNCHER", "1");
        if (rv == null || rv.contains("Error") || rv.contains("not found")) {
            throw new IllegalStateException("Failed to launch " + app + ": " + rv);
        }
    }

    @Override
    public boolean uninstall(String app, boolean keepData) {
        String rv = AndroidDeviceUtils.uninstallApp(client, app, keepData);
        return rv != null && rv.contains("Success");
    }

    @Override
    public boolean applicationClose(String app) {
        AndroidDeviceUtils.forceStopApp(app, client);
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
        List<String> cmd = new ArrayList<>(Arrays.asList("am", "start"));
        if (waitForLaunch) {
            cmd.add("-W");
        }
        addOption(cmd, "-a", action);
        addOption(cmd, "-d", dataURI);
        addOption(cmd, "-c", category);
        addOption(cmd, "-t", mimeType);
        addOption(cmd, "-f", flags);
        if (extras != null && !extras.isEmpty()) {
            cmd.addAll(Arrays.asList(extras.trim().split("\\s+")));
        }
        cmd.add("-n");
        cmd.add(appPackage + "/" + appActivity);
        String[] args = new String[cmd.size() + 1];
        args[0] = "shell";
        for (int i = 0; i < cmd.size(); i++) {
            args[i + 1] = cmd.get(i);
        }
        String rv = client.executeWithTimeout(timeout > 0 ? timeout : TIMEOUT, args);
        if (rv == null || rv.contains("Error")) {
            throw new IllegalStateException("Failed to start activity " + appPackage + "/" + appActivity + ": " + rv);
        }
    }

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
        client.executeWithTimeout(TIMEOUT, "reboot");
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (isOnline() && AndroidDeviceUtils.isBootCompleted(client)) {
                return true;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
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
                shell("settings", "put", "system", "accelerometer_rotation", "0");
                shell("settings", "put", "system", "user_rotation", action.equalsIgnoreCase("landscape") ? "1" : "0");
                return true;
            default:
                return false;
        }
        shell("input", "keyevent", key);
        return true;
    }

    @Override
    public void shake() {
        throw new UnsupportedOperationException("Shake is not supported on Android devices");
    }

    @Override
    public boolean isKeyboardOpen() {
        return shell("dumpsys", "input_method").contains("mInputShown=true");
    }

    @Override
    public void hideKeyboard() {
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
        shell("am", "broadcast", "--es", MockLocation.INTENT_KEY_MLOC_ACTION, MockLocation.ACTION_MOCK_LOCATION,
                "--ef", MockLocation.INTENT_KEY_LATITUDE, String.valueOf(location.latitude()),
                "--ef", MockLocation.INTENT_KEY_LONGITUDE, String.valueOf(location.longitude()),
                "--ef", MockLocation.INTENT_KEY_ALTITUDE, String.valueOf(location.altitude()));
        this.location = location;
    }

    @Override
    public void clearLocation() {
        shell("am", "broadcast", "--es", MockLocation.INTENT_KEY_MLOC_ACTION, MockLocation.ACTION_CLEAR_MOCK);
        location = null;
    }

    /**
     * Connections by name: wifi, data, bluetooth or airplane_mode.
     */
    @Override
    public boolean getNetworkConnection(String connection) {
        String setting = "data".equalsIgnoreCase(connection) ? "mobile_data" : connection.toLowerCase() + "_on";
        return "1".equals(shell("settings", "get", "global", setting).trim());
    }

    @Override
    public void setNetworkConnection(String connection, Boolean enable) {
        String name = connection.toLowerCase();
        if (name.startsWith("airplane")) {
            shell("settings", "put", "global", "airplane_mode_on", enable ? "1" : "0");
        } else {
            shell("svc", name, enable ? "enable" : "disable");
        }
    }

    @Override
    public String getLastSms(int timeout) {
        String[] all = getAllSmsArray(timeout);
        return all.length == 0 ? "" : all[0];
    }

    /**
     * The inbox, newest first.
     */
    @Override
    public String[] getAllSmsArray(int timeout) {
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
        shell("logcat", "-c");
    }

    @Override
    public String getLog() {
        return client.executeWithTimeout(TIMEOUT, "logcat", "-d", "-v", "time");
    }

    @Override
    public void startMonitoring(String monitor) {
        this.monitor = monitor;
    }

    /**
     * A counter is read from dumpsys: cpu from cpuinfo, memory from meminfo, battery from battery.
     */
    @Override
    public String getCounterType(String counter) {
        switch (counter.toLowerCase()) {
            case "cpu": return "cpuinfo";
            case "memory": return "meminfo";
            default: return counter.toLowerCase();
        }
    }

    @Override
    public String getCounter(String counter, String type) {
        return monitor == null ? shell("dumpsys", type) : shell("dumpsys", type, monitor);
    }

    @Override
    public void setMonitorTestState(String state) {
        this.monitorTestState = state;
    }

    @Override
    public void setPollingInterval(int interval) {
        this.pollingInterval = interval;
    }

    @Override
    public boolean clearBrowserData(boolean clearCookies, boolean clearCache) {
        return shell("pm", "clear", "com.android.chrome").contains("Success");
    }

    @Override
    public void closeSession() {
        monitor = null;
    }

    @Override
    public boolean isTouchActive() {
        return isTouchDown();
    }

    @Override
    public boolean isAudioPlaying() {
        return shell("dumpsys", "media_session").contains("state=PlaybackState {state=3");
    }

    /**
     * Pushes the file to the device and plays it there.
     */
    @Override
    public void startAudioPlay(String file) {
        String target = "/sdcard/" + new File(file).getName();
        client.executeWithTimeout(TIMEOUT, "push", file, target);
        shell("am", "start", "-a", "android.intent.action.VIEW", "-d", "file://" + target, "-t", "audio/*");
    }

    @Override
    public void stopAudioPlay() {
        shell("input", "keyevent", "86");
    }

    @Override
    public boolean isVideoPlaying() {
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
        recording = "/sdcard/" + new File(file).getName();
        recordingFile = file;
        recorder = new Thread(() -> shell("screenrecord", recording), "record " + getSerialNumber());
        recorder.start();
    }

    @Override
    public String stopRecording() {
        if (recording == null) {
            return null;
        }
        shell("pkill", "-INT", "screenrecord");
        try {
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
        shell("am", "start", "-a", "android.intent.action.VOICE_COMMAND");
    }

    // ---- elements: dumps, lookup, input, gestures, web views (issue 9)

    @Override public boolean isHybrid() { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean isInstrumentedApp() { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean supportsDump() { return true; }
    @Override public boolean hasCapability(long capability) { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean supportsElementClick() { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean isAutomatorAvailable() { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean isNativeClick() { throw new UnsupportedOperationException("issue 9"); }
    @Override public void closeReflection() { throw new UnsupportedOperationException("issue 9"); }
    @Override public String runCommand(String method, String params) { throw new UnsupportedOperationException("issue 9"); }
    @Override public Object getDumpContext() { throw new UnsupportedOperationException("issue 9"); }
    @Override public Object getScriptContext() { throw new UnsupportedOperationException("issue 9"); }
    @Override public Object getWebContext() { throw new UnsupportedOperationException("issue 9"); }
    @Override public DumpNode getDump(CodeLocation codeLocation, String... xpaths) { return dump(DumpOptionsFactory.defaults(), xpaths); }
    @Override public DumpNode getDumpNode(CodeLocation codeLocation, String[] xpaths) { return getDump(codeLocation, xpaths); }
    @Override public DumpNode getDumpWithOptions(DumpOptions options) { return dump(options); }
    @Override public DumpNode dump(DumpOptions options, String... xpaths) {
        // The device writes its UI hierarchy to a file, which is then read back.
        shell("uiautomator", "dump", UI_DUMP_FILE);
        return DumpNode.parse(shell("cat", UI_DUMP_FILE), new Rectangle(getScreenSize()));
    }
    @Override public DumpNode findNode(CodeLocation codeLocation, String[] xpaths) { return getDump(codeLocation, xpaths); }
    @Override public List<DumpNode> getListNodes(String list, String item) { throw new UnsupportedOperationException("issue 9"); }
    @Override public List findElements(String context, String query) { throw new UnsupportedOperationException("issue 9"); }
    @Override public List getNativeElements(String property, String value) { throw new UnsupportedOperationException("issue 9"); }
    @Override public WebElement findWebElement(String xpath, int index, String frame) { throw new UnsupportedOperationException("issue 9"); }
    @Override public Object findElement(String searchContext, int index, String strategy, String query, int locatorIndex, boolean onlyMatchTextBegin, Rectangle window, boolean fromAndTo, boolean webAutoScroll) { throw new UnsupportedOperationException("issue 9"); }
    @Override public int countWebElements(String webSettings, int index, String key, String value) { throw new UnsupportedOperationException("issue 9"); }
    @Override public int countWebElements(String webSettings, int index, String key, String value, Rectangle window) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void waitForNativeElement(String property, String value, int index, long timeout, String frame, boolean visible, Rectangle window) { throw new UnsupportedOperationException("issue 9"); }
    @Override public ElementPosition getElementResult() { throw new UnsupportedOperationException("issue 9"); }
    @Override public String getElementText() { throw new UnsupportedOperationException("issue 9"); }
    @Override public String getElementProperty(String property, String frame) { throw new UnsupportedOperationException("issue 9"); }
    @Override public int getTableRowsCount(String element, int index, boolean visibleOnly) { throw new UnsupportedOperationException("issue 9"); }
    @Override public String resolveProperty(String property, String value) { throw new UnsupportedOperationException("issue 9"); }
    @Override public String[] getPickerValues(DumpNode picker, int index) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void sendCommand(String command, String frame) { throw new UnsupportedOperationException("issue 9"); }
    @Override public OperationResult executeOperation(DumpNode node, ElementOperation operation, String value) { throw new UnsupportedOperationException("issue 9"); }
    @Override public OperationResult performAction(DumpNode node, ElementAction action, String... values) { throw new UnsupportedOperationException("issue 9"); }
    @Override public OperationResult performOperation(DumpNode node, UiOperation operation, String value) { throw new UnsupportedOperationException("issue 9"); }
    @Override public OperationResult scrollTableToRow(String element, int elementIndex, int row, WebElement table) { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean scrollToListElement(String list, String text, int index) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void navigateList(String xpath, String title, int windowId, boolean flick, int delay, int speed) { throw new UnsupportedOperationException("issue 9"); }
    @Override public String executeScript(WebElement element, int timeout, String script, Integer opsTimeout) { throw new UnsupportedOperationException("issue 9"); }
    @Override public String runJavascript(String frame, int timeout, String script, Integer opsTimeout) { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean navigate(String url, boolean fromAddressBar, boolean loggedIn) {
        return !shell("am", "start", "-a", "android.intent.action.VIEW", "-d", url).contains("Error");
    }
    @Override public void htmlSelect(String frame, int timeout, String how, String locator, String value, Integer opsTimeout) { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean waitForPageLoad(String frame, long timeout) { throw new UnsupportedOperationException("issue 9"); }
    @Override public String getCurrentBrowserTabId() { throw new UnsupportedOperationException("issue 9"); }
    @Override public List<String> getBrowserTabIds() { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean switchToBrowserTab(String tabId) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void click(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime) { clickAt(title, windowId, x, y, count, scrollToVisible, downTime); }
    @Override public void clickAt(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime) {
        for (int i = 0; i < count; i++) {
            if (downTime > 0) {
                shell("input", "swipe", "" + x, "" + y, "" + x, "" + y, "" + downTime);
            } else {
                shell("input", "tap", "" + x, "" + y);
            }
        }
    }
    @Override public void forceTouch(int x, int y, int duration, int force, int dx, int dy, int dragDuration) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void touchDown(int x, int y) { shell("input", "motionevent", "DOWN", "" + x, "" + y); touchPoint = new Point(x, y); }
    @Override public void touchMove(int x, int y) { shell("input", "motionevent", "MOVE", "" + x, "" + y); touchPoint = new Point(x, y); }
    @Override public void touchUp() {
        if (touchPoint != null) {
            shell("input", "motionevent", "UP", "" + touchPoint.x, "" + touchPoint.y);
            touchPoint = null;
        }
    }
    @Override public boolean isTouchDown() { return touchPoint != null; }
    @Override public void drawArrow(Point start, Point end, boolean a, boolean b) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void prepareDrag(Point start, Point end, boolean a, boolean b) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void drag(int startDelay, int x1, int y1, int x2, int y2, long time) {
        shell("input", "draganddrop", "" + x1, "" + y1, "" + x2, "" + y2, "" + (startDelay + time));
    }
    @Override public void flick(int x1, int y1, int x2, int y2, int steps) { shell("input", "swipe", "" + x1, "" + y1, "" + x2, "" + y2, "" + Math.max(1, steps) * 10); }
    @Override public void flickDirection(String direction, String title, int windowId, boolean a, int delay, int speed) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void swipeWindow(String direction, String title, int windowId, boolean a, int time, int distance) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void updateScreen(BufferedImage image, Rectangle region, boolean a, boolean b) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void showPinch(Point first, Point second, boolean a, boolean zoomIn) { throw new UnsupportedOperationException("issue 9"); }
    @Override public boolean pinch(boolean zoomIn, int x, int y, int distance, boolean horizontal) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void performGestures(List gestures) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void sendKeys(String keys, String title, int windowId, boolean a, int delay, int interval) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void sendKeyEvent(String key, String title, int windowId, boolean a, int offsetX, int offsetY) { throw new UnsupportedOperationException("issue 9"); }
    @Override public void sendText(String text, String title, int windowId, boolean a, int delay, int interval) { shell("input", "text", text.replace(" ", "%s")); }
}
