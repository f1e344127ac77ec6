/*
 * Checks listing, reading, opening and closing the stub device, and that an offline state makes
 * opening fail. It also checks that a controller without a licence neither accepts setDevice nor
 * gets a device under its commands by adding or binding one.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.image.ControllerInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Select, open and close a device: getConnectedDevices, getDeviceProperty, openDevice, closeDevice, setDevice.
 */
public class DeviceSelectionTests extends StandInDevice {

	@Test
	public void listsReadsOpensAndClosesTheDevice() throws Throwable {
		assertTrue(run("getConnectedDevices").get("text").toString().contains("adb:GroupA"));
		assertEquals("GroupA", run("getDeviceProperty ro.product.model").get("text"));
		long start = System.currentTimeMillis();
		// Opening waits for the device's first streamed frame (up to 40 s when none comes).
		assertEquals(true, run("openDevice").get("status"));
		// The 30 s bound fails the test if opening falls back to the full wait for a frame.
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertEquals(true, run("closeDevice").get("status"));
	}

	@Test
	public void openingAnOfflineDeviceFails() throws Throwable {
		// Marks the device offline in device.json so that openDevice fails.
		FileUtils.write(new File(dir, "device.json"), deviceState().replace("\"state\": \"device\"", "\"state\": \"offline\""),
				StandardCharsets.UTF_8);
		Map<?, ?> response = run("openDevice");
		assertEquals(false, response.get("status"));
		assertTrue(response.get("errorMessage").toString().contains("not online"));
	}

	@Test
	public void setDeviceIsRefusedWithoutALicence() throws Throwable {
		// The controller made here is refused setDevice for want of an Android licence.
		ControllerInterface unlicensed = ControllerStart.create("unlicensed");
		Map<?, ?> response = (Map<?, ?>) ControllerStart.run(unlicensed, "setDevice " + serial());
		assertEquals(false, response.get("status"));
		assertTrue(response.get("errorMessage").toString().contains("No licence for ANDROID devices"));
		// The refusal binds nothing, and adding the device, bound or not, puts no device under the commands.
		String click = "click NATIVE \"xpath=//*[@text='OK']\" 0 1";
		ControllerStart.run(unlicensed, "addDevice " + serial() + " adb:GroupA");
		assertEquals(false, ((Map<?, ?>) ControllerStart.run(unlicensed, click)).get("status"));
		unlicensed.bindDeviceBySN(serial());
		// Once the device is bound by serial, addDevice fails outright, and the click still fails.
		assertEquals(false, ((Map<?, ?>) ControllerStart.run(unlicensed, "addDevice " + serial() + " adb:GroupA")).get("status"));
		assertEquals(false, ((Map<?, ?>) ControllerStart.run(unlicensed, click)).get("status"));
		// No swipe in device.json shows that no tap reached the device.
		assertFalse(deviceState().contains("swipe"));
	}
}
