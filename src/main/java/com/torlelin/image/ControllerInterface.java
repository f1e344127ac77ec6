/*
 * Declares the full command surface of a controller as one interface with no default or static
 * methods, so any concrete implementer has to supply every method listed. Most commands take zone
 * and element names as Strings plus int indexes, offsets or timeouts, and return a Map keyed by
 * String whose value type is left open. A smaller set returns a String, int, boolean, File,
 * Optional, Object, Collection or UiHandler, or returns nothing. Many commands come as overload
 * families that add or insert parameters, and several members carry the ExecutionHook annotation
 * or are marked Deprecated.
 */
package com.torlelin.image;

import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.agent.ExecutionHook;
import com.torlelin.image.agent.ImageSaveOptions;
import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;
import com.torlelin.image.agent.appium.cache.AppiumElement;
import com.torlelin.imagestudio.execution.ExecutionContext;
import com.torlelin.imagestudio.execution.ExecutionStep;
import com.torlelin.utils.DontObfuscate;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

// TODO - Break this up into smaller interfaces, since so many different features are exposed to this 1 interface
@DontObfuscate
public interface ControllerInterface {
    /**
     * This is the four-argument click. The six-argument click overloads further down add x and y,
     * and one of them takes the element as an int rather than a String.
     */
    public Map<String, ?> click(String zone,
            String element, int index, int clickCount);
    
    public Map<String, ?> getMonitorsData();

    public Map<String, ?> getMonitorsData(String path);
    
    public Map<String, ?> setMonitorTestState(String state);
    
    public Map<String, ?> setWebAutoScroll(boolean state);
    
    public Map<String, ?> setMonitorPollingInterval(int sec);
    
    public Map<String, ?> simulateCapture(String file);
    
    public Map<String, ?> startStepsGroup(String groupName);
    
    public Map<String, ?> getCounter(String counterName);
    
    public Map<String, ?> startMonitor( String monitorName);
    
    public Map<String, ?> verifyElementNotFound(String zone, String element, int index);
    
    public Map<String, ?> waitForElement(String zone, String element, int index, int timeout);

    public Map<String, ?> waitForElementToVanish(String zone, String element, int index, int timeout);
    
    /**
     * Unlike nearly every other command, the result map here has a wildcard key type and Object
     * values. Callers can read values with get, but they can put an entry only under a null key.
     */
    public Map<?, Object> waitForElementToAppear(String zoneName,
			String locatorName, int locatorIndex, int timeout,
			Rectangle window, ElementType elementType, boolean onlyMatchTextBegin,
			String fontColor, boolean alsoFindLinks, boolean fromAndTo,
			Rectangle toWindow);

    /**
     * This is one of the few void members, so it hands back no result map to inspect.
     */
    public void initCommandParams();
    
    public Map<String, ?> stopStepsGroup();
    
    /**
     * It returns a plain String rather than a result map, as getRelativePath below also does.
     */
    String convertClientPathToLocalPath(String clientPath);

    public Map<String, ?> getText(String zone);
    
    public Map<String, ?> verifyElementFound(String zone,
			String element, int index);
    
    public Map<String, ?> hybridGetHtml(String frame, int timeout);
    
    public Map<String, ?> hybridSelect(String frame, int timeout,
			String how, String locator, String value);
	
	String getRelativePath(String path);
	
	/**
	 * Update post execution step screen
	 */
	public void updatePostScreen();

    /**
     * preExecutionChecking and postExecutionChecking both take only a command name and return
     * void, so neither reports a result to the caller.
     */
    public void preExecutionChecking(String commandName);


    /**
     * It is marked with ExecutionHook and receives the ExecutionContext together with the whole
     * list of ExecutionStep objects, not a single step.
     */
    @ExecutionHook
    void aboutToExecute(String methodName, ExecutionContext executionContext,
			List<ExecutionStep> allExecutionSteps);

	/**
	 * This release takes no arguments and returns void. It is separate from releaseClient and
	 * releaseDevice, which both return result maps.
	 */
	public void releaseController();
	
	/**
	 * It returns a Collection of Strings rather than a map. The Collection type guarantees neither
	 * an order nor the absence of duplicates, so callers should assume neither.
	 */
	public Collection<String> getActiveDevicesSerialNumbers();
	
