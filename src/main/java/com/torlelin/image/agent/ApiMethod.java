package com.torlelin.image.agent;

/**
 * Marks a Controller method that a client may call as part of the API.
 */
public @interface ApiMethod {
}
