package com.torlelin.image.agent;

/**
 * Marks a Controller method that runs around command execution.
 */
public @interface ExecutionHook {
}
