/*
 * Runs location, device-action and text commands on the device from StandInDevice, then reads back
 * device.json and ui.xml, which the adb script rewrites, to see what reached the device. A second
 * client with no device checks that a failed sendText of an ENCRYPT: secret reports only the
 * encrypted form. The same secret sent to the real device arrives as its plain text.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.torlelin.image.ControllerInterface;
import com.torlelin.utils.EncryptUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Location and simple device actions: mock location, deviceAction, network connection, sendText, shake.
 */
public class LocationActionTests extends StandInDevice {

	@Test
	public void mocksTheLocationAndActsOnTheDevice() throws Throwable {
		run("enableMockLocation");
		run("setLocation 32.1 34.8");
		Map<?, ?> location = run("getLocation");
		assertEquals(32.1, location.get("latitude"));
		assertEquals(34.8, location.get("longitude"));
		run("clearLocation");
		assertEquals(true, run("deviceAction home").get("status"));
		run("setNetworkConnection wifi false");
		assertEquals("false", run("getNetworkConnection wifi").get("text"));
		run("sendText hello");

		// Gson parses the state into nested maps and lists, so the settings, broadcasts and input
		// are read by key and cast.
		Map<?, ?> state = new Gson().fromJson(deviceState(), Map.class);
		Map<?, ?> settings = (Map<?, ?>) state.get("settings");
		// Enabling mock location sets the secure setting mock_location to "1", and turning wifi
		// off sets global wifi_on to "0".
		assertEquals("1", ((Map<?, ?>) settings.get("secure")).get("mock_location"));
		assertEquals("0", ((Map<?, ?>) settings.get("global")).get("wifi_on"));
		List<?> broadcasts = (List<?>) state.get("broadcasts");
		assertTrue(broadcasts.get(0).toString().contains("32.1") && broadcasts.get(0).toString().contains("34.8"));
		assertEquals(2, broadcasts.size());
		// The home action is recorded as keyevent 3, and sendText as a text event carrying the
		// string.
		assertTrue(((List<?>) state.get("input")).containsAll(List.of(List.of("keyevent", "3"), List.of("text", "hello"))));
		assertTrue(FileUtils.readFileToString(new File(dir, "ui.xml"), StandardCharsets.UTF_8).contains("text=\"hello\""));
	}

	@Test
	public void aSecretThatFailsToSendIsShownAsPassedIn() throws Throwable {
		// The key and the ciphertext are used only as given; the test relies only on the decrypted
		// text reaching the device at 285.
		String secret = "ENCRYPT:" + EncryptUtils.encrypt("\0pass word", "texprhyxy");
		// No device is set on this client, so the send fails.
		ControllerInterface noDevice = ControllerStart.create("grpa");
		Map<?, ?> response = (Map<?, ?>) ControllerStart.run(noDevice, "sendText \"" + secret + "\"");
		assertEquals(false, response.get("status"));
		assertTrue(response.get("errorMessage").toString().startsWith("Failed to send text " + secret));
		// The whole response map is checked, so neither the message nor any other field may carry
		// the plain text.
		assertFalse(response.toString().contains("pass word"));
		// The device is sent the converted text.
		run("sendText \"" + secret + "\"");
		assertTrue(FileUtils.readFileToString(new File(dir, "ui.xml"), StandardCharsets.UTF_8).contains("text=\"pass word\""));
	}

	@Test
	public void actionsTheDeviceCannotDoFail() throws Throwable {
		// Actions the device cannot do come back as response maps with an errorMessage, not as
		// thrown exceptions.
		assertEquals("Unsupported Operation: fly", run("deviceAction fly").get("errorMessage"));
		assertTrue(run("shake").get("errorMessage").toString().contains("not supported on Android"));
		assertTrue(run("receiveIncomingCall 5550100 10").get("errorMessage").toString().contains("device is local"));
	}
}
