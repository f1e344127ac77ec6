package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.ControllerInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which controller each device (by serial number) is bound to. A device is bound to one controller
 * at a time: binding it to another unbinds it from the first.
 */
public class DeviceBinding {

    private static final DeviceBinding INSTANCE = new DeviceBinding();

    private final Map<String, ControllerInterface> bindings = new ConcurrentHashMap<>();

    public static DeviceBinding getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the device's lock (the caller unlocks it once the device is set up) and binds the device
     * to the controller.
     */
    public void bind(ControllerInterface controller, Device device) {
        device.getLock().lock();
        String serial = device.getSerialNumber();
        ControllerInterface previous = bindings.put(serial, controller);
        if (previous != null && previous != controller) {
            previous.unbindDeviceBySN(serial);
        }
        controller.bindDeviceBySN(serial);
    }

    /**
     * Drops the bindings of a controller that goes away.
     */
    void unbindAll(ControllerInterface controller) {
        bindings.values().removeIf(c -> c == controller);
    }
}
