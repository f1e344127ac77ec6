package com.torlelin.image.agent.controller;

/**
 * How fast commands run; FAST takes the screen without waiting for a fresh frame.
 */
public enum ExecutionSpeed {
    FAST, NORMAL, SLOW
}
