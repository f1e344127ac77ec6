package com.torlelin.device.android;

/**
 * The Android API level of a device.
 */
public class DeviceVersionInfo {
	private final int sdk;

	private DeviceVersionInfo(int sdk) {
		this.sdk = sdk;
	}

	public static DeviceVersionInfo fromDevice(AndroidDevice device) {
		return new DeviceVersionInfo(Integer.parseInt(device.getProperty(AndroidProp.VERSION_SDK.get())));
	}

	public int getSdk() {
		return sdk;
	}

	/**
	 * ps lists only the shell's own processes unless given -e, from Android 8 (API 26) on.
	 */
	public boolean supportsPsAllFlag() {
		return sdk >= 26;
	}
}
