/*
 * Keeps one process-wide map from device ID to the last log timestamp seen, finds the newest
 * date-stamped line in an iOS log dump, and cuts later dumps so they start at that timestamp. The
 * usual flow is getLastIOSLogDateString on a fresh log, setDateByDeviceID to store the result,
 * then filterIOSLogByDate on a later log for the same device. The map is static, so every caller
 * shares it. The single instance only holds the date format. downloadDeviceLog runs a log supplier
 * and writes its text to disk.
 */
package com.torlelin.device;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DeviceLogHelper {
    protected static Logger _log = Logger.getLogger(DeviceLogHelper.class);
    
    private static DeviceLogHelper deviceLogHelper;
    /**
     * Device ID to a 15-character timestamp string; an entry is overwritten on each set.
     */
    private static HashMap<String, String> deviceToTimeStamp;
    /**
     * The pattern yields 15 characters, such as "Jan 05 13:04:22", which is why matches are cut
     * out as index + 1 to index + 16.
     */
    private final SimpleDateFormat iOsDateFormat;
    
    static {
        DeviceLogHelper.deviceToTimeStamp = new HashMap<String, String>();
    }
    
    private DeviceLogHelper() {
        this.iOsDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
    }
    
    public static DeviceLogHelper getInstance() {
        if (DeviceLogHelper.deviceLogHelper == null) {
            DeviceLogHelper.deviceLogHelper = new DeviceLogHelper();
        }
        return DeviceLogHelper.deviceLogHelper;
    }
    
    private String getDateByDeviceID(final String deviceID) {
        return DeviceLogHelper.deviceToTimeStamp.get(deviceID);
    }
    
    public void setDateByDeviceID(final String deviceID, final String dateString) {
        DeviceLogHelper.deviceToTimeStamp.put(deviceID, dateString);
    }

    /**
     * Walks line starts from the end of the log and returns the first 15 characters of the newest
     * line that parses as a date; throws "Date not found" if even the start of the log does not
     * parse.
     */
    public String getLastIOSLogDateString(String logString) throws Exception{
        String dateString = null;
        int index = logString.lastIndexOf('\n');
        // start from the line before the last one and walk backwards until a line starts with a date
        if (index != -1) {
            index = logString.lastIndexOf('\n', index - 1);
        }
        while (index != -1) {
            try {
                ParsePosition pp = new ParsePosition(index + 1);
                // parse with a ParsePosition returns null on failure instead of throwing, so a
                // non-date line moves the search to the previous newline.
                Date date = this.iOsDateFormat.parse(logString, pp);
                if (date == null) {
                    index = logString.lastIndexOf('\n', index - 1);
                    continue;
                }
                dateString = logString.substring(index + 1, index + 16);
            }
            catch (Exception e) {
                throw new Exception("Bad index led to a NullPointerException while searching the log for a date string");
            }
            break;
        }
        // Reached when no newline-preceded line matched or the log has no newline at all; the
        // log's first line, at offset 0, is then the last candidate. For "Jan 05 13:04:22 boot"
        // this returns "Jan 05 13:04:22".
        if (index == -1) {
            ParsePosition pp = new ParsePosition(index + 1);
            Date date = this.iOsDateFormat.parse(logString, pp);
            if(date == null)
            	throw new Exception("Date not found");
            dateString = logString.substring(index + 1, index + 16);
        }
        
        return dateString;
    }
    
    /**
     * Returns the log from the last occurrence of the stored timestamp onward. With no entry, an
     * empty entry, or a timestamp not found in the log, the whole log is returned unchanged.
     */
    public String filterIOSLogByDate(final String logString, final String deviceId) {
        final String dateString = getDateByDeviceID(deviceId);
        if (dateString != null && !dateString.isEmpty()) {
            final int index = logString.lastIndexOf(dateString);
            if (index == -1) {
                return logString;
            }
            return logString.substring(index);
        }
        else {
            return logString;
        }
    }

    /**
     * Returns true once the supplier's text has been written to localPath in the platform default
     * charset, replacing any existing content; any exception from fetching or writing is logged
     * and turns into false.
     */
    public boolean downloadDeviceLog(ThrowingFunction<String> logFetcher, String localPath) {
        try {
            String logContents = logFetcher.supply();
            File file = new File(localPath);
            FileUtils.write(file, logContents, Charset.defaultCharset(), false);
            return true;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * A supplier that may throw checked exceptions, so fetchers that run commands can be passed as
     * lambdas.
     */
    @FunctionalInterface
    public interface ThrowingFunction<T> {
        T supply() throws Exception;
    }
}
