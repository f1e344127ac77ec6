/*
 * Marks a device as either dead or alive.
 */
package com.torlelin.major.tom.def;

public enum DeviceState {
    DEAD, ALIVE
}
