package com.torlelin.imagestudio.execution;

/**
 * The client-side context a command is run in.
 */
public class ExecutionContext {
}
