/*
 * Sets and reads timeout, speed and properties through command lines. Bad values are answered with
 * status false, and a bad property value or an unknown key also sets causeId to USER_INPUT_ERROR.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.Device;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * Session settings: setDefaultTimeout / getDefaultTimeout, setSpeed, setProperty, getProperty.
 */
public class SessionSettingsTests extends StandInDevice {

	@Test
	public void setsAndReadsTheSessionSettings() throws Throwable {
		run("setDefaultTimeout 7");
		assertEquals(7, run("getDefaultTimeout").get("timeout"));
		assertEquals(true, run("setSpeed slow").get("status"));
		assertEquals(true, run("setProperty screen.quality 150").get("status"));
		// Setting screen.quality to 150 leaves the device reporting 100, so the value above 100 is
		// not kept as given.
		assertEquals(100, ((Device) DeviceManager.getInstance().getDevice(serial())).getScreenQuality());
		// Device properties come from device.json, while app.path answers with the absolute stubs
		// folder set as the base directory.
		assertEquals("11", run("getProperty ro.build.version.release").get("text"));
		assertEquals(new File("stubs").getAbsolutePath(), run("getProperty app.path").get("text"));
	}

	@Test
	public void badSettingsAreRefused() throws Throwable {
		assertEquals(false, run("setSpeed warp").get("status"));
		Map<?, ?> response = run("setProperty chrome.load.timeout soon");
		assertEquals(false, response.get("status"));
		assertEquals(InternalException.USER_INPUT_ERROR, response.get("causeId"));
		// An unknown key is refused with the same cause as a bad value.
		assertEquals(InternalException.USER_INPUT_ERROR, run("setProperty no.such.key 1").get("causeId"));
	}
}
