/*
 * Holds one timestamped device-monitoring snapshot. It maps each package name to its values per
 * sample type and records which battery categories were seen. The totals getters read the entry
 * stored under the package key "total", and return 0.0 when it is missing. clone copies only the
 * outer package map, and copyMeasurementsFrom merges another sample without overwriting values
 * already present. Both can leave inner maps shared between samples.
 */
package com.torlelin.monitor;

import com.torlelin.logging.AppLogger;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.DontObfuscate;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@DontObfuscate
public class DeviceMonitorSample implements Cloneable {

    private static final AppLogger _log = AppLogger.getLogger(DeviceMonitorSample.class);

    private Date time;
    /**
     * Outer key is the package name; the inner map holds that package's values keyed by sample
     * type.
     */
    private Map<String, Map<DeviceMonitorSampleType, Double>> packagesMeasurements;
    /**
     * Only grows: categories are added by registerBatteryCategory, clone and copyMeasurementsFrom,
     * and nothing here removes them.
     */
    private final Set<DeviceMonitorSampleType> foundBatteryCategories = EnumSet.noneOf(DeviceMonitorSampleType.class);

    public DeviceMonitorSample() {
        this.packagesMeasurements = new HashMap<>();
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void addCpuAndMemoryMeasurement(String aPackage, Double cpu, Double memory) {
        // Replaces the whole inner map for the package, so any other sample types already recorded
        // for it are dropped.
        Map<DeviceMonitorSampleType, Double> packageMeasurements = new HashMap<>();
        packageMeasurements.put(DeviceMonitorSampleType.CPU, cpu);
        packageMeasurements.put(DeviceMonitorSampleType.MEMORY, memory);

        packagesMeasurements.put(aPackage, packageMeasurements);
    }

    public Map<DeviceMonitorSampleType, Double> getPackageMeasurements(String aPackage) {
        return packagesMeasurements.get(aPackage);
    }

    /**
     * Keeps the caller's map itself, so later changes on either side are seen by both.
     */
    public void setPackagesMeasurements(Map<String, Map<DeviceMonitorSampleType, Double>> packagesMeasurements) {
        this.packagesMeasurements = packagesMeasurements;
    }

    public Set<String> getAllPackages() {
        // A live key view of the map: later additions show through, and removing a key removes
        // that package's values.
        return packagesMeasurements.keySet();
    }

    public void registerBatteryCategory(DeviceMonitorSampleType category) {
        foundBatteryCategories.add(category);
    }

    public Set<DeviceMonitorSampleType> getFoundBatteryCategories() {
        // A read-only view that still reflects categories registered later.
        return Collections.unmodifiableSet(foundBatteryCategories);
    }

    public boolean doesContainBatteryInfo() {
        return !foundBatteryCategories.isEmpty();
    }

    @Override
    public Object clone() {
        DeviceMonitorSample c = new DeviceMonitorSample();
        c.setTime(getTime());

        // This is a shallow copy. The outer map is new, but each inner map and the Date are
        // shared, so a value put into an inner map of the clone also changes the original.
        Map<String, Map<DeviceMonitorSampleType, Double>> copiedPackagesMeasurements = new HashMap<>();
        for (String packageName : packagesMeasurements.keySet()) {
            copiedPackagesMeasurements.put(packageName, packagesMeasurements.get(packageName));
        }
        c.setPackagesMeasurements(copiedPackagesMeasurements);

        c.foundBatteryCategories.addAll(foundBatteryCategories);

        return c;
    }

    /**
     * Returns 0.0 when there is no "total" entry or no CPU value in it, so callers cannot tell a
     * missing value from a real zero.
     */
    public Double getTotalCpu() {

        Map<DeviceMonitorSampleType, Double> packageMeasurements = getPackageMeasurements("total");
        if (packageMeasurements == null) {
            return 0.0;
        }
        Double d = packageMeasurements.get(DeviceMonitorSampleType.CPU);
        return d != null ? d : 0.0;
    }

    public Double getTotalMemory() {
        Map<DeviceMonitorSampleType, Double> packageMeasurements = getPackageMeasurements("total");
        if (packageMeasurements == null) {
            return 0.0;
        }
        Double d = packageMeasurements.get(DeviceMonitorSampleType.MEMORY);
        return d != null ? d : 0.0;
    }

    public String getFormattedTime() {
        // A new formatter is made on each call, so calls share no formatter state; the time must
        // be set first. The output is day/month/year followed by 24-hour time.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(getTime());
    }

    /**
     * A package unknown here takes over the other sample's inner map object. For a known package,
     * only the sample types not yet present are added. For example, with A={CPU:5} here and
     * A={CPU:7, MEMORY:3} in the other, A becomes {CPU:5, MEMORY:3}.
     */
    public void copyMeasurementsFrom(DeviceMonitorSample other) {
        for (Map.Entry<String, Map<DeviceMonitorSampleType, Double>> otherPackageEntry
                : other.packagesMeasurements.entrySet()) {
            Map<DeviceMonitorSampleType, Double> packageMeasurements = getPackageMeasurements(otherPackageEntry.getKey());
            if (packageMeasurements == null) {
                // The map is shared, not copied, so a later merge into this package also changes
                // the other sample's map.
                packagesMeasurements.put(otherPackageEntry.getKey(), otherPackageEntry.getValue());
                continue;
            }
            for (Map.Entry<DeviceMonitorSampleType, Double> otherPackageMeasurementEntry
                    : otherPackageEntry.getValue().entrySet()) {
                // An existing value always wins; the collision is only logged at debug level.
                if (packageMeasurements.containsKey(otherPackageMeasurementEntry.getKey())) {
                    _log.d(() -> "An attempt to overwrite an existing DeviceMonitorSample entry for: " +
                            "("+ otherPackageEntry.getKey() + ", "+otherPackageMeasurementEntry.getKey()+')');
                    continue;
                }
                packageMeasurements.put(otherPackageMeasurementEntry.getKey(), otherPackageMeasurementEntry.getValue());
            }
        }

        foundBatteryCategories.addAll(other.foundBatteryCategories);
    }
}
