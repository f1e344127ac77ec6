/*
 * Builds the server-side services around one shared EventBus and registers each with the
 * InvocationDispatch under its interface's fully qualified name. GroundControl.createService puts
 * that same name in each Invocation, which is how remote proxy calls reach these objects.
 * StatusServiceImpl also serves as the context holder for the log service. bootstrap must run
 * before the getters, which otherwise return null.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.pipeline.DeviceLogServiceImpl;
import com.torlelin.major.tom.pipeline.DeviceServiceImpl;
import com.torlelin.major.tom.pipeline.StatusServiceImpl;
import com.torlelin.major.tom.rpc.InvocationDispatch;
import com.google.common.eventbus.EventBus;

public class ManagerTom {
    private InvocationDispatch invocationDispatch;
    private StatusServiceImpl statusService;
    private DeviceServiceImpl deviceService;
    private DeviceLogServiceImpl deviceLogService;
    private EventBus eventBus;

    public void bootstrap() {
        eventBus = new EventBus();
        invocationDispatch = new InvocationDispatch();
        // Created before deviceLogService, which reads the current context through it. The
        // BasicService constructor subscribes it to the bus, so it receives the NewContextEvent
        // that deviceService.init posts.
        statusService = new StatusServiceImpl(eventBus);
        deviceService = new DeviceServiceImpl(eventBus);
        deviceLogService = new DeviceLogServiceImpl(eventBus, statusService);
        invocationDispatch.registerObject(StatusService.class.getName(), statusService);
        invocationDispatch.registerObject(DeviceService.class.getName(), deviceService);
        invocationDispatch.registerObject(DeviceLogService.class.getName(), deviceLogService);
    }

    public InvocationDispatch getInvocationDispatch() {
        return invocationDispatch;
    }

    public StatusService getStatusService() {
        return statusService;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }
}
