/*
 * Keeps one recorder per serial number and recorder type in a process-wide singleton; registering
 * the same pair again replaces the earlier recorder.
 */
package com.torlelin.imagestudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recorders of each device, by serial number and recorder type.
 */
public class DeviceRecorderRegistry {
    private static final DeviceRecorderRegistry instance = new DeviceRecorderRegistry();

    private final Map<String, Map<RecorderType, Object>> recorders = new ConcurrentHashMap<>();

    public static DeviceRecorderRegistry getInstance() {
        return instance;
    }

    public void register(String serialNumber, RecorderType type, Object recorder) {
        // computeIfAbsent makes the inner map atomically, so two first registrations for one
        // serial share the same map.
        recorders.computeIfAbsent(serialNumber, s -> new ConcurrentHashMap<>()).put(type, recorder);
    }

    public Object getRecorder(String serialNumber, RecorderType type) {
        Map<RecorderType, Object> bySerial = recorders.get(serialNumber);
        // Null when the serial or the type has no recorder.
        return bySerial == null ? null : bySerial.get(type);
    }
}
