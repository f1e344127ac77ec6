package com.torlelin.image;

import com.torlelin.device.manager.DeviceManager;

/**
 * Finds the handler of a device by its name (the Controller's application title) or serial.
 */
public class DeviceFinder {

    private static final DeviceFinder INSTANCE = new DeviceFinder();

    public static DeviceFinder getInstance() {
        return INSTANCE;
    }

    public UiHandler getHandler(String name) {
        return name == null ? null : DeviceManager.getInstance().getDevice(name);
    }
}
