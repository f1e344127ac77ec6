/*
 * Declares the operations offered per Android device, each addressed by a udid string. They cover
 * reboot and online checks, screenshots and properties, Chrome control through two method
 * families, and logger registration keyed by a certificate. They also cover package install and
 * removal, file transfer, port forwards, shell commands, and instrumented element lookup and
 * input. It extends Closeable, so holders release it with close, and UIAutomatorRemote; only
 * signatures are given, and behaviour rests with the implementing class.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public interface AndroidDevicesService extends Closeable, UIAutomatorRemote { // System API
    public static final String ALLANDROIDDEVICES = "androidDevices";

    /**
     * Listener registration is keyed by the caller's certificate bytes plus a callback name, and
     * removal takes the same pair.
     */
    public void addAndroidDeviceListChangeListener(byte[] cert, String publicCallbackName);

    public void removeAndroidDeviceListChangeListener(byte[] cert, String publicCallbackName);

    public void rebootDevice(String udid);

    public boolean isOnline(String udid);

    public byte[] getDeviceScreenshot(String udid);

    public int getAndroidConnectionServingPort();

    public String getDeviceProperty(String udid, final String key);

    public String getDeviceSystemProperty(String udid, final String key);

    // New Chrome navigation steps used to navigate on Chrome screens
    void chromeNavigate(String udid, String url);

    /**
     * Timeouts in the Chrome methods are long, except for chromeIsCurrentTabActive, which takes an
     * int.
     */
    String chromeExecuteJavaScript(String udid, String code, long timeout);

    boolean chromeWaitForPageToLoad(String udid, long timeout);

    void chromeClose(String udid);

    boolean chromeIsCurrentTabActive(String udid, int timeout);

    /**
     * Declared to throw Exception, so callers must handle any checked failure from client setup.
     */
    void chromeInitClient(String udid, boolean resetBrowserSettings, long timeout) throws Exception;

    String chromeGetActiveTabId(String udid);

    List<String> chromeGetTabIdList(String udid);

    boolean chromeSwitchToTab(String udid, String tab);

    //New Chrome Driver Methods to be used in E2E Chrome for Test Automation
    String chromeDriverExecuteScript(String udid, String code, long timeout);

    void chromeDriverNavigate(String udid, String url);

    String chromeDriverGetActiveTabId(String udid);

    List<String> chromeDriverGetTabIdList(String udid);

    boolean chromeDriverSwitchToTab(String udid, String tab);

    //Used to close Chrome after running E2E Chrome for Test Case
    void chromeDriverClose(String udid);

    void registerAndroidLogger(String udid, byte[] cert);

    void stopAndroidLogger(String udid, byte[] cert);

    /**
     * The certificate-keyed check is the current form; the udid overload below is deprecated.
     */
    boolean isAndroidLoggerRunning(byte[] cert);

    @Deprecated
    boolean isAndroidLoggerRunning(String udid);

    public int getDeviceLoggingServicePort();

    public String[] getAllAndroidDevices();

    boolean isAdbConnected();

    /**
     * Overload of rebootDevice that also takes a mode string.
     */
    public void rebootDevice(String udid, String mode);

    String getName(String udid);

    String getLanguage(String udid);

    /**
     * Battery level comes back as a Future, so the caller blocks on get or polls for the value.
     */
    Future<Integer> getBattery(String udid);

    String uninstallPackage(String udid, String bundleId);

    void installPackage(String udid, String appPath, boolean disableHashCheck, String[] installFlavours);

    String getCollectedDeviceEvents(String udid);

    void startCollectingDeviceEvents(String udid);

    /**
     * Deprecated; pullFilePathToDHM takes the same device path and returns a String rather than a
     * File.
     */
    @Deprecated
    File pullFile(String udid, String deviceFilePath, String targetPathDir);

    String pullFilePathToDHM(String udid, String deviceFilePath);

    void pushFile(String udid, String path, String targetPath);

    /**
     * Takes the same udid, localPort and remotePort arguments as createForward, in the same order.
     */
    void removeForward(String udid, int localPort, int remotePort);

    void createForward(String udid, int localPort, int remotePort);
    
    String executeShellCommand(String udid, String command, long timeout);

    boolean isOffline(String udid);

    boolean isEmulator(String udid);

    Map<String, String> getProperties(String udid);

    long getDevicePixels(String udid);


    //INSTRUMENTED APIS
    String instrumentedDump(String udid,boolean includeWebElements) throws IOException;
    /**
     * The text to act on is passed as trailing varargs, after accuracy, timeout, the up and down
     * offsets and params.
     */
    OperationResult instrumentedOperation(String udid, String operation, int accuracy, int timeout,
                                          int offsetUp, int offsetDown, String params, String... text);
    void instrumentedClose(String udid);
    /**
     * Element methods in this group address an element by a what and param pair, most with an
     * index as well.
     */
    Result instrumentedMakeElementVisable(String udid,String what, String param, int index);

    String instrumentedCallReflection(String udid,String methodName, int num, String param);

    double instrumentedGetInstrumentationVersion(String udid);

    String instrumentedGetAttribute(String udid,String what, String param, int index1, String attribute);

    void instrumentedNativeClick(String udid,String what, String param, int index);

    void instrumentedSendKeys(String udid, String what, String param, int index, String value);

    void instrumentedSetOrientation(String udid, boolean landscape);

    Result instrumentedIdentifyElements(String udid, String what, String param);

    Result instrumentedIdentifyElement(String udid, String what, String param, int index);

    void instrumentedSetSecurityMode(String udid, String value);

    /**
     * Takes the app path, the main activity, a proxy port and the instrumentation app name, with a
     * flag for installing that app.
     */
    void instrumentedInitAndroidDeviceControl(String audid, String appPath, String mainActivity, int wdaProxyPort, String instrumentationAppName, boolean installInstrumentationApp);

    /**
     * Unlike disableUIAutomator and enableUIAutomator, this is declared to throw Exception.
     */
    void uiautomatorCloseRecentApps(String udid) throws Exception;

    void disableUIAutomator(String udid);

    void enableUIAutomator(String udid);

    void updateAndroidUserPolicies(String udid, BlockInstractions blockInstractions);
}
