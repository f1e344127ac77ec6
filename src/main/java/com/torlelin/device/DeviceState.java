package com.torlelin.device;

/**
 * Where a device stands: seen online (Ready), shown in a window (Open), or not known yet.
 */
public enum DeviceState {
    Unknown, Ready, Open
}
