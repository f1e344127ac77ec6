package com.torlelin.image.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The serial numbers of the devices bound to one controller.
 */
public class ControllerDeviceRegistry {

    private final Set<String> serials = ConcurrentHashMap.newKeySet();

    public boolean isRegistered(String serialNumber) {
        return serialNumber != null && serials.contains(serialNumber);
    }

    public boolean hasReservedDevices() {
        return !serials.isEmpty();
    }

    /**
     * Whether the device was not bound before.
     */
    public boolean bindDevice(String serialNumber) {
        return serials.add(serialNumber);
    }

    /**
     * Whether the device was bound.
     */
    public boolean unbindDevice(String serialNumber) {
        return serials.remove(serialNumber);
    }

    public Collection<String> getActiveDeviceSerialNumbers() {
        return new ArrayList<>(serials);
    }
}
