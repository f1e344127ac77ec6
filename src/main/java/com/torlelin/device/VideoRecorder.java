/*
 * Records a device's captured frames into an MP4 file. startRecording chooses the target file,
 * opens a report on a new video report service, and registers a capture listener for the handler.
 * That listener PNG-encodes each frame and adds it to the report with a timestamp. stopRecording
 * removes the listener, has the service render the report into a temporary folder, and moves the
 * video out to the target. Both methods are synchronized over the shared service, report and
 * target. Stopping without a start returns null.
 */
package com.torlelin.device;

import com.torlelin.device.capture.CaptureDispatcher;
import com.torlelin.image.UiHandler;
import com.torlelin.saga.client.ReportService;
import com.torlelin.saga.client.ReportServiceFactory;

import org.apache.log4j.Logger;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Records the frames a device captures into an MP4 video, through the video report service.
 */
public class VideoRecorder {
    private static final Logger log = Logger.getLogger(VideoRecorder.class);

    private final UiHandler handler;
    /**
     * The name under which the frame listener is registered for this handler; two recorders on the
     * same handler share it, so the later registration replaces the earlier.
     */
    private final String listenerName;
    private ReportService service;
    private String reportId;
    private File target;

    public VideoRecorder(UiHandler handler) {
        this.handler = handler;
        this.listenerName = "Video recorder " + handler;
    }

    /**
     * Starts recording; the video goes to videoPath, or to a new temporary file when it is null.
     */
    public synchronized void startRecording(String videoPath) {
        try {
            target = videoPath != null ? new File(videoPath) : File.createTempFile("video", ".mp4");
        } catch (IOException e) {
            throw new IllegalStateException("Could not create a video file", e);
        }
        service = ReportServiceFactory.createService();
        reportId = service.startReport(target.getName());
        // Runs once per captured frame; a frame that fails to encode is logged and left out, and
        // recording goes on.
        CaptureDispatcher.INSTANCE.addListener(handler, listenerName, image -> {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image.getImage(), "png", png);
                // The timestamp is taken when the frame is encoded.
                service.addImage(reportId, png.toByteArray(), System.currentTimeMillis());
            } catch (IOException e) {
                log.warn("Could not add a frame to the video", e);
            }
        });
    }

    /**
     * Stops recording and answers the path of the video, or null when nothing was recorded.
     */
    public synchronized String stopRecording() {
        // Not started, or already stopped.
        if (service == null) {
            return null;
        }
        // Removing the listener first keeps frames from being added while the report is rendered.
        CaptureDispatcher.INSTANCE.removeListener(handler, listenerName);
        try {
            File folder = Files.createTempDirectory("video").toFile();
            service.generateReport(reportId, folder.getAbsolutePath());
            // The place inside the rendered report where the service writes the video; when it is
            // absent, null is returned.
            File video = new File(folder, "video-report/assets/data/video.mp4");
            if (!video.exists()) {
                return null;
            }
            // Overwrites any file already at the target path.
            Files.move(video.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getAbsolutePath();
        } catch (IOException e) {
            log.error("Could not write the video " + target, e);
            return null;
        } finally {
            // Closes and clears the service on every outcome, so a second stop returns null and a
            // new start begins afresh.
            service.close();
            service = null;
        }
    }
}
