package com.torlelin.device;

import com.torlelin.device.dump.CodeLocation;

/**
 * The UI side of an iOS device: the app in front and the SpringBoard (home screen) elements.
 */
public interface IosUiHandler {

    boolean hasActiveApplication();

    AppInfo getActiveApplication();

    int getOsMajorVersion();

    /**
     * Runs the device's own element query for this code location; null when it has none.
     */
    Object execute(CodeLocation codeLocation);

    /**
     * Finds the SpringBoard element with this text, clicking it when asked; whether it was found.
     */
    boolean selectSpringboardElement(String text, boolean click);
}
