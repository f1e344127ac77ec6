/*
 * Gives iOS devices log clearing and reading without deleting anything on the device. clearLog
 * reads the recent log and records its newest timestamp for the device's serial in
 * DeviceLogHelper. getLog reads the log and returns only the part from that recorded timestamp
 * onward, or the full log if nothing was recorded.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.DeviceLogHelper;
import com.torlelin.device.ios.IphoneUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.interfaces.DeviceLogService;

public class IosLogService implements DeviceLogService {
    private ContextHolder contextHolder;

    public IosLogService(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public void clearLog() {
        DevInfo deviceInfo = contextHolder.getDevicePipelineContext().getDeviceInfo();
        String serialNumber = deviceInfo.getSerialNumber();
        try {
            // Versions above 10.0 read with a 5000 ms timeout, others with 0.
            String logString = IphoneUtils.getVersionNumber(deviceInfo.getDeviceOsVersion()) > 10.0 ?
                    getLog(5000) : getLog(0);
            // Throws when no line starts with a date; that failure becomes the InternalException
            // below.
            String dateString = DeviceLogHelper.getInstance().getLastIOSLogDateString(logString);
            DeviceLogHelper.getInstance().setDateByDeviceID(serialNumber, dateString);
        } catch (Exception e) {
            throw new InternalException(e, "Could not clear device log", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public String getLog() {
        // 120 * 1000 gives a 120000 ms timeout for the read.
        return DeviceLogHelper.getInstance().filterIOSLogByDate(getLog(120 * 1000),
                contextHolder.getDevicePipelineContext().getDeviceInfo().getSerialNumber());
    }

    private String getLog(long timeout) {
        StringBuilder sb = new StringBuilder();
        try {
            IphoneUtils.getDeviceLog(contextHolder.getDevicePipelineContext().getDeviceInfo().getSerialNumber(), timeout, sb);
            return sb.toString();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted while waiting for log.", e);
        }
    }
}
