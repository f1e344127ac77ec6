/*
 * Collects a command's named options in the order they were added. put returns the builder so
 * calls can be chained, and a repeated name replaces its earlier value.
 */
package com.torlelin.image.agent.commands;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named options of a device command.
 */
public class CommandBuilder {

    private final Map<String, Object> options = new LinkedHashMap<>();

    public static CommandBuilder create() {
        return new CommandBuilder();
    }

    public CommandBuilder put(String name, Object value) {
        options.put(name, value);
        return this;
    }

    public Object get(String name) {
        return options.get(name);
    }
}
