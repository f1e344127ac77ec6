/*
 * Drives a ReportService from ReportServiceFactory: start a report, add device info, extra info,
 * steps and PNG frames under the returned id, then generate it into a folder. The output is a
 * video-report folder with index.html, a metadata.js script and an MP4 built from the frames.
 * Tests that encode video first check that the native codec loads, and skip otherwise. Each test
 * gets a fresh service and closes it afterwards.
 */
package com.torlelin.saga.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.saga.impl.JsonStepReportDto;
import com.torlelin.saga.impl.LibsPrepare;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import us.ihmc.codecs.loader.NativeLibraryLoader;

public class ReportServiceFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created anew before each test, so one test's reports or failed connection never reach the
     * next.
     */
    private ReportService service;

    @Before
    public void createService() {
        service = ReportServiceFactory.createService();
    }

    private static void assumeCodecLoads() {
        // The report server encodes through ihmc-video-codecs: x86-64 only, with Debian's OpenH264.
        Assume.assumeTrue("Debian's libopenh264-7 is not installed", new File(LibsPrepare.DEBIAN_OPENH264).exists());
        try {
            // The libs folder is prepared before the codec library is loaded.
            LibsPrepare.createLibsFolder();
            NativeLibraryLoader.loadIHMCVideoCodecsLibrary();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            // A load failure turns into a skipped test, with the error attached.
            Assume.assumeNoException("the native video codec cannot load here", e);
        }
    }

    @After
    public void close() {
        // Closes only a service that was created.
        if (service != null)
            service.close();
    }

    @Test
    public void reportWithGroupFailedStepAndFrames() throws Exception {
        assumeCodecLoads();
        // The id returned here names the report in every later call.
        String id = service.startReport("login test");
        service.addReportDeviceInfo(id, Utils.generateDeviceInfo("phone", "maker", "model", "Android", "320x240", "14", "SN1"));
        service.addReportExtraInfo(id, Utils.generateReportProps("start", "end"));
        long t = System.currentTimeMillis();
        service.addReportStepInfo(id, new JsonStepReportDto("open app", "Passed", t, t + 100));
        service.addReportStepInfo(id, new JsonStepReportDto("startStepsGroup", "Passed", t + 100, t + 100));
        service.addReportStepInfo(id, new JsonStepReportDto("tap login", "Failed", t + 200, t + 300));
        // The steps between startStepsGroup and stopStepsGroup are nested as subSteps, and the
        // failed step makes the whole report Failed.
        service.addReportStepInfo(id, new JsonStepReportDto("stopStepsGroup", "Passed", t + 300, t + 300));
        addFrames(id, t, 5);
        // The output goes into a video-report folder inside the given path.
        service.generateReport(id, tmp.getRoot().getPath());

        File report = new File(tmp.getRoot(), "video-report");
        assertTrue(FileUtils.readFileToString(new File(report, "index.html"), StandardCharsets.UTF_8).contains("assets/data/metadata.js"));
        String metadata = FileUtils.readFileToString(new File(report, "assets/data/metadata.js"), StandardCharsets.UTF_8);
        assertTrue(metadata, metadata.startsWith("window.metadata_str={\"name\":\"login test\""));
        assertTrue(metadata, metadata.contains("\"subSteps\":[{\"id\":2,\"title\":\"tap login\",\"status\":\"Failed\""));
        assertTrue(metadata, metadata.contains("\"status\":\"Failed\",\"extraInfo\""));
        assertTrue(metadata, metadata.contains("\"device.serialNumber\":\"SN1\""));
        // Five frames were added, so the video track must hold five samples.
        assertVideo(new File(report, "assets/data/video.mp4"), 5);
    }

    @Test
    public void secondReportStillReceivesFramesAfterFirstIsGenerated() throws Exception {
        assumeCodecLoads();
        String first = service.startReport("first");
        // Both reports are open at once and receive frames through the same service.
        String second = service.startReport("second");
        long t = System.currentTimeMillis();
        addFrames(first, t, 3);
        service.generateReport(first, new File(tmp.getRoot(), "first").getPath());
        // The second report's frames start 300 ms later, after the first report has been
        // generated.
        addFrames(second, t + 300, 3);
        service.generateReport(second, new File(tmp.getRoot(), "second").getPath());
        assertVideo(new File(tmp.getRoot(), "second/video-report/assets/data/video.mp4"), 3);
    }

    @Test
    public void reportWithStepsAndNoFrames() throws Exception {
        // No codec check here, so this test runs even where video cannot be encoded.
        String id = service.startReport("no frames");
        service.addReportStepInfo(id, new JsonStepReportDto("open app", "Passed", 0, 100));
        service.generateReport(id, tmp.getRoot().getPath());
        String metadata = FileUtils.readFileToString(new File(tmp.getRoot(), "video-report/assets/data/metadata.js"), StandardCharsets.UTF_8);
        assertTrue(metadata, metadata.contains("\"title\":\"open app\""));
    }

    private void addFrames(String id, long start, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.YELLOW);
            // The circle moves 40 px right with each frame, from x 0 at frame 0 to x 160 at frame
            // 4, so consecutive frames differ.
            g.fillOval(40 * i, 100, 40, 40);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The frames are stamped 100 ms apart from the start time.
            service.addImage(id, png.toByteArray(), start + 100L * i);
        }
    }

    @Test
    public void aFailedCallThrowsTheServiceExceptionAndClosesTheConnection() {
        try {
            service.addReportStepInfo("unknown", new JsonStepReportDto("step", "Passed", 0, 0));
            fail();
        } catch (IllegalArgumentException e) {
            // The unknown id fails with an IllegalArgumentException whose message names the id.
            assertEquals("Could not find report by id unknown", e.getMessage());
        }
        try {
            // After the failed call, the same service cannot start another report.
            service.startReport("next");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /**
     * An MP4 file whose H.264 ("avc1") track holds one sample per frame added 100 ms apart: every
     * frame added before generateReport is in the video.
     */
    private static void assertVideo(File video, int frames) throws Exception {
        byte[] mp4 = FileUtils.readFileToByteArray(video);
        // ISO-8859-1 maps each byte to one char, so string indexes match byte offsets in the file.
        String text = new String(mp4, StandardCharsets.ISO_8859_1);
        // Bytes 4 to 7 of an MP4 hold the type of its first box.
        assertEquals("ftyp", text.substring(4, 8));
        assertTrue(text.contains("avc1"));
        // stsz: version and flags, sample size, then the sample count.
        assertEquals(frames, ByteBuffer.wrap(mp4, text.indexOf("stsz") + 12, 4).getInt());
    }
}
