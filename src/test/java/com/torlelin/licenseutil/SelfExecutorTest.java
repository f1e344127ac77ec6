/*
 * Launches SelfExecutor in a child JVM with this test's classpath and checks that it exits cleanly
 * and leaves a process running. The child's environment gets STUDIO_STARTS, a file in the
 * temporary folder. The test polls that file for a line whose second space-separated field is a
 * pid, and destroys that process at the end.
 */
package com.torlelin.licenseutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.torlelin.launch.SeeTestProcessHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void restartsTheExecutableOnceNoOldProcessRuns() throws Exception {
        // Precondition: the process must not already be running, or the later isRunning check
        // would prove nothing.
        assertFalse(SeeTestProcessHelper.isRunning(SeeTestProcessHelper.getProcessName(), true));
        File starts = new File(tmp.getRoot(), "starts");
        // The child runs with the stubs folder as its working directory, and its stdout and stderr
        // are merged into tmp/out.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SelfExecutor.class.getName())
                .directory(new File("stubs")).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out"));
        pb.environment().put("STUDIO_STARTS", starts.getPath());
        Process selfExecutor = pb.start();
        assertTrue(selfExecutor.waitFor(30, TimeUnit.SECONDS));
        // The SelfExecutor JVM itself must finish within 30 seconds with exit code 0.
        assertEquals(0, selfExecutor.exitValue());

        long pid = 0;
        // Polls up to 100 times, 100 ms apart, which is about 10 seconds. For a line such as "x
        // 4242", the pid read is 4242.
        for (int i = 0; i < 100 && pid == 0; i++) {
            Thread.sleep(100);
            List<String> lines = starts.exists() ? Files.readAllLines(starts.toPath()) : List.of();
            pid = lines.isEmpty() ? 0 : Long.parseLong(lines.get(0).split(" ")[1]);
        }
        try {
            assertTrue(SeeTestProcessHelper.isRunning(SeeTestProcessHelper.getProcessName(), false));
        } finally {
            // Destroying the started process in finally keeps it from outliving the test.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
    }
}
