/*
 * Builds a small KeyTool class at run time and checks that JDKLess.runKeyTool runs it from under
 * user.dir. The call returns the class's standard output followed by its error output as one
 * string.
 */
package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDKLessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheKeyToolThroughAJavaOfThisMachine() throws Exception {
		// A key tool under <user.dir>/bin/adb/tags that prints its arguments
		File tags = new File(tmp.getRoot(), "bin/adb/tags");
		File src = new File(tmp.getRoot(), "KeyTool.java");
		FileUtils.write(src, "package sunex.security.tools; public class KeyTool { public static void main(String[] a) {"
				+ " System.out.println(String.join(\",\", a)); System.err.println(\"done\"); } }", StandardCharsets.UTF_8);
		// The system compiler is null on a runtime that has none. run returns 0 on success and
		// writes the class under bin/adb/tags, in its package folders.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tags.getPath(), src.getPath()));
		String userDir = System.getProperty("user.dir");
		// user.dir is JVM-wide, so it points at the temp root only for this call and is restored
		// in finally, even when the assertion fails.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			// The class joins its arguments with commas, and its stderr line follows its stdout
			// line.
			assertEquals("-list,-v\ndone\n", JDKLess.runKeyTool("-list", "-v").result);
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
