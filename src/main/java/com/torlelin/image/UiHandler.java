/*
 * Declares what callers can do with one device: its type, locale, screen geometry, capture
 * settings, apps, device actions, location, network, SMS, logs and counters, plus native dumps,
 * locator lookups, web views and scripts, touches, gestures and typed input. Callers in this
 * package reach a handler through DeviceFinder, which asks DeviceManager for the device by name
 * and yields null for a null name; WindowHelper.getDefaultHandler offers none. ZoneController
 * keeps one as its finder, and ComplexElementFinder combines several calls to count one element's
 * native and web matches.
 */
package com.torlelin.image;

import com.torlelin.device.AppInfo;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.MockLocation;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.agent.commands.CommandBuilder;
import org.openqa.selenium.WebElement;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The handler of one device, as the Controller drives it.
 */
public interface UiHandler {

    // ---- the device: identity, screen, apps, settings, location, network, SMS, logs, monitoring

    DevicePlatform getDeviceType();

    String getLocale();

    boolean isReady(long timeout);

    void openDevice();

    void closeDevice();

    String getProperty(String name);

    Dimension getScreenSize();

    Dimension getScreenDimension();

    Dimension getDimension();

    int getScreenWidth();

    int getScreenHeight();

    Rectangle getScreenRect();

    Rectangle getScreenBounds();

    Rectangle getDefaultBounds();

    Rectangle getWindowBounds(String title);

    Rectangle getWindowBounds(String title, int windowId);

    void setWindowBounds(String title, int x1, int y1, int x2, int y2);

    void maximizeWindow(String title, int windowId);

    DeviceImageSource captureScreen();

    /**
     * ZoneController calls this with false and calls getImage() on the result with no null check.
     * It uses that image as the current screen for OCR, for zone bounds and for cropping.
     */
    DeviceImageSource getScreen(boolean useHashImage);

    DeviceImageSource getScreenInFullQuality();

    void simulateCapture(String fileName);

    void setQuality(int quality);

    void setScreenQuality(int quality);

    void setScreenRefresh(int refresh);

    void setWindowSize(int size);

    int getScreenLatency();

    void setScreenLatency(int latency);

    void setRedToBlue(boolean redToBlue);

    void setSwipeWithFlick(boolean swipeWithFlick);

    void closeReflection();

    AppInfo getCurrentApp();

    List<String> getInstalledApps();

    void launch(String app, CommandBuilder options);

    boolean uninstall(String app, boolean keepData);

    boolean applicationClose(String app);

    void applicationClearData(String app);

    void killAllApps();

    void startActivity(String appPackage, String appActivity, String action, String dataURI, String category,
                       String mimeType, String extras, String flags, boolean waitForLaunch, long timeout);

    boolean waitForReboot(int timeout);

    boolean performDeviceAction(String action);

    void shake();

    void hideKeyboard();

    void enableMockLocationMode();

    MockLocation getLocation();

    void setLocation(MockLocation location);

    void clearLocation();

    boolean getNetworkConnection(String connection);

    void setNetworkConnection(String connection, Boolean enable);

    String getLastSms(int timeout);

    String[] getAllSmsArray(int timeout);

    void clearAllSms();

    void clearDeviceLog();

    String getCounterType(String counter);

    String getCounter(String counter, String type);

    void setMonitorTestState(String state);

    void setPollingInterval(int interval);

    boolean clearBrowserData(boolean clearCookies, boolean clearCache);

    String runCommand(String method, String params);

    // ---- elements: dumps, lookup, input, gestures, web views

    boolean isHybrid();

    boolean isInstrumentedApp();

    boolean supportsDump();

    boolean hasCapability(long capability);

    boolean supportsElementClick();

    boolean isAutomatorAvailable();

    boolean isNativeClick();

    Object getDumpContext();

    Object getScriptContext();

    Object getWebContext();

    /**
     * Dump calls return DumpNode, the type an ElementPosition keeps as its native node when built
     * withNode.
     */
    DumpNode getDump(CodeLocation codeLocation, String... xpaths);

    DumpNode getDumpNode(CodeLocation codeLocation, String[] xpaths);

    DumpNode getDumpWithOptions(DumpOptions options);

    DumpNode dump(DumpOptions options, String... xpaths);

    DumpNode findNode(CodeLocation codeLocation, String[] xpaths);

    List<DumpNode> getListNodes(String list, String item);

