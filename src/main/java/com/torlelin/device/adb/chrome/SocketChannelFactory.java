package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Interface that is used by classes of this package to create
 * connections to chrome through adb
 */
public interface SocketChannelFactory {

    /**
     * Connects the given socket channel to the given host and port
     *
     * @param channel - channel to connect
     * @param host    - remote host
     * @param port    - remote port
     */
    void connect(SocketChannel channel, String host, int port) throws IOException;

    /**
     * The local address and port are bound before connecting.
     */
    void connectSocket(Socket sock, InetAddress remoteAdddress,
                       int remotePort, InetAddress localAddress, int localPort, int connectTimeout)
            throws IOException;

    /**
     * Used by the HTTP client's socket factory. In the implementation, connectTimeout goes to
     * Socket.connect in milliseconds.
     */
    void connectSocket(Socket socket, InetAddress address, int port, int connectTimeout)
            throws IOException;

}
