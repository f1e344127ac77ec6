package com.torlelin.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Map;

public class EmulatorUtils {
    /**
     * The console port of the emulator's last start (the setting "emulator.port"; 5554, adb's first, when unset).
     */
    public static int getPort() {
        return Integer.getInteger("emulator.port", 5554);
    }

    /**
     * The MAC address of this machine's first network interface that has one and is up, or null.
     * Fills "IP_Address" and "MAC_Address" in the given map.
     */
    public static String getMacAddress(Map<String, String> out) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (ni.isLoopback() || !ni.isUp() || hw == null || hw.length == 0) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : hw) {
                    mac.append(mac.length() == 0 ? "" : "-").append(String.format("%02X", b));
                }
                String ip = null;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        ip = a.getHostAddress();
                    }
                }
                out.put("IP_Address", ip);
                out.put("MAC_Address", mac.toString());
                return mac.toString();
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
