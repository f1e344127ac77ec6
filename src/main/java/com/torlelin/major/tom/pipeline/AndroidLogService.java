/*
 * Clears and dumps the Android log with adb logcat, run against the device whose serial is in the
 * current context. IOExceptions from the shell are rethrown as InternalException.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.LocalShellService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.major.tom.interfaces.DeviceLogService;

import java.io.IOException;

public class AndroidLogService implements DeviceLogService {
    private ContextHolder contextHolder;
    private LocalShellService shell;
    
    public AndroidLogService(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }


    @Override
    public void clearLog() {
        try {
            // "-c" empties the log buffer on the device.
            getShellService().adbShell("logcat", "-c");
        } catch (IOException e) {
            throw new InternalException(e, "Unable to clear log", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public String getLog() {
        try {
            // "-d" dumps the buffer and exits instead of streaming, and "-v time" prefixes each
            // line with its timestamp.
            return getShellService().adbShell("logcat", "-d", "-v", "time");
        } catch (IOException e) {
            throw new InternalException(e, "Unable to read log", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Created on first use, so the shell binds to the serial in the context at that moment and
     * keeps using it afterwards.
     */
    private LocalShellService getShellService() {
        if (shell == null) {
            synchronized (this) {
                shell = new LocalShellService(contextHolder.getDevicePipelineContext().getDeviceInfo().getSerialNumber(), getAdbPath());
            }
        }
        return shell;
    }

    /**
     * The adb of the application base folder, as AndroidDeviceUtils finds it.
     */
    public static String getAdbPath() {
        return AndroidDeviceUtils.getAdbPath();
    }
}
