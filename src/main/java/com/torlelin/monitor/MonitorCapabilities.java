package com.torlelin.monitor;

import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

/**
 * What a device's monitor can measure.
 */
public interface MonitorCapabilities {
    boolean isSupported(DeviceMonitorSampleType type);
}
