/*
 * Checks audio commands on the stub device with silent WAV files made on the fly: playback is
 * pushed to /sdcard and tracked in device.json, waiting ends when the file's length has played,
 * stopping clears it, and recording writes a file. The second test shows that the stop flag breaks
 * a long wait without ending the playback itself.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.agent.Controller;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Audio on the stand-in device, which plays a pushed .wav for its length and records the screen until stopped.
 */
public class AudioTest extends StandInDeviceBase {

    /**
     * Writes the given number of seconds of silence as 8 kHz, 8-bit, mono, signed, little-endian
     * PCM; one byte is one frame, so 3 seconds is 24000 zero bytes and 24000 frames, which sets
     * how long playback lasts.
     */
    private File wav(String fileName, int seconds) throws Exception {
        File file = new File(tmp.getRoot(), fileName);
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format, 8000L * seconds),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    public void playWaitStopAndRecord() throws Throwable {
        File tone = wav("tone.wav", 3);
        assertEquals(true, run("startAudioPlay \"" + tone + "\"").get("status"));
        assertTrue(state("device.json").contains("\"playing\":{\"file\":\"/sdcard/tone.wav\""));
        // The 20000 limit leaves room over the 3 s file, and afterwards the device must report
        // that no audio is playing.
        assertEquals(true, run("waitForAudioPlayEnd 20000").get("status"));
        assertFalse(DeviceManager.getInstance().getDevice(serial).isAudioPlaying());
        run("startAudioPlay \"" + tone + "\"");
        assertEquals(true, run("stopAudioPlay").get("status"));
        assertTrue(state("device.json").contains("\"playing\":null"));
        File recording = new File(tmp.getRoot(), "audio.mp4");
        assertEquals(true, run("startAudioRecording \"" + recording + "\"").get("status"));
        assertEquals(true, run("stopAudioRecording").get("status"));
        assertTrue(recording.length() > 0);
        assertEquals(false, run("startAudioPlay \"" + new File(tmp.getRoot(), "none.wav") + "\"").get("status"));
    }

    @Test
    public void stopFlagEndsTheWait() throws Throwable {
        run("startAudioPlay \"" + wav("long.wav", 60) + "\"");
        // Raises the stop flag 1.5 s into the wait from another thread, well before the 60 s file
        // ends.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            Controller.setStop(true);
        }).start();
        long start = System.currentTimeMillis();
        // The wait ends at once; the stop shows on the client's check after it.
        assertThrows(StopException.class, () -> run("waitForAudioPlayEnd 60000"));
        assertTrue(System.currentTimeMillis() - start < 20000);
        // Playback is still running after the stopped wait, so it must be stopped by command; that
        // command succeeding also shows the flag no longer blocks commands.
        assertTrue(state("device.json").contains("\"playing\":{"));
        assertEquals(true, run("stopAudioPlay").get("status"));
    }
}
