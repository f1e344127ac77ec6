/*
 * A service that returns a log as text and clears it.
 */
package com.torlelin.major.tom.interfaces;

public interface DeviceLogService {
    void clearLog();

    String getLog();
}
