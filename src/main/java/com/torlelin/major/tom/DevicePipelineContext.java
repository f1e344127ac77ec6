/*
 * Groups a device's info, an optional iOS device object and a mutable state; a new context always
 * starts as DEAD. NO_CONTEXT combines DevInfo.NO_INFO with no iOS device and is the context
 * StatusServiceImpl reports before any device is initialised.
 */
package com.torlelin.major.tom;

import com.torlelin.device.ios.IOSDevice;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.def.DeviceState;

public class DevicePipelineContext {
    private DevInfo deviceInfo;
    private IOSDevice iosDeviceType;
    private DeviceState deviceState;
    public static final DevicePipelineContext NO_CONTEXT = new DevicePipelineContext(DevInfo.NO_INFO, null);

    public DevicePipelineContext(DevInfo deviceInfo, IOSDevice iosDeviceType) {
        this.deviceInfo = deviceInfo;
        this.iosDeviceType = iosDeviceType;
        // Callers that want a live context must set the state afterwards, as
        // DeviceServiceImpl.init does with ALIVE.
        this.deviceState = DeviceState.DEAD;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public DevInfo getDeviceInfo() {
        return deviceInfo;
    }

    public IOSDevice getIosDeviceType() {
        return iosDeviceType;
    }

    @Override
    public String toString() {
        return "DevicePipelineContext{" +
                "deviceInfo=" + deviceInfo +
                ", iosDeviceType=" + iosDeviceType +
                ", deviceState=" + deviceState +
                '}';
    }
}
