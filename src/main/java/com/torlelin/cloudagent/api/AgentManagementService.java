package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.device.android.IADBCommand;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote interface served at /remoting/AgentService. Extending Closeable satisfies the T extends
 * Closeable bound of AgentManagementClientFactory.getServiceExporter.
 */
public interface AgentManagementService extends Closeable {

	/**
	 * Possible values returned by getOSType.
	 */
	int WINDOWS_AGENT = 0;
	int MAC_AGENT = 1;

	int getAndroidPort();

	int getIosPort();

	String getVersion();

	int getOSType();

	int openTunnel(String gateway, String username, String password,
			String remoteHost, int remotePort)
			throws AgentManagementException;

	/**
	 * Unlike the other openTunnel, the caller picks the local tunnel port here, and nothing is
	 * returned.
	 */
	void openTunnel(String gateway, String username, String password,
			String remoteHost, int remotePort, int tunnelPort);

	void closeTunnel(int localPort);

	/**
	 * Claims the device related to the supplied *info* for this agent.
	 * @param deviceInfo
	 */
	void addDeviceOwnership(CloudDeviceInfo deviceInfo);

	/***
	 * Removes the claim this agent has over the device with the supplied UDID.
	 * @param udidOfDeviceReleased
	 */
	void removeDeviceOwnership(String udidOfDeviceReleased);
	
	void resetIos();

	void resetAndroid();

	/**
	 * dvhnd is a device handle passed through as a long.
	 */
	String runAdbCommandTool(long dvhnd, String tool, IADBCommand runTool,
			String... args);

	String clientRunAdbCommand(long dvhnd, boolean twoWays, String... args);

	String runAdbShell(long dvhnd, String... args);

	int getFreePort();

	String getTempFileDir();


	/***
	 * Gets the file path for temp file - available local for SeeTestClient.
	 */
	String getTempFilePath();

	/***
	 * Gets the file path for temp file - available local for SeeTestClient.<br/>
	 * @param fileName
	 */
	String getTempFileAbsolutePath(String fileName);

	/***
	 * Reads the contents of file available at the path for output from SeeTestClient.
	 * @param absoluteFilePath
	 */
	byte[] readTempFile(String absoluteFilePath);

	byte[] sendTestData(int length);

	/***
	 * Deletes a temp file off the disk.
	 * 
	 * @param absoluteFilePath
	 */
	void deleteTempFile(String absoluteFilePath);

	long getStartupTimestamp();

	Map<String, String> getAdbDevicesOutputMap();

	String getDeviceSerialNumber(String deviceId);
	
	void setBluetoothDeviceSerialNumber(String cloudId, String bluetoothDevId);

	void uninstallBlackListApplications(String deviceId,
			Collection<BlacklistApplicationInfo> collection);

	List<AudioLine> getAudioLines();

	void startAudioPlay(String audioLineLabel, String filePath);

	void stopAudioPlay(String audioLineLabel);

	boolean isAudioPlaying(String audioLineLabel);

	boolean isAudioRecording(String audioLineLabel);

	void startAudioRecording(String audioLineLabel);

	String stopAudioRecording(String audioLineLabel);
	
	/**
	 * The overload taking a deviceId is the non-deprecated form.
	 */
	@Deprecated
	List<String> getAvailableComPorts();

	void setCambrionixPortStatus(String hubId, String hubMacAddress,
			int port);

	Map<Integer, String> getCambrionixDeviceMapping(String hubMacAddress);

	void upgradeAgent(String version);

	void restartAgent();

	boolean pair(String deviceId, String pairToken);

	void unpair(String deviceId);

	String getPairedTo();

	List<String> getInstalledApplications(String deviceId, boolean excludePreInstalledApps);

	/**
	 * blackList is handed over under that name, although the method keeps only whitelisted
	 * applications.
	 */
	public void uninstallAllButWhiteListApplications(String deviceId,
			Collection<BlacklistApplicationInfo> blackList);
	
	/**
	 * Declares plain Exception, so callers must handle any checked failure. portId is a boxed
	 * Integer and may be null.
	 */
	void resetUsbConnection(String deviceId, Integer portId) throws Exception;
	
	void setLoggingLevel(String level);

	void resetLoggingLevel();

	List<String> getAvailableComPorts(String deviceId);

	byte[] sendMssbCommand(String deviceId, int commandId);

	void setAndroidScreenshotMode(String realtime);

	String getAndroidScreenshotMode();

	boolean getAndroidNewUiAutomator();

	boolean canRunXCTests();

	String xcodeSdk();

	/**
	 * Maps each suite name in the bundle to its test names. File access problems surface as
	 * IOException.
	 */
	Map<String, Set<String>> suiteAndTestOfXctestBundle(String filePath) throws IOException;

	void clearSeeTestReporterUrlCache();
	
	String getCambrionixVersion(String hubMacAddress);

	String getDhmHostName();
	
	void updateGridLogLine(String testName, String line);

	/**
	 * The shape is tied to a test by its name, as in updateGridLogLine.
	 */
	void updateShapeToDraw(String testName, DrawShape shape);

	void setUserAdbRestrictPolicy(boolean newRestrictAdbForUserValue);

	String getXcodeVersion();

	String getOsVersion();

}
