/*
 * Notified with an app id and a reason when an app is blocked.
 */
package com.torlelin.device.app;

public interface DeviceAppBlockEventListener {
	void onAppBlockEvent(String appId, String reason);
}
