package com.torlelin.image.agent.appium.backend.model;

/** An element search, printed into the no-such-element message. */
public class ElementQuery {
}
