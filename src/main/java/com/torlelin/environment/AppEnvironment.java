package com.torlelin.environment;

import com.torlelin.imagestudio.model.StudioModel;

import java.io.File;

/**
 * The application base folder, under which the tools are found (bin/adb/adb, ...).
 * Set by the system property {@value #BASE_DIR_PROPERTY}; the working folder when unset.
 */
public class AppEnvironment {
    public static final String BASE_DIR_PROPERTY = "app.base.dir";

    public static File getApplicationBaseDir() {
        return new File(System.getProperty(BASE_DIR_PROPERTY, System.getProperty("user.dir"))).getAbsoluteFile();
    }

    /**
     * The application's model.
     */
    public static StudioModel get() {
        return StudioModel.getInstance();
    }
}
