/*
 * An enum whose only constant is APPIUM_GRID.
 */
package com.torlelin.ehm.api;

public enum ExecutionType {
    APPIUM_GRID
}
