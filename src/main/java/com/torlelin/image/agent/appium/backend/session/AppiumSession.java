/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.torlelin.image.agent.appium.backend.session;

public class AppiumSession {
}
