/*
 * Starts a device's screen stream from an MJPEG address as an InputStream, and stops it by udid
 * and address.
 */
package com.torlelin.cloudagent.api;

import java.io.Closeable;
import java.io.InputStream;

public interface IosScreenStreamService extends Closeable {

    InputStream startScreenStream(String uDid, String mjpegAddress) throws Exception;

    void stopScreenStream(String udid, String mjpegAddress);
}
