/*
 * Web-element operations; the only constant is a click.
 */
package com.torlelin.image;

public enum WebOperation {
    WEB_CLICK
}
