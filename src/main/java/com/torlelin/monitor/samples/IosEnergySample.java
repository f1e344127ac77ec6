/*
 * Parses an iOS energy reading, given as a property-list string, into a row of strings for tabular
 * output. fromString expects a root dictionary with exactly one key, whose value is the metric
 * dictionary. It keeps only the keys listed by msKeyMapper and passes their values as strings to
 * the constructor, which adds a timestamp. Rows follow the order of msKeyMapper.keys(), and the
 * static header built by getParameterNames uses the same order after a Date column.
 */
package com.torlelin.monitor.samples;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.MetricKeyMapper;
import com.torlelin.utils.ValueHolder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@DontObfuscate
public class IosEnergySample implements Sample {

    private static final Logger _log = Logger.getLogger(IosEnergySample.class);

    private static final MetricKeyMapper<String> msKeyMapper = MetricKeyMapper.of("energy.CPU", "energy.cpu.cost")
            .add("energy.location")
            .add("energy.GPU", "energy.gpu.cost")
            .add("energy.networking", "energy.networking.cost")
            .add("energy.overhead")
            .add("energy.cost")
            .build();

    private static final ValueHolder<List<String>> columnNames = new ValueHolder<>();
    /**
     * Makes only the first incomplete sample log at warn level; later ones are logged at trace.
     */
    private static final AtomicBoolean didWarnKeysMissing = new AtomicBoolean(false);

    private final Map<String, String> data;
    private final List<String> dataList;
    private final long timestampMillis;

    public IosEnergySample(Map<String, String> data, long timestampMillis) {
        // The caller's map is kept and written to, not copied; the empty-string key receives the
        // raw timestamp below.
        this.data = data;
        if (!data.keySet().containsAll(msKeyMapper.keys())) {
            String keysMissingStr = "A sample was missing some of the metrics. Keys were: " + data.keySet();
            if (didWarnKeysMissing.get()) {
                _log.trace(keysMissingStr);
            } else {
                _log.warn(keysMissingStr);
                didWarnKeysMissing.set(true);
            }
        }
        this.data.put("", Long.toString(timestampMillis));
        this.timestampMillis = timestampMillis;
        // Keys missing from the reading become "NA". The timestamp is then inserted at the front
        // so the row lines up with the Date column.
        this.dataList = msKeyMapper.keys().stream().map(key -> data.getOrDefault(key, "NA")).collect(Collectors.toList());
        this.dataList.add(0, getFormattedTimestampFromMillis());
    }

    @Override
    public List<String> getAsList() {
        // Returns the internal list itself, so a caller that changes it alters this sample.
        return this.dataList;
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
        if (columnNames.isEmpty()) {
            synchronized (columnNames) {
                if (columnNames.isEmpty()) {
                    List<String> list = new ArrayList<>();
                    list.add("Date");
                    list.addAll(msKeyMapper.keys());
                    columnNames.set(list);
                }
            }
        }
        return columnNames.get();
    }

    public static IosEnergySample fromString(String sensorsData, long timestampMillis) {
        // getBytes uses the platform's default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(sensorsData.getBytes());
        try {
            // If the root is not a dictionary, the cast fails. Like a parse error, that is caught
            // below, the raw input is logged at trace level, and the error is rethrown as
            // InternalException.
            NSDictionary root = (NSDictionary) PropertyListParser.parse(in);
            if (1 != root.allKeys().length) {
                _log.error("Expected a sampling for a single pid");
                throw new InternalException(null, "Expected a sampling for a single pid", InternalException.INTERNAL_ERROR);
            }
            NSDictionary samples = (NSDictionary) root.get(root.allKeys()[0]);
            msKeyMapper.mapFrom(samples);
            Map<String, String> formatted = msKeyMapper.keys().stream()
                    .filter(samples::containsKey)
                    .collect(Collectors.toMap(key -> key, key -> samples.get(key).toString()));
            return new IosEnergySample(formatted, timestampMillis);
        } catch (Exception e) {
            _log.trace("Failed to parse ios energy sample: " + sensorsData);
            _log.error("Error encountered while parsing a sample", e);
            throw new InternalException(e, "Error encountered while parsing a sample", InternalException.INTERNAL_ERROR);
        }
    }

    public static IosEnergySample fromString(String sensorsData) {
        // Stamps the sample with the current wall-clock time.
        return fromString(sensorsData, System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Timestamp: " + getFormattedTimestampFromMillis() + ", samples: " + getAsMap();
    }
}
