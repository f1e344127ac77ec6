package com.torlelin.image.agent;

/**
 * Thrown when the agent may not go on, such as when an evaluation licence ran out of operations.
 */
public class SeeTestInternalError extends Error {
    public SeeTestInternalError(String message) {
        super(message);
    }
}
