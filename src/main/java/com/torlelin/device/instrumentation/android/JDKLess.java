/*
 * Launches a separate Java process to run the JDK's jar signer or key tool, preferring a bundled
 * JRE and bundled tool classes when they are present, and returns the started process together
 * with its combined output. runJarSigner and runKeyTool build the classpath from bin/adb/tags
 * under the working directory and pick the main class through tool. They then hand off to runJava,
 * which blocks until the child's output stream ends.
 */
package com.torlelin.device.instrumentation.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

public class JDKLess {
	
	/**
	 * Prefers a jre folder under the working directory over the running JVM's java.home. The child
	 * starts in that bin folder, and its output lines are rejoined with \n on every platform.
	 */
	private static InstrumentationResult runJava(String classpath, String mainClass, String... args) throws IOException {
		List<String> params = new ArrayList<>();
		InstrumentationResult result = new InstrumentationResult();
		File exe;
		exe = new File(new File(System.getProperty("user.dir"), "jre"), "bin");
		if (!exe.exists()) {
			exe = new File(new File(System.getProperty("java.home")), "bin");
		}
		// Only Windows names the launcher "java.exe".
		File javaExe = new File(exe.getAbsolutePath(),SystemUtils.IS_OS_WINDOWS ? "java.exe" : "java");
		params.add(javaExe.getAbsolutePath());
		if (classpath != null) {
			params.add("-cp");
			params.add(classpath);
		}
		params.add(mainClass);
		if (args != null) {
			params.addAll(Arrays.asList(args));
		}
		ProcessBuilder builder = new ProcessBuilder(params);
		builder.directory(exe);
		// With the environment cleared, the child inherits no variables such as PATH or JAVA_HOME.
		builder.environment().clear();
		// Merging stderr into stdout lets the single read loop below drain both streams, so the
		// child cannot stall on a full error pipe.
		builder.redirectErrorStream(true);
		result.process = builder.start();
		StringBuilder sb = new StringBuilder();
		try (InputStreamReader isr = new InputStreamReader(result.process.getInputStream(), "UTF-8");
				BufferedReader reader = new BufferedReader(isr)) {
			String line;
			// The loop ends only when the child closes its output, normally when it exits; the
			// process itself is not waited on here.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		}
		result.result = sb.toString();
		return result;
	}

	public static InstrumentationResult runJarSigner(String... args) throws IOException {
		// The bundled tool classes are looked up under this tags folder, which also serves as the
		// child's classpath.
		File tagsFolder = new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags");
		return runJava(tagsFolder.getAbsolutePath(), tool(tagsFolder, "JarSigner", "sun.security.tools.jarsigner.Main"), args);
	}

	public static InstrumentationResult runKeyTool(String... args) throws IOException {
		File tagsFolder = new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags");
		return runJava(tagsFolder.getAbsolutePath(), tool(tagsFolder, "KeyTool", "sun.security.tools.keytool.Main"), args);
	}

	/**
	 * The bundled copy of a tool under bin/adb/tags, or, without it, the same tool of the JDK that runs it.
	 */
	private static String tool(File tagsFolder, String name, String jdkMainClass) {
		// For example, name JarSigner checks tags/sunex/security/tools/JarSigner.class and, if
		// that file exists, runs sunex.security.tools.JarSigner.
		return new File(tagsFolder, "sunex/security/tools/" + name + ".class").exists() ? "sunex.security.tools." + name : jdkMainClass;
	}

	public static void main(String... args) throws IOException {
		// Calls runJava directly with a fixed classpath and no tool arguments, then prints the
		// result.
		System.out.println(runJava("C:\\Users\\devuser\\Desktop\\a.zip" ,"sun.security.tools.JarSigner" ));
	}
}
