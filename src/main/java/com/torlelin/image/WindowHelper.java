package com.torlelin.image;

import com.torlelin.device.Device;
import com.torlelin.image.agent.CommandContext;

import java.awt.Rectangle;

/**
 * The window a command works in.
 */
public final class WindowHelper {
    private WindowHelper() {
    }

    /**
     * The handler of the host's own desktop: none here, every window is a device's.
     */
    public static UiHandler getDefaultHandler() {
        return null;
    }

    /**
     * The rectangle moved so that it starts on the screen.
     */
    public static Rectangle adjustRect(Rectangle rect) {
        return new Rectangle(Math.max(0, rect.x), Math.max(0, rect.y), rect.width, rect.height);
    }

    /**
     * The window of a device: its screen, under the device's name.
     */
    public static Rectangle resolveWindow(Device device, CommandContext st) {
        return device.getWindowBounds(device.getFullName());
    }
}
