/*
 * Android system property names that get returns for getprop lookups.
 */
package com.torlelin.device.android;

public enum AndroidProp {
	VERSION_RELEASE("ro.build.version.release"), VERSION_SDK("ro.build.version.sdk"), BOOT_MODE_COMPLETE("sys.boot_completed");

	private final String name;

	AndroidProp(String name) {
		this.name = name;
	}

	public String get() {
		return name;
	}
}
