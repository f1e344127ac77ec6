package com.torlelin.image.agent.controller.wrapper;

import java.util.Map;

/**
 * Runs one command in place of the Controller method of the same name. Implementations carry
 * {@link Command} and have a public (ControllerCallbacks, CommandContext) constructor.
 */
public interface CommandHandler {
    Map<String, ?> execute(Object[] args);
}
