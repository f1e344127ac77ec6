/*
 * Uploads a small binary file through UploadFileLogic to a local agent endpoint stub. It then
 * checks that the returned id names the folder, under the agent's state folder, that holds a
 * byte-identical copy.
 */
package com.torlelin.cloudagent.api;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.stubs.cloud.AgentUploadEndpoint;

public class UploadFileLogicTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadGivesTheIdTheAgentKeepsTheFileUnder() throws Exception {
		File state = tmp.newFolder("agent");
		File file = tmp.newFile("app.apk");
		// The bytes include zero, 0xff and CR LF, so any text decoding or line-ending change would
		// break the comparison.
		byte[] bytes = { 0, 1, 2, (byte) 0xff, '\r', '\n', 'x' };
		Files.write(file.toPath(), bytes);
		try (AgentUploadEndpoint agent = new AgentUploadEndpoint(state, 0)) {
			// Port 0 for the stub; the real port comes from getPort.
			String id = new UploadFileLogic(file, "127.0.0.1", agent.getPort(), 60, false).upload();
			assertArrayEquals(bytes, Files.readAllBytes(new File(state, id + "/app.apk").toPath()));
		}
	}
}
