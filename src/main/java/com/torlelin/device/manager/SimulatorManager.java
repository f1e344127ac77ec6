/*
 * Keeps the added iOS simulators keyed by udid. addIfSimulator checks the simctl device list,
 * boots the simulator when needed and records it; getSimulatorDevice finds it by udid or name;
 * shutdownAndRemoveSimulator shuts it down and drops it. The concurrent map lets these run from
 * several threads.
 */
package com.torlelin.device.manager;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.MacCommands;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The iOS simulators added to this agent (macOS only), driven through `xcrun simctl`.
 */
public class SimulatorManager {

    public static final SimulatorManager INSTANCE = new SimulatorManager();

    private final Map<String, IosSimulatorDevice> simulators = new ConcurrentHashMap<>();

    /**
     * Adds the simulator of this udid, booting it, when simctl lists one; false when it is no simulator.
     */
    public boolean addIfSimulator(String serialNumber, String deviceName) throws IOException {
        String list = MacCommands.runMacCommand("xcrun simctl list devices");
        // A udid counts only when the list text holds it followed by " ("; otherwise nothing is
        // booted or stored.
        if (!list.contains(serialNumber + " (")) {
            return false;
        }
        // Only a simulator not shown as Booted is booted; simctl() throws on any non-zero exit.
        if (!list.contains(serialNumber + " (Booted)")) {
            simctl("boot", serialNumber);
        }
        // A null or empty name falls back to the udid.
        String name = deviceName == null || deviceName.isEmpty() ? serialNumber : deviceName;
        simulators.put(serialNumber, new IosSimulatorDevice(new DeviceInfo(serialNumber, name, DevicePlatform.IOS, false)));
        return true;
    }

    /**
     * The added simulator of this name or udid.
     */
    public Optional<IosSimulatorDevice> getSimulatorDevice(String deviceName) {
        // Matching is exact and case-sensitive; with several matches, the map's unordered
        // iteration decides which is found.
        return simulators.values().stream()
                .filter(s -> s.getDeviceInfo().getSerialNumber().equals(deviceName) || s.getDeviceInfo().getName().equals(deviceName))
                .findFirst();
    }

    public void shutdownAndRemoveSimulator(IosSimulatorDevice simulator) {
        String udid = simulator.getDeviceInfo().getSerialNumber();
        // If shutdown throws, the simulator stays in the map.
        simctl("shutdown", udid);
        simulators.remove(udid);
    }

    private static void simctl(String command, String udid) {
        String out;
        int rc;
        try {
            Process p = new ProcessBuilder("xcrun", "simctl", command, udid).redirectErrorStream(true).start();
            // Output is read to its end before waitFor, so a full pipe cannot stall the process.
            out = new String(p.getInputStream().readAllBytes());
            rc = p.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new InternalException(e, "simctl " + command + " " + udid + " failed", InternalException.DEVICE_INTERACTION);
        }
        if (rc != 0) {
            throw new InternalException(null, "simctl " + command + " " + udid + " failed: " + out.trim(), InternalException.DEVICE_INTERACTION);
        }
    }
}
