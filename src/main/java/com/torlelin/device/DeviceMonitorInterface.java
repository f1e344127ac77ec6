/*
 * Accepts raw monitoring samples of any type, one object per call.
 */
package com.torlelin.device;

public interface DeviceMonitorInterface {
	void addRawSample(Object sample);
}
