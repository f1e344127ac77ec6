package com.torlelin.stubs.cloud;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the cloud agent's upload endpoint: a multipart POST to /remoting/fileUpload (parts "name", "timeout",
 * "fileData") keeps the file as &lt;state&gt;/&lt;id&gt;/&lt;name&gt; and answers "fileId:&lt;id&gt;".
 * Start: java -cp target/test-classes com.torlelin.stubs.cloud.AgentUploadEndpoint stateDir [port]
 */
public class AgentUploadEndpoint implements Closeable {
	private final HttpServer server;
	private final File state;

	public AgentUploadEndpoint(File state, int port) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/remoting/fileUpload", this::upload);
		server.start();
	}

	private void upload(HttpExchange ex) throws IOException {
		Map<String, Multipart.Part> parts = Multipart.parse(ex.getRequestBody().readAllBytes(),
				ex.getRequestHeaders().getFirst("Content-Type"));
		String reply;
		int status = 200;
		if (!"POST".equals(ex.getRequestMethod()) || !parts.containsKey("name") || !parts.containsKey("fileData")) {
			status = 400;
			reply = "expected a multipart POST with name and fileData";
		} else {
			String id = UUID.randomUUID().toString();
			File dir = new File(state, id);
			dir.mkdirs();
			Files.write(new File(dir, new File(parts.get("name").text()).getName()).toPath(), parts.get("fileData").data);
			reply = "fileId:" + id;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new AgentUploadEndpoint(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).getPort());
	}
}
