package com.torlelin.monitor.samples;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One row of monitor data: its values under the column names of getParameterNames.
 */
public interface Sample {
    List<String> getAsList();

    Map<String, String> getAsMap();

    long getTimestampMillis();

    List<String> getParameterNames();

    /**
     * The timestamp as the "Date" column shows it.
     */
    default String getFormattedTimestampFromMillis() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(getTimestampMillis()));
    }
}
