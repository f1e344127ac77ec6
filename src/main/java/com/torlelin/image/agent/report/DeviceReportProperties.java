package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceInfo;

import java.util.Properties;

/**
 * The device entries of a test's report.
 */
public final class DeviceReportProperties {
    private DeviceReportProperties() {
    }

    /**
     * Puts the device's name, serial number, platform and OS version and the application version;
     * unknown values are left out.
     */
    public static void fill(DeviceInfo deviceInfo, Properties props, String appVersion, String osVersion) {
        put(props, "device.name", deviceInfo.getName());
        put(props, "device.serialNumber", deviceInfo.getSerialNumber());
        put(props, "device.os", deviceInfo.getDeviceType() == null ? null : deviceInfo.getDeviceType().toString());
        put(props, "device.version", osVersion);
        put(props, "app.version", appVersion);
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
