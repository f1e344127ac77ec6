package com.torlelin.image.agent.events;

/**
 * A line for the command log of a device.
 */
public class CommandLogEvent {

    private final String serialNumber;
    private final String text;

    public CommandLogEvent(String serialNumber, String text) {
        this.serialNumber = serialNumber;
        this.text = text;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getText() {
        return text;
    }
}
