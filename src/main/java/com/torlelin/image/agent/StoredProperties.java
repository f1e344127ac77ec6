package com.torlelin.image.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values device properties had before a client changed them, by device serial.
 */
public class StoredProperties {
    private final Map<String, Map<String, String>> bySerial = new ConcurrentHashMap<>();

    public StoredProperties(Controller controller) {
    }

    /**
     * Keeps the first value seen for a key, so the value from before the client's changes.
     */
    public void store(String serial, String key, String previousValue) {
        bySerial.computeIfAbsent(serial, s -> new ConcurrentHashMap<>()).putIfAbsent(key, String.valueOf(previousValue));
    }

    public void removeDevice(String serial) {
        bySerial.remove(serial);
    }
}
