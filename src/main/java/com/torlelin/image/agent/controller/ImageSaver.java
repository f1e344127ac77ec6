/*
 * Writes screen images as PNG files, by two paths that share the scaling step. Report images go
 * through saveReportImage, which queues a background task on the given executor and keeps its
 * Future in a queue. saveFinalImage then drains that queue, waiting for each task in turn. Client
 * images go through save, which runs on the caller's thread and can pad the screen onto a taller
 * canvas, scale it, and write a metadata properties file beside it. reportImageWidth limits the
 * width of scaled images on both paths.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.agent.ImageSaveOptions;

import org.apache.log4j.Logger;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Writes report and client images as PNG files. Report images are written in the background and
 * scaled down to the report image width.
 */
public class ImageSaver {
    private static final Logger log = Logger.getLogger(ImageSaver.class);

    private final File homeFolder;
    private final ThreadPoolExecutor executor;
    /**
     * Futures of report images not yet awaited, in the order they were submitted; only
     * saveFinalImage removes them.
     */
    private final LinkedBlockingQueue<Future<?>> pending = new LinkedBlockingQueue<>();
    /**
     * 0 (or any value up to 0) turns scaling off; see scale.
     */
    private int reportImageWidth = 0;

    public ImageSaver(File homeFolder, ThreadPoolExecutor executor, ExternalClientFileMapping fileMapping) {
        this.homeFolder = homeFolder;
        this.executor = executor;
    }

    public File getHomeFolder() {
        return homeFolder;
    }

    public int getReportImageWidth() {
        return reportImageWidth;
    }

    /**
     * 0 keeps report images at their own width.
     */
    public void setReportImageWidth(int reportImageWidth) {
        this.reportImageWidth = reportImageWidth;
    }

    public void saveReportImage(BufferedImage image, File file) {
        // Scaling and writing both run on the executor thread, so the image is read later, not at
        // this call. The caller must not draw on it again until it is written. The width used is
        // the one set when the task runs.
        pending.add(executor.submit(() -> write(scale(image), file)));
    }

    /**
     * Waits until the report images handed over so far are written.
     */
    public void saveFinalImage() {
        Future<?> f;
        // poll drains the queue, so images submitted while this loop runs are awaited too. A
        // failed write is logged and the loop goes on to the rest.
        while ((f = pending.poll()) != null) {
            try {
                f.get();
            } catch (Exception e) {
                log.warn("A report image was not written", e);
            }
        }
    }

    /**
     * Saves a screen as {@code image_<suffix>.png} in the client's folder, with its metadata in
     * {@code image_<suffix>.properties}. With createBottomImage the screen is drawn at the bottom of
     * a canvas of the device's dimension.
     */
    public File save(DeviceImageSource source, ImageSaveOptions options, Map<String, Object> metadata, String suffix,
                     boolean createBottomImage, Dimension dimension) {
        BufferedImage image = source.getImage();
        // Pads only when the device is taller than the screen. The canvas takes the larger of the
        // two widths, so the image is never cropped. Example: a 1080x1800 image with a 1080x2400
        // dimension gives a 1080x2400 canvas, with the image drawn at y = 600 and the top 600 rows
        // left black.
        if (createBottomImage && dimension != null && dimension.height > image.getHeight()) {
            BufferedImage canvas = new BufferedImage(Math.max(dimension.width, image.getWidth()), dimension.height,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas.createGraphics();
            g.drawImage(image, 0, dimension.height - image.getHeight(), null);
            g.dispose();
            image = canvas;
        }
        // Scaling comes after padding, so the padded canvas is what gets shrunk.
        if (options == ImageSaveOptions.REPORT_WIDTH) {
            image = scale(image);
        }
        // The name depends only on the suffix, so saving with the same suffix again overwrites the
        // earlier PNG and properties files.
        File file = new File(homeFolder, "image_" + suffix + ".png");
        write(image, file);
        // Each value is stored through String.valueOf, so a null value becomes the text "null". If
        // this write fails, the PNG is already on disk when the exception is thrown.
        if (metadata != null && !metadata.isEmpty()) {
            Properties props = new Properties();
            metadata.forEach((k, v) -> props.setProperty(k, String.valueOf(v)));
            try (OutputStream out = new FileOutputStream(new File(homeFolder, "image_" + suffix + ".properties"))) {
                props.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException("Could not write the metadata of " + file, e);
            }
        }
        return file;
    }

    private BufferedImage scale(BufferedImage image) {
        // Never enlarges: narrow images and a width setting of 0 or less return the same instance
        // unchanged.
        if (reportImageWidth <= 0 || image.getWidth() <= reportImageWidth) {
            return image;
        }
        // Multiplies before dividing to keep the aspect ratio in integer math. Example: 1440x2560
        // scaled to width 720 gives 2560 * 720 / 1440 = 1280 rows.
        int height = image.getHeight() * reportImageWidth / image.getWidth();
        BufferedImage scaled = new BufferedImage(reportImageWidth, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, reportImageWidth, height, null);
        g.dispose();
        return scaled;
    }

    private static void write(BufferedImage image, File file) {
        try {
            // getAbsoluteFile makes sure a bare file name still has a parent folder to create.
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }
}
