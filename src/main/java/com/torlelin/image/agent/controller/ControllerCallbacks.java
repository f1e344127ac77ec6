package com.torlelin.image.agent.controller;

import com.torlelin.device.DeviceInfo;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.ZoneController;

/**
 * What a command handler may read from the Controller it works for.
 */
public interface ControllerCallbacks {
    ReportingLogic getReportingLogic();

    ExecutionConfiguration getExecutionConfiguration();

    boolean isDuringLockDevice();

    ZoneController getZoneController();

    String getClientId();

    DeviceInfo getDeviceInfo();

    String getDeviceName();

    ExternalClientFileMapping getExternalClientFileMapping();
}
