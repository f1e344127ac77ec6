package com.torlelin.saga.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Copies the bundled native codec libraries from the classpath into .ihmc/lib/1.7.0 under the
 * user's home folder.
 */
public class LibsPrepare
{

	/**
	 * Any OS other than macOS takes the Windows branch and gets the DLL.
	 */
	public static void createLibsFolder() {
		if (SystemUtils.IS_OS_MAC_OSX)
			createMacOsLibs();
		else
			createWindowsLibs();
	}

	private static void createWindowsLibs() {
		try (InputStream openh264Stream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("openh264.dll")) {
			File folder = new File(FileUtils.getUserDirectoryPath() + File.separator + ".ihmc" + File.separator + "lib"
					+ File.separator + "1.7.0");
			// An existing folder is reused, and files already in it are overwritten by the copy.
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					throw new IllegalStateException("Could not create folder " + folder);
				}
			}

			FileUtils.copyInputStreamToFile(openh264Stream, new File(folder, "openh264.dll"));
		} catch (IOException e) {
			// IO failures become an unchecked IllegalStateException, so callers need no throws
			// clause.
			throw new IllegalStateException("Could not load internal libs ", e);
		}
	}

	private static void createMacOsLibs() {
		try (InputStream codecsStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("libihmcVideoCodecs.jnilib.20170721174716");
				InputStream openh264Stream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("libopenh264.4.dylib")) {
			File folder = new File(FileUtils.getUserDirectoryPath() + File.separator + ".ihmc" + File.separator + "lib"
					+ File.separator + "1.7.0");
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					throw new IllegalStateException("Could not create folder " + folder);
				}
			}

			FileUtils.copyInputStreamToFile(codecsStream,
					new File(folder, "libihmcVideoCodecs.jnilib.20170721174716"));
			FileUtils.copyInputStreamToFile(openh264Stream, new File(folder, "libopenh264.4.dylib"));
		} catch (IOException e) {
			throw new IllegalStateException("Could not load internal libs ", e);
		}
	}
}
