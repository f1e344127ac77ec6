package com.torlelin.device.ios.connection;

import com.torlelin.device.DeviceInfoInterface;

/**
 * The method returns a Boolean, so an implementation may return null; callers must handle that
 * case.
 */
public interface IXcAutomationCustomizer {
    /**
     * used to decide whether a device with a running automation agent can be connected to
     *
     * @param deviceInfo : given device
     * @return : true => connect it even if the agent is already running; false => do baseline
     */
    Boolean shouldConnectToRunningPaltielX(DeviceInfoInterface deviceInfo);
}
