/*
 * Declares calls on a controller that reset its zone controller, optionally for a given project,
 * and set its device info, name, viewport and recovery mode. It also counts element matches within
 * a window and takes a screen through a UI handler.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.UiHandler;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;

/**
 * What the agent may ask a Controller to do besides its commands.
 */
public interface ControllerActions {
    void setNewZoneController();

    void setNewZoneController(Project project);

    void setDeviceInfo(DeviceInfo deviceInfo);

    void setDeviceName(String deviceName);

    int getElementCountInt(String zone, String element, Rectangle window);

    int getElementCountInt(String zone, String element, Rectangle window, int flag);

    void setViewport(Rectangle rect);

    void setInRecovery(boolean inRecovery);

    DeviceImageSource getScreenFrom(UiHandler uiHandler, boolean useHashImage);
}