	public Map<String, ?> startVideoRecord();
	
	public Map<String, ?> stopVideoRecord();
	
	public Map<String, ?> setApplicationTitle(String title);
	
	/**
	 * This is the third getMonitorsData overload. Besides the path it takes a reportMonitorData flag,
	 * while the other two take no argument or a single String.
	 */
	public Map<String, ?> getMonitorsData(String path, boolean reportMonitorData);
	
	/**
	 * It returns a UiHandler object directly instead of a result map.
	 */
	public UiHandler getUiHandler();
	
	/**
	 * With createBottomImage the screen is drawn at the bottom of a canvas of the device's size.
	 * The saved file is returned to the caller.
	 */
	@ExecutionHook
	public File saveImage(DeviceImageSource deviceImageSource, ImageSaveOptions imgOptions, Map<String, Object> imgProperties, String suffix, boolean createBottomImage);
	
	/**
	 * Getter for current drag drop start delay
	 */
	int getDragStartDelay();
	
	/**
	 * Set drag drop start delay
	 */
	HashMap<String, ?> setDragStartDelay(int value);
	
	/**
	 * Main drag and drop command
	 */
	Map<String, ?> dragDrop(String zone, String element, int index,
			String dropOn, int dropIndex, int downTime);
	
	/**
	 * Main drag and drop command
	 */
	Map<String, ?> dragDrop(String zone, String element, int index,
			String dropOn, int dropIndex);

	/**
	 * drag has two forms. This one ends with pressureDownTime, and the five-argument form near the
	 * end stops at yOffset.
	 */
	Map<String, ?> drag(String zone, String element, int index,
			int xOffset, int yOffset, int pressureDownTime);

	/**
	 * It pairs a direction String with an int offset and a pressure down time, the same trailing
	 * shape as the three-argument swipe.
	 */
	Map<String, ?> elementSwipe(String zone,
			String element, int index, String direction,
			int offset, int pressureDownTime);

	/**
	 * elementListVisible takes no zone. elementListPick below takes separate zones for the list
	 * and for the element, plus a click flag.
	 */
	Map<String, ?> elementListVisible(String listName,
			String elementName, int index);

	Map<String, ?> elementListPick(String listZone,
			String listName, String elementZone, String elementName,
			int index, boolean click);

	Map<String, ?> elementListSelect(String listName,
			String elementName, int index, boolean click);

	Map<String, ?> elementGetTableValue(String rowElement, int index,
			String columnElement);

	/**
	 * The two overloads differ by one leading String: this one takes an element name, and the
	 * other takes a zone plus the element.
	 */
	Map<String, ?> elementGetTableRowsCount(String element,
			int index, boolean visibleRowsOnly);

	Map<String, ?> elementGetTableRowsCount(String zone,
			String element, int index, boolean visibleRowsOnly);

	/**
	 * This overload takes a zone; the one below omits it and keeps the element and row
	 * indexes.
	 */
	Map<String, ?> elementScrollToTableRow(String zone,
			String element, int elementIndex, int rowIndex);

	Map<String, ?> elementScrollToTableRow(String element, int elementIndex, int rowIndex);
	
	/**
	 * The script is passed as a single String alongside the usual zone, element and index.
	 */
	Map<String, ?> runNativeAPICall(String zone, String element, int index, String script);

	Map<String, ?> elementGetText(String zone,
			String element, int index);

	Map<String, ?> elementSendText(String zone,
			String element, int index, String text);

	Map<String, ?> elementSetProperty(String zone,
			String element, int index, String propertyName,
			String propertyValue);

	Map<String, ?> setDevice(String device);

	Map<String, ?> startLoggingDevice(String logPath);

	Map<String, ?> stopLoggingDevice();

	Map<String, ?> clearDeviceLog();

	Map<String, ?> getDeviceLog();

	Map<String, ?> setLanguagePropertiesFile(String propertiesFile);

	Map<String, ?> closeKeyboard();

	Map<String, ?> isKeyboardOpen();

	Map<String, ?> exit();

	/**
	 * The other pinch overload names its flag pinchIn and adds a horizontal flag. The four- and
	 * five-argument calls are told apart by argument count alone.
	 */
	Map<String, ?> pinch(boolean zoomIn, int xRatio, int yRatio, int distInPixels);

