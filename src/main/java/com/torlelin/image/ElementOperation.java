/*
 * Operations that UiHandler.executeOperation runs on a dump node with one value.
 */
package com.torlelin.image;

public enum ElementOperation {
    GET_PROPERTY, WEB_SELECT, TABLE_GET_ROWS
}
