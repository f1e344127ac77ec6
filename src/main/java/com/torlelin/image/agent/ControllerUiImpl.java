package com.torlelin.image.agent;

import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

/**
 * The Controller's side of the user interface when the agent runs with no studio window: screens
 * come from the device itself, and what needs the window is refused.
 */
public class ControllerUiImpl implements ControllerUi {

    @Override
    public BufferedImage captureCleanImage(UiHandler handler) {
        return handler.getScreen(false).getImage();
    }

    @Override
    public String updateExternalTool(File propertiesFile, String reportPath) {
        throw new InternalException(null, "No external test management tool is configured",
                InternalException.OPERATION_FAILURE);
    }

    @Override
    public Map<String, String> extractLanguageFiles(String path, String bundleId, boolean allowOverwrite) {
        throw new InternalException(null, "Extracting language files needs the studio window",
                InternalException.OPERATION_FAILURE);
    }

    @Override
    public String[] getClientConfiguration() {
        return new String[0];
    }

    /**
     * There is no window to close.
     */
    @Override
    public void exit() {
    }

    /**
     * There is no window to show a dump in.
     */
    @Override
    public boolean showDump(String mode, String name) {
        return false;
    }
}
