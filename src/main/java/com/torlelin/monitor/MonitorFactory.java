/*
 * Builds, for each serial number, a MonitorCapabilities view over the samples that
 * MonitoringService holds. Each call reads the service again, so the view also sees samples added
 * after it was made.
 */
package com.torlelin.monitor;

import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Answers what a device's monitor measures, from the samples MonitoringService holds for it, and
 * writes those samples as CSV.
 */
public class MonitorFactory {
    private static final MonitorFactory instance = new MonitorFactory();

    public static MonitorFactory getInstance() {
        return instance;
    }

    public MonitorCapabilities getCapabilities(String serialNumber) {
        return new MonitorCapabilities() {
            @Override
            public boolean isSupported(DeviceMonitorSampleType type) {
                // Only CPU and memory are offered, and only once the device has at least one
                // sample.
                return (type == DeviceMonitorSampleType.CPU || type == DeviceMonitorSampleType.MEMORY)
                        && MonitoringService.getInstance().hasSamples(serialNumber);
            }

            /**
             * One line per sample and application: Date,Application,CPU,Memory.
             */
            @Override
            public String getMonitorData(Date since, List<String> applications) {
                StringBuilder csv = new StringBuilder();
                for (DeviceMonitorSample sample : MonitoringService.getInstance().getSamples(serialNumber, since)) {
                    for (String app : applications) {
                        // A null map means the sample has no measurements for that application, so
                        // no line is written for it, and a missing CPU or memory value prints as
                        // "null".
                        Map<DeviceMonitorSampleType, Double> m = sample.getPackageMeasurements(app);
                        if (m != null) {
                            csv.append(sample.getFormattedTime()).append(',').append(app).append(',')
                                    .append(m.get(DeviceMonitorSampleType.CPU)).append(',')
                                    .append(m.get(DeviceMonitorSampleType.MEMORY)).append('\n');
                        }
                    }
                }
                // When no line was written the result is null rather than a bare header; for
                // example, two samples with one matching application give the header plus two
                // lines.
                return csv.length() == 0 ? null : "Date,Application,CPU,Memory\n" + csv;
            }
        };
    }
}
