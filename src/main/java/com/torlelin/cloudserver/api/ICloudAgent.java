/*
 * Deprecated view of an agent host covering identity, internal and external addresses, version,
 * OS, status flags and hardware settings. setNewUiAutomatorEnabled is its only mutator. Some flags
 * are primitive boolean and others are boxed Boolean, and the boxed ones may be null depending on
 * the implementation.
 */
package com.torlelin.cloudserver.api;

import java.util.List;

@Deprecated
public interface ICloudAgent {
	Long getId();
	String getName();
	String getHostOrIp();
    String getExternalHostOrIp();
	boolean isAvailable();
	String getPort();
    String getExternalPort();
	String getLocation();
	String getVersion();
	String getOsType();
	Long getStartupTimestamp();
	String getAndroidBluetoothPort();
	Object getNvserver();
	@Deprecated
	boolean isEaster();
	boolean isSecured();
	boolean isAudio();
	Boolean getCambrionixSupported();
	String getCambrionixComPort();
	String getLocalHostname();
	String getNvServerName();
	List<String> getAvailableComPorts();
	String getAudioInLinesCommaSeparated();
	String getAudioOutLinesCommaSeparated();
	Boolean getMssbSupported();
	String getMssbComPort();
	Boolean isWarning();
	void setNewUiAutomatorEnabled(Boolean newUiAutomatorEnabled);
	Boolean isNewUiAutomatorEnabled();
	Boolean isEnabled();
	String getCambrionixApiVersion();
	String getErrorReason();
}
