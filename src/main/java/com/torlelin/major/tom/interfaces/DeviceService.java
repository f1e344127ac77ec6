package com.torlelin.major.tom.interfaces;

import com.torlelin.device.DeviceType;

public interface DeviceService {
    void init(String serialNumber, String deviceName, DeviceType deviceType);
    /**
     * The shown implementation exits the whole process.
     */
    void die();
}
