/*
 * Drives app commands through ControllerStart.run against the stub device and checks the results
 * both in the returned maps and in device.json. The first test takes one package through install,
 * listing, launch, close, data clearing and uninstall, then repeats uninstall, launch and install
 * on things that are gone. The second test makes a keystore with the JDK's keytool and checks that
 * signed installs are refused or accepted according to their flag and password.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Apps: install (plain and with a custom keystore), launch, close, clear data and uninstall on the stand-in device.
 */
public class AppCommandsTest extends StandInDeviceBase {

    @Test
    public void installLaunchCloseClearAndUninstall() throws Throwable {
        File apk = tmp.newFile("todo.apk");
        // The package file here is plain JSON, not a zip; the second test shows that a zipped
        // AndroidManifest.json is read as well. Version comes from versionName.
        FileUtils.write(apk, "{\"package\": \"com.example.todo\", \"versionCode\": 2, \"versionName\": \"2.0\", \"activities\": [\".Todo\"]}", StandardCharsets.UTF_8);
        Map<?, ?> installed = run("install \"" + apk + "\" false");
        assertEquals("com.example.todo", installed.get("Package"));
        assertEquals("2.0", installed.get("Version"));
        assertTrue(String.valueOf(run("getInstalledApplications").get("text")).contains("com.example.todo;"));
        assertEquals(true, controller.launch("com.example.todo", Map.of("relaunch", true)).get("status"));
        assertTrue(state("device.json").contains("\"focus\":\"com.example.todo/.Todo\""));
        assertEquals("com.example.todo", run("getCurrentApplicationName").get("text"));
        assertEquals(true, run("applicationClose com.example.todo").get("found"));
        // No JSON value may equal the bare package name once the app is closed.
        assertFalse(state("device.json").contains(":\"com.example.todo\""));
        assertEquals(true, run("applicationClearData com.example.notes").get("status"));
        assertTrue(state("device.json").contains("\"data\":{}"));
        assertEquals(true, run("uninstall com.example.todo").get("found"));
        assertFalse(state("device.json").contains("com.example.todo"));
        // A second uninstall of the same package reports found false instead of failing, and
        // launch and install of things that are not there answer status false rather than throw.
        assertEquals(false, run("uninstall com.example.todo").get("found"));
        assertEquals(false, run("launch com.example.todo false false").get("status"));
        assertEquals(false, run("install \"" + new File(tmp.getRoot(), "none.apk") + "\" false").get("status"));
    }

    @Test
    public void customKeystoreSignsTheInstalledPackage() throws Throwable {
        File keystore = new File(tmp.getRoot(), "my.jks");
        // Runs the keytool of the JDK running the tests to make a one-key RSA keystore; the exit
        // code must be 0 before any install is tried.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1", "-alias", "me", "-dname", "CN=me",
                "-keyalg", "RSA", "-validity", "30").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File apk = tmp.newFile("signed.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.json"));
            zip.write("{\"package\": \"com.example.signed\", \"versionName\": \"5.0\"}".getBytes(StandardCharsets.UTF_8));
        }
        String args = " false \"" + keystore + "\" me secret1 secret1";
        // With the first flag false, the command is refused as user input, and its message names
        // instrumenting.
        Map<?, ?> notInstrumented = run("installWithCustomKeystore \"" + apk + "\" false" + args);
        assertEquals("USER_INPUT_ERROR", notInstrumented.get("causeId"));
        assertTrue(String.valueOf(notInstrumented.get("errorMessage")).contains("without instrumenting"));
        // A wrong store password fails with Invalid keystore and leaves nothing installed, as the
        // next line checks.
        Map<?, ?> badPassword = run("installWithCustomKeystore \"" + apk + "\" true false \"" + keystore + "\" me wrong secret1");
        assertTrue(String.valueOf(badPassword.get("errorMessage")).endsWith("Invalid keystore"));
        assertFalse(state("device.json").contains("com.example.signed"));
        Map<?, ?> installed = run("installWithCustomKeystore \"" + apk + "\" true" + args);
        assertEquals("com.example.signed", installed.get("Package"));
        // The device records the signer as ME for the key generated above.
        assertTrue(state("device.json").contains("\"signers\":[\"ME\"]"));
    }
}
