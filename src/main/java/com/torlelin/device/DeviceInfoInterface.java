/*
 * Declares no members, so implementing it adds no methods.
 */
package com.torlelin.device;

public interface DeviceInfoInterface {
}
