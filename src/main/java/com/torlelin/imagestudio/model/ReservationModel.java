package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.cloudserver.CloudServerAPICaller;
import com.torlelin.image.agent.cloudserver.CloudServerRegistry;
import com.torlelin.image.agent.cloudserver.cache.CloudDeviceCache;

import java.util.List;
import java.util.Map;

/**
 * The device the cloud server has reserved for this agent's user before the agent started.
 */
public class ReservationModel {

    private static final ReservationModel INSTANCE = new ReservationModel();

    public static ReservationModel getInstance() {
        return INSTANCE;
    }

    /**
     * The serial number of the first device in the cloud device cache reserved by the user of the
     * cloud server, or null.
     */
    public String getPreReservedSerialNumber() {
        CloudServerAPICaller server = CloudServerRegistry.getInstance().getServer();
        List<Map<String, String>> devices = CloudDeviceCache.CACHE.getDevices();
        if (server == null || devices == null) {
            return null;
        }
        for (Map<String, String> device : devices) {
            if (server.getUsername() != null && server.getUsername().equals(device.get("reservedBy"))) {
                return device.get("serialNumber");
            }
        }
        return null;
    }
}
