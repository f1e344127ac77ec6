/*
 * Remote contract for starting a device session from its serial, name and platform, and for ending
 * the serving process.
 */
package com.torlelin.major.tom.interfaces;

import com.torlelin.device.DevicePlatform;

public interface DeviceService {
    void init(String serialNumber, String deviceName, DevicePlatform deviceType);
    void die();
}