	/**
	 * install grows from two to three arguments by appending overrideInstall.
	 * installWithCustomKeystore is a separate method with its own keystore arguments, not another
	 * overload.
	 */
	Map<String, ?> install(String path, boolean instrument);

	Map<String, ?> install(String path, boolean instrument,
			boolean overrideInstall);

	Map<String, ?> extractLanguageFiles(String bundleId, String path, boolean allowOverwrite);

	Map<String, ?> uninstall(String appName);

	Map<String, ?> applicationClose(String appName);

	Map<String, ?> applicationClearData(String appName);

	/**
	 * Three independent boolean flags follow the device name, so any combination, including all
	 * false, can be passed to an implementation.
	 */
	Map<String, ?> releaseDevice(String device, boolean releaseAgent,
			boolean removeFromList, boolean releaseFromCloud);

	Map<String, ?> getDevicesInformation();

	/**
	 * Every argument after index is an int: duration, force, drag distances on both axes, and a
	 * drag duration.
	 */
	Map<String, ?> forceTouch(String zone, String element, int index, int duration, int force, int dragDistanceX, int dragDistanceY, int dragDuration);

	/**
	 * The clickCount, x, y tail matches the trailing shape of the six-argument click overloads.
	 */
	Map<String, ?> longClick(String zone, String element, int index,
			int clickCount, int x, int y);

	Map<String, ?> p2cx(int percents);

	Map<String, ?> p2cy(int percents);

	Map<String, ?> getConnectedDevices();

	Map<String, ?> setRedToBlue(boolean enabled);

	Map<String, ?> hybridWaitForPageLoad(int timeout);

	/**
	 * This form names no device. The overload below takes a serial String.
	 */
	Map<String, ?> resetDeviceBridge();
	
	Map<String, ?> resetDeviceBridge(String serial);

	Map<String, ?> lockDevice(String xpathExpression);

	String getAppTitle();

	Map<String, ?> setLanguage(String language);

	/**
	 * The four Deprecated members still have to be implemented by any concrete class, and the
	 * compiler flags calls to them as deprecated uses. getAvilableAgentPort and
	 * getAvailableAgentPort(String) share a parameter list but differ in name, so they are two
	 * distinct methods.
	 */
	@Deprecated
	Map<String, ?> pingServer();

	@Deprecated
	Map<String, ?> getAvailableAgentPort();
	
	@Deprecated
	Map<String, ?> getAvailableAgentPort(String osName);

	@Deprecated
	Map<String, ?> getAvilableAgentPort(String osName);

	Map<String, ?> addDevice(String serialNumber, String deviceName);

	Map<String, ?> getLastSMS(int timeToWait);

	Map<String, ?> getAllSms(int timeToWait);

	Map<String, ?> clearAllSms();

	/**
	 * sync takes three ints: silence, diffThreshold and maxTime. syncElements below keeps only a
	 * silent time and a maximum time.
	 */
	Map<String, ?> sync(int silence, int diffThreshold, int maxTime);

	Map<String, ?> syncElements(int silentTime, int maxTime);

	/**
	 * This launch takes flags. The launch further down takes a capabilities map instead, and a
	 * call picks one form by its argument types.
	 */
	Map<String, ?> launch(String fullName, boolean instrument,
			boolean clearCache);

	Map<String, ?> hybridRunJavascript(String frame, int timeout, String js);

	Map<String, ?> sendText(String text);

	Map<String, ?> swipe(String direction, int offset);
	/**
	 * This overload is the same as the one above but adds pressureDownTime.
	 */
	Map<String, ?> swipe(String direction, int offset, int pressureDownTime);
	/**
	 * flick works from a direction and a distance only. flickCoordinate and flickElement below add
	 * a screen point or an element as the start.
	 */
	Map<String, ?> flick(String direction, int distance);

	/**
	 * This is the longest of the while-not-found family: a container zone and element, then the
	 * target zone, element and index, followed by swipeDelay, maxSwipe and a click flag.
	 */
	Map<String, ?> elementSwipeWhileNotFound(String containerZone,
			String containerElement, String direction, int distance,
			int swipeTime, String zone, String element, int index, int swipeDelay,
			int maxSwipe, boolean click);

