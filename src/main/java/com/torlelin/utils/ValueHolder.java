/*
 * Shares one volatile value across threads; a held null counts as empty.
 */
package com.torlelin.utils;

public class ValueHolder<T> {
    private volatile T value;

    public boolean isEmpty() {
        return value == null;
    }

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
