package com.torlelin.imagestudio.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	public static String read(InputStream in) throws IOException {
		return IOUtils.toString(in, StandardCharsets.UTF_8);
	}
}
