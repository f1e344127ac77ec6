/*
 * Writes device events to the log4j logger named "devices", each line starting with the device's
 * serial number and name.
 */
package com.torlelin.imagestudio.logging;

import com.torlelin.device.Device;
import org.apache.log4j.Logger;

/**
 * The log of what happens to the devices.
 */
public class StudioLogger {
    private static final Logger log = Logger.getLogger("devices");

    public static void logDeviceEvent(Device device, String event) {
        log.info(device.getDeviceInfo().getSerialNumber() + " (" + device.getDeviceInfo().getName() + "): " + event);
    }
}
