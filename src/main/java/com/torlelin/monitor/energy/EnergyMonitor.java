/*
 * Polls a device's battery counter every five seconds and parses the level into
 * AndroidEnergySample rows that getData renders as CSV. startBatteryMonitor schedules the poll and
 * stop cancels it. Samples survive a stop and a restart, and nothing here clears them.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.Device;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Samples a device's battery level every few seconds while an application is monitored, and
 * writes the samples as CSV.
 */
public class EnergyMonitor {
    private static final Logger log = Logger.getLogger(EnergyMonitor.class);
    private static final long PERIOD_MS = 5000;
    private static final Pattern LEVEL = Pattern.compile("level:\\s*(\\d+)");
    /**
     * One scheduler thread serves every EnergyMonitor, so a slow read on one device delays the
     * others; being a daemon, the thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "energy monitor");
        t.setDaemon(true);
        return t;
    });

    private final Device device;
    private final List<AndroidEnergySample> samples = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> task;
    private String application;

    public EnergyMonitor(Device device) {
        this.device = device;
    }

    public synchronized void startBatteryMonitor(String application) {
        this.application = application;
        // A start while already running keeps the existing schedule and only changes the
        // application name, and the first poll runs at once because the delay is 0.
        if (task == null) {
            task = scheduler.scheduleAtFixedRate(this::sample, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void sample() {
        // Every failure is logged and swallowed here, because an exception escaping a fixed-rate
        // task would cancel all later polls.
        try {
            String battery = device.getCounter("battery", device.getCounterType("battery"));
            // A null counter is matched as empty text and gives no sample, while text such as
            // "level: 87" records 87 as BATTERY_TOTAL.
            Matcher m = LEVEL.matcher(battery == null ? "" : battery);
            if (m.find()) {
                samples.add(AndroidEnergySample.extractEnergySample(
                        Collections.singletonMap(DeviceMonitorSampleType.BATTERY_TOTAL, Double.valueOf(m.group(1))),
                        type -> type == DeviceMonitorSampleType.BATTERY_TOTAL));
            }
        } catch (Exception e) {
            log.warn("Could not read the battery of " + device, e);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            // cancel(false) lets a poll already in progress finish, and clearing task allows a
            // later start to schedule again.
            task.cancel(false);
            task = null;
        }
    }

    public synchronized boolean isActive() {
        return task != null;
    }

    /**
     * The samples as CSV under the application's name, or "" when there are none.
     */
    public String getData() {
        if (samples.isEmpty()) {
            return "";
        }
        StringBuilder csv = new StringBuilder(application + " battery,\n");
        // Every row is written under the column names of the first sample.
        csv.append(String.join(",", samples.get(0).getParameterNames())).append('\n');
        for (AndroidEnergySample s : samples) {
            csv.append(String.join(",", s.getAsList())).append('\n');
        }
        return csv.toString();
    }
}
