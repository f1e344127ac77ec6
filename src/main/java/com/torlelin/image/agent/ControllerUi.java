/*
 * Declares what a controller needs from its interface: a clean capture, an external tool update,
 * language file extraction, client configuration, exit and dump display.
 */
package com.torlelin.image.agent;

import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

/**
 * What the Controller asks of the user interface it runs beside.
 */
public interface ControllerUi {
    BufferedImage captureCleanImage(UiHandler handler);

    String updateExternalTool(File propertiesFile, String reportPath) throws Exception;

    Map<String, String> extractLanguageFiles(String path, String bundleId, boolean allowOverwrite);

    String[] getClientConfiguration();

    void exit();

    boolean showDump(String mode, String name);
}
