/*
 * Runs a client in headless mode with external file mapping under the id "remote-" plus the
 * serial. Remote paths such as C:/results map to local folders. getRemoteFile returns base64
 * content, or an error map once its timeout passes. collectSupportData copies the device log and
 * the mapped folder into the client's folder under stubs/clients, and that copy can be fetched as
 * a zip. The Config flags are static, so @After switches them back for later tests.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import com.torlelin.image.agent.AgentPaths;
import com.torlelin.launch.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A client on another machine: its folders mapped to local ones, files fetched, and the support data collected into
 * its folder.
 */
public class RemoteFilesTest extends StandInDeviceBase {

    @Before
    public void headless() throws Exception {
        Config.headless = true;
        Config.useExternalFileMapping = true;
        controller = ExampleStart.create("remote-" + serial, serial);
    }

    @After
    public void local() throws Exception {
        Config.headless = false;
        Config.useExternalFileMapping = false;
        FileUtils.deleteDirectory(new File("stubs/clients/remote-" + serial));
        // File.delete removes stubs/clients only if nothing else is left in it, so folders of
        // other clients survive.
        new File("stubs/clients").delete();
        FileUtils.deleteDirectory(new File(AgentPaths.workDir, "remote-" + serial));
    }

    @Test
    public void mappedFilesAndSupportData() throws Throwable {
        File results = tmp.newFolder("results");
        FileUtils.write(new File(results, "a.txt"), "hello", StandardCharsets.UTF_8);
        assertEquals(true, run("setRemoteFileMapping C:/results \"" + results + "\"").get("status"));
        // On success getRemoteFile returns a base64 string of the file's bytes, resolved through
        // the C:/results mapping.
        assertEquals("hello", new String(Base64.getDecoder().decode((String) controller.getRemoteFile("C:/results/a.txt", 1000)),
                StandardCharsets.UTF_8));
        // A missing file yields a map after the 100 ms wait, and the error names the local path it
        // waited for.
        Map<?, ?> missing = (Map<?, ?>) controller.getRemoteFile("C:/results/b.txt", 100);
        assertEquals("timeout waiting for file: " + new File(results, "b.txt"), missing.get("errorMessage"));

        // The mapped results folder is passed in, so its files are collected under crash/results
        // next to the device log.
        Map<?, ?> support = run("collectSupportData \"" + tmp.newFolder("support") + "\" \"\" " + serial + " \"" + results + "\" \"\" \"\"");
        assertEquals(true, support.get("status"));
        // The source field is a path relative to the client's folder, and the same value is
        // fetched below as a zip.
        File copy = new File("stubs/clients/remote-" + serial, (String) support.get("source"));
        assertTrue(new File(copy, serial + "_device.log").exists() && new File(copy, "crash/results/a.txt").exists());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(
                (String) controller.getRemoteFile((String) support.get("source"), 1000))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.contains("runtime.txt"));
    }
}
