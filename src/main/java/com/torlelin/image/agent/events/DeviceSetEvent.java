package com.torlelin.image.agent.events;

import com.torlelin.device.DeviceInfo;

/**
 * A client's Controller has set its device.
 */
public class DeviceSetEvent {

    private final DeviceInfo deviceInfo;

    public DeviceSetEvent(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
