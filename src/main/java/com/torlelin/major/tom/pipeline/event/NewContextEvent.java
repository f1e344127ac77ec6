/*
 * An event that carries a DevicePipelineContext, which is fixed when the event is built and read
 * back through getContext.
 */
package com.torlelin.major.tom.pipeline.event;

import com.torlelin.major.tom.DevicePipelineContext;

public class NewContextEvent {
    private final DevicePipelineContext context;

    public NewContextEvent(DevicePipelineContext context) {
        this.context = context;
    }

    public DevicePipelineContext getContext() {
        return context;
    }
}
