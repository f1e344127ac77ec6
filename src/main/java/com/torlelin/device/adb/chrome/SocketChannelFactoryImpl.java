/*
 * Connects channels and sockets straight to the given address using only JDK calls; the socket
 * variants pass connectTimeout in milliseconds, where zero waits without limit.
 */
package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class SocketChannelFactoryImpl implements SocketChannelFactory {

    @Override
    public void connect(SocketChannel channel, String host, int port)
            throws IOException {
        // Resolves the host name here and applies no timeout.
        channel.connect(new InetSocketAddress(host, port));
    }

    @Override
    public void connectSocket(Socket sock, InetAddress remoteAdddress,
                              int remotePort, InetAddress localAddress, int localPort, int connectTimeout)
            throws IOException {
        // Bind has to come before connect; a null localAddress binds the wildcard address, and
        // localPort 0 picks a free port.
        sock.bind(new InetSocketAddress(localAddress, localPort));
        sock.connect(new InetSocketAddress(remoteAdddress, remotePort),
                connectTimeout);
    }

    @Override
    public void connectSocket(Socket sock, InetAddress address, int port,
                              int connectTimeout) throws IOException {
        sock.connect(new InetSocketAddress(address, port), connectTimeout);
    }

}
