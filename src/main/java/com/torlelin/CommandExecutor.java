/*
 * Single-method contract: implementors perform one action through execute.
 */
package com.torlelin;

public interface CommandExecutor {

    void execute();
}
