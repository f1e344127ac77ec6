package com.torlelin.device;

/**
 * A device that launches an app through an element of its home screen ("type:value").
 */
public interface DeviceHandle {

    void launchByElement(String element);
}
