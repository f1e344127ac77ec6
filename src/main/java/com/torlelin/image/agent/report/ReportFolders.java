package com.torlelin.image.agent.report;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes the folder of each report and remembers the one in use.
 */
public class ReportFolders {
    private static volatile File currentFolder;

    /**
     * Makes {@code <parent>/<test>_<yyyyMMdd_HHmmss_SSS>} and makes it the current folder.
     */
    public static File create(File parent, String testName) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File folder = new File(parent, (testName == null ? "test" : testName.replaceAll("[\\\\/:*?\"<>|]", "_")) + "_" + stamp);
        if (!folder.mkdirs()) {
            throw new IllegalStateException("Could not create report folder " + folder);
        }
        currentFolder = folder;
        return folder;
    }

    public static File getCurrentFolder() {
        return currentFolder;
    }
}
