/*
 * Checks DeviceMonitorSample totals, merging and cloning. Totals come from the package named
 * "total", and an absent value reads as 0. copyMeasurementsFrom keeps the values this sample
 * already has, adds the ones it lacks and takes over whole package maps it did not have. clone
 * copies the outer map but shares each package's inner map.
 */
package com.torlelin.monitor;

import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import org.junit.Test;

public class DeviceMonitorSampleTest {

    @Test
    public void totalsComeFromTheTotalPackageAndAreZeroWhenAbsent() {
        DeviceMonitorSample s = new DeviceMonitorSample();
        // With no "total" package yet, the total CPU is 0.
        assertEquals(0.0, s.getTotalCpu(), 0);
        s.addCpuAndMemoryMeasurement("total", 12.5, null);
        assertEquals(12.5, s.getTotalCpu(), 0);
        // The memory passed as null reads back as 0.
        assertEquals(0.0, s.getTotalMemory(), 0);
    }

    @Test
    public void mergeKeepsExistingValuesAndAddsTheRest() {
        DeviceMonitorSample mine = new DeviceMonitorSample();
        mine.addCpuAndMemoryMeasurement("app", 1.0, 2.0);
        mine.registerBatteryCategory(BATTERY_CPU);

        DeviceMonitorSample other = new DeviceMonitorSample();
        other.addCpuAndMemoryMeasurement("app", 9.0, 9.0);
        // Writing to the returned map changes the sample's own data, so the app package now holds
        // a WIFI value.
        other.getPackageMeasurements("app").put(BATTERY_WIFI, 3.0);
        other.addCpuAndMemoryMeasurement("other", 4.0, 5.0);
        other.registerBatteryCategory(BATTERY_WIFI);

        mine.copyMeasurementsFrom(other);
        Map<DeviceMonitorSampleType, Double> app = mine.getPackageMeasurements("app");
        // The app package's CPU stays 1.0 and its memory 2.0, not 9.0, while the WIFI value 3.0,
        // which this sample lacked, is added.
        assertEquals(1.0, app.get(CPU), 0);
        assertEquals(2.0, app.get(MEMORY), 0);
        assertEquals(3.0, app.get(BATTERY_WIFI), 0);
        // The "other" package's map is taken over by reference, not copied.
        assertSame(other.getPackageMeasurements("other"), mine.getPackageMeasurements("other"));
        // The battery categories become the union of both samples.
        assertEquals(EnumSet.of(BATTERY_CPU, BATTERY_WIFI), mine.getFoundBatteryCategories());
    }

    @Test
    public void cloneCopiesTheOuterMapAndSharesTheInnerOnes() {
        DeviceMonitorSample s = new DeviceMonitorSample();
        s.setTime(new Date(0));
        s.addCpuAndMemoryMeasurement("app", 1.0, 2.0);
        s.registerBatteryCategory(BATTERY_GPU);

        DeviceMonitorSample c = (DeviceMonitorSample) s.clone();
        c.addCpuAndMemoryMeasurement("new", 0.0, 0.0);
        // A package added to the clone does not appear in the original.
        assertNull(s.getPackageMeasurements("new"));
        assertSame(s.getPackageMeasurements("app"), c.getPackageMeasurements("app"));
        assertEquals(s.getTime(), c.getTime());
        // The clone keeps the registered GPU category, so it still reports battery info.
        assertTrue(c.doesContainBatteryInfo());
    }
}
