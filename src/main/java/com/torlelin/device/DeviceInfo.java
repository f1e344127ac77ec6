/*
 * Holds what is known of one device, fixing serial, platform and remote at construction and
 * letting name, OS version and description change later. The properties map is created once per
 * device and handed out directly, so Device and other callers write into this same map. getSummary
 * and toString build readable labels from the fields.
 */
package com.torlelin.device;

import java.util.Properties;

/**
 * What is known of a device: serial, name, platform, OS version, whether it is reached remotely,
 * and its stored properties.
 */
public class DeviceInfo {

    private final String serialNumber;
    private String name;
    private final DevicePlatform deviceType;
    private final boolean remote;
    /**
     * Stays 0.0 until setOsVersion is called.
     */
    private double osVersion;
    private String description;
    /**
     * No setter exists here, so this stays PHONE.
     */
    private DeviceFormFactor formFactor = DeviceFormFactor.PHONE;
    /**
     * Returned as is by getProperties, not copied, so callers change the stored values directly.
     */
    private final Properties properties = new Properties();

    public DeviceInfo(String serialNumber, String name, DevicePlatform deviceType, boolean remote) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.deviceType = deviceType;
        this.remote = remote;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DevicePlatform getDeviceType() {
        return deviceType;
    }

    public boolean isRemote() {
        return remote;
    }

    public double getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(double osVersion) {
        this.osVersion = osVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DeviceFormFactor getFormFactor() {
        return formFactor;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getSummary() {
        // Example: name "Phone", platform IOS, serial "abc", remote gives "Phone (IOS, abc,
        // remote)"; a null name prints as "null".
        return name + " (" + deviceType + ", " + serialNumber + (remote ? ", remote" : "") + ")";
    }

    @Override
    public String toString() {
        // Example: name "Phone" with serial "abc" gives "Phone [abc]".
        return name + " [" + serialNumber + "]";
    }
}
