package com.torlelin.image.agent.events;

/**
 * A Controller has taken the focus of its device.
 */
public class DeviceFocusEvent {
}
