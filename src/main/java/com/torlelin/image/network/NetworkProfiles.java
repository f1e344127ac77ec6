package com.torlelin.image.network;

import com.torlelin.device.Device;
import com.torlelin.image.agent.cloudserver.CloudServerClient;

/**
 * Network condition profiles, set on a device by the cloud server (its network-virtualisation profiles).
 */
public class NetworkProfiles {
    private static final NetworkProfiles INSTANCE = new NetworkProfiles();

    public static NetworkProfiles instance() {
        return INSTANCE;
    }

    /** No profile, or "cancel", ends the device's network condition. */
    public static boolean isCancelProfile(String profile) {
        return profile == null || profile.isEmpty() || profile.equalsIgnoreCase("cancel");
    }

    /** Sets the profile on the device for duration ms (0: until changed), or ends the one set. */
    public void apply(Device device, String profile, int duration) {
        CloudServerClient.CONTROLLER.setNVProfile(device.getDeviceInfo().getSerialNumber(), isCancelProfile(profile) ? "" : profile, duration);
    }
}
