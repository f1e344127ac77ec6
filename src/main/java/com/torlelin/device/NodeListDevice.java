package com.torlelin.device;

/**
 * A device that lists its screen's nodes itself (UiHandler.getListNodes) when it is ready.
 */
public interface NodeListDevice {
}
