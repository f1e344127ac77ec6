package com.torlelin.saga.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import us.ihmc.codecs.loader.NativeLibraryLoader;
import us.ihmc.codecs.loader.OpenH264Downloader;

/**
 * Copies the bundled native codec libraries from the classpath into .ihmc/lib/1.7.0 under the
 * user's home folder; on Linux it links Debian's OpenH264 where the codec library loads it from.
 */
public class LibsPrepare
{
	public static final String DEBIAN_OPENH264 = "/usr/lib/x86_64-linux-gnu/libopenh264.so.7";

	/**
	 * Any OS other than macOS and Linux takes the Windows branch and gets the DLL.
	 */
	public static void createLibsFolder() {
		if (SystemUtils.IS_OS_MAC_OSX)
			createMacOsLibs();
		else if (SystemUtils.IS_OS_LINUX)
			createLinuxLibs();
		else
			createWindowsLibs();
	}

	/**
	 * ihmc-video-codecs loads OpenH264 1.7.0 as libopenh264.so.4 from its library folder (and would
	 * download it when absent); its JNI library, written to the same folder, finds it there too
	 * ($ORIGIN). Debian's libopenh264-7 serves in its place through a link; a file already there
	 * is kept.
	 */
	private static void createLinuxLibs() {
		try {
			Path link = Paths.get(NativeLibraryLoader.LIBRARY_LOCATION, OpenH264Downloader.linuxDisk);
			Files.createDirectories(link.getParent());
			if (Files.notExists(link, LinkOption.NOFOLLOW_LINKS))
				Files.createSymbolicLink(link, Paths.get(DEBIAN_OPENH264));
		} catch (IOException e) {
			throw new IllegalStateException("Could not load internal libs ", e);
		}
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
