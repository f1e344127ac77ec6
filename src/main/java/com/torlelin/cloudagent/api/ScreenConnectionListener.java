/*
 * An interface that declares no methods of its own.
 */
package com.torlelin.cloudagent.api;

public interface ScreenConnectionListener {
}
