package com.torlelin.image.agent;

/**
 * Marks a Controller method for use inside the agent only.
 */
public @interface Internal {
}
