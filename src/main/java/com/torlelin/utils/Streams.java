/*
 * Collects a stream into a list with Collectors.toList, which consumes the stream.
 */
package com.torlelin.utils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Streams {
    public static <T> List<T> toList(Stream<T> stream) {
        return stream.collect(Collectors.toList());
    }
}
