package com.torlelin.image.agent.commands.sim;

import com.torlelin.device.android.AndroidDeviceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Android device's SIM cards: their labels are the operators of its slots (property
 * gsm.sim.operator.alpha, one per slot, comma separated); the SIM in use is the slot of the global
 * setting multi_sim_data_call.
 */
class SimCards {

    private static final long TIMEOUT = 30000L;
    private static final Map<String, String[]> read = new ConcurrentHashMap<>();

    private static String shell(String serial, String... command) {
        String[] args = new String[command.length + 1];
        args[0] = "shell";
        System.arraycopy(command, 0, args, 1, command.length);
        String rv = AndroidDeviceUtils.runAdb(serial, TIMEOUT, args);
        return rv == null ? "" : rv.trim();
    }

    /**
     * The labels, read from the device the first time or when refresh is asked.
     */
    static String[] list(String serial, boolean refresh) {
        if (refresh || !read.containsKey(serial)) {
            String operators = shell(serial, "getprop", "gsm.sim.operator.alpha");
            read.put(serial, operators.isEmpty() ? new String[0] : operators.split(",", -1));
        }
        return read.get(serial);
    }

    /**
     * The label of the SIM in use.
     */
    static String current(String serial) {
        String[] labels = list(serial, false);
        String slot = shell(serial, "settings", "get", "global", "multi_sim_data_call");
        int index = slot.matches("\\d+") ? Integer.parseInt(slot) : 0;
        if (index >= labels.length) {
            throw new IllegalStateException("The device " + serial + " has no SIM card");
        }
        return labels[index];
    }

    static void select(String serial, String label) {
        String[] labels = list(serial, false);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                shell(serial, "settings", "put", "global", "multi_sim_data_call", String.valueOf(i));
                return;
            }
        }
        throw new IllegalArgumentException("The device " + serial + " has no SIM card " + label);
    }
}
