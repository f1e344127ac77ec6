package com.torlelin.image.agent.controller.session;

import com.torlelin.device.Device;
import com.torlelin.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Logs each session a controller starts on a device.
 */
public class SessionTracker {

    private static final Logger log = LogFactory.getLogger(SessionTracker.class);

    public static void track(Device device) {
        log.info("Session on device " + device.getDeviceInfo());
    }
}
