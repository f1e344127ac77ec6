/*
 * Packs a provisioning profile, a .p12 keystore and its encrypted password into a zip, then writes
 * that zip out behind a block of random bytes. createBundle stages the three files in a temporary
 * directory under fixed names and zips it to a temp file. prependRandomBytes then writes the final
 * file, and copyAfterSkipping reverses that step when given the same byte count. closeStream is
 * the quiet close that both copy methods use in their finally blocks.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class ProvisioningBundleCreator {
	public static void createBundle(File profile, File p12, String password, File out)
			throws IOException {
		File tmpDir = TempFileHelper.getInstance().createTempDir();
		FileUtils.copyFile(profile, new File(tmpDir, "out.mobileprovision"));
		FileUtils.copyFile(p12, new File(tmpDir, "out.p12"));
		// The password is stored encrypted in an entry named _a, next to out.mobileprovision and
		// out.p12.
		String encryptedPassword = EncryptUtils.encrypt(password, "<encryption-key>");
		FileUtils.write(new File(tmpDir, "_a"), encryptedPassword, false);
		File outZip = TempFileHelper.getInstance().createTempFile("abcd", ".tmp", null, true);
		ZipUtils.zip(tmpDir, outZip);
		// 1037 random bytes go in front of the zip, so copyAfterSkipping(out, target, 1037)
		// recovers the zip built from tmpDir.
		prependRandomBytes(outZip, out, 1037);
		// Cleanup runs only when every earlier step succeeded; an exception before this point
		// leaves the temporary directory and zip in place.
		FileUtils.deleteDirectory(tmpDir);
		outZip.delete();
	}

	public static void main(String... strings) throws IOException {
		createBundle(new File("C:\\Users\\devuser\\Desktop\\out.mobileprovision"),new File("C:\\Users\\devuser\\Desktop\\out.p12"),"<p12-password>",new File("C:\\Users\\devuser\\Desktop\\out.def"));
	}

	/**
	 * out becomes the random block followed by the whole input, so it is numberOfRandomBytes
	 * longer than in. The generator is seeded with the current time in milliseconds, and missing
	 * parent directories of out are created first.
	 */
	public static void prependRandomBytes(File in, File out, int numberOfRandomBytes) throws IOException {

		File dir = out.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			byte[] buf = new byte[1024 * 4];
			int redBytes = 0;
			// WRITE RANDOM BYTES BEFORE THE CONTENT
			Random random = new Random(System.currentTimeMillis());
			byte[] randomBytes = new byte[numberOfRandomBytes];
			random.nextBytes(randomBytes);
			fos.write(randomBytes);
			while ((redBytes = fis.read(buf)) != -1) {
				fos.write(buf, 0, redBytes);
			}
		} finally {
			closeStream(fis);
			closeStream(fos);
		}
	}

	public static void copyAfterSkipping(File in, File out, int numberOfBytes) throws IOException {

			File dir = out.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(in);
				fos = new FileOutputStream(out);
				byte[] buf = new byte[1024 * 4];
				int redBytes = 0;
				// SKIP BYTES

				for (int i = 0; i < numberOfBytes; i++) {
					// Single-byte reads drop the first numberOfBytes bytes. If the input is
					// shorter, read returns -1 for the rest and out ends up empty.
					fis.read();
				}

				while ((redBytes = fis.read(buf)) != -1) {
					fos.write(buf, 0, redBytes);
				}
			} finally {
				closeStream(fis);
				closeStream(fos);
			}

	}

	/**
	 * Close errors are swallowed, so a failed close of fis cannot stop fos from being closed.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

}
