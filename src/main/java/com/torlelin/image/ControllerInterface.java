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
    public Map<String, ?> click(String clientSideUserCode,
            String deviceSerialNumber, int xratio, int yratio);
    
    public Map<String, ?> getMonitorsData();

    public Map<String, ?> getMonitorsData(String string);
    
    public Map<String, ?> setMonitorTestState(String state);
    
    public Map<String, ?> setWebAutoScroll(boolean state);
    
    public Map<String, ?> setMonitorPollingInterval(int sec);
    
    public Map<String, ?> simulateCapture(String file);
    
    public Map<String, ?> startStepsGroup(String groupName);
    
    public Map<String, ?> getCounter(String counterName);
    
    public Map<String, ?> startMonitor( String monitorStatus);
    
    public Map<String, ?> verifyElementNotFound(String elementName, String deviceSN, int timeout);
    
    public Map<String, ?> waitForElement(String name, String deviceSN, int timeout, int minTimeToWait);

    public Map<String, ?> waitForElementToVanish(String name, String deviceSN, int timeout, int minTimeToWait);
    
    /**
     * Unlike the String-keyed results of the other commands, the key type here is a wildcard, so
     * callers cannot count on String keys at compile time. Values still read as Object.
     */
    public Map<?, Object> waitForElementToAppear(String elementName,
			String deviceSerialNumber, int minTimeToWait, int maxTimeToWait,
			Rectangle area, ElementType elementType, boolean waitForFirst,
			String monitorType, boolean pixelDiff, boolean throwsException,
			Rectangle regionInRegion);

    public void initCommandParams();
    
    public Map<String, ?> stopStepsGroup();
    
    String convertClientPathToLocalPath(String clientPath);

    public Map<String, ?> getText(String clientUserCode);
    
    public Map<String, ?> verifyElementFound(String clientUserCode,
			String deviceSerialNumber, int timeToWait);
    
    public Map<String, ?> hybridGetHtml(String url, int timeout);
    
    public Map<String, ?> hybridSelect(String url, int timeout,
			String query, String select, String value);
	
	String getRelativePath(String path);
	
	/**
	 * Update post execution step screen
	 */
	public void updatePostScreen();

    public void preExecutionChecking(String lastSteps);


    @ExecutionHook
    void aboutToExecute(String sourceCode, ExecutionContext executionContext,
			List<ExecutionStep> allExecutionSteps);

	public void releaseController();
	
	public Collection<String> getActiveDevicesSerialNumbers();
	
	public Map<String, ?> startVideoRecord();
	
	public Map<String, ?> stopVideoRecord();
	
	public Map<String, ?> setApplicationTitle(String title);
	
	/**
	 * This is the third getMonitorsData overload. Besides the session id it takes a detailed flag,
	 * while the other two take no argument or a single String.
	 */
	public Map<String, ?> getMonitorsData(String sessionId, boolean detailed);
	
	public UiHandler getUiHandler();
	
	/**
	 * The overwrite flag is passed explicitly, so callers decide whether an existing file with
	 * fileName may be replaced. The saved file is returned to the caller.
	 */
	@ExecutionHook
	public File saveImage(DeviceImageSource deviceImageSource, ImageSaveOptions imgOptions, Map<String, Object> imgProperties, String fileName, boolean overwrite);
	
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
	Map<String, ?> dragDrop(String source, String serialNumber, int timeToWait,
			String target, int xRatio, int yRatio);
	
	/**
	 * Main drag and drop command
	 */
	Map<String, ?> dragDrop(String source, String serialNumber, int timeToWait,
			String target, int timeToHover);

	Map<String, ?> drag(String source, String serialNumber, int xRatio,
			int yRatio, int xRatio2, int yRatio2);

	Map<String, ?> elementSwipe(String elementName,
			String serialNumber, int timeToWait, String direction,
			int gestureDistance, int timeToPressBeforeMove);

	Map<String, ?> elementListVisible(String listName,
			String serialNumber, int timeToWait);

	Map<String, ?> elementListPick(String listName,
			String serialNumber, String item, String matchingStrategy,
			int timeToWait, boolean setAsTarget);

	Map<String, ?> elementListSelect(String elementName,
			String serialNumber, int index, boolean setAsTarget);

	Map<String, ?> elementGetTableValue(String elementName, int row,
			String column);

	/**
	 * The two overloads differ by one leading String: this one takes an element name, and the
	 * other takes byType plus a locator.
	 */
	Map<String, ?> elementGetTableRowsCount(String elementName,
			int columnIndex, boolean setAsTarget);

	Map<String, ?> elementGetTableRowsCount(String byType,
			String locator, int columnIndex, boolean setAsTarget);

	/**
	 * This overload takes a serial number; the one below omits it and keeps the row and column
	 * indexes.
	 */
	Map<String, ?> elementScrollToTableRow(String elementName,
			String serialNumber, int row, int column);

	Map<String, ?> elementScrollToTableRow(String elementName, int rowIndex, int columnIndex);
	
	Map<String, ?> runNativeAPICall(String apiClassName, String param1, int param2, String param3);

	Map<String, ?> elementGetText(String elementName,
			String serialNumber, int timeToWait);

	Map<String, ?> elementSendText(String elementName,
			String serialNumber, int timeToWait, String text);

	Map<String, ?> elementSetProperty(String elementName,
			String serialNumber, int timeToWait, String propertyName,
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

	Map<String, ?> pinch(boolean zoomIn, int xRatio, int yRatio, int distInPixels);

	Map<String, ?> install(String path, boolean instrument);

	/**
	 * This overload adds overrideInstall to the two-argument install.
	 */
	Map<String, ?> install(String path, boolean instrument,
			boolean overrideInstall);

	Map<String, ?> extractLanguageFiles(String pathToApp, String pathToZip, boolean instrument);

	Map<String, ?> uninstall(String appName);

	Map<String, ?> applicationClose(String appName);

	Map<String, ?> applicationClearData(String appName);

	Map<String, ?> releaseDevice(String device, boolean stopAgent,
			boolean resetApp, boolean resetDevice);

	Map<String, ?> getDevicesInformation();

	Map<String, ?> forceTouch(String elementName, String serialNumber, int timeToWait, int pressure, int UnitX, int UnitY, int XScale, int YScale);

	Map<String, ?> longClick(String elementName, String serialNumber, int timeToWait,
			int timeToPressBeforeRelease, int jitter, int jitterFrequency);

	Map<String, ?> p2cx(int x);

	Map<String, ?> p2cy(int y);

	Map<String, ?> getConnectedDevices();

	Map<String, ?> setRedToBlue(boolean enabled);

	Map<String, ?> hybridWaitForPageLoad(int timeout);

	Map<String, ?> resetDeviceBridge();
	
	/**
	 * The no-argument form takes no serial, while this form takes one serial.
	 */
	Map<String, ?> resetDeviceBridge(String serial);

	Map<String, ?> lockDevice(String duration);

	String getAppTitle();

	Map<String, ?> setLanguage(String language);

	/**
	 * Deprecated methods stay abstract in the interface, so every implementation still has to
	 * provide them. Callers only get a compile-time deprecation warning. The same holds for both
	 * getAvailableAgentPort overloads and getAvilableAgentPort.
	 */
	@Deprecated
	Map<String, ?> pingServer();

	@Deprecated
	Map<String, ?> getAvailableAgentPort();
	
	@Deprecated
	Map<String, ?> getAvailableAgentPort(String newCertificate);

	@Deprecated
	Map<String, ?> getAvilableAgentPort(String param);

	Map<String, ?> addDevice(String agentIp, String agentPort);

	Map<String, ?> getLastSMS(int timeToWait);

	Map<String, ?> getAllSms(int timeToWait);

	Map<String, ?> clearAllSms();

	Map<String, ?> sync(int timeToWait, int minTimeToWait, int timeToWaitAfter);

	Map<String, ?> syncElements(int timeToWait, int minTimeToWait);

	Map<String, ?> launch(String fullName, boolean instrument,
			boolean overrideInstall);

	Map<String, ?> hybridRunJavascript(String type, int timeout, String js);

	Map<String, ?> sendText(String text);

	Map<String, ?> swipe(String direction, int y);
	/**
	 * This overload is the same as the one above but adds timeToWait.
	 */
	Map<String, ?> swipe(String direction, int y, int timeToWait);
	Map<String, ?> flick(String direction, int y);

	Map<String, ?> elementSwipeWhileNotFound(String swipeVector,
			String serialNumber, String nameToFind, int timeToWait,
			int checkingMinWait, String direction, String layout, int maxSwipes, int swipeCount,
			int delay, boolean click);

	Map<String, ?> dragCoordinates(int x, int y, int x2, int y2);

	Map<String, ?> dragCoordinates(int x, int y, int x2, int y2, int downX);

	Map<String, ?> openDevice();

	Map<String, ?> setNetworkConditions(String cloudToken);

	Map<String, ?> closeDevice();

	/**
	 * Returns HashMap rather than Map, like setOcrIgnoreCase, setShowImageAsLink,
	 * setDefaultClickDownTime, setShowImageInReport and getDefaultTimeout, so every implementation
	 * must return a HashMap or a subclass of it. Widening this to Map would break callers that
	 * assign the result to a HashMap.
	 */
	HashMap<String, ?> setOcrIgnoreCase(boolean enabled);

	Map<String, ?> reboot(int timeInSeconds);

	Map<String, ?> waitForAudioPlayEnd(int timeInSeconds);

	Map<String, ?> startAudioRecording(String audioFilePath);

	Map<String, ?> stopAudioRecording();

	Map<String, ?> activateVoiceAssistance(String voiceAssistantApplicationURL);

	int getDefaultClickDownTime();

	HashMap<String, ?> setShowImageAsLink(boolean enabled);

	HashMap<String, ?> setDefaultClickDownTime(int value);

	Map<String, ?> clickCoordinate(int xRatio, int yRatio, int downTimeOnScreen);

	Map<String, ?> runLayoutTest(String fileSetPath);

	Map<String, ?> hybridClearCache(boolean clearDatabase, boolean restartPage);

	Map<String, ?> collectSupportData(String comments, String email, String url, String logsPath, String serialNumber, String apiKey);

	/**
	 * This overload adds showDialog and setProgress to the six-argument form above.
	 */
	Map<String, ?> collectSupportData(String comments, String email, String url, String logsPath, String serialNumber,
			String apiKey, boolean showDialog, boolean setProgress);

	String getClientID();

	/**
	 * The three device-by-serial methods return a plain boolean instead of a result map.
	 */
	boolean ownsDeviceBySN(String serialNumber);

	boolean unbindDeviceBySN(String serialNumber);

	boolean bindDeviceBySN(String serialNumber);

	void postExecutionChecking(String sourceCode);

	Map<String, ?> getDeviceProperty(String propertyName);

	void setAppiumStMode();

	Map<String, ?> startTransaction(String transactionName);

	Map<String, ?> endTransaction(String transactionName);

	Map<String, ?> setTestStatus(boolean statuspassed, String reportMessage);

	Map<String, ?> report(String string, boolean passed);

	Map<String, ?> report(String reasonOrPrefixMessage, String imagePath, boolean status);

	Map<String, ?> reportWithResult(String reportMessage, boolean success,
			String taskName, Map<String, Object> imgProperties, long taskStartTime,
			long taskEndTime);

	void setCapabilities(Map<String, Object> capabilitiesData);

	Map<String, ?> getClientConfigurationFromUI();

	Map<String, ?> lockPreReservedDevice(int timeToWait);

	String createNewManagerTest();

	Map<String, Object> getCoordinateColor(int xInScreen, int yInScreen);

	Map<String, ?> captureElement(String elementName, int timeToWait,
			int xInScreen, int yInScreen, int width, int height);
	
	/**
	 * The overload below takes a file name. This one takes none.
	 */
	Map<String, ?> capture();

	Map<String, ?> drop();

	Map<String, ?> setReporter(String path, String imgName);

	Map<String, ?> setReporter(String path, String imgName,
			String asPassedScreenshotName);

	Map<String, ?> elementGetProperty(String name, String deviceSN, int timeToWait, String name2);


	Map<String, ?> getInstalledApplications();


	Map<String, ?> getBrowserTabIdList();


	Map<String, ?> getCurrentBrowserTabId();

	/**
	 * This launch takes a capabilities map, while the other launch takes instrument and
	 * overrideInstall flags. The two calls are not interchangeable.
	 */
	Map<String, ?> launch(String urlOrApp, Map<String, ?> driverCapabilities);

	Map<String, ?> getVisualDump(String serialNumber);

	HashMap<String, ?> setShowImageInReport(boolean enabled);

	Map<String, ?> setShowReport(boolean enabled);

	Map<String, ?> getAllZonesWithElement(String query);

	Map<String, ?> getTextIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, int x, int y);

	Map<String, ?> getTextIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, int timeToWait,
			int maxElements);
	
	Map<String, ?> getTextIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, int timeToWait,
			int maxElements, int searchRadius, int customSearchRadiusY);

	Map<String, ?> clickIn(String serialNumber, String referencingElement,
			int xOffset, String containerElementName, String targetElementName,
			int timeToWait, int maxElements);

	Map<String, ?> clickIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, String targetElementName,
			int timeToWait, int maxElements);
	
	Map<String, ?> clickIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, String targetElementName,
			int timeToWait, int maxElements, int searchRadius);
	
	Map<String, ?> clickIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, String targetElementName,
			int timeToWait, int maxElements, int searchRadius, int count);

	Map<String, ?> isFoundIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, String targetElementName,
			int timeToWait, int maxElements);

	Map<String, ?> verifyIn(String serialNumber, String referencingElement, int xOffset,
			String containerElementName, String containerElementProperty, String targetElementName,
			int timeToWait, int maxElements);

	Map<String, ?> clickTableCell(String serialNumber, String elementName, int timeToWait,
			String columnName, int rowIndex);

	Map<String, ?> getTableCellText(String table, String deviceSerialNumber,
			int timeToWait, String result, int rowIndex, int x, int y);

	Map<String, ?> getPosition(String serialNumber, String elementName);

	Map<String, ?> deviceAction(String action);

	Map<String, ?> switchToBrowserTab(String tabId);

	Map<String, ?> isTextFound(String searchString, String serialNumber, boolean exactSearch);

	Map<String, ?> textFilter(String filterName, int filterValue);

	Map<String, ?> setOcrTrainingFilePath(String filePath);

	Map<String, ?> setInKeyDelay(int timeInMilliseconds);

	Map<String, ?> setProperty(String propertyName, String value);

	Map<String, ?> getCurrentApplicationName();

	Map<String, ?> getNetworkConnection(String connection);

	Map<String, ?> run(String command);

	Map<String, ?> setLocation(String location, String deviceSerialNumber);

	Map<String, ?> getLocation();

	Map<String, ?> enableMockLocation();

	Map<String, ?> findByUiAutomator(String serialNumber, boolean notFoundAllowed);

	Map<String, ?> clearLocation();

	Map<String, ?> shake();

	Map<String, ?> setNetworkConditions(String cloudUrl, int portNumber);

	Map<String, ?> isElementFound(String serialNumber, String cloudToken, int mode);

	Map<String, ?> isElementBlank(String url, String serialNumber, int mode, int threshold);
	
	/**
	 * A call with exactly two Strings resolves to this overload. Adding an int as the third
	 * argument selects the (String, String, int) version.
	 */
	Map<String, ?> isElementFound(String query, String caption);

	Map<String, ?> drag(String x1, String y1, int x2, int y2, int timeToWaitBeforeMove);

	Map<String, ?> setAuthenticationReply(String value, int index);

	Map<String, ?> setKeyToKeyDelay(int timeInMilliseconds);

	Map<String, ?> pressWhileNotFound(String element, String deviceSerialNumber, String containerName, int timeToWait, int maxPressCount);
	
	/**
	 * The two overloads take their arguments in a different order. Here the int count comes before
	 * containerName, which lets Java tell the two signatures apart. Swapping an int and a String
	 * in a call silently picks the other overload or fails to compile.
	 */
	Map<String, ?> pressWhileNotFound(String element, String deviceSerialNumber, int maxPressCount, String containerName, int timeToWait, int maxPressCount2, int pollIntervalMs);

	Map<String, ?> sendWhileNotFound(String page, String targetName, String element, int timeToWait, int maxSendCount);

	Map<String, ?> sendWhileNotFound(String page, String targetName, String element, int timeToWait, int maxSendCount, int sendDelay);

	Map<String, ?> sleep(int timeInMilliseconds);

	Map<String, ?> closeDeviceReflection();

	Map<String, Object> setRemoteFileMapping(String resultsDirectory, String localFilePath);

	Map<String, ?> setProjectBaseDirectory(String outputPath);

	/**
	 * The generateReport overloads take no arguments, presentReport alone, or presentReport with
	 * fileFormat.
	 */
	Map<String, ?> generateReport(boolean presentReport, String fileFormat);

	Map<String, ?> releaseClient();

	HashMap<String, ?> getDefaultTimeout();

	Map<String, ?> setDefaultTimeout(int seconds);

	Map<String, ?> setShowPassImageInReport(boolean enabled);

	Map<String, ?> startActivity(String appPackage, String activityName, String action, String category, String data,
			String params, String classname, String userName, boolean instrument, long proxyconfig);

	Map<String, ?> setSpeed(String percentPerSecond);

	Map<String, ?> capture(String filrName);

	Map<String, ?> swipeWhileNotFound(String fromQuery, int checkingMinWait, int minSwipeWait, String toQuery, String direction, int gestureTime, int gestureDistance, boolean isHorizontal);

	Map<String, ?> flickCoordinate(int x, int y, String direction);

	Map<String, ?> flickElement(String element, String serialNumber, int timeToWait, String direction);
	
	Map<String, ?> swipeWhileNotFound(String query, int x, int y, String expression, String direction, int distance, int gesturePressTime, int timeToPressBeforeMove, boolean click);

	Map<String, ?> swipeWhileNotFound(String element, int checkingMinWait, String serialNumber, String elementToPress, int minSwipesCount, int maxSwipeWait, boolean useUIAutomator);

	Map<String, ?> receiveIncomingCall(String messageBody, int timeFromProgrammingEnd);

	Map<String, ?> receiveIncomingSMS(String smsSenderNumber, String messageBody);

	Map<String, ?> getNVProfiles();

	/**
	 * The mode is a boxed Boolean, so callers can pass null here. The primitive boolean parameters
	 * elsewhere in this interface cannot receive null.
	 */
	Map<String, ?> setNetworkConnection(String value, Boolean mode);

	/**
	 * Here serialNumber is an int, while every other command takes serial numbers as Strings.
	 */
	Map<String, ?> listSelect(String elementName, String elementType,
			int serialNumber, String elementQuery, String listTypesSerialNumbers,
			int timeToWait, String mode);

	Map<String, ?> getProperty(String propertyName);

	/**
	 * The last flag is passed as a String rather than a boolean, so it cannot be checked at
	 * compile time.
	 */
	Map<String, ?> report(String reasonOrPrefixMessage, String imagePath, boolean status, String useOriginalSizeBoolean);

	Map<String, ?> generateReport();

	Map<String, ?> generateReport(boolean presentReport);

	/**
	 * The click overloads are told apart only by parameter types: (String, String, int, int) at
	 * the top of the interface, (String, int, int, int, int, int) here, and (String, String, int,
	 * int, int, int) below. A new overload with a similar shape can make existing calls ambiguous.
	 */
	Map<String, ?> click(String element, int timeToWait, int length, int minTimeToWait, int x, int y);

	Map<String, ?> click(String elementName, String leftLongRight,
			int timeToWait, int xRatio, int yRatio, int timeToPressBeforeRelease);

	Map<String, ?> pinch(boolean pinchIn, int xRatio, int yRatio, int dist, boolean earlyBoolean);
	
	Map<String, ?> getElementCountIn(String serialNumber, String containerElementName,
			int timeToWait, String elementQuery, String number,
			String property, int x, int y);
	
	/**
	 * The timeToWait parameter is a String here, as it is for touchMove and the multi-touch
	 * commands, while most other commands take it as an int.
	 */
	Map<String, ?> touchDown(String timeToWait, String deviceSerialNumber, int length);

	Map<String, ?> touchDownCoordinate(int xInScreen, int yInScreen);

	Map<String, ?> touchMove(String timeToWait, String deviceSerialNumber, int length);

	Map<String, ?> touchMoveCoordinate(int xInScreen, int yInScreen);

	Map<String, ?> touchUp();
	
	Map<String, ?> getSimCard();

	Map<String, ?> getSimCards(boolean early);

	Map<String, ?> setSimCard(String SIM);

	Map<String, ?> getPickerValues(String pickerName, String deviceSerialNumber, int timeToWaitBeforeRequest, int maxAllowedPickerValues);

	Map<String, ?> getElementCount(String selector, String timeToWait);

	Map<String, ?> getAllValues(String elementSelector, String GSM_SignalLevel, String rssi);

	Map<String, ?> getContextList();

	Map<String, ?> installWithCustomKeystore(String deviceSerialNumber,
			boolean instrument, boolean installAsPartOfUpgrade,
			String forceUninstallFirst, String keystoreFile, String keystorePassword,
			String filePath);

	/**
	 * An absent element can be reported as an empty Optional instead of through a result map, as
	 * the other lookups do.
	 */
	@ExecutionHook
	Optional<AppiumElement> getById(String value);

	Map<String, ?> findElements(String serialNumber, String context, String launchType, String imgName);

	/**
	 * One context is applied to every serial number in the array. An empty array gives the call
	 * nothing to act on.
	 */
	@ExecutionHook
	void setAppiumContextForAll(String[] serialNumber, AppiumBackendContext context);

	Map<String, ?> multiTouchDown( String timeToWait, String deviceSerialNumber, int length, int touchIndex);

	Map<String, ?> multiTouchDownCoordinate(int x, int y, int touchIndex);

	Map<String, ?> multiTouchMove( String timeToWait, String deviceSerialNumber, int length, int touchIndex);

	Map<String, ?> multiTouchMoveCoordinate(int x, int y, int touchIndex);

	Map<String, ?> multiTouchUp(int touchIndex);

	Map<String, ?> multiClick( String timeToWait, String deviceSerialNumber, int length, int touchIndex);

	Map<String, ?> multiClickOffset( String timeToWait, String deviceSerialNumber, int length, int xOffset, int yOffset, int touchIndex);

	Map<String, ?> multiClickCoordinate(int x, int y, int touchIndex);

	Map<String, ?> multiSwipe( String elementName, int minTimeToWait, int length, int timeToPressBeforeMove);

	Map<String, ?> multiWait(int time, int touchIndex);

	Map<String, ?> startMultiGesture(String gestureName);

	Map<String, ?> performMultiGesture();

	Map<String, ?> addXPathListener( String listenerId, String xpath);

	Map<String, ?> removeXPathListener( String deviceSerialNumber);

	/**
	 * Returns a bare Object, so callers have to cast the result to whatever the implementation
	 * produces.
	 */
	Object getRemoteFile(String serialNumber, int fetchType);

	Map<String, ?> disableRecovery();

	Map<String, ?> displayDump(String element, String previewMode);

	Map<String, ?> startAudioPlay(String filename);

	Map<String, ?> stopAudioPlay();

	void addCapabilitiesToReport(Map<String, Object> capabilitiesData);

	Map<String, ?> setPickerValues(String locatorStrategy, String locator, int maxPickerValues, int maxValuesPerCall, String value);

	Map<String, ?> setDefaultWebView(String localStorageKey);

	Map<String, ?> killAllRunningApps();
	
}
