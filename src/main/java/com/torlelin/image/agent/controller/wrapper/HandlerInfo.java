/*
 * Pairs a handler class with the constructor that makes its instances; both are set once and only
 * read back.
 */
package com.torlelin.image.agent.controller.wrapper;

import java.lang.reflect.Constructor;

/**
 * A handler class and the constructor that makes its instances.
 */
public class HandlerInfo {
    /**
     * A raw type, so its newInstance gives Object and callers must cast.
     */
    private final Constructor constructor;
    private final Class<?> handlerClass;

    public HandlerInfo(Constructor constructor, Class<?> handlerClass) {
        this.constructor = constructor;
        this.handlerClass = handlerClass;
    }

    public Constructor getConstructor() {
        return constructor;
    }

    public Class<?> getHandlerClass() {
        return handlerClass;
    }
}
