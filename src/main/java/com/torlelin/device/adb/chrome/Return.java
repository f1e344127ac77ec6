package com.torlelin.device.adb.chrome;

/**
 * Gson target for the value a Runtime.evaluate reply returns.
 */
public class Return {
    String value;
}
