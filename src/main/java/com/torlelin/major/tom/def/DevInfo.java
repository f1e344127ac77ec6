/*
 * Holds a device's serial number, name, platform and OS version; the fields are set once in the
 * constructor and have no setters. getSerialNumber returns the field serialNuimber, and toString
 * prints it under that name.
 */
package com.torlelin.major.tom.def;

import com.torlelin.device.DevicePlatform;

public class DevInfo {
    private String serialNuimber;
    private String name;
    private DevicePlatform deviceType;
    private String deviceOsVersion;
    /**
     * All fields are null. Before any init, getStatus therefore reports a null sn, and switching
     * on its null platform in DeviceLogServiceImpl throws NullPointerException.
     */
    public static final DevInfo NO_INFO = new DevInfo(null, null, null, null);

    public DevInfo(String serialNuimber,
                   String name,
                   DevicePlatform deviceType,
                   String deviceOsVersion) {
        this.serialNuimber = serialNuimber;
        this.name = name;
        this.deviceType = deviceType;
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getSerialNumber() {
        return serialNuimber;
    }

    public String getName() {
        return name;
    }

    public DevicePlatform getDeviceType() {
        return deviceType;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    @Override
    public String toString() {
        return "DevInfo{" +
                "serialNuimber='" + serialNuimber + '\'' +
                ", name='" + name + '\'' +
                ", deviceType=" + deviceType +
                ", deviceOsVersion='" + deviceOsVersion + '\'' +
                '}';
    }
}
