package com.torlelin.image;

/**
 * How an element is identified: by OCR text, in the native dump, in the web dump, by its repository image,
 * as a complex element, or composed of others.
 */
public enum ElementType {
    OCR, NATIVE, WEB, ELEMENT, COMPLEX, COMPOSE
}
