/*
 * Declares remote UI automation operations on an Android device, addressed by deviceId or, in some
 * methods, by hostname: init and close, taps, swipes, pinches and text entry, window hierarchy
 * dumps, screen and monitor streams, mock location, and connectivity and battery queries. Unlike
 * IosDevicesService it does not extend Closeable; per-device lifetime is declared through
 * uiautomatorInit and uiautomatorClose.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.MockLocation;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.android.UiObject;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

public interface UIAutomatorRemote {
    /**
     * Declares IOException and also returns boolean, so a failure can show either as an exception
     * or as a false result.
     */
    boolean uiautomatorInit(String deviceId) throws IOException;

    void uiautomatorClose(String deviceId);

    /**
     * There are two uiautomatorSendText overloads. This one returns nothing and takes one
     * coordinate with a direct flag; the other takes both coordinates, a timeout, an index and a
     * locator, and returns an OperationResult.
     */
    void uiautomatorSendText(String deviceId, String text, int x, boolean direct);

    void uiautomatorInjectText(String deviceId, String text);

    void uiautomatorSetQuality(String deviceId, int quality);

    void uiautomatorSetRefresh(String deviceId, int interval);

    String uiautomatorGetDeviceTime(String deviceId);

    String uiautomatorRunAdbShell(String deviceId, String cmd);

    Rectangle uiautomatorIdentifyElement(String deviceId, String type, String location, int timeOut, boolean isStrict, boolean hasContentDesc, String contentDesc) throws Exception;

    void uiautomatorPinch(String deviceId, boolean pinchMinus, boolean advanced, int offsetX, int offsetY, int timeOut) throws Exception;

    void uiautomatorSetFlickSwipe(String deviceId, boolean set);

    boolean uiautomatorFlickSwipe(String deviceId, int direction, int timeOut, int offset, int timeToFlick, int afterFlickDelayTime) throws Exception;

    void uiautomatorStartBatteryMonitor(String deviceId, boolean isRecursive) throws Exception;

    void uiautomatorStopBatteryMonitor(String deviceId);

    String uiautomatorDumpWindowHierarchy(String deviceId);

    String uiautomatorDumpAllWindowsHierarchy(String deviceId);

    boolean uiautomatorSkipChromeFirstRunActivity(String deviceId);

    void uiautomatorChangeOrientation(String deviceId, boolean lock);

    void uiautomatorDoubleClick(String deviceId, int x, int y, long timeOut) throws Exception;

    void uiautomatorClick(String deviceId, int x, int y) throws Exception;

    void uiautomatorLongClick(String deviceId, int x, int y, int time) throws Exception;

    void uiautomatorTouchDown(String deviceId, int x, int y);

    void uiautomatorTouchMove(String deviceId, int x, int y);

    void uiautomatorTouchUp(String deviceId, int x, int y);

    OperationResult uiautomatorSendText(String deviceId, String text, int x, int y, int timeOut, int ix, String locator) throws Exception;

    OperationResult uiautomatorSwipeText(String deviceId, String text, int brightness, int ix, int jx, int timeOut, String color) throws Exception;

    void uiautomatorUnlockDevice(String deviceId);

    void uiautomatorHome(String deviceId);

    boolean uiautomatorSwipe(String deviceId, long startX, int startY, int endX, int endY, int steps, long sleep, boolean onBackground, Dimension screenSize) throws Exception;
    
    String uiautomatorGetForegroundPackage(String deviceId) throws Exception;

    String uiautomatorGetDisplayMetrics(String deviceId);

    Dimension uiautomatorGetDisplayMetricsFast(String deviceId);

    /**
     * Both stream methods return an InputStream for the device. The start...Connection methods and
     * the two port getters sit alongside them, and stopScreenStream is declared only for the
     * screen side.
     */
    InputStream createMonitorsStream(String deviceId);

    InputStream createScreenStream(String deviceId);

    boolean isAppRestricted(String hostname, String packageName);

    void setScreenMode(String hostname, ScreenRunMode runMode);

    void stopScreenStream(String deviceId);

    void startUIAutomatorMonitorConnection(String deviceId);

    void startUIAutomatorScreenConnection(String deviceId);

    /**
     * The port getters take no device and return a boxed Integer, so an implementation can return
     * null where an int could not.
     */
    Integer getUiautomatorMonitorServicePort();

    Integer getUiautomatorImagesServicePort();

    String getUiAutomatorProp(String hostname, UiAutomatorDeviceProp key);

    /**
     * Boxed Boolean return, so null is a possible value besides true and false.
     */
    Boolean uiautomatorIsFingerprintHardwareAvailable(String deviceId);

    /**
     * Mock location is grouped as set, clear, get, a support check and enable, all keyed by
     * hostname rather than deviceId.
     */
    void uiautomatorSetLocation(String hostname, MockLocation mockLocation);

    void uiautomatorClearLocation(String hostname);

    MockLocation uiautomatorGetLocation(String hostname);

    boolean uiautomatorIsMockLocationSupported(String hostname);

    void uiautomatorEnableMockLocation(String hostname);

    OperationResult uiautomatorSetWheelValue(String deviceId, String wheelLocator, String action, String locator, String hceToken) throws Exception;

    OperationResult uiautomatorSwipeWheelBySteps(String deviceId, String wheelLocator, String locator, String hceToken, String actionPropName, String actionPropValue) throws Exception;

    void uiautomatorSetConnection(String deviceId, String connectionType, boolean state);

    boolean uiautomatorGetConnectionStatus(String deviceId, String connectionType);

    UiObject[] findByUiAutomator(String deviceId, String uiSelector, boolean visibleOnly);

    void uiautomatorLockScreenDisplay(String deviceId, boolean lock);

    void setBatteryReportInPercents(String deviceId, boolean reportInPercents);

    /**
     * Returns a boxed Double, so null is possible; setBatteryReportInPercents takes a reporting
     * flag for the same device.
     */
    Double getFullBatteryCapacity(String deviceId);
}
