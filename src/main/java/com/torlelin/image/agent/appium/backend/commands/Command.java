package com.torlelin.image.agent.appium.backend.commands;

public interface Command {
    DriverCommand getDriverCommand();

    /** The platform the command runs on; null when unknown. */
    Object getPlatform();
}
