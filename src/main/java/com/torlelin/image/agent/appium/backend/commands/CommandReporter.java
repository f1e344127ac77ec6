/*
 * An interface of two argument-free calls, turnOn and turnOff.
 */
package com.torlelin.image.agent.appium.backend.commands;

public interface CommandReporter {
    void turnOn();

    void turnOff();
}
