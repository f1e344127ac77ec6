/*
 * Turns a remote init call into a new live context and publishes it on the bus, where
 * StatusServiceImpl adopts it; die ends the JVM.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.DevicePlatform;
import com.torlelin.major.tom.DevicePipelineContext;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.def.DeviceState;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.pipeline.event.NewContextEvent;
import com.google.common.eventbus.EventBus;

import org.apache.log4j.Logger;

public class DeviceServiceImpl extends BasicService implements DeviceService {
    private Logger log = Logger.getLogger(DeviceServiceImpl.class);

    public DeviceServiceImpl(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(String serialNumber, String deviceName, DevicePlatform deviceType) {
        // The OS version is always "N/A" here, and IosLogService later passes it to
        // IphoneUtils.getVersionNumber.
        DevInfo di = new DevInfo(serialNumber, deviceName, deviceType, "N/A");
        // No iOS device object is attached to contexts created here.
        DevicePipelineContext devicePipelineContext = new DevicePipelineContext(di, null);
        devicePipelineContext.setDeviceState(DeviceState.ALIVE);
        post(new NewContextEvent(devicePipelineContext));
    }

    @Override
    public void die() {
        // Exit status 0 ends the whole server process, including the RPC server handling this
        // call.
        System.exit(0);
    }
}
