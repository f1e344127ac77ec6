package com.torlelin.device.manager;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.DeviceState;
import com.torlelin.device.android.AndroidDeviceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The devices this agent knows: Android devices as adb lists them, by serial; found by serial or name.
 */
public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();
    private static final long TIMEOUT = 30000L;

    private final Map<String, Device> devices = new LinkedHashMap<>();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * The known devices, with the Android devices adb lists now added.
     */
    public synchronized Collection<Device> getDevices() {
        String rv = AndroidDeviceUtils.runAdb(null, TIMEOUT, "devices");
        for (String line : (rv == null ? "" : rv).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && "device".equals(parts[1]) && !devices.containsKey(parts[0])) {
                String serial = parts[0];
                DeviceInfo info = new DeviceInfo(serial, null, DevicePlatform.ANDROID, serial.contains(":"));
                Device device = new AndroidDevice(info);
                String model = device.getProperty("ro.product.model");
                info.setName(generateName(info, "adb:" + (model == null ? serial : model)));
                info.setOsVersion(AndroidDeviceUtils.parseVersion(device.getProperty("ro.build.version.release")));
                devices.put(serial, device);
            }
        }
        return new ArrayList<>(devices.values());
    }

    /**
     * The device of this serial or name, or null.
     */
    public synchronized Device getDevice(String serialOrName) {
        // The known devices first: adb is asked again only for a device not known yet.
        Device device = find(devices.values(), serialOrName);
        return device != null ? device : find(getDevices(), serialOrName);
    }

    private static Device find(Collection<Device> known, String serialOrName) {
        for (Device device : known) {
            if (device.getSerialNumber().equalsIgnoreCase(serialOrName) || device.getFullName().equals(serialOrName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The name itself, or the name with the first free "(n)" after it.
     */
    public synchronized String generateName(DeviceInfo info, String name) {
        String rv = name;
        for (int i = 1; isTaken(rv, info); i++) {
            rv = name + "(" + i + ")";
        }
        return rv;
    }

    private boolean isTaken(String name, DeviceInfo info) {
        for (Device device : devices.values()) {
            if (device.getDeviceInfo() != info && name.equals(device.getFullName())) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void removeDevice(Device device) {
        INSTANCE.devices.remove(device.getSerialNumber());
    }

    public static boolean isDeviceReady(Device device) {
        return device.getState() != DeviceState.Unknown && device.isOnline();
    }

    /**
     * Opens the device when asked.
     */
    public static void activate(Device device, boolean open) {
        if (open) {
            device.openDevice();
        }
    }

    /** This agent keeps no device in use: nothing reads a selection. */
    public static void select(Device device, boolean focus) {
    }

    public static void closeDevice(Device device) {
        device.closeDevice();
        device.closeSession();
    }
}
