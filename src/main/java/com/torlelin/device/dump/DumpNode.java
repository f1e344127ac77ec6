package com.torlelin.device.dump;

/**
 * A node of a device's UI dump.
 */
public class DumpNode {
}
