/*
 * A service that reports status as a map of string names to string values.
 */
package com.torlelin.major.tom.interfaces;

import java.util.Map;

public interface StatusService {
    Map<String, String> getStatus();
}
