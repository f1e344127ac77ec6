/*
 * Runs shell commands only through command objects: one overload fills in the 10000 default
 * timeout, while the raw-string overload always throws an internal error telling callers to use a
 * command object.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

public interface ShellService {
    int defaultTimeout = 10000;
    String EXPERI_USER_IDENT = "experiUser";

    String adbShell(long timeout, IADBCommand adbCommand, String... options);

    default String adbShellWithDefaultTimeout(IADBCommand adbCommand, String... options) {
        return adbShell(defaultTimeout, adbCommand, options);
    }

    default String adbShell(long timeout, String... commands) {
        throw new InternalException(null, "Illegal adb run detected. Please use ADBCommand tool to run adb commands.", "INTERNAL_ERROR");
    }
}
