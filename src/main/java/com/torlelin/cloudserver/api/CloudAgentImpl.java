/*
 * Immutable snapshot of one agent host, implementing ICloudAgent, filled once through a single
 * long constructor and read through getters. It holds internal and external host and port,
 * version, OS, availability and status text. It also holds hardware-related settings such as the
 * Cambrionix and MSSB values, COM ports, the nvserver object and audio line lists. Only
 * getStatusTooltipForDisplay derives a value. The new-UI-automator setting always reads false, and
 * its setter ignores its input.
 */
package com.torlelin.cloudserver.api;

import java.util.List;

@Deprecated
public class CloudAgentImpl implements ICloudAgent {
	private final Long id;
	private final String name;
	private final String hostOrIp;
	private final String externalHostOrIp;
	private final String port;
	private final String externalPort;
	private final String location;
	private final String version;
	private final String osType;
	private final Long startupTimestamp;
	private final String statusForDisplay;
	private final String androidBluetoothPort;
	private final Object nvserver;
	private final boolean easter;
	private final boolean secured;
	private final boolean audio;
	private final boolean available;
	private final boolean cambrionixSupported;
	private final String cambrionixComPort;
	private final String localHostname;
	private final String nvServerName;
	/**
	 * This field is not final and keeps the caller's list by reference, so later changes to that
	 * list show through getAvailableComPorts.
	 */
	private List<String> availableComPorts;
	/**
	 * Audio lines arrive as one comma-separated string; splitting it is left to callers.
	 */
	private final String audioInLinesCommaSeparated;
	private final String audioOutLinesCommaSeparated;
	private final boolean mssbSupported;
	private final String mssbComPort;
	private final boolean warning;
	private final boolean enabled;
	private final String cambrionixApiVersion;
	private final String errorReason;

	/**
	 * Argument order matters because many neighbouring parameters share a type, so a swap still
	 * compiles. For example, hostOrIp, externalHostOrIp, port and externalPort are all Strings.
	 * Note that available comes after location here, and nvServerName comes before localHostname.
	 */
	public CloudAgentImpl(Long id, String name, String hostOrIp, String externalHostOrIp, String port,
			String externalPort, String location, boolean available, String version, String osType,
			Long startupTimestamp, String statusForDisplay, String androidBluetoothPort, Object nvserver,
			boolean easter, boolean secured, boolean audio, boolean cambrionixSupported, String cambrionixComPort,
			String nvServerName, String localHostname, List<String> availableComPorts,
			String audioInLinesCommaSeparated, String audioOutLinesCommaSeparated, boolean mssbSupported, String mssbComPort, 
			boolean warning, Boolean enabled, String cambrionixApiVersion, String errorReason) {
		super();
		this.id = id;
		this.name = name;
		this.hostOrIp = hostOrIp;
		this.externalHostOrIp = externalHostOrIp;
		this.port = port;
		this.externalPort = externalPort;
		this.location = location;
		this.available = available;
		this.version = version;
		this.osType = osType;
		this.startupTimestamp = startupTimestamp;
		this.statusForDisplay = statusForDisplay;
		this.androidBluetoothPort = androidBluetoothPort;
		this.nvserver = nvserver;
		this.easter = easter;
		this.secured = secured;
		this.audio = audio;
		this.cambrionixSupported = cambrionixSupported;
		this.cambrionixComPort = cambrionixComPort;
		this.localHostname = localHostname;
		this.nvServerName = nvServerName;
		this.availableComPorts = availableComPorts;
		this.audioInLinesCommaSeparated = audioInLinesCommaSeparated;
		this.audioOutLinesCommaSeparated = audioOutLinesCommaSeparated;
		this.mssbSupported = mssbSupported;
		this.mssbComPort = mssbComPort;
		this.warning = warning;
		// The Boolean argument is unboxed into the primitive field, so passing null throws
		// NullPointerException during construction.
		this.enabled = enabled;
		this.cambrionixApiVersion = cambrionixApiVersion;
		this.errorReason = errorReason;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getHostOrIp() {
		return hostOrIp;
	}

	@Override
	public String getExternalHostOrIp() {
		return externalHostOrIp;
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public String getExternalPort() {
		return externalPort;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public Long getStartupTimestamp() {
		return startupTimestamp;
	}

	public String getStatusForDisplay() {
		return statusForDisplay;
	}

	/**
	 * Any status containing "Version" (case-sensitive) maps to the incompatibility message; a null
	 * or other status gives an empty string, never null. For example, "Version mismatch" gives the
	 * message and "version mismatch" gives "".
	 */
	public String getStatusTooltipForDisplay() {
		if (statusForDisplay != null && statusForDisplay.contains("Version")) {
			return "Device Host Machine version is not compatible";
		} else {
			return "";
		}
	}

	@Override
	public String getAndroidBluetoothPort() {
		return androidBluetoothPort;
	}

	@Override
	public Object getNvserver() {
		return nvserver;
	}

	@Override
	@Deprecated
	public boolean isEaster() {
		return easter;
	}

	@Override
	public boolean isSecured() {
		return secured;
	}

	@Override
	public boolean isAudio() {
		return audio;
	}

	/**
	 * The primitive field is autoboxed, so this Boolean getter, like getMssbSupported and
	 * isWarning, never returns null.
	 */
	@Override
	public Boolean getCambrionixSupported() {
		return cambrionixSupported;
	}

	@Override
	public String getCambrionixComPort() {
		return cambrionixComPort;
	}

	@Override
	public String getLocalHostname() {
		return localHostname;
	}

	@Override
	public String getNvServerName() {
		return nvServerName;
	}

	@Override
	public List<String> getAvailableComPorts() {
		return availableComPorts;
	}

	@Override
	public String getAudioInLinesCommaSeparated() {
		return audioInLinesCommaSeparated;
	}

	@Override
	public String getAudioOutLinesCommaSeparated() {
		return audioOutLinesCommaSeparated;
	}

	@Override
	public String getOsType() {
		return osType;
	}

	@Override
	public Boolean getMssbSupported() {
		return mssbSupported;
	}

	@Override
	public String getMssbComPort() {
		return mssbComPort;
	}

	@Override
	public Boolean isWarning() {
		return warning;
	}

	/**
	 * The argument is discarded, so isNewUiAutomatorEnabled keeps returning false whatever is
	 * passed.
	 */
	@Override
	public void setNewUiAutomatorEnabled(Boolean newUiAutomatorEnabled) {
		// not supported by this implementation
	}

	@Override
	public Boolean isNewUiAutomatorEnabled() {
		return false;
	}
	
	@Override
	public Boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public String getCambrionixApiVersion() {
		return cambrionixApiVersion;
	}

	@Override
	public String getErrorReason() {
		return errorReason;
	}
}
