package com.torlelin.imagestudio.display;

import com.torlelin.device.Device;
import org.apache.log4j.Logger;

/**
 * Messages for the user of a device. This agent shows no device window, so they go to the log.
 */
public class DeviceMessages {
    private static final Logger log = Logger.getLogger(DeviceMessages.class);

    public static void showMessage(Device device, String message) {
        log.info(device + ": " + message);
    }
}
