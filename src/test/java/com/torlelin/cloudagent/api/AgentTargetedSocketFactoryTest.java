/*
 * Checks that AgentTargetedSocketFactory reaches a device port through an agent forwarder. Each
 * test sends "ping" through the factory to a local echo service and reads it back, while the stub
 * forwarder records the header the factory sent. Without a device id the header carries only the
 * port; with one it carries both the port and the id. With secure set, the link to the forwarder
 * uses TLS.
 */
package com.torlelin.cloudagent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.Socket;
import java.util.List;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.stubs.cloud.AgentForwarder;
import com.torlelin.stubs.cloud.EchoService;

public class AgentTargetedSocketFactoryTest {
	/**
	 * A 36-character device id; the three-character "abc" used later is refused with
	 * IllegalArgumentException.
	 */
	private static final String UDID = "0123456789abcdef0123456789abcdef0123";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private EchoService device;

	@Before
	public void start() throws Exception {
		// Created with port 0; the tests then use whatever port getPort reports.
		device = new EchoService(0);
	}

	@After
	public void stop() throws Exception {
		device.close();
	}

	/**
	 * Writes four bytes and reads four back, so the call returns once the echo of "ping" has
	 * arrived, or at end of stream.
	 */
	private static String echo(SocketFactory factory, int port) throws Exception {
		try (Socket s = factory.createSocket("127.0.0.1", port)) {
			s.getOutputStream().write("ping".getBytes());
			return new String(s.getInputStream().readNBytes(4));
		}
	}

	@Test
	public void binaryHeaderReachesTheDevicePort() throws Exception {
		// No key store here; only the TLS test gives the forwarder one.
		try (AgentForwarder agent = new AgentForwarder(0, null, null)) {
			assertEquals("ping", echo(new AgentTargetedSocketFactory("127.0.0.1", agent.getPort(), false), device.getPort()));
			// One connection gives exactly one recorded header: "FW" and the device port, with no
			// device id.
			assertEquals(List.of("FW " + device.getPort()), agent.headers);
		}
	}

	@Test
	public void textHeaderNamesTheDevice() throws Exception {
		try (AgentForwarder agent = new AgentForwarder(0, null, null)) {
			assertEquals("ping", echo(new AgentTargetedSocketFactory("127.0.0.1", agent.getPort(), false, UDID), device.getPort()));
			assertEquals(List.of("FS port=" + device.getPort() + "&udid=" + UDID), agent.headers);
			AgentTargetedSocketFactory shortUdid = new AgentTargetedSocketFactory("127.0.0.1", agent.getPort(), false, "abc");
			// Building the factory with a short id succeeds; the id is refused only when a socket
			// is created.
			assertThrows(IllegalArgumentException.class, () -> shortUdid.createSocket("127.0.0.1", device.getPort()));
		}
	}

	@Test
	public void securedFactoryTalksTlsToTheForwarder() throws Exception {
		File store = new File(tmp.getRoot(), "agent.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"agent", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// Exit code 0 means the store exists before the forwarder opens it.
		assertEquals(0, keytool.waitFor());
		// GlobalTrustConf reads the JVM's trust store at its first use.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try (AgentForwarder agent = new AgentForwarder(0, store, "changeit")) {
			assertEquals("ping", echo(new AgentTargetedSocketFactory("127.0.0.1", agent.getPort(), true), device.getPort()));
		} finally {
			// Cleared in finally so that later code in the same JVM does not read these trust
			// store properties.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}
}
