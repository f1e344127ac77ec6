package com.torlelin.image.agent.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings a client gives for one device, kept by its serial number.
 */
public class DeviceSettings {
    private static final Map<String, DeviceSettings> BY_SERIAL = new ConcurrentHashMap<>();

    private int maxTextSize = 255;

    public static DeviceSettings forSerial(String serial) {
        return BY_SERIAL.computeIfAbsent(serial, s -> new DeviceSettings());
    }

    /**
     * The longest text (in characters) taken from the device at once.
     */
    public int getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
}
