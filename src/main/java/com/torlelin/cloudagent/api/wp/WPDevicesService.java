package com.torlelin.cloudagent.api.wp;

import java.io.Closeable;

/**
 * Extends Closeable, so each instance must be closed after use; WPScreenClient closes its instance
 * in a finally block.
 */
public interface WPDevicesService extends Closeable {

    void setDeviceQuality(int quality, String deviceId);

    String getDeviceLog(int unknown, final String[] args);

    /**
     * Starts the screen server for the given device.
     *
     * @param deviceId the device to start the screen server for
     * @return the port of the started screen server
     */
    int startScreenServer(final String deviceId);

    void runCodedUITest(final String projectName, final String assemblyName, final boolean bRun);

    String runCommandOnDevice(final String deviceId, final String executable, final String workingDir, int nRunAsBatch);

    String runWP8Command(final int cmdID, final String[] args);
}
