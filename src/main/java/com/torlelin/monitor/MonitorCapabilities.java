package com.torlelin.monitor;

import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import java.util.Date;
import java.util.List;

/**
 * What a device's monitor can measure.
 */
public interface MonitorCapabilities {
    boolean isSupported(DeviceMonitorSampleType type);

    /**
     * Whether the device's CPU or memory is measured.
     */
    default boolean isSupported() {
        return isSupported(DeviceMonitorSampleType.CPU) || isSupported(DeviceMonitorSampleType.MEMORY);
    }

    /**
     * The measurements taken since a time for the given applications, as CSV; null when none.
     */
    default String getMonitorData(Date since, List<String> applications) {
        return null;
    }
}
