package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends each request to the BlackBerry device on a connection of its own, at the settings bb.device.host and
 * bb.device.port, and reads the answer to the end of the stream.
 */
public class BBSocketAdaptor implements BBDeviceAdaptor {
    private final String host = System.getProperty("bb.device.host", "127.0.0.1");
    private final int port = Integer.getInteger("bb.device.port", 19780);

    @Override
    public String sendRequest(String command) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.getOutputStream().write(command.getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Asks for the UI tree with the operation "uitree"; the answer is {"response":{"value":{ResponseCode, Fields}}}. */
    @Override
    public BBResponse getUiTree() {
        BBLocatorCommand cmd = new BBLocatorCommand();
        cmd.operation = "uitree";
        try {
            String res = sendRequest(new Gson().toJson(cmd));
            return new Gson().fromJson(JsonParser.parseString(res).getAsJsonObject().getAsJsonObject("response").get("value"), BBResponse.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
