package com.torlelin.device;

/**
 * A device of the iOS platform (device or simulator); the iOS-only device properties apply to it.
 */
public interface IosPlatformDevice {
}
