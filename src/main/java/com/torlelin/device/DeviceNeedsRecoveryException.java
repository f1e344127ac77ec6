package com.torlelin.device;

/**
 * The device stopped answering and must be recovered before commands can use it again.
 */
public class DeviceNeedsRecoveryException extends RuntimeException {

    public DeviceNeedsRecoveryException(String message) {
        super(message);
    }
}