    /**
     * Returns a raw List. ComplexElementFinder passes a null context and the element's native
     * locator for this device's platform, then takes the list's size as the native match count. A
     * null list counts as 0.
     */
    List findElements(String context, String query);

    List getNativeElements(String property, String value);

    WebElement findWebElement(String xpath, int index, String frame);

    Object findElement(String searchContext, int index, String strategy, String query, int locatorIndex,
                       boolean onlyMatchTextBegin, Rectangle window, boolean fromAndTo, boolean webAutoScroll);

    int countWebElements(String webSettings, int index, String key, String value);

    /**
     * This is the overload ComplexElementFinder uses. It passes index 0, the element's web
     * property as key, its web value as value and the command's window, and stores the returned
     * int as the web count unchanged.
     */
    int countWebElements(String webSettings, int index, String key, String value, Rectangle window);

    void waitForNativeElement(String property, String value, int index, long timeout, String frame, boolean visible,
                              Rectangle window);

    /**
     * The position's click point falls back to the centre of its bounds when none was set. For
     * bounds 100x40 at (10,20), that centre is (60,40).
     */
    ElementPosition getElementResult();

    String getElementText();

    String getElementProperty(String property, String frame);

    int getTableRowsCount(String element, int index, boolean visibleOnly);

    String resolveProperty(String property, String value);

    String[] getPickerValues(DumpNode picker, int index);

    void sendCommand(String command, String frame);

    /**
     * Callers tell failure from success by isError on the returned OperationResult; an ErrorResult
     * carries its message as the result text.
     */
    OperationResult executeOperation(DumpNode node, ElementOperation operation, String value);

    /**
     * values is varargs, so a call may pass zero or more strings along with TABLE_SCROLL_TO_ROW,
     * GET_PROPERTY or SET_PROPERTY.
     */
    OperationResult performAction(DumpNode node, ElementAction action, String... values);

    /**
     * UiOperation has only SWIPE_TEXT, so this takes that operation with a dump node and one
     * string.
     */
    OperationResult performOperation(DumpNode node, UiOperation operation, String value);

    /**
     * Takes the table as a Selenium WebElement, the same kind of object an ElementPosition can
     * carry through withElement.
     */
    OperationResult scrollTableToRow(String element, int elementIndex, int row, WebElement table);

    boolean scrollToListElement(String list, String text, int index);

    void navigateList(String xpath, String title, int windowId, boolean flick, int delay, int speed);

    String executeScript(WebElement element, int timeout, String script, Integer opsTimeout);

    String runJavascript(String frame, int timeout, String script, Integer opsTimeout);

    boolean navigate(String url, boolean fromAddressBar, boolean loggedIn);

    void htmlSelect(String frame, int timeout, String how, String locator, String value, Integer opsTimeout);

    boolean waitForPageLoad(String frame, long timeout);

    String getCurrentBrowserTabId();

    List<String> getBrowserTabIds();

    boolean switchToBrowserTab(String tabId);

    void click(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime);

    void clickAt(String title, int windowId, int x, int y, int count, boolean scrollToVisible, int downTime);

    void forceTouch(int x, int y, int duration, int force, int dx, int dy, int dragDuration);

    void touchDown(int x, int y);

    void touchMove(int x, int y);

    void touchUp();

    boolean isTouchDown();

    void drawArrow(Point start, Point end, boolean a, boolean b);

    void prepareDrag(Point start, Point end, boolean a, boolean b);

    void drag(int startDelay, int x1, int y1, int x2, int y2, long time);

    void flick(int x1, int y1, int x2, int y2, int steps);

    void flickDirection(String direction, String title, int windowId, boolean a, int delay, int speed);

    void swipeWindow(String direction, String title, int windowId, boolean a, int time, int distance);

    void updateScreen(BufferedImage image, Rectangle region, boolean a, boolean b);

    void showPinch(Point first, Point second, boolean a, boolean zoomIn);

    boolean pinch(boolean zoomIn, int x, int y, int distance, boolean horizontal);

    void performGestures(List gestures);

    /**
     * sendKeys and sendText have the same parameter list: title, window id, a flag, a delay and an
     * interval follow the text.
     */
    void sendKeys(String keys, String title, int windowId, boolean a, int delay, int interval);

    void sendKeyEvent(String key, String title, int windowId, boolean a, int offsetX, int offsetY);

    void sendText(String text, String title, int windowId, boolean a, int delay, int interval);
}
