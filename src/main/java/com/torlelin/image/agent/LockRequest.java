package com.torlelin.image.agent;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer to a device lock request: the device locked, or why none was.
 */
public class LockRequest {

    private final boolean success;
    private final String deviceName;
    private final String serialNumber;
    private final String errorMessage;

    LockRequest(boolean success, String deviceName, String serialNumber, String errorMessage) {
        this.success = success;
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * status, and name and sn of the device locked, or errorMessage.
     */
    public Map<String, ?> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("status", success);
        if (success) {
            map.put("name", deviceName);
            map.put("sn", serialNumber);
        } else {
            map.put("errorMessage", errorMessage);
        }
        return map;
    }
}
