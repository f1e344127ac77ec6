/*
 * Shapes a device can take; DeviceInfo starts every device as PHONE.
 */
package com.torlelin.device;

public enum DeviceFormFactor {
    PHONE, TABLET, WATCH
}
