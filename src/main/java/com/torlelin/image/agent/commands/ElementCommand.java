package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;

/**
 * The element a command acts on: its zone and name, how it is identified, the locator that finds
 * it on the device, which of the matches, and the response flags of the command.
 */
public class ElementCommand {

    private final UiHandler uiHandler;
    private final String zoneName;
    private final String elementName;
    private final ElementType elementType;
    private final String locator;
    private final int index;
    private final int responseFlags;

    public ElementCommand(UiHandler uiHandler, String zoneName, String elementName, ElementType elementType,
                          String locator, int index, int responseFlags) {
        this.uiHandler = uiHandler;
        this.zoneName = zoneName;
        this.elementName = elementName;
        this.elementType = elementType;
        this.locator = locator;
        this.index = index;
        this.responseFlags = responseFlags;
    }

    public UiHandler getUiHandler() {
        return uiHandler;
    }

    /** The handler as a device; a handler that is no device throws ClassCastException. */
    public Device getDevice() {
        return (Device) uiHandler;
    }

    public String getElementName() {
        return elementName;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public String getLocator() {
        return locator;
    }

    public int getIndex() {
        return index;
    }

    public int getResponseFlags() {
        return responseFlags;
    }
}
