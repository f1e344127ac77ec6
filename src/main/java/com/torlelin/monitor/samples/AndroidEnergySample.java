/*
 * Turns one reading of Android battery metrics into a row of strings for tabular output.
 * extractEnergySample formats each metric present with doubleAsPrettyString and passes the result
 * to the constructor. The constructor builds a map keyed by name and a list of values in
 * sampleKeys order, with a formatted timestamp in front. append joins another sample's values onto
 * this row and switches getParameterNames to the wider header, so a merged row must be read with
 * the header from the same instance. Both headers live in static holders shared by all instances.
 */
package com.torlelin.monitor.samples;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorCapabilities;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.Streams;
import com.torlelin.utils.ValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class AndroidEnergySample implements Sample {

    protected static final Logger _log = Logger.getLogger(AndroidEnergySample.class);
    /**
     * The number of digits of precision kept when shortening. A cut after character index i may
     * differ from the value by at most 10^(decimalPointPos - i - ACCURACY).
     */
    private static final int ACCURACY = 4;

    /**
     * Fixes the column order for dataList and for the header. The two stay aligned because both
     * are built from this one list.
     */
    static final List<DeviceMonitorSampleType> sampleKeys = Arrays.asList(
            DeviceMonitorSampleType.BATTERY_CPU, DeviceMonitorSampleType.BATTERY_WIFI, DeviceMonitorSampleType.BATTERY_GPU,
            DeviceMonitorSampleType.BATTERY_REST, DeviceMonitorSampleType.BATTERY_TOTAL, DeviceMonitorSampleType.BATTERY_SCREEN);

    static final List<String> sampleKeysNames = Streams.toList(sampleKeys.stream().map(DeviceMonitorSampleType::keyName));

    static final ValueHolder<List<String>> columnNames = new ValueHolder<>();
    static final ValueHolder<List<String>> mergedColumnNames = new ValueHolder<>();

    /**
     * Keyed by keyName, plus an entry under the empty string that holds the raw timestamp in
     * milliseconds.
     */
    final Map<String, String> data;
    final List<String> dataList;
    final List<String> timestampAndDataList;
    final long timestampMillis;

    private boolean mIsMerged = false;

    public AndroidEnergySample(Map<DeviceMonitorSampleType, String> data, long timestampMillis, MonitorCapabilities caps) {
        this.data = data.keySet().stream().collect(Collectors.toMap(DeviceMonitorSampleType::keyName, data::get));
        this.data.put("", Long.toString(timestampMillis));
        this.timestampMillis = timestampMillis;
        // A metric missing from the reading becomes "0.0" when caps reports it as supported and
        // "N/A" otherwise, so each row has one cell per key.
        this.dataList = sampleKeys.stream().map(key -> data.getOrDefault(key, caps.isSupported(key) ? "0.0" : "N/A")).collect(Collectors.toList());

        this.timestampAndDataList = new ArrayList<>(dataList.size() + 1);
        this.timestampAndDataList.add(getFormattedTimestampFromMillis());
        this.timestampAndDataList.addAll(dataList);
    }

    @Override
    public List<String> getAsList() {
        // This is a read-only view, not a copy, so values added later through append show up in
        // it.
        return Collections.unmodifiableList(this.timestampAndDataList);
    }

    @Override
    public Map<String, String> getAsMap() {
        return this.data;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public List<String> getParameterNames() {
        // Each header is built once per class and then shared: the merged one carries the "@All"
        // columns.
        ValueHolder<List<String>> columnNames = mIsMerged ? mergedColumnNames : AndroidEnergySample.columnNames;
        if (columnNames.isEmpty()) {
            synchronized (columnNames) {
                if (columnNames.isEmpty()) {
                    List<String> list = new ArrayList<>();
                    list.add("Date");
                    list.addAll(sampleKeysNames);
                    if (mIsMerged) {
                        sampleKeysNames.stream().map(s -> s + "@All").forEach(list::add);
                    }
                    columnNames.set(list);
                }
            }
        }
        return columnNames.get();
    }

    /**
     * Adds the other sample's values without its timestamp, so the row reads Date, own values,
     * other values. After one call that is 1 + 6 + 6 = 13 cells, matching the merged header. The
     * map returned by getAsMap is left unchanged.
     */
    public void append(AndroidEnergySample other) {
        this.timestampAndDataList.addAll(other.dataList);
        this.dataList.addAll(other.dataList);
        mIsMerged = true;
    }

    /**
     * Any failure while formatting or constructing is logged and rethrown as InternalException,
     * for example a null metric value, whose toString call throws. The timestamp is the current
     * wall-clock time.
     */
    public static AndroidEnergySample extractEnergySample(Map<DeviceMonitorSampleType, Double> sample, MonitorCapabilities caps) {
        try {
            Map<DeviceMonitorSampleType, String> formatted = sampleKeys.stream()
                    .filter(sample::containsKey)
                    .collect(Collectors.toMap(key -> key, key -> doubleAsPrettyString(sample.get(key))));
            return new AndroidEnergySample(formatted, System.currentTimeMillis(), caps);
        } catch (Exception e) {
            _log.error("Error encountered while parsing a sample", e);
            throw new InternalException(e, "Error encountered while parsing a sample", InternalException.INTERNAL_ERROR);
        }
    }

    // Shortens the decimal representation when a rounded form stays within the accuracy bound
    private static String doubleAsPrettyString(Double value) {
        String s = value.toString();
        int decimalPointPos = s.indexOf('.');
        // The string is returned as it is when it has no decimal point, as with NaN or Infinity,
        // and when the value is zero.
        if (decimalPointPos < 0) return s;
        double d = value;
        if (d == 0) return s;


        // Scans pairs of adjacent characters, starting at the digit before the point. Pairs whose
        // next digit is 1 to 8, or two nines, or that start at the point itself are skipped, so a
        // cut is tried only before a 0, or before a 9 that follows another digit. For
        // 12.300000000000001: at '2' the cut "12" is off by 0.3, more than 10^-3, so the scan goes
        // on. At '3' followed by '0' the cut "12.3" is within 10^-5 and is returned.
        int len = s.length() - 1;
        int i = Math.max(decimalPointPos - 1, 0);
        for (; i < len; i++) {
            char c = s.charAt(i);
            char cNext = s.charAt(i + 1);

            if ((cNext > '0' && cNext < '9') || (c == '9' && cNext == c) || c == '.') {
                continue;
            } else if (Character.isDigit(c) && (Character.isDigit(cNext) || cNext == '.')) {
                if (cNext == '.')
                    cNext = (i + 2 < len) ? s.charAt(i + 2) : '0';
                // When the dropped digit is 5 or more, the last kept digit is raised by one
                // character. For 0.2999999999999999, at '2' followed by '9' this gives "0.3",
                // which is within 10^-5.
                String finalDoubleStr = (cNext < '5') ?
                        // Don't round
                        s.substring(0, i + 1) :
                        // we should round
                        s.substring(0, i) + (char) (c + 1);

                try {
                    double dRounded = Double.parseDouble(finalDoubleStr);
                    double maxErr = Math.pow(10, decimalPointPos - i - ACCURACY);
                    if (dRounded == d || Math.abs(d - Double.parseDouble(finalDoubleStr)) <= maxErr) {
                        return finalDoubleStr;
                    }
                } catch (Exception e) {
                    return s;
                }
                continue;
            }
            // Any other character ends the scan with the original string, such as the E in
            // exponent notation ("1.0E-5").
            return s;
        }
        return s;
    }
}
