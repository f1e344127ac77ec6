/*
 * These are the device kinds that are passed to LicenseManager.hasLicense.
 */
package com.torlelin.licenseutil;

public enum LicenseDeviceType {
    ANDROID, IPHONE
}
