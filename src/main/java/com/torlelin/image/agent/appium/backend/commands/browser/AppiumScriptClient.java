package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Thin facade over ControllerInterface. Every method except setShowReport forwards its arguments
 * in the same order and returns the controller's map unchanged. Nothing here validates or defaults
 * an argument, so null or out-of-range values reach the controller as given.
 */
public class AppiumScriptClient {

	private final ControllerInterface mController;
	/**
	 * Must not itself be null, since setShowReport calls ifPresent on it. Optional.empty() is the
	 * way to run without a reporter.
	 */
	private final Optional<CommandReporter> mOptCommandReporter;

	/**
	 * Both references are kept as given. The controller is used by every forwarding call.
	 */
	public AppiumScriptClient(ControllerInterface controller,
			Optional<CommandReporter> cr) {
		mController = controller;
		mOptCommandReporter = cr;
	}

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

	public Map<String, ?> click(String type, String value, int x, int y) {
		return mController.click(type, value, x, y);
	}

	public Map<String, ?> clickCoordinate(int x, int y, int ms) {
		return mController.clickCoordinate(x, y, ms);
	}

	public Map<String, ?> closeKeyboard() {
		return mController.closeKeyboard();
	}

	/**
	 * This overload passes no booleans and calls the controller's six-argument form. Whatever
	 * those flags mean there is decided by the controller.
	 */
	public Map<String, ?> collectSupportData(String email, String s1, String s2,
			String s3, String s4, String s5) {
		return mController.collectSupportData(email, s1, s2, s3, s4, s5);
	}

	public Map<String, ?> collectSupportData(String email, String s1, String s2,
			String s3, String s4, String s5, boolean b1, boolean b2) {
		return mController.collectSupportData(email, s1, s2, s3, s4, s5, b1, b2);
	}

	public Map<String, ?> deviceAction(String action) {
		return mController.deviceAction(action);
	}

	public Map<String, ?> drag(String type, String value, int x, int y, int ms) {
		return mController.drag(type, value, x, y, ms);
	}

	public Map<String, ?> dragCoordinates(int startX, int startY, int endX,
			int endY, int ms) {
		return mController.dragCoordinates(startX, startY, endX, endY, ms);
	}

	public Map<String, ?> dragDrop(String type1, String val1, int x1, String type2,
			int val2) {
		return mController.dragDrop(type1, val1, x1, type2, val2);
	}

	public Map<String, ?> elementGetProperty(String type, String val,
			int num, String property) {
		return mController.elementGetProperty(type, val, num, property);
	}

	public Map<String, ?> elementGetText(String type, String val, int num) {
		return mController.elementGetText(type, val, num);
	}

	public Map<String, ?> elementListSelect(String value1, String value2, int value3, boolean value4) {
		return mController.elementListSelect(value1, value2, value3, value4);
	}

	public Map<String, ?> elementSendText(String value1, String value2, int value3, String value4) {
		return mController.elementSendText(value1, value2, value3, value4);
	}

	public Map<String, ?> elementSetProperty(String type, String val, int value3, String value4, String value5) {
		return mController.elementSetProperty(type, val, value3, value4, value5);
	}

	public Map<String, ?> flick(String s, int x1) {
		return mController.flick(s, x1);
	}

