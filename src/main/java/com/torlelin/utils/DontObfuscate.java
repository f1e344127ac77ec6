package com.torlelin.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose names must stay as they are.
 */
@Target(ElementType.TYPE)
public @interface DontObfuscate {
}
