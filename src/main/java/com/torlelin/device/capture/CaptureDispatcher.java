package com.torlelin.device.capture;

import com.torlelin.image.UiHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the frames captured from a device to the listeners registered for that device by name.
 */
public enum CaptureDispatcher {
    INSTANCE;

    private final Map<UiHandler, Map<String, CaptureListener>> listeners = new ConcurrentHashMap<>();

    public void addListener(UiHandler handler, String name, CaptureListener listener) {
        listeners.computeIfAbsent(handler, h -> new ConcurrentHashMap<>()).put(name, listener);
    }

    public void removeListener(UiHandler handler, String name) {
        Map<String, CaptureListener> byName = listeners.get(handler);
        if (byName != null) {
            byName.remove(name);
        }
    }

    /**
     * Called by a device each time it captures a frame.
     */
    public void dispatch(UiHandler handler, CapturedImage image) {
        Map<String, CaptureListener> byName = listeners.get(handler);
        if (byName != null) {
            byName.values().forEach(l -> l.onCapture(image));
        }
    }
}
