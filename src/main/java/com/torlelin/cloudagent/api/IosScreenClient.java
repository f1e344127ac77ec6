/*
 * Fetches device screen images from a per-device screen server over a socket. Construction opens a
 * short-lived IosDevicesService client, asks it to start the screen server with the chosen
 * algorithm, opens a forwarder socket to the returned port, and closes the service client again.
 * Each getOneImage or getOneSlicedImage call sends request byte 1 and reads a length-prefixed
 * reply, while close sends byte 0 before closing the socket. The closed flag is shared by all
 * three: any IOException in a fetch closes the client, and after that every fetch fails at once.
 */
package com.torlelin.cloudagent.api;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class IosScreenClient {

    private static final Logger _log = Logger.getLogger(IosScreenClient.class);
    public static final int SLICING_ALGORITHM = 1;
    public static final int CACHING_ALGORITHM = 2;
    private int serverPort;
    private String serverHost, serverPath, deviceId;
    private int algorithmType;
    private Socket connection;
    private boolean secured;

    /**
     * Set when init cannot open the socket, by close, and by any failed fetch. Once true it is
     * never reset, so a new client is needed.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    
    /**
     * Uses SLICING_ALGORITHM as the algorithm type.
     */
    public IosScreenClient(int serverPort, String serverHost, String contextPath, String deviceId, boolean secured) {
        this(serverPort, serverHost, contextPath, deviceId, SLICING_ALGORITHM, secured);
    }

    public IosScreenClient(int serverPort, String serverHost, String contextPath, String deviceId, int algorithmType, boolean secured) {
        this.serverPort = serverPort;
        this.serverHost = serverHost;
        this.serverPath = contextPath;
        this.deviceId = deviceId;
        this.algorithmType = algorithmType;
        this.secured = secured;
        init();
    }

    /**
     * Only IOException is caught: it marks the client closed, so the fetch methods report that
     * rather than touching the null connection, and any other exception propagates out of the
     * constructor. The finally closes the service client whether or not the socket opened; the
     * forwarder socket is a separate object and stays open.
     */
    private void init() {
        IosDevicesService iosService = null;
        try {
            iosService = AgentManagementClientFactory.createIosService(serverHost, serverPort,
                    serverPath, 60000, secured);

            int screenServerPort = iosService.startScreenServer(deviceId, algorithmType);
            connection = AgentManagementClientFactory.createForwarderSocket(serverHost, serverPort,
                    serverPath, screenServerPort, secured);
        } catch (IOException e) {
            _log.warn("Could not create socket to screen server", e);
            closed.set(true);
        } finally {
            if (iosService != null) {
                AgentManagementClientFactory.closeClient(iosService);
            }
        }
    }

    public IosSlicedImage getOneSlicedImage() throws IOException {
        if (closed.get()) {
            throw new IOException("Client already closed.");
        }
        try {
            // Byte 1 requests one frame. The reply is a 4-byte big-endian image length, the image
            // bytes, a 4-byte JSON length, then UTF-8 JSON metadata.
            connection.getOutputStream().write(1);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            int size = in.readInt();
            String jsonMetadata = null;
            byte[] slicesData = null;
            int offset = 0;
            if (size < 0) {
                // We have a problem with the image.
                throw new IOException("Could not retrieve image.");
            }
            // A length of 0 leaves slicesData null and goes straight to the JSON part. The loop is
            // needed because read may return fewer bytes than asked: for example, size 5000 might
            // arrive as 4096 then 904, so offset moves from 0 to 4096 to 5000.
            if (size > 0) {
                slicesData = new byte[size];
                do {
                    int read = connection.getInputStream().read(slicesData, offset, size - offset);
                    if (read < 0) {
                        throw new EOFException("The screen server closed the connection.");
                    }
                    offset += read;
                } while (offset < size);
            }
            // Unlike the image length, a JSON length of 0 or less is an error, so every returned
            // image carries metadata.
            int jsonSize = in.readInt();
            if (jsonSize > 0) {
                byte[] jsonData = new byte[jsonSize];
                offset = 0;
                do {
                    int read = connection.getInputStream().read(jsonData, offset, jsonSize - offset);
                    if (read < 0) {
                        throw new EOFException("The screen server closed the connection.");
                    }
                    offset += read;
                } while (offset < jsonSize);
                jsonMetadata = new String(jsonData, "UTF-8");
            } else {
                throw new IOException("Could not retrieve image. No Json size.");
            }
            IosSlicedImage slicedImage = new IosSlicedImage(slicesData, jsonMetadata);
            return slicedImage;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public byte[] getOneImage() throws IOException {
        if (closed.get()) {
            throw new IOException("Client already closed.");
        }
        try {
            connection.getOutputStream().write(1);

            DataInputStream in = new DataInputStream(connection.getInputStream());
            int size = in.readInt();
            byte[] result;
            int offset = 0;
            // Here a length of 0 is also an error, unlike in getOneSlicedImage, so a returned
            // array is never empty.
            if (size > 0) {
                result = new byte[size];
                do {
                    int read = connection.getInputStream().read(result, offset, size - offset);
                    if (read < 0) {
                        throw new EOFException("The screen server closed the connection.");
                    }
                    offset += read;
                } while (offset < size);
                return result;
            }
            throw new IOException("Could not retrieve image.");
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Marks the client closed first so later fetches fail at once. Byte 0 is sent as the end
     * marker, as opposed to byte 1 for a request. Failures of both the write and the close are
     * ignored, so the socket is still closed, and calling this again does nothing once the socket
     * is closed.
     */
    public void close() {
        closed.set(true);
        if (connection != null && !connection.isClosed()) {
            try {
                connection.getOutputStream().write(0);
            } catch (IOException e) {
                // Close anyway.
            }
            try {
                connection.close();
            } catch (IOException e) {
                // Closing best effort.
            }
        }
    }

}
