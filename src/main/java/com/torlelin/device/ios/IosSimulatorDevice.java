package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;

/**
 * An iOS simulator that this agent has added, by its udid.
 */
public class IosSimulatorDevice {

    private final DeviceInfo deviceInfo;

    public IosSimulatorDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
