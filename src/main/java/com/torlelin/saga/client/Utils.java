/*
 * Static helpers that build the string maps and formatters used for report metadata: report
 * properties with times, user and host; device properties under "device." keys; and timestamp and
 * number formats.
 */
package com.torlelin.saga.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * The host comes from the local hostname lookup, or "N/A" when the local host cannot be
     * resolved.
     */
    public static Map<String, String> generateReportProps(String startTime, String endTime) {
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("startTime", startTime);
        extraInfo.put("endTime", endTime);
        extraInfo.put("username", System.getProperty("user.name"));
        try {
            extraInfo.put("host", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException uhe) {
            extraInfo.put("host", "N/A");
        }
        return extraInfo;
    }


    /**
     * A new instance each call, because SimpleDateFormat is not thread-safe; the pattern gives
     * milliseconds after a comma.
     */
    public static DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    }

    public static DecimalFormat createDecimalFormat() {
        // At most two fraction digits with no trailing zeros. For example, 3.14159 gives "3.14",
        // 2.5 gives "2.5" and 2.0 gives "2".
        return new DecimalFormat("#.##");
    }

    /**
     * Each value is stored as given under its "device." key; HashMap accepts null values.
     */
    public static Map<String, String> generateDeviceInfo(String name, String manufacture, String model, String os, String screenSize, String deviceVersion, String serialNumber) {
        Map<String, String> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put("device.name", name);
        deviceInfoMap.put("device.manufacture", manufacture);
        deviceInfoMap.put("device.model", model);
        deviceInfoMap.put("device.os", os);
        deviceInfoMap.put("device.screenSize", screenSize);
        deviceInfoMap.put("device.serialNumber", serialNumber);
        deviceInfoMap.put("device.version", deviceVersion);
        return deviceInfoMap;
    }
}
