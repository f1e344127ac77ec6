/*
 * Declares the operations a caller can request on an iOS device addressed by its udid: installing,
 * starting, killing and uninstalling apps, reading logs, properties and screenshots, starting a
 * screen server, driving instruments, web inspector, XC and accessibility inspector sessions,
 * faking location, and sampling resource and energy use. Many features come as start/stop or
 * create/close pairs that take the same udid, such as createXCConnection with closeXCConnection
 * and startEnergyMonitor with stopEnergyMonitor. The interface extends Closeable, so each client
 * obtained for it holds a resource to release. IosScreenClient gets one from
 * AgentManagementClientFactory, calls startScreenServer on it, and closes it through the factory
 * in a finally block.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.android.UiAutomatorDeviceProp;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IosDevicesService extends Closeable {
    /**
     * Interface fields are implicitly public static final, so these names are shared constants,
     * reachable as IosDevicesService.NS_BUNDLE_ID without an instance.
     */
    String NS_BUNDLE_ID = "NSBundleId";
    String NS_BUNDLE_DISPLAY_NAME = "NSBundleDisplayName";

    void setDeviceQuality(int quality, String udid);

    void installApplication(String uDid, String filePath);

    void uninstallApplication(String uDid, String applicationBundleIdOrPackageName);

    String getDeviceLog(String uDid, long timeoutMills);

    Map<UiAutomatorDeviceProp, String> getSimCardIdentifiers(String udid);

    Map<UiAutomatorDeviceProp, String> getDeviceCarrier(String udid);

    Map<String, String> getDeviceProperties(String udid);

    void startApplication(String uDid, String applicationBundleIdOrPackageName);

    void rebootDevice(String udid);

    byte[] getDeviceScreenshotPng(String udid);

    void createInstrumentsConnection(String uDid, String applicationBundleIdOrPackageName, String bundleID, String scheme);

    void initInstrumentsConnection(String uDid, String applicationBundleIdOrPackageName,
            String bundleID);

    String[] getInstrumentsConnectionOutput(String uDid);

    void createWebinspectorConnection(String uDid);

    void webinspectorNavigate(String uDid, String url);

    String webinspectorRunJs(String uDid, String js);

    String webinspectorRunJs(String uDid, String js, Integer tabIndex);

    void webinspectorClose(String uDid);

    Map<Integer, String[]> webinspectorGetTabs(String uDid);

    void sendHome(String udid);

    void mayfly(String udid);

    Map<String, String> getAppProps(String udid,
            String applicationBundleIdOrPackageName);

    List<IosApplicationInfo> getApplicationsInfo(String uDid);

    List<IosRunningProcess> getRunningProcesses(String udid);

    boolean isUiAutomationConnectionAvailable(String uDid);

    int startScreenServer(String udid);

    boolean killApplication(String udid, String applicationBundleIdOrPackageName);

    void closeInstrumentsConnection(String udid);

    boolean getCachedInstrumentsConnection(String udid);

    String getLastFrontMostApp(String udid);

    String getCurrentFrontMostApp(String udid);

    void setCurrentFrontMostApp(String udid, String applicationBundleIdOrPackageName);

    void setDeviceCachedImageParameters(String udid, double scale, int quality, int tilesX, int tilesY, int cachedHours);

    /**
     * IosScreenClient calls this overload with SLICING_ALGORITHM (1) or CACHING_ALGORITHM (2). It
     * passes the returned int to AgentManagementClientFactory.createForwarderSocket as the port of
     * the screen server it connects to.
     */
    int startScreenServer(String udid, int algorithmType);

    /**
     * Takes the same BlacklistApplicationInfo element type that
     * uninstallAllButWhiteListApplications uses for its keep list, so one type describes apps on
     * both kinds of list.
     */
    void uninstallBlackListApplications(String udid, Collection<BlacklistApplicationInfo> blackListApps);

    List<String> getConnectedIosDeviceIds();

    @Deprecated
    void configFastScreenshoter(boolean shallEnable, long screenPingTimeout);

    void createXCConnection(String udid, String installedApplicationBundleId, String sessionId);

    void closeXCConnection(String udid);

    boolean isXCConnectionAvailable(String udid);

    void verifyDeviceStable(String udid);

    void closeXCConnectionForcibly(String udid);

    @Deprecated
    boolean isValeriaEnabled(String udid, String installedApplicationBundleId, CloudApiOpReasoning reason);

    boolean startIosDebugServer();

    boolean stopIosDebugService();

    int setLocation(String udid, String latitude, String longitude);

    int clearLocation(String udid);

    byte[] getPlistFileById(String udid);

    void stopSyslogCollection(String udid);

    String getSyslogData(String udid);

    byte[] getDeviceScreenshot(String udid);

    void startDeviceResourceUsageInfo(String udid);

    void stopDeviceResourceUsageInfo(String udid);

    IosDeviceResourceInfo getDeviceLastResourceInfo(String udid);

    void startEnergyMonitor(String udid, String appPackage);

    String getLastEnergySample(String udid, String appPackage);

    void stopEnergyMonitor(String udid, String appPackage);

    boolean unlockDevice(String udid);

    @Deprecated
    boolean isUsingFastScreenShooter(String udid);

    List<String> getInstalledApplications(String udid, boolean removeSystemApps);

    void uninstallAllButWhiteListApplications(String udid, Collection<BlacklistApplicationInfo> whiteListApps);

    /**
     * Two overloads: this one takes a whole map from String to restricted-app collections, and the
     * other takes one hostname with its collection.
     */
    void setRestrictedApps(Map<String, Collection<RestrictedAppInfo>> restrictedAppsMap);

    void setRestrictedApps(String hostname, Collection<RestrictedAppInfo> restrictedApps);

    /**
     * These two callbacks, and the addListener/removeListener pair below, work with
     * ScreenConnectionListener; each callback gives the udid and the ScreenProviderServiceType
     * whose connection started or stopped.
     */
    void onScreenshotSupplierConnectionStart(String udid, ScreenConnectionListener.ScreenProviderServiceType screenConnectionType);

    void onScreenshotSupplierConnectionStop(String udid, ScreenConnectionListener.ScreenProviderServiceType screenConnectionType);

    void addListener(ScreenConnectionListener listener);

    void removeListener(ScreenConnectionListener listener);

    long getDevicePixels(String udid);

    boolean isDeviceNeedsTrust(String udid);

    void killAllRunningApps(String udid);

    /**
     * Registration takes a udid, an interval and whether to send an initial value.
     * unregisterFromStateNotifications takes no argument, so its signature ties it to no single
     * device.
     */
    void registerForStateNotifications(String udid, int interval, boolean sendInitValue);

    void unregisterFromStateNotifications();

    /**
     * Unlike every other method here, this one declares throws Exception, so callers must handle
     * or propagate it; its timeout is passed as a String.
     */
    void accessibilityInspectorStartService(String udid, AccessibilityInspectorCallback callback, String timeOutSec, long sendTimeDiff) throws Exception;

    void accessibilityInspectorStopService(String udid);
    
    void accessibilityInspectorPerformAction(String udid, String accessibilityReceipt);
    
    void accessibilityInspectorMove(String udid, String position);
}
