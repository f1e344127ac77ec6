package com.torlelin.device;

import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.UiHandler;

import java.io.File;

/**
 * A handler whose contexts (native, instrumented, web views) can be listed and whose screen can be recorded.
 */
public interface ContextSource extends UiHandler {

    /**
     * Where files given by URL are downloaded: downloads/ in the application base folder.
     */
    static File getDownloadFolder() {
        File folder = new File(AppEnvironment.getApplicationBaseDir(), "downloads");
        folder.mkdirs();
        return folder;
    }

    /**
     * Makes this handler's video recorder and registers it.
     */
    void createVideoRecorder();
}
