package com.torlelin.uiautomator.test.monitor;

public enum DeviceMonitorSampleType {
    CPU, MEMORY, BATTERY_CPU, BATTERY_WIFI, BATTERY_GPU, BATTERY_REST, BATTERY_TOTAL, BATTERY_SCREEN;

    /**
     * The name of the metric as a sample column.
     */
    public String keyName() {
        return name();
    }
}
