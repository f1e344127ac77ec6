package com.torlelin.device;

/**
 * Device settings shared by all devices.
 */
public class DeviceUtils {

    /**
     * The adb settings: the local port adb forwards to a device (-1: a free one).
     */
    public static class AdbSettings {

        private static final AdbSettings INSTANCE = new AdbSettings();

        private volatile int portForward = -1;

        public static AdbSettings getInstance() {
            return INSTANCE;
        }

        public int getPortForward() {
            return portForward;
        }

        public void setPortForward(int portForward) {
            this.portForward = portForward;
        }
    }
}
