/*
 * Lists the platforms a device may run, with UNKNOWN for none of them.
 */
package com.torlelin.device;

public enum DevicePlatform {
    ANDROID, IOS, IOS_APP, WP8, BB, WINDOWS, UNKNOWN
}
