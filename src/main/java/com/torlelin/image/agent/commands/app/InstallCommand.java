/*
 * Finds the device by its serial number and signs a temporary copy of the package when a keystore
 * is given. It then installs the package through adb and records the package updated last, its
 * version and a true status in the context.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.android.AdbCommandRunner;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.instrumentation.android.KeystoreSigning;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.CommandContext;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.AgentCommand;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.file.Files;

/**
 * Installs an application package on the command's (Android) device, signed first with a custom
 * keystore when one is given. The response carries the installed package and its version.
 * Instrumenting the package and the install flag bits have no tool in this build: the package
 * is installed as given.
 */
public class InstallCommand extends AgentCommand {
    private final String appPath;
    private final boolean reinstall;
    private final KeystoreSigning keystoreSigning;

    public InstallCommand(CommandContext st, int responseMode, String appPath, boolean instrument, boolean reinstall,
                          int flags, KeystoreSigning keystoreSigning) {
        super(st, responseMode);
        this.appPath = appPath;
        this.reinstall = reinstall;
        this.keystoreSigning = keystoreSigning;
    }

    @Override
    public void execute() throws Exception {
        Device device = DeviceManager.getInstance().getDevice(getSerialNumber());
        // A serial with no device gives null, which also fails this check and gets the same
        // user-input error.
        if (!(device instanceof AndroidDevice)) {
            throw new InternalException(null, "Install is supported on Android devices only", InternalException.USER_INPUT_ERROR);
        }
        AdbCommandRunner adb = ((AndroidDevice) device).getClient();
        File apk = new File(appPath);
        if (keystoreSigning != null) {
            // Signing works on a temporary copy, so the file at appPath is left as it was. The
            // finally block deletes that copy whether the install succeeds or fails.
            File signed = Files.createTempFile("signed", ".apk").toFile();
            FileUtils.copyFile(apk, signed);
            keystoreSigning.sign(signed);
            apk = signed;
        }
        try {
            // A non-null return is the install's error text, and it becomes an operation failure.
            String error = AndroidDeviceUtils.installApp(adb, apk.getAbsolutePath(), reinstall, null);
            if (error != null) {
                throw new InternalException(null, error, InternalException.OPERATION_FAILURE);
            }
        } finally {
            if (keystoreSigning != null) {
                apk.delete();
            }
        }
        // The installed package is found in the device's full package dump, read with a 30-second
        // timeout, as the one with the newest lastUpdateTime.
        String pkg = lastUpdated(adb.executeWithTimeout(30000L, "shell", "dumpsys", "package"));
        getSt().addProperty("Package", pkg);
        // With no package found, the version stays null and the device is not asked for it.
        getSt().addProperty("Version", pkg == null ? null : AndroidDeviceUtils.getAppVersionName(pkg, adb));
        getSt().setStatus(true);
    }

    /**
     * The package of the device's package list that was installed or updated last.
     */
    private static String lastUpdated(String dumpsys) {
        String pkg = null;
        String newest = "";
        String current = null;
        // A null dump becomes the text "null", which has no package header, so the result is null.
        for (String line : String.valueOf(dumpsys).split("\n")) {
            line = line.trim();
            if (line.startsWith("Package [")) {
                current = line.substring("Package [".length(), line.indexOf(']'));
            } else if (line.startsWith("lastUpdateTime=") && current != null && line.compareTo(newest) >= 0) {
                newest = line;
                pkg = current;
            }
        }
        return pkg;
    }
}
