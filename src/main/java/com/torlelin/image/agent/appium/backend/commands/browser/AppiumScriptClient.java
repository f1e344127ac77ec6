/*
 * Gives scripts a command set that forwards each call to a ControllerInterface and returns that
 * controller's response map unchanged. setShowReport is the one exception: it never reaches the
 * controller, switches the optional CommandReporter on or off, and builds its own response map.
 * The class keeps no state beyond the two final fields set in the constructor, so it adds no
 * ordering rules of its own between calls.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AppiumScriptClient {

	/**
	 * Target of every command except setShowReport; calls are not checked, retried or logged on
	 * the way through.
	 */
	private final ControllerInterface mController;
	/**
	 * Wrapped in Optional so a client built without a reporter still accepts setShowReport, which
	 * then changes nothing.
	 */
	private final Optional<CommandReporter> mOptCommandReporter;

	/**
	 * controller must be non-null, because each forwarded command dereferences it. cr must be an
	 * Optional, possibly empty, not null, because setShowReport calls ifPresent on it.
	 */
	public AppiumScriptClient(ControllerInterface controller,
			Optional<CommandReporter> cr) {
		mController = controller;
		mOptCommandReporter = cr;
	}

	/**
	 * Like the other forwarding methods, it passes the arguments through in the same order and
	 * returns the controller's map as is; units such as milliseconds for timeout are decided by
	 * the controller.
	 */
	public Map<String, ?> hybridWaitForPageLoad(int timeout) {
		return mController.hybridWaitForPageLoad(timeout);
	}

	public Map<String, ?> applicationClearData(String bundleId) {
		return mController.applicationClearData(bundleId);
	}

	public Map<String, ?> applicationClose(String bundleId) {
		return mController.applicationClose(bundleId);
	}

	public Map<String, ?> clearDeviceLog() {
		return mController.clearDeviceLog();
	}

	public Map<String, ?> clearLocation() {
		return mController.clearLocation();
	}

	public Map<String, ?> click(String zone, String element, int index, int clickCount) {
		return mController.click(zone, element, index, clickCount);
	}

	public Map<String, ?> clickCoordinate(int x, int y, int ms) {
		return mController.clickCoordinate(x, y, ms);
	}

	public Map<String, ?> closeKeyboard() {
		return mController.closeKeyboard();
	}

	/**
	 * The six-argument and eight-argument overloads forward to the matching controller overloads;
	 * this class supplies no defaults for deviceLogs or networkLogs, so the shorter form leaves
	 * that choice to the controller.
	 */
	public Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile, String deviceIdentifier,
			String crashReportsPaths, String customLogsPaths, String zipDirsPath) {
		return mController.collectSupportData(elementRepositoryPath, outFile, deviceIdentifier, crashReportsPaths, customLogsPaths, zipDirsPath);
	}

	public Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile, String deviceIdentifier,
			String crashReportsPaths, String customLogsPaths, String zipDirsPath, boolean deviceLogs, boolean networkLogs) {
		return mController.collectSupportData(elementRepositoryPath, outFile, deviceIdentifier, crashReportsPaths, customLogsPaths, zipDirsPath, deviceLogs, networkLogs);
	}

	public Map<String, ?> deviceAction(String action) {
		return mController.deviceAction(action);
	}

	public Map<String, ?> drag(String zone, String element, int index, int xOffset, int yOffset) {
		return mController.drag(zone, element, index, xOffset, yOffset);
	}

	public Map<String, ?> dragCoordinates(int startX, int startY, int endX,
			int endY, int ms) {
		return mController.dragCoordinates(startX, startY, endX, endY, ms);
	}

	public Map<String, ?> dragDrop(String zone, String element, int index, String dropOn,
			int dropIndex) {
		return mController.dragDrop(zone, element, index, dropOn, dropIndex);
	}

	public Map<String, ?> elementGetProperty(String zone, String element,
			int index, String property) {
		return mController.elementGetProperty(zone, element, index, property);
	}

	public Map<String, ?> elementGetText(String zone, String element, int index) {
		return mController.elementGetText(zone, element, index);
	}

	public Map<String, ?> elementListSelect(String listName, String searchText, int index, boolean click) {
		return mController.elementListSelect(listName, searchText, index, click);
	}

	public Map<String, ?> elementSendText(String zone, String element, int index, String text) {
		return mController.elementSendText(zone, element, index, text);
	}

	public Map<String, ?> elementSetProperty(String zone, String element, int index, String property, String value) {
		return mController.elementSetProperty(zone, element, index, property, value);
	}

	public Map<String, ?> flick(String direction, int distance) {
		return mController.flick(direction, distance);
	}

	public Map<String, ?> getAllValues(String zone, String element, String property) {
		return mController.getAllValues(zone, element, property);
	}

	public Map<String, ?> getBrowserTabIdList() {
		return mController.getBrowserTabIdList();
	}

	public Map<String, ?> getConnectedDevices() {
		return mController.getConnectedDevices();
	}

	public Map<String, ?> getCurrentApplicationName() {
		return mController.getCurrentApplicationName();
	}

	public Map<String, ?> getCurrentBrowserTabId() {
		return mController.getCurrentBrowserTabId();
	}

	public Map<String, ?> getDeviceLog() {
		return mController.getDeviceLog();
	}

	public Map<String, ?> getDeviceProperty(String property) {
		return mController.getDeviceProperty(property);
	}

	public Map<String, ?> getDevicesInformation() {
		return mController.getDevicesInformation();
	}

	public Map<String, ?> getInstalledApplications() {
		return mController.getInstalledApplications();
	}

	public Map<String, ?> getMonitorsData() {
		return mController.getMonitorsData();
	}

	public Map<String, ?> getNetworkConnection(String name) {
		return mController.getNetworkConnection(name);
	}

	public Map<String, ?> getNVProfiles() {
		return mController.getNVProfiles();
	}

	public Map<String, ?> getProperty(String property) {
		return mController.getProperty(property);
	}

	public Map<String, ?> getText(String zone) {
		return mController.getText(zone);
	}

	public Map<String, ?> getVisualDump(String dumpType) {
		return mController.getVisualDump(dumpType);
	}

	public Map<String, ?> hybridRunJavascript(String frame, int timeout, String script) {
		return mController.hybridRunJavascript(frame, timeout, script);
	}

	public Map<String, ?> install(String appFile, boolean instrument, boolean reinstall) {
		return mController.install(appFile, instrument, reinstall);
	}

	public Map<String, ?> installWithCustomKeystore(String appFile, boolean instrument, boolean reinstall, String keystorePath, String keyAlias, String keystorePassword, String keyPassword) {
		return mController.installWithCustomKeystore(appFile, instrument, reinstall, keystorePath, keyAlias, keystorePassword, keyPassword);
	}

	public Map<String, ?> launch(String urlOrPackage, boolean instrument, boolean clearCache) {
		return mController.launch(urlOrPackage, instrument, clearCache);
	}

	public Map<String, ?> pinch(boolean pinchIn, int x, int y, int distance, boolean horizontal) {
		return mController.pinch(pinchIn, x, y, distance, horizontal);
	}

	public Map<String, ?> reboot(int timeout) {
		return mController.reboot(timeout);
	}

	public Map<String, ?> releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
		return mController.releaseDevice(deviceName, releaseAgent, removeFromList, releaseFromCloud);
	}

	public Map<String, ?> report(String text, boolean passed) {
		return mController.report(text, passed);
	}

	public Map<String, ?> run(String command) {
		return mController.run(command);
	}

	public Map<String, ?> runNativeAPICall(String zone, String element, int index, String script) {
		return mController.runNativeAPICall(zone, element, index, script);
	}

	public Map<String, ?> sendText(String text) {
		return mController.sendText(text);
	}

	public Map<String, ?> setApplicationTitle(String title) {
		return mController.setApplicationTitle(title);
	}

	public Map<String, ?> setDefaultClickDownTime(int clickDownTime) {
		return mController.setDefaultClickDownTime(clickDownTime);
	}

	public Map<String, ?> setDefaultTimeout(int timeout) {
		return mController.setDefaultTimeout(timeout);
	}

	public Map<String, ?> setDefaultWebView(String webView) {
		return mController.setDefaultWebView(webView);
	}

	public Map<String, ?> setDevice(String device) {
		return mController.setDevice(device);
	}

	public Map<String, ?> setDragStartDelay(int delay) {
		return mController.setDragStartDelay(delay);
	}

	public Map<String, ?> setLocation(String latitude, String longitude) {
		return mController.setLocation(latitude, longitude);
	}

	public Map<String, ?> setMonitorPollingInterval(int interval) {
		return mController.setMonitorPollingInterval(interval);
	}

	public Map<String, ?> setNetworkConditions(String profile, int duration) {
		return mController.setNetworkConditions(profile, duration);
	}

	public Map<String, ?> setProperty(String property, String value) {
		return mController.setProperty(property, value);
	}

	public Map<String, ?> setShowPassImageInReport(boolean show) {
		return mController.setShowPassImageInReport(show);
	}

	/**
	 * Handled entirely here: the controller never sees this call, and the returned status is
	 * always TRUE, even when no reporter is present and nothing changed.
	 */
	public Map<String, ?> setShowReport(boolean show) {
		mOptCommandReporter.ifPresent(
				cr -> {
					if (show) {
						cr.turnOn();
					} else {
						cr.turnOff();
					}
				}
		);

		// The wildcard "? super Object" lets one map hold the Boolean status, the String method
		// name and the argument array together.
		Map<String, ? super Object> response = new HashMap<>();
		response.put("status", Boolean.TRUE);
		response.put("methodName", "setShowReport");
		// Wraps the flag in an Object array (autoboxed to Boolean), so callers reading methodArgs
		// see the one argument setShowReport received.
		response.put("methodArgs", new Object[]{show});
		return response;
	}

	public Map<String, ?> setSpeed(String speed) {
		return mController.setSpeed(speed);
	}

	public Map<String, ?> shake() {
		return mController.shake();
	}

	public Map<String, ?> simulateCapture(String file) {
		return mController.simulateCapture(file);
	}

	public Map<String, ?> startAudioPlay(String file) {
		return mController.startAudioPlay(file);
	}

	public Map<String, ?> startMonitor(String monitor) {
		return mController.startMonitor(monitor);
	}

	public Map<String, ?> startStepsGroup(String caption) {
		return mController.startStepsGroup(caption);
	}

	public Map<String, ?> stopAudioPlay() {
		return mController.stopAudioPlay();
	}

	public Map<String, ?> stopStepsGroup() {
		return mController.stopStepsGroup();
	}

	public Map<String, ?> swipe(String direction, int offset, int pressureDownTime) {
		return mController.swipe(direction, offset, pressureDownTime);
	}

	/**
	 * All nine arguments reach the controller in the same order; the swipe loop, limits such as
	 * maxSwipe and the element search all run in the controller, not here.
	 */
	public Map<String, ?> swipeWhileNotFound(String direction, int distance, int swipeTime, String zone, String element, int index, int swipeDelay, int maxSwipe, boolean preClick) {
		return mController.swipeWhileNotFound(direction, distance, swipeTime, zone, element, index, swipeDelay, maxSwipe, preClick);
	}

	public Map<String, ?> switchToBrowserTab(String tabId) {
		return mController.switchToBrowserTab(tabId);
	}

	public Map<String, ?> touchDown(String zone, String element, int index) {
		return mController.touchDown(zone, element, index);
	}

	public Map<String, ?> touchDownCoordinate(int x, int y) {
		return mController.touchDownCoordinate(x, y);
	}

	public Map<String, ?> touchMove(String zone, String element, int index) {
		return mController.touchMove(zone, element, index);
	}

	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		return mController.touchMoveCoordinate(x, y);
	}

	public Map<String, ?> touchUp() {
		return mController.touchUp();
	}

	public Map<String, ?> uninstall(String app) {
		return mController.uninstall(app);
	}

	/**
	 * Delegates the wait to the controller instead of pausing the calling thread here, so how long
	 * the caller blocks depends on the controller.
	 */
	public Map<String, ?> sleep(int ms) {
		return mController.sleep(ms);
	}

	public Map<String, ?> waitForElement(String zone, String element, int index, int timeout) {
		return mController.waitForElement(zone, element, index, timeout);
	}

	/**
	 * Last forwarding method; like the others, it returns the controller's map without reading its
	 * status.
	 */
	public Map<String, ?> setTestStatus(boolean status, String message) {
		return mController.setTestStatus(status, message);
	}
}
