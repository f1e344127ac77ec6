/*
 * Holds the current DevicePipelineContext, starting from NO_CONTEXT and replaced whenever a
 * NewContextEvent arrives on the bus. getStatus reports the serial and state from that context. As
 * the ContextHolder given to the log services, it is where they read the latest device info.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.major.tom.DevicePipelineContext;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.pipeline.event.NewContextEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class StatusServiceImpl extends BasicService implements StatusService, ContextHolder {
    private DevicePipelineContext devicePipelineContext = DevicePipelineContext.NO_CONTEXT;

    public StatusServiceImpl(EventBus eventBus) {
       super(eventBus);
    }

    @Override
    public DevicePipelineContext getDevicePipelineContext() {
        return devicePipelineContext;
    }

    /**
     * A null context is rejected, so getStatus and the log services always find a context object
     * to read.
     */
    public void setDevicePipelineContext(DevicePipelineContext devicePipelineContext) {
        if (devicePipelineContext == null) {
            throw new NullPointerException();
        }
        log.info("New context: " + devicePipelineContext);
        this.devicePipelineContext  = devicePipelineContext;
    }

    @Override
    public Map<String, String> getStatus() {
        Map<String, String> result = new HashMap<>();
        // Before any init this puts a null sn and a status of DEAD, from NO_CONTEXT.
        result.put("sn", devicePipelineContext.getDeviceInfo().getSerialNumber());
        result.put("status", devicePipelineContext.getDeviceState().toString());
        return result;
    }

    @Subscribe
    public void onNewContextEvent(NewContextEvent event) {
        setDevicePipelineContext(event.getContext());
    }
}
