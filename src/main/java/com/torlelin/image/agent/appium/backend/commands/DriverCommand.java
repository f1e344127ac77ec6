package com.torlelin.image.agent.appium.backend.commands;

/** A driver command: its name, and whether running it clears the Appium element cache. */
public enum DriverCommand {
    ;
    public final String driverCommandName;
    public final boolean clearElementsCache;

    DriverCommand(String driverCommandName, boolean clearElementsCache) {
        this.driverCommandName = driverCommandName;
        this.clearElementsCache = clearElementsCache;
    }
}
