package com.torlelin.image.agent;

/**
 * The controllers at work; a controller that is released leaves its devices free for others.
 */
public class ControllerRegistry {

    private static final ControllerRegistry INSTANCE = new ControllerRegistry();

    public static ControllerRegistry getInstance() {
        return INSTANCE;
    }

    public void unregister(Controller controller) {
        DeviceBinding.getInstance().unbindAll(controller);
    }
}
