package com.torlelin.imagestudio.model;

/**
 * The kind of an element name: a native or a web locator.
 */
public enum ElementKind {
    NATIVE, WEB
}
