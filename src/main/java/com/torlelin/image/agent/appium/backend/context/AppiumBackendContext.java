/*
 * A backend context known to callers only by the name it reports.
 */
package com.torlelin.image.agent.appium.backend.context;

public interface AppiumBackendContext {
    String getName();
}
