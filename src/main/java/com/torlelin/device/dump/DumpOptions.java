package com.torlelin.device.dump;

/**
 * What a UI dump includes.
 */
public class DumpOptions {
}
