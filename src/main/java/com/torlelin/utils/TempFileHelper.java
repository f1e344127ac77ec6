package com.torlelin.utils;

import java.io.File;
import java.io.IOException;

/**
 * Makes the application's temporary files.
 */
public class TempFileHelper {
	private static final TempFileHelper INSTANCE = new TempFileHelper();

	public static TempFileHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * A new empty file in dir (the system's temporary folder when dir is null or empty), deleted when the JVM exits
	 * if deleteOnExit.
	 */
	public File createTempFile(String prefix, String suffix, String dir, boolean deleteOnExit) throws IOException {
		File file = File.createTempFile(prefix, suffix, dir == null || dir.isEmpty() ? null : new File(dir));
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}
}
