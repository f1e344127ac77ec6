/*
 * Fetches screenshots of one Windows Phone device from a remote screen server. The constructor
 * asks the device service to start a screen server for deviceId, then opens a forwarder socket to
 * that server's port through serverHost:serverPort, closing the service client either way. Each
 * getOneImage or getOneSlicedImage call sends a one-byte request and reads length-prefixed replies
 * on that one socket, so calls must not overlap. An I/O failure during setup or any read leaves
 * the client closed, and later calls throw at once.
 */
package com.torlelin.cloudagent.api.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class WPScreenClient {

    private static final Logger log = Logger.getLogger(WPScreenClient.class);
    private int serverPort;
    private String serverHost;
    private String deviceId;
    private Socket connection;

    /**
     * Once set, both image methods refuse to run.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Request byte sent before each image read; close sends 0 instead.
     */
    public static final int WP_ASK_SCREEN = 1;

    public WPScreenClient(int serverPort, String serverHost, String deviceId) {
        this.serverPort = serverPort;
        this.serverHost = serverHost;
        this.deviceId = deviceId;

        init();
    }

    private void init() {
        log.trace("WPScreenClient - init (start screen server)");
        WPDevicesService wpService = null;
        try {
            log.trace("Starting Windows Phone screen server");
            wpService = AgentManagementClientFactory.createWPService(serverHost, serverPort, 60000, false);
            int screenServerPort = wpService.startScreenServer(deviceId);
            log.trace("Screen server was started with port: " + screenServerPort);
            // Create socket connection with wp screen server
            connection = AgentManagementClientFactory.createForwarderSocket(serverHost, serverPort, "", screenServerPort, false);
        } catch (IOException e) {
            log.warn("Could not create socket to screen server", e);
            closed.set(true);
        } finally {
            if (wpService != null) {
                AgentManagementClientFactory.closeClient(wpService);
            }
        }
    }

    /**
     * The reply is a big-endian int byte count, which may be 0 and then leaves the slice data
     * null, followed by the slice bytes, a JSON length that must be positive, and UTF-8 JSON. For
     * example, sizes 0 and 120 give a WPSlicedImage with null bytes and a 120-byte JSON string.
     */
    public WPSlicedImage getOneSlicedImage() throws IOException {
        if (closed.get())
            throw new IOException("Client already closed.");
        try {
            // Ask server for image
            connection.getOutputStream().write(WP_ASK_SCREEN);

            DataInputStream in = new DataInputStream(connection.getInputStream());

            int size = in.readInt();
            if (size < 0) {
                throw new IOException("Could not retrieve image.");
            }
            byte[] arrSlicesByteData = null;
            String strJsonMetadata = null;
            int nJsonSize = 0;

            if (size > 0)
            {
                arrSlicesByteData = readBytes(in, size);
            }

            nJsonSize = in.readInt();
            if (nJsonSize > 0)
            {
                byte[] arrJsonByteData = readBytes(in, nJsonSize);

                strJsonMetadata = new String(arrJsonByteData, "UTF-8");
            }
            else
            {
                throw new IOException("Could not retrieve image. No Json size.");
            }
            WPSlicedImage slicedImage = new WPSlicedImage(arrSlicesByteData, strJsonMetadata);
            return slicedImage;
        } catch (IOException e) {
            // A failed or partial read leaves the stream out of step with the protocol, so the
            // socket is closed before rethrowing.
            close();
            throw e;
        }

    }

    /// <summary>
    /// The server sends the array size and afterwards the array buffer
    /// </summary>
    public byte[] getOneImage() throws IOException {
        if (closed.get())
            throw new IOException("Client already closed.");
        try {
            // Ask server for image
            connection.getOutputStream().write(WP_ASK_SCREEN);

            DataInputStream in = new DataInputStream(connection.getInputStream());

            int size = in.readInt();
            // Unlike the sliced variant, a zero size is an error here.
            if (size <= 0) {
                throw new IOException("Could not retrieve image.");
            }
            byte[] result = readBytes(in, size);

            return result;
        } catch (IOException e) {
            close();
            throw e;
        }

    }

    /**
     * Reads exactly size bytes in chunks of at most 8192, looping because read may return fewer
     * bytes than asked for. For example, size 20000 takes at least three reads: 8192, 8192 and
     * 3616. If the stream ends early, it throws EOFException instead of returning a short array.
     */
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        byte[] buffer = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = size;
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException("Connection closed before all data was received.");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Can be called more than once; errors from the release write and from closing are swallowed,
     * so close never throws.
     */
    public void close() {
        closed.set(true);
        if (connection != null && !connection.isClosed()) {
            try {
                // Ask the server to release this socket
                connection.getOutputStream().write(0);
            } catch (IOException e) {
            }
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

}
