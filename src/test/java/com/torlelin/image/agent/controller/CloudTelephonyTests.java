/*
 * Checks telephony and network-profile commands for a device with a host:port serial, each
 * reaching a cloud server started in-process on a temporary state folder. The effects show as
 * files under that folder's devices/<serial> directory. The server's host, port, user and password
 * reach the controller as system properties, which take effect when the controller is created.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.stubs.cloud.CloudServerApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Cloud telephony and network profiles of a cloud device (a device reached over the network), through the cloud
 * server stand-in: receiveIncomingCall, receiveIncomingSMS, getNVProfiles, setNetworkConditions.
 */
public class CloudTelephonyTests extends StandInDevice {
	private CloudServerApi server;
	private File device;

	@Override
	protected String serial() {
		// The serial has the host:port shape used here for a cloud device.
		return "127.0.0.1:5601";
	}

	@Before
	public void startServer() throws Exception {
		File state = tmp.newFolder("server");
		device = new File(state, "devices/" + serial());
		device.mkdirs();
		FileUtils.write(new File(state, "nv-profiles.properties"), "3G=slow\nEdge=slower\n", StandardCharsets.UTF_8);
		// Port 0 lets the server take any free port, which is read back through getPort for the
		// properties.
		server = new CloudServerApi(state, 0);
		server.addUser("alice", "secret");
		System.setProperty("cloud.server.host", "127.0.0.1");
		System.setProperty("cloud.server.port", String.valueOf(server.getPort()));
		System.setProperty("cloud.server.user", "alice");
		System.setProperty("cloud.server.password", "secret");
		// JUnit 4 runs the base class's @Before first, so the controller made there predates these
		// properties and is replaced here.
		controller = ExampleStart.create("grpa", serial());
	}

	@After
	public void stopServer() {
		// Only the host is cleared; with no host, the controller treats no server as set, as the
		// second test shows.
		System.clearProperty("cloud.server.host");
		server.close();
	}

	private String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(device, name), StandardCharsets.UTF_8);
	}

	@Test
	public void callsTextsAndSetsNetworkProfiles() throws Throwable {
		assertEquals(true, run("receiveIncomingCall 5550100 10").get("status"));
		assertEquals("5550100 10\n", read("calls.txt"));
		assertEquals(true, run("receiveIncomingSMS 5550100 \"hi there\"").get("status"));
		assertTrue(read("sms.txt").contains("hi there"));
		// Profiles come back in the order of nv-profiles.properties.
		assertArrayEquals(new String[]{"3G", "Edge"}, (String[]) run("getNVProfiles").get("items"));
		assertEquals(true, run("setNetworkConditions 3G 1000").get("status"));
		assertEquals("3G 1000\n", read("nv-profile.txt"));
		assertEquals(true, run("setNetworkConditions cancel").get("status"));
		// cancel removes the profile file rather than writing an empty one.
		assertFalse(new File(device, "nv-profile.txt").exists());
	}

	@Test
	public void unknownProfilesAndMissingServersFail() throws Throwable {
		assertEquals(false, run("setNetworkConditions 5G").get("status"));
		System.clearProperty("cloud.server.host");
		// Recreated so that the controller is built without a server host.
		controller = ExampleStart.create("grpa", serial());
		Map<?, ?> response = run("getNVProfiles");
		assertEquals(false, response.get("status"));
		assertTrue(response.get("errorMessage").toString().contains("No cloud server is set"));
	}
}
