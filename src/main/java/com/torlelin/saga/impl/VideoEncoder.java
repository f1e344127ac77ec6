/*
 * Turns timed BufferedImages into an H.264 MP4 file at a fixed 10 fps, using OpenH264 for encoding
 * and an MP4 muxer for the file. The first frame sets the video size and creates the encoder and
 * muxer. Each frame is then written once for every whole frame period since the last one. close
 * releases the native objects and ends the file. Public methods are synchronized, so frames from
 * several threads do not interleave.
 */
package com.torlelin.saga.impl;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import us.ihmc.codecs.builder.H264Settings;
import us.ihmc.codecs.generated.ELevelIdc;
import us.ihmc.codecs.generated.EProfileIdc;
import us.ihmc.codecs.generated.EUsageType;
import us.ihmc.codecs.generated.RC_MODES;
import us.ihmc.codecs.generated.YUVPicture;
import us.ihmc.codecs.h264.OpenH264Encoder;
import us.ihmc.codecs.muxer.MP4H264Muxer;
import us.ihmc.codecs.yuv.YUVPictureConverter;

public class VideoEncoder implements Closeable {
    private H264Settings settings = new H264Settings();
    private String filename;
    private long lastTimestamp = 0L;
    /**
     * Set by the first addFrame; close touches the encoder and muxer only when it is set, since
     * they exist only after initState.
     */
    private boolean haveOneFrame = false;
    private boolean closed = false;
    private int width = 0;
    private int height = 0;
    private int framerate = 10;
    private OpenH264Encoder encoder;
    private MP4H264Muxer muxer;
    private final YUVPictureConverter converter = new YUVPictureConverter();

    private YUVPicture lastPicture = null;
    public VideoEncoder(String filename) {
        this.filename = filename;
        // Baseline profile, level 4.0, screen-content usage and rate control off; intra period and
        // bitrate keep the H264Settings defaults.
        settings.setProfileIdc(EProfileIdc.PRO_BASELINE);
        settings.setLevelIdc(ELevelIdc.LEVEL_4_0);
        settings.setUsageType(EUsageType.SCREEN_CONTENT_REAL_TIME);
        settings.setRcMode(RC_MODES.RC_OFF_MODE);
    }

    public synchronized void addFrame(BufferedImage image, long now) {
        if (!haveOneFrame) {

            haveOneFrame = true;
            initState(image);
        }

        // The new picture is converted before the gap fill, so the extra copies are of this frame,
        // not the previous one.
        lastPicture = converter.fromBufferedImage(image, YUVPicture.YUVSubsamplingType.YUV420);
        addLastPicAsNeeded(now);
        log(" Video encoder adds frame");
        addLastPicture();
        if (lastPicture != null) {
            lastPicture.delete();
            lastPicture = null;
        }
    }

    private void log(String x) {
    }

    private void addLastPicAsNeeded(long now) {

        if (lastTimestamp != 0) {
            long millisDiff = now - lastTimestamp;
            // Trace at 10 fps, 100 ms per frame: a 350 ms gap gives 3 by long division, and
            // lastTimestamp advances 300 so 50 ms carries over. Two extra copies plus the normal
            // write make 3 frames; a gap under 200 ms adds no extra copy.
            long millisPerFrame = 1000 / framerate;
            double framesToAdd = millisDiff / millisPerFrame;
            long v = Math.round(framesToAdd) * millisPerFrame;
            lastTimestamp += v;
            framesToAdd = framesToAdd - 1;
            if (framesToAdd > 0) {
                for (int i = 0; i < Math.floor(framesToAdd); i++) {
                    log(" Video encoder add extra frame");
                    addLastPicture();
                }
            }
        } else {
            // The first frame only starts the clock and is written once.
            lastTimestamp = now;
        }
    }

    private void initState(BufferedImage image) {
        try {
            File file = new File(filename);

            width = image.getWidth();
            height = image.getHeight();

            encoder = new OpenH264Encoder();
            encoder.setIntraPeriod(settings.getIntraPeriod());
            encoder.setEnableSpsPpsIdAddition(false);
            encoder.setUsageType(settings.getUsageType());
            encoder.setRCMode(settings.getRcMode());
            encoder.setEnableDenoise(true);
            encoder.setLevelIDC(settings.getLevelIdc());
            encoder.setProfileIdc(settings.getProfileIdc());
            encoder.initialize(width, height, framerate, settings.getBitrate() * 1024, settings.getUsageType());

            muxer = new MP4H264Muxer(file, framerate, width, height);
        } catch (IOException e) {
            throw new RuntimeException("could not create muxer for file " + filename, e);
        }
    }

    private synchronized void addLastPicture() {
        // After close, frames are silently ignored.
        if (closed)
            return;
        try {
            encoder.encodeFrame(lastPicture);
            while (encoder.nextNAL()) {
                ByteBuffer stream = encoder.getNAL();
                muxer.processNal(stream);
            }
        } catch (IOException e) {
            // An encode or mux failure closes the encoder, so later frames are ignored, and the
            // error is rethrown unchecked.
            close();
            throw new IllegalStateException("Can not encode frame. encoder is closed.", e);
        }
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (haveOneFrame) {
            try {
                encoder.delete();
                muxer.close();
            } catch (IOException e) {
            }
        }
        if (lastPicture != null) {
            lastPicture.delete();
        }
    }
}
