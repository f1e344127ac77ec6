/*
 * Actions that UiHandler.performAction applies to a dump node.
 */
package com.torlelin.image;

public enum ElementAction {
    TABLE_SCROLL_TO_ROW, GET_PROPERTY, SET_PROPERTY
}
