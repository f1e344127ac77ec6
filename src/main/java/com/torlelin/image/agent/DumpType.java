package com.torlelin.image.agent;

/**
 * Which UI dump to take: the web view's page, the app's own (instrumented) one, or the whole screen's.
 */
public enum DumpType {
    WEB, APP, OUT_APP
}