	/**
	 * The two dragCoordinates overloads differ only by a trailing downTime.
	 */
	Map<String, ?> dragCoordinates(int x, int y, int x2, int y2);

	Map<String, ?> dragCoordinates(int x, int y, int x2, int y2, int downTime);

	Map<String, ?> openDevice();

	Map<String, ?> setNetworkConditions(String profile);

	Map<String, ?> closeDevice();

	/**
	 * Several members declare HashMap rather than Map as their return type: setDragStartDelay,
	 * setOcrIgnoreCase, setShowImageAsLink, setDefaultClickDownTime, setShowImageInReport and
	 * getDefaultTimeout. Implementations must return a HashMap or a subclass of it, and callers
	 * may use HashMap methods on those results.
	 */
	HashMap<String, ?> setOcrIgnoreCase(boolean enabled);

	Map<String, ?> reboot(int timeout);

	Map<String, ?> waitForAudioPlayEnd(int timeout);

	Map<String, ?> startAudioRecording(String audioFilePath);

	Map<String, ?> stopAudioRecording();

	Map<String, ?> activateVoiceAssistance(String command);

	/**
	 * It returns an int, while setDefaultClickDownTime returns a HashMap, so reading and writing
	 * this setting use different result shapes.
	 */
	int getDefaultClickDownTime();

	HashMap<String, ?> setShowImageAsLink(boolean enabled);

	HashMap<String, ?> setDefaultClickDownTime(int value);

	Map<String, ?> clickCoordinate(int x, int y, int downTime);

	Map<String, ?> runLayoutTest(String fileSetPath);

