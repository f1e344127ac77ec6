package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.cloudserver.CloudServerClient;

/**
 * Ends a client's hold on a device: its lock, and on request its place in the device list and its
 * reservation on the cloud server.
 */
public class DeviceReservationManager {

    private static final DeviceReservationManager INSTANCE = new DeviceReservationManager();

    public static DeviceReservationManager getInstance() {
        return INSTANCE;
    }

    /**
     * The serial number of the device released, or null when no device has that name.
     */
    public String releaseDevice(String deviceName, boolean removeFromList, boolean releaseFromCloud) {
        Device device = deviceName == null ? null : DeviceManager.getInstance().getDevice(deviceName);
        if (device == null) {
            return null;
        }
        String serial = device.getSerialNumber();
        DeviceLockManager.getInstance().unlock(serial);
        if (removeFromList) {
            DeviceManager.removeDevice(device);
        }
        if (releaseFromCloud) {
            CloudServerClient.CONTROLLER.releaseDevice(serial);
        }
        return serial;
    }
}
