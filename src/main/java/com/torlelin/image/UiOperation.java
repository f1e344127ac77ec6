/*
 * The operation that UiHandler.performOperation takes with a dump node.
 */
package com.torlelin.image;

public enum UiOperation {
    SWIPE_TEXT
}
