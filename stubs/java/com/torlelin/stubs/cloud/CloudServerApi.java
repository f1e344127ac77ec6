package com.torlelin.stubs.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the cloud server's REST API. State folder: users.properties (user=password), keys.properties
 * (user=access key, made at a user's first get-access-key), keystores/&lt;user&gt;/. Every call needs "Authorization:
 * Basic user:password" or "Bearer &lt;access key&gt;" (else 401).
 * - POST /api/v1/applications/instrument (multipart file, deviceSerialNumber, needToInstrument): the IPA (a zip) back,
 *   with an entry "instrumentation.txt" holding the serial number added when needToInstrument is true;
 * - POST /api/v1/applications/uploadCustomKeystore (multipart file, keystorePassword, alias, keyPassword): keeps a
 *   PKCS12 key store that opens with the password and holds the alias, answers {"data":{"path":...}}, else 400;
 * - GET /api/v1/grid/get-access-key: {"data":{"key":...}} of the user;
 * - GET /api/v1/license/get-license: always 403, refused;
 * - GET /api/v1/devices: the devices, folders devices/&lt;serial&gt;/ of the state, as {"data":[{"serialNumber":...,
 *   "reservedBy":...}]}, reservedBy being the content of the device's file reservedBy (left out when there is none);
 * - POST /api/v1/devices/&lt;serial&gt;/release: deletes the device's reservedBy;
 * - POST /api/v1/devices/&lt;serial&gt;/incoming-call (phoneNumber, duration) and .../incoming-sms (from, content):
 *   appends "phoneNumber duration" to the device's calls.txt, "from content" to its sms.txt (404 for an unknown device);
 * - POST /api/v1/devices/&lt;serial&gt;/nv-profile (profile, duration): writes "profile duration" to the device's
 *   nv-profile.txt, deletes it for an empty profile; 400 for a profile not in nv-profiles.properties;
 * - GET /api/v1/nv-profiles: the names in nv-profiles.properties (name=description) as {"data":[{"name":...}]}.
 * Start: java -cp target/test-classes com.torlelin.stubs.cloud.CloudServerApi stateDir [port]
 */
public class CloudServerApi implements Closeable {
	private final HttpServer server;
	private final File state;
	/** Query strings of the licence requests refused. */
	public final List<String> refusedLicences = Collections.synchronizedList(new LinkedList<>());
	/** Headers of the last request. */
	public volatile Headers lastHeaders;

	public CloudServerApi(File state, int port) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v1/", this::handle);
		server.start();
	}

	/** Adds a user to the state. */
	public synchronized void addUser(String user, String password) throws IOException {
		Properties users = load("users.properties");
		users.setProperty(user, password);
		store(users, "users.properties");
	}

	private void handle(HttpExchange ex) throws IOException {
		lastHeaders = ex.getRequestHeaders();
		String user = user(ex.getRequestHeaders().getFirst("Authorization"));
		String path = ex.getRequestURI().getPath();
		if (user == null) {
			reply(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/v1/license/get-license")) {
			refusedLicences.add(ex.getRequestURI().getRawQuery());
			reply(ex, 403, "text/plain", "licence refused".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/v1/grid/get-access-key")) {
			reply(ex, 200, "application/json", json("key", accessKey(user)));
		} else if (path.equals("/api/v1/applications/instrument")) {
			Map<String, Multipart.Part> parts = parts(ex);
			byte[] ipa = parts.get("file").data;
			if (Boolean.parseBoolean(parts.get("needToInstrument").text())) {
				ipa = instrument(ipa, parts.get("deviceSerialNumber").text());
			}
			reply(ex, 200, "application/octet-stream", ipa);
		} else if (path.equals("/api/v1/applications/uploadCustomKeystore")) {
			Map<String, Multipart.Part> parts = parts(ex);
			File dir = new File(state, "keystores/" + user);
			dir.mkdirs();
			File kept = new File(dir, new File(parts.get("file").filename).getName());
			try {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(new ByteArrayInputStream(parts.get("file").data), parts.get("keystorePassword").text().toCharArray());
				if (!keyStore.containsAlias(parts.get("alias").text())) {
					throw new IOException("no alias " + parts.get("alias").text());
				}
				Files.write(kept.toPath(), parts.get("file").data);
				reply(ex, 200, "application/json", json("path", kept.getAbsolutePath()));
			} catch (Exception e) {
				reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/api/v1/devices")) {
			StringBuilder list = new StringBuilder();
			File[] devices = new File(state, "devices").listFiles(File::isDirectory);
			for (File d : devices == null ? new File[0] : devices) {
				File reservedBy = new File(d, "reservedBy");
				list.append(list.length() == 0 ? "" : ",").append("{\"serialNumber\":").append(quote(d.getName()))
						.append(reservedBy.exists() ? ",\"reservedBy\":" + quote(Files.readString(reservedBy.toPath()).trim()) : "")
						.append("}");
			}
			reply(ex, 200, "application/json", ("{\"data\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/api/v1/devices/") && path.split("/").length == 6) {
			File device = new File(state, "devices/" + path.split("/")[4]);
			Map<String, String> form = form(ex);
			String call = path.split("/")[5];
			if (!device.isDirectory() || !(call.equals("release") || call.equals("incoming-call") || call.equals("incoming-sms")
					|| call.equals("nv-profile"))) {
				reply(ex, 404, "text/plain", "no such device".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (call.equals("nv-profile") && form.get("profile").isEmpty()) {
				new File(device, "nv-profile.txt").delete();
			} else if (call.equals("nv-profile")) {
				if (load("nv-profiles.properties").getProperty(form.get("profile")) == null) {
					reply(ex, 400, "text/plain", "no such profile".getBytes(StandardCharsets.UTF_8));
					return;
				}
				Files.writeString(new File(device, "nv-profile.txt").toPath(), form.get("profile") + " " + form.get("duration") + "\n");
			} else if (call.equals("release")) {
				new File(device, "reservedBy").delete();
			} else {
				String line = call.equals("incoming-call") ? form.get("phoneNumber") + " " + form.get("duration")
						: form.get("from") + " " + form.get("content");
				Files.writeString(new File(device, call.equals("incoming-call") ? "calls.txt" : "sms.txt").toPath(), line + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			reply(ex, 200, "application/json", "{\"data\":{}}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/v1/nv-profiles")) {
			StringBuilder list = new StringBuilder();
			for (String name : new java.util.TreeSet<>(load("nv-profiles.properties").stringPropertyNames())) {
				list.append(list.length() == 0 ? "" : ",").append("{\"name\":").append(quote(name)).append("}");
			}
			reply(ex, 200, "application/json", ("{\"data\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new java.util.HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String user(String authorization) throws IOException {
		if (authorization == null) {
			return null;
		}
		if (authorization.startsWith("Bearer ")) {
			for (Map.Entry<Object, Object> e : load("keys.properties").entrySet()) {
				if (e.getValue().equals(authorization.substring(7))) {
					return (String) e.getKey();
				}
			}
		} else if (authorization.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
					.split(":", 2);
			if (up.length == 2 && up[1].equals(load("users.properties").getProperty(up[0]))) {
				return up[0];
			}
		}
		return null;
	}

	private synchronized String accessKey(String user) throws IOException {
		Properties keys = load("keys.properties");
		if (keys.getProperty(user) == null) {
			keys.setProperty(user, UUID.randomUUID().toString());
			store(keys, "keys.properties");
		}
		return keys.getProperty(user);
	}

	private static byte[] instrument(byte[] ipa, String serial) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ipa));
				ZipOutputStream zip = new ZipOutputStream(out)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				zip.putNextEntry(new ZipEntry(e.getName()));
				in.transferTo(zip);
			}
			zip.putNextEntry(new ZipEntry("instrumentation.txt"));
			zip.write(serial.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	private static Map<String, Multipart.Part> parts(HttpExchange ex) throws IOException {
		return Multipart.parse(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
	}

	private static byte[] json(String name, String value) {
		String v = value.replace("\\", "\\\\").replace("\"", "\\\"");
		return ("{\"data\":{\"" + name + "\":\"" + v + "\"}}").getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Properties load(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(state, name);
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	private void store(Properties p, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(state, name))) {
			p.store(out, null);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new CloudServerApi(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).getPort());
	}
}
