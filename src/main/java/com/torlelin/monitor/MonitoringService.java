/*
 * Keeps device samples in memory, keyed by serial number, for MonitorFactory to query, and the
 * lists grow until resetData clears every device at once.
 */
package com.torlelin.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The CPU and memory samples taken from each device, by serial number.
 */
public class MonitoringService {
    private static final MonitoringService instance = new MonitoringService();

    private final Map<String, List<DeviceMonitorSample>> samples = new ConcurrentHashMap<>();

    public static MonitoringService getInstance() {
        return instance;
    }

    public void addSample(String serialNumber, DeviceMonitorSample sample) {
        // The list for a device is created on its first sample, and a copy-on-write list lets
        // readers iterate while another thread adds to it.
        samples.computeIfAbsent(serialNumber, s -> new CopyOnWriteArrayList<>()).add(sample);
    }

    public boolean hasSamples(String serialNumber) {
        return !samples.getOrDefault(serialNumber, List.of()).isEmpty();
    }

    public List<DeviceMonitorSample> getSamples(String serialNumber, Date since) {
        List<DeviceMonitorSample> result = new ArrayList<>();
        for (DeviceMonitorSample sample : samples.getOrDefault(serialNumber, new ArrayList<>())) {
            // since is inclusive, so a sample taken exactly at since is kept, and a null since
            // returns every sample.
            if (since == null || !sample.getTime().before(since)) {
                result.add(sample);
            }
        }
        return result;
    }

    public void resetData() {
        samples.clear();
    }
}
