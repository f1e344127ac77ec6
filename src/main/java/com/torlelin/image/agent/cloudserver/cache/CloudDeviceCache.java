package com.torlelin.image.agent.cloudserver.cache;

import com.torlelin.image.agent.cloudserver.CloudServerClient;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * The cloud server's device list, as last read from the server.
 */
public class CloudDeviceCache {

    public static final CloudDeviceCache CACHE = new CloudDeviceCache();

    private static final Logger log = Logger.getLogger(CloudDeviceCache.class);

    private volatile List<Map<String, String>> devices;

    /**
     * Reads the device list from the server; whether it answered with one.
     */
    public boolean isDeviceCacheDataReadyWithValidData() {
        try {
            devices = CloudServerClient.CONTROLLER.getDevices();
        } catch (RuntimeException e) {
            log.debug("No device list from the cloud server: " + e.getMessage());
        }
        return devices != null;
    }

    public List<Map<String, String>> getDevices() {
        return devices;
    }
}
