/*
 * Runs the supplier on the first get, under the object's lock, and answers that same result on
 * every later get.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

/**
 * A value made on first use.
 */
public final class Lazy<T> {

    private Supplier<T> supplier;
    private T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    public synchronized T get() {
        if (supplier != null) {
            value = supplier.get();
            // Clearing the supplier marks the value as made, so a null result is kept too and not
            // recomputed.
            supplier = null;
        }
        return value;
    }
}