	public Map<String, ?> getAllValues(String value1, String value2, String value3) {
		return mController.getAllValues(value1, value2, value3);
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

	public Map<String, ?> getProperty(String s) {
		return mController.getProperty(s);
	}

	public Map<String, ?> getText(String s) {
		return mController.getText(s);
	}

	public Map<String, ?> getVisualDump(String s) {
		return mController.getVisualDump(s);
	}

	public Map<String, ?> hybridRunJavascript(String value1, int value2, String value3) {
		return mController.hybridRunJavascript(value1, value2, value3);
	}

	public Map<String, ?> install(String value1, boolean value2, boolean value3) {
		return mController.install(value1, value2, value3);
	}

	public Map<String, ?> installWithCustomKeystore(String value1, boolean value2, boolean value3, String value4, String value5, String value6, String value7) {
		return mController.installWithCustomKeystore(value1, value2, value3, value4, value5, value6, value7);
	}

	public Map<String, ?> launch(String value1, boolean value2, boolean value3) {
		return mController.launch(value1, value2, value3);
	}

	public Map<String, ?> pinch(boolean value1, int value2, int value3, int value4, boolean value5) {
		return mController.pinch(value1, value2, value3, value4, value5);
	}

	public Map<String, ?> reboot(int value1) {
		return mController.reboot(value1);
	}

	public Map<String, ?> releaseDevice(String value1, boolean value2, boolean value3, boolean value4) {
		return mController.releaseDevice(value1, value2, value3, value4);
	}

	public Map<String, ?> report(String value1, boolean value2) {
		return mController.report(value1, value2);
	}

	public Map<String, ?> run(String value1) {
		return mController.run(value1);
	}

	public Map<String, ?> runNativeAPICall(String value1, String value2, int value3, String value4) {
		return mController.runNativeAPICall(value1, value2, value3, value4);
	}

	public Map<String, ?> sendText(String value1) {
		return mController.sendText(value1);
	}

	public Map<String, ?> setApplicationTitle(String s1) {
		return mController.setApplicationTitle(s1);
	}

	public Map<String, ?> setDefaultClickDownTime(int s1) {
		return mController.setDefaultClickDownTime(s1);
	}

	public Map<String, ?> setDefaultTimeout(int s1) {
		return mController.setDefaultTimeout(s1);
	}

	public Map<String, ?> setDefaultWebView(String s1) {
		return mController.setDefaultWebView(s1);
	}

	public Map<String, ?> setDevice(String s1) {
		return mController.setDevice(s1);
	}

	public Map<String, ?> setDragStartDelay(int s1) {
		return mController.setDragStartDelay(s1);
	}

	public Map<String, ?> setLocation(String s1, String s2) {
		return mController.setLocation(s1, s2);
	}

	public Map<String, ?> setMonitorPollingInterval(int s1) {
		return mController.setMonitorPollingInterval(s1);
	}

	public Map<String, ?> setNetworkConditions(String s1, int s2) {
		return mController.setNetworkConditions(s1, s2);
	}

	public Map<String, ?> setProperty(String s1, String s2) {
		return mController.setProperty(s1, s2);
	}

	public Map<String, ?> setShowPassImageInReport(boolean s1) {
		return mController.setShowPassImageInReport(s1);
	}

	/**
	 * Handled locally and never sent to the controller. It only switches the reporter on or off.
	 */
	public Map<String, ?> setShowReport(boolean b1) {
		// With no reporter present this does nothing, yet the call still reports success below.
		mOptCommandReporter.ifPresent(
				cr -> {
					if (b1) {
						cr.turnOn();
					} else {
						cr.turnOff();
					}
				}
		);

		// "? super Object" lets values of any type go into the result map.
		Map<String, ? super Object> tmp = new HashMap<>();
		// Always TRUE, whether or not a reporter was present to toggle.
		tmp.put("status", Boolean.TRUE);
		tmp.put("methodName", "setShowReport");
		// The flag goes back boxed in a one-element Object array, e.g. {false} for
		// setShowReport(false).
		tmp.put("methodArgs", new Object[]{b1});
		return tmp;
	}

	public Map<String, ?> setSpeed(String s1) {
		return mController.setSpeed(s1);
	}

	public Map<String, ?> shake() {
		return mController.shake();
	}

	public Map<String, ?> simulateCapture(String s1) {
		return mController.simulateCapture(s1);
	}

	public Map<String, ?> startAudioPlay(String s1) {
		return mController.startAudioPlay(s1);
	}

	public Map<String, ?> startMonitor(String s1) {
		return mController.startMonitor(s1);
	}

	public Map<String, ?> startStepsGroup(String s1) {
		return mController.startStepsGroup(s1);
	}

	public Map<String, ?> stopAudioPlay() {
		return mController.stopAudioPlay();
	}

	public Map<String, ?> stopStepsGroup() {
		return mController.stopStepsGroup();
	}

	public Map<String, ?> swipe(String s1, int startX, int startY) {
		return mController.swipe(s1, startX, startY);
	}

	public Map<String, ?> swipeWhileNotFound(String s1, int startX, int startY, String s2, String s3, int x, int s4, int width, boolean height) {
		return mController.swipeWhileNotFound(s1, startX, startY, s2, s3, x, s4, width, height);
	}

	public Map<String, ?> switchToBrowserTab(String s1) {
		return mController.switchToBrowserTab(s1);
	}

	public Map<String, ?> touchDown(String s1, String s2, int startX) {
		return mController.touchDown(s1, s2, startX);
	}

	public Map<String, ?> touchDownCoordinate(int x1, int x2) {
		return mController.touchDownCoordinate(x1, x2);
	}

	public Map<String, ?> touchMove(String s1, String s2, int startX) {
		return mController.touchMove(s1, s2, startX);
	}

	public Map<String, ?> touchMoveCoordinate(int x1, int x2) {
		return mController.touchMoveCoordinate(x1, x2);
	}

	public Map<String, ?> touchUp() {
		return mController.touchUp();
	}

	public Map<String, ?> uninstall(String s) {
		return mController.uninstall(s);
	}

	public Map<String, ?> sleep(int startX) {
		return mController.sleep(startX);
	}

	public Map<String, ?> waitForElement(String s1, String s2, int startX, int ms) {
		return mController.waitForElement(s1, s2, startX, ms);
	}

	public Map<String, ?> setTestStatus(boolean b1, String b2) {
		return mController.setTestStatus(b1, b2);
	}
}
