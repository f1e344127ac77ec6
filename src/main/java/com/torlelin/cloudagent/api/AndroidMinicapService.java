/*
 * Declares per-device screen streaming: a connection is started with size and frame-rate limits,
 * streams are opened for a device, quality and refresh rate are adjusted, and
 * ScreenConnectionListener instances are added or removed.
 */
package com.torlelin.cloudagent.api;

import java.io.Closeable;
import java.io.InputStream;

public interface AndroidMinicapService extends Closeable { //System API
	void startScreenConnection(String udid, int maxWidth, int maxHeight, int desiredFPS);

	InputStream createScreenStream(String udid, int width, int height, int desiredFPS);

	void stopScreenConnection(String udid);

	int getDeviceServingPort(String udid);

	void setScreenQuality(String udid, int quality);

	void setScreenRefreshRate(String udid, int refreshRate);

	void addListener(ScreenConnectionListener l);

	void removeListener(ScreenConnectionListener l);
}
