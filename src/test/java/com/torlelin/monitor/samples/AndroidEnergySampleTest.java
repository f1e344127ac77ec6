/*
 * Builds Android energy rows with extractEnergySample from a map of measured values and a
 * predicate over the sample types. A present value is written shortened: 1.99999999 becomes "2"
 * and 7.0 becomes "7". An absent value reads "0.0" where the predicate holds and "N/A" where it
 * does not. A row starts with the timestamp and then has six values, append adds another sample's
 * six values after them, and the header grows with them. A null value makes extraction throw
 * InternalException.
 */
package com.torlelin.monitor.samples;

import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.torlelin.image.agent.InternalException;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import org.junit.Test;

public class AndroidEnergySampleTest {

    @Test
    public void aRowHoldsTheShortenedValuesAndMarksMissingOnes() {
        Map<DeviceMonitorSampleType, Double> measured = new HashMap<>();
        measured.put(BATTERY_CPU, 1.99999999);
        measured.put(BATTERY_WIFI, 1.2300000001);
        measured.put(BATTERY_GPU, 0.5);
        measured.put(BATTERY_REST, 12.3456789);
        // Only BATTERY_TOTAL passes the predicate. It is absent, so its column at index 5 reads
        // "0.0", while the last column, absent and rejected, reads "N/A".
        AndroidEnergySample s = AndroidEnergySample.extractEnergySample(measured, type -> type == BATTERY_TOTAL);

        assertEquals(Arrays.asList("2", "1.23", "0.5", "12.3456789", "0.0", "N/A"), s.getAsList().subList(1, 7));
        assertEquals(s.getFormattedTimestampFromMillis(), s.getAsList().get(0));
        assertEquals("2", s.getAsMap().get("BATTERY_CPU"));
        // The map gives each value under its type's name and the raw millisecond timestamp under
        // the empty key.
        assertEquals(Long.toString(s.getTimestampMillis()), s.getAsMap().get(""));
    }

    @Test
    public void appendAddsTheOtherSamplesValues() {
        Map<DeviceMonitorSampleType, Double> measured = new HashMap<>();
        measured.put(BATTERY_TOTAL, 7.0);
        AndroidEnergySample s = AndroidEnergySample.extractEnergySample(measured, type -> true);
        s.append(AndroidEnergySample.extractEnergySample(new HashMap<>(), type -> false));
        // Appending adds only the other sample's six values and no second timestamp: 1 + 6 + 6 =
        // 13.
        assertEquals(13, s.getAsList().size());
        // Index 5 is the BATTERY_TOTAL column, which the 7.0 fills as "7".
        assertEquals("7", s.getAsList().get(5));
        // Index 12 is the appended sample's last column. It is absent and the predicate rejects
        // it, so it reads "N/A".
        assertEquals("N/A", s.getAsList().get(12));
    }

    @Test
    public void eachSampleHasAHeaderForItsOwnColumnsWhicheverAsksFirst() {
        AndroidEnergySample plain = AndroidEnergySample.extractEnergySample(new HashMap<>(), type -> true);
        AndroidEnergySample merged = AndroidEnergySample.extractEnergySample(new HashMap<>(), type -> true);
        merged.append(AndroidEnergySample.extractEnergySample(new HashMap<>(), type -> true));
        assertEquals(plain.getAsList().size(), plain.getParameterNames().size());
        assertEquals(merged.getAsList().size(), merged.getParameterNames().size());
        // The first appended column's header is "BATTERY_CPU@All".
        assertEquals("BATTERY_CPU@All", merged.getParameterNames().get(7));
    }

    @Test(expected = InternalException.class)
    public void aNullValueFailsTheSample() {
        Map<DeviceMonitorSampleType, Double> measured = new HashMap<>();
        measured.put(BATTERY_CPU, null);
        AndroidEnergySample.extractEnergySample(measured, type -> true);
    }
}
