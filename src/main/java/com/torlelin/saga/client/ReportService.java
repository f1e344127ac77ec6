/*
 * Declares a report service contract: startReport takes a file name and returns a string, and the
 * other calls take a report id string together with step data, string maps or image bytes.
 */
package com.torlelin.saga.client;

import com.torlelin.saga.impl.JsonStepReportDto;

import java.util.Map;

public interface ReportService {
    String startReport(String fileName);

    void addReportStepInfo(String videoReportId, JsonStepReportDto stepInfo);

    void addReportExtraInfo(String videoReportId, Map<String, String> extraInfo);

    void addReportDeviceInfo(String videoReportId, Map<String, String> deviceInfo);

    void addImage(String videoReportId, byte[] image, Long timestamp);

    void generateReport(String videoReportId, String reportPath);

    void close();
}
