package com.torlelin.stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data body (for the HTTP stand-ins): part name to part.
 */
public class Multipart {
	public static class Part {
		public final String filename;
		public final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	public static Map<String, Part> parse(byte[] body, String contentType) {
		String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 maps each byte to one char and back.
		String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		for (String chunk : all.split(Pattern.quote("\r\n--" + boundary))) {
			int end = chunk.indexOf("\r\n\r\n");
			if (!chunk.startsWith("\r\n") || end < 0) {
				continue; // preamble or the closing "--"
			}
			String head = chunk.substring(0, end);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				// A later part with the same name replaces an earlier one, though
				// multipart/form-data allows repeated names; part headers other than the names are
				// dropped.
				parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
						chunk.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1)));
			}
		}
		return parts;
	}
}