	Map<String, ?> hybridClearCache(boolean clearCookies, boolean clearCache);

	Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile, String deviceIdentifier, String crashReportsPaths, String customLogsPaths, String zipDirsPath);

	/**
	 * This overload adds deviceLogs and networkLogs to the six-argument form above.
	 */
	Map<String, ?> collectSupportData(String elementRepositoryPath, String outFile, String deviceIdentifier, String crashReportsPaths, String customLogsPaths,
			String zipDirsPath, boolean deviceLogs, boolean networkLogs);

	String getClientID();

	/**
	 * ownsDeviceBySN, unbindDeviceBySN and bindDeviceBySN each answer with a bare boolean instead
	 * of a result map, so nothing beyond true or false reaches the caller.
	 */
	boolean ownsDeviceBySN(String serialNumber);

	boolean unbindDeviceBySN(String serialNumber);

	boolean bindDeviceBySN(String serialNumber);

	void postExecutionChecking(String commandName);

	Map<String, ?> getDeviceProperty(String propertyName);

	void setAppiumStMode();

	Map<String, ?> startTransaction(String transactionName);

	Map<String, ?> endTransaction(String transactionName);

	Map<String, ?> setTestStatus(boolean statuspassed, String reportMessage);

	/**
	 * report has three overloads: text with a passed flag; an image path, text and status; and
	 * those three plus a result String.
	 */
	Map<String, ?> report(String text, boolean passed);

	Map<String, ?> report(String imagePath, String text, boolean status);

	/**
	 * It carries a customFields map and two long times, taskStartTime and taskEndTime, whereas
	 * most times in this interface are int.
	 */
	Map<String, ?> reportWithResult(String reportMessage, boolean success,
			String result, Map<String, Object> customFields, long taskStartTime,
			long taskEndTime);

	/**
	 * setCapabilities and addCapabilitiesToReport take the same Map of String to Object, and both
	 * return void.
	 */
	void setCapabilities(Map<String, Object> capabilitiesData);

	Map<String, ?> getClientConfigurationFromUI();

	Map<String, ?> lockPreReservedDevice(int timeToWait);

	String createNewManagerTest();

	/**
	 * The map is declared with Object values rather than a wildcard, so callers can put entries
	 * without a cast. setRemoteFileMapping shares this return type.
	 */
	Map<String, Object> getCoordinateColor(int xInScreen, int yInScreen);

	Map<String, ?> captureElement(String element, int x,
			int y, int width, int height, int quality);
	
	/**
	 * capture has a no-argument form and a form that takes logText.
	 */
	Map<String, ?> capture();

	Map<String, ?> drop();

	/**
	 * The second setReporter overload appends testName.
	 */
	Map<String, ?> setReporter(String reportServer, String projectName);

	Map<String, ?> setReporter(String reportServer, String projectName,
			String testName);

	Map<String, ?> elementGetProperty(String zone, String element, int index, String property);


	Map<String, ?> getInstalledApplications();


	Map<String, ?> getBrowserTabIdList();


	Map<String, ?> getCurrentBrowserTabId();

	/**
	 * This launch takes a capabilities map, while the other launch takes instrument and
	 * clearCache flags. The two calls are not interchangeable.
	 */
	Map<String, ?> launch(String urlOrApp, Map<String, ?> driverCapabilities);

	Map<String, ?> getVisualDump(String dumpType);

	HashMap<String, ?> setShowImageInReport(boolean enabled);

	Map<String, ?> setShowReport(boolean enabled);

	Map<String, ?> getAllZonesWithElement(String query);

	/**
	 * Across the getTextIn family, the second form inserts resultZone before direction rather than
	 * appending it, so its arguments do not line up with the first form. The third form keeps the
	 * second's order and appends x and y.
	 */
	Map<String, ?> getTextIn(String zone, String element, int index,
			String direction, int width, int height);

	Map<String, ?> getTextIn(String zone, String element, int index,
			String resultZone, String direction, int width,
			int height);
	
	Map<String, ?> getTextIn(String zone, String element, int index,
			String resultZone, String direction, int width,
			int height, int x, int y);

	/**
	 * The clickIn overloads build up in stages. This one has no resultZone, the next adds it, the
	 * third appends clickLimit, and the fourth inserts resultIndex between resultElement and
	 * width.
	 */
	Map<String, ?> clickIn(String zone, String element,
			int index, String direction, String resultElement,
			int width, int height);

	Map<String, ?> clickIn(String zone, String element, int index,
			String direction, String resultZone, String resultElement,
			int width, int height);
	
	Map<String, ?> clickIn(String zone, String element, int index,
			String direction, String resultZone, String resultElement,
			int width, int height, int clickLimit);
	
	Map<String, ?> clickIn(String zone, String element, int index,
			String direction, String resultZone, String resultElement,
			int resultIndex, int width, int height, int clickLimit);

	/**
	 * It has exactly the same parameter list as the eight-argument clickIn.
	 */
	Map<String, ?> isFoundIn(String zone, String element, int index,
			String direction, String resultZone, String resultElement,
			int width, int height);

	/**
	 * The second element here is a reference, located through relation and two int offsets, rather
	 * than a result searched for by direction and size.
	 */
	Map<String, ?> verifyIn(String zone, String element, int index,
			String relation, String referenceZone, String referenceElement,
			int referenceOffsetX, int referenceOffsetY);

	Map<String, ?> clickTableCell(String tableName, String rowEntry, int rowIndex,
			String columnEntry, int columnIndex);

	Map<String, ?> getTableCellText(String tableName, String rowEntry,
			int rowIndex, String columnEntry, int columnIndex, int width, int height);

	Map<String, ?> getPosition(String zone, String element);

	Map<String, ?> deviceAction(String action);

	Map<String, ?> switchToBrowserTab(String tabId);

	Map<String, ?> isTextFound(String zone, String lookFor, boolean ignoreCase);

	Map<String, ?> textFilter(String color, int sensitivity);

	Map<String, ?> setOcrTrainingFilePath(String filePath);

	Map<String, ?> setInKeyDelay(int timeInMilliseconds);

	Map<String, ?> setProperty(String propertyName, String value);

	Map<String, ?> getCurrentApplicationName();

	Map<String, ?> getNetworkConnection(String connection);

	Map<String, ?> run(String command);

	Map<String, ?> setLocation(String latitude, String longitude);

	Map<String, ?> getLocation();

	Map<String, ?> enableMockLocation();

	Map<String, ?> findByUiAutomator(String selector, boolean withScroll);

	Map<String, ?> clearLocation();

	Map<String, ?> shake();

	Map<String, ?> setNetworkConditions(String profile, int duration);

	/**
	 * Another isElementFound overload below drops the index.
	 */
	Map<String, ?> isElementFound(String zone, String element, int index);

	Map<String, ?> isElementBlank(String zone, String element, int index, int threshold);
	
	Map<String, ?> isElementFound(String zone, String element);

	Map<String, ?> drag(String zone, String element, int index, int xOffset, int yOffset);

	Map<String, ?> setAuthenticationReply(String reply, int timeout);

	Map<String, ?> setKeyToKeyDelay(int timeInMilliseconds);

	/**
	 * The longer pressWhileNotFound overload inserts an int index after each element name, and
	 * both forms end with timeout and pollIntervalMs.
	 */
	Map<String, ?> pressWhileNotFound(String zone, String elementToClick, String elementToFind, int timeout, int pollIntervalMs);
	
	Map<String, ?> pressWhileNotFound(String zone, String elementToClick, int elementToClickIndex, String elementToFind, int elementToFindIndex, int timeout, int pollIntervalMs);

	Map<String, ?> sendWhileNotFound(String text, String zone, String elementToFind, int timeout, int pollIntervalMs);

	Map<String, ?> sendWhileNotFound(String text, String zone, String elementToFind, int elementToFindIndex, int timeout, int pollIntervalMs);

	Map<String, ?> sleep(int timeInMilliseconds);

	Map<String, ?> closeDeviceReflection();

	Map<String, Object> setRemoteFileMapping(String remote, String local);

	Map<String, ?> setProjectBaseDirectory(String directory);

	/**
	 * The generateReport overloads take no arguments, releaseClient alone, or releaseClient with
	 * externalToolProperties.
	 */
	Map<String, ?> generateReport(boolean releaseClient, String externalToolProperties);

	Map<String, ?> releaseClient();

	HashMap<String, ?> getDefaultTimeout();

	Map<String, ?> setDefaultTimeout(int timeout);

	Map<String, ?> setShowPassImageInReport(boolean enabled);

	/**
	 * timeout is a long here, while the other timeouts in this interface are int.
	 */
	Map<String, ?> startActivity(String appPackage, String appActivity, String action, String dataURI, String category,
			String mimeType, String extras, String flags, boolean waitForLaunch, long timeout);

	Map<String, ?> setSpeed(String speed);

	Map<String, ?> capture(String logText);

	/**
	 * There are three swipeWhileNotFound forms. The next one inserts index after element, and the
	 * last drops swipeTime.
	 */
	Map<String, ?> swipeWhileNotFound(String direction, int distance, int swipeTime, String zone, String element, int swipeDelay, int maxSwipe, boolean click);

	Map<String, ?> flickCoordinate(int x, int y, String direction);

	Map<String, ?> flickElement(String zone, String element, int index, String direction);
	
	Map<String, ?> swipeWhileNotFound(String direction, int distance, int swipeTime, String zone, String element, int index, int swipeDelay, int maxSwipe, boolean click);

	Map<String, ?> swipeWhileNotFound(String direction, int distance, String zone, String element, int swipeDelay, int maxSwipe, boolean click);

	Map<String, ?> receiveIncomingCall(String phoneNumber, int duration);

	Map<String, ?> receiveIncomingSMS(String smsSenderNumber, String messageBody);

	Map<String, ?> getNVProfiles();

	/**
	 * mode is a boxed Boolean, unlike the primitive booleans elsewhere, so null compiles as an
	 * argument.
	 */
	Map<String, ?> setNetworkConnection(String value, Boolean mode);

	Map<String, ?> listSelect(String listStartXpath, String listOffsetXpath,
			int sleep, String text, String color,
			int offset, String listEndXpath);

	Map<String, ?> getProperty(String propertyName);

	Map<String, ?> report(String imagePath, String text, boolean status, String result);

	Map<String, ?> generateReport();

	Map<String, ?> generateReport(boolean releaseClient);

	/**
	 * This overload differs from the next one only in the type of element, int versus String. A
	 * String argument or a null literal resolves to the String form, because null cannot convert
	 * to int.
	 */
	Map<String, ?> click(String zone, int element, int index, int clickCount, int x, int y);

	Map<String, ?> click(String zone, String element,
			int index, int clickCount, int x, int y);

	Map<String, ?> pinch(boolean pinchIn, int xRatio, int yRatio, int dist, boolean horizontal);
	
	/**
	 * The parameter list has the same shape as isFoundIn, but the second target is named
	 * searchedZone and searchedElement.
	 */
	Map<String, ?> getElementCountIn(String zone, String element,
			int index, String direction, String searchedZone,
			String searchedElement, int width, int height);
	
	/**
	 * touchDown and touchMove each have element and coordinate forms. touchUp takes no arguments
	 * at all.
	 */
	Map<String, ?> touchDown(String zone, String element, int index);

	Map<String, ?> touchDownCoordinate(int xInScreen, int yInScreen);

	Map<String, ?> touchMove(String zone, String element, int index);

	Map<String, ?> touchMoveCoordinate(int xInScreen, int yInScreen);

	Map<String, ?> touchUp();
	
	/**
	 * getSimCard takes no arguments. getSimCards below takes a refresh flag.
	 */
	Map<String, ?> getSimCard();

	Map<String, ?> getSimCards(boolean refresh);

	Map<String, ?> setSimCard(String SIM);

	Map<String, ?> getPickerValues(String zone, String element, int index, int columnIndex);

	Map<String, ?> getElementCount(String zone, String element);

	Map<String, ?> getAllValues(String zone, String element, String property);

	Map<String, ?> getContextList();

	/**
	 * The keystore path, alias and both passwords are all passed as plain Strings.
	 */
	Map<String, ?> installWithCustomKeystore(String appFileName,
			boolean instrument, boolean reinstall,
			String keystoreClientPath, String keyAlias, String keystorePassword,
			String keyPassword);

	/**
	 * It returns Optional rather than a result map, so an absent result is an empty Optional. Like
	 * aboutToExecute, it carries ExecutionHook.
	 */
	@ExecutionHook
	Optional<AppiumElement> getById(String value);

	/**
	 * It takes a parent XPath, a by String and a partial XPath, and no element index.
	 */
	Map<String, ?> findElements(String zone, String parentXpath, String by, String partialXpath);

	/**
	 * One context is applied to every element id in the array. An empty array gives the call
	 * nothing to act on.
	 */
	@ExecutionHook
	void setAppiumContextForAll(String[] elementIds, AppiumBackendContext context);

	/**
	 * Each multi-touch member takes a finger or fingers int. The down and move commands have
	 * element and coordinate forms, while multiTouchUp takes only the finger.
	 */
	Map<String, ?> multiTouchDown( String zone, String element, int index, int finger);

	Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger);

	Map<String, ?> multiTouchMove( String zone, String element, int index, int finger);

	Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger);

	Map<String, ?> multiTouchUp(int finger);

	Map<String, ?> multiClick( String zone, String element, int index, int fingers);

	Map<String, ?> multiClickOffset( String zone, String element, int index, int xOffset, int yOffset, int fingers);

	Map<String, ?> multiClickCoordinate(int x, int y, int fingers);

	Map<String, ?> multiSwipe( String direction, int offset, int timeMilli, int finger);

	Map<String, ?> multiWait(int time, int finger);

	/**
	 * startMultiGesture takes a name, while performMultiGesture takes no arguments.
	 */
	Map<String, ?> startMultiGesture(String gestureName);

	Map<String, ?> performMultiGesture();

	Map<String, ?> addXPathListener( String listenerType, String xpath);

	Map<String, ?> removeXPathListener( String xpath);

	/**
	 * This is the only member typed as a plain Object, so callers need a runtime type check before
	 * casting the result.
	 */
	Object getRemoteFile(String remoteFilePath, int timeoutInMilliSeconds);

	Map<String, ?> disableRecovery();

	Map<String, ?> displayDump(String dumpName, String dumpMode);

	Map<String, ?> startAudioPlay(String filename);

	Map<String, ?> stopAudioPlay();

	/**
	 * It takes the same map type as setCapabilities and likewise returns void.
	 */
	void addCapabilitiesToReport(Map<String, Object> capabilitiesData);

	Map<String, ?> setPickerValues(String zone, String element, int index, int columnIndex, String value);

	Map<String, ?> setDefaultWebView(String webView);

	Map<String, ?> killAllRunningApps();
	
}
