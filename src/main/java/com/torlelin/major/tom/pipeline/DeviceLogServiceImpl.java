/*
 * Log service exposed over RPC that picks an Android or iOS implementation on first use, from the
 * platform in the current context, and forwards both calls to it.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.DevicePlatform;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.google.common.eventbus.EventBus;

public class DeviceLogServiceImpl extends BasicService implements DeviceLogService {
    private ContextHolder contextHolder;
    private DeviceLogService delegate;

    public DeviceLogServiceImpl(EventBus eventBus, ContextHolder contextHolder) {
        super(eventBus);
        this.contextHolder = contextHolder;
    }

    /**
     * The delegate is chosen once and kept, so a later context with another platform still uses
     * the first choice. A null platform, as in NO_CONTEXT, throws NullPointerException at the
     * switch; any other platform throws IllegalStateException.
     */
    private synchronized DeviceLogService getDelegate() {
        if (delegate == null) {
            DevInfo deviceInfo = contextHolder.getDevicePipelineContext().getDeviceInfo();
            DevicePlatform deviceType = deviceInfo.getDeviceType();
            switch (deviceType) {
                case ANDROID:
                    delegate = new AndroidLogService(contextHolder);
                    break;
                case IOS_APP:
                    delegate = new IosLogService(contextHolder);
                    break;
                default:
                    throw new IllegalStateException("Illegal device type " + deviceType);
            }
        }
        return delegate;
    }

    @Override
    public void clearLog() {
        getDelegate().clearLog();
    }

    @Override
    public String getLog() {
        return getDelegate().getLog();
    }
}
