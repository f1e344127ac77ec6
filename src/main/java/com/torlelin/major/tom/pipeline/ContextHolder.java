/*
 * Implemented by anything that can hand out its DevicePipelineContext.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.major.tom.DevicePipelineContext;

public interface ContextHolder {
    DevicePipelineContext getDevicePipelineContext();
}
