/*
 * Exposes a MajorTomManager's registered services over Thrift, routing calls through a
 * MajorTomDelegate to the manager's InvocationDispatch. Building the server binds the port, and
 * startServer then runs the blocking serve loop.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.MajorTomDelegate;
import com.torlelin.major.tom.rpc.thrift.MajorTom;

import java.net.InetSocketAddress;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves a MajorTomManager's services on 127.0.0.1. The port is bound when the server is built;
 * each client gets its own thread.
 */
public class MajorTomServer {
    private final TServer server;

    public MajorTomServer(int port, MajorTomManager manager) throws TTransportException {
        TServerSocket serverTransport = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
        MajorTom.Processor<MajorTomDelegate> processor = new MajorTom.Processor<>(new MajorTomDelegate(manager.getInvocationDispatch()));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport).processor(processor));
    }

    public void startServer(String name) {
        // serve blocks until the server stops, so it runs on its own named thread and startServer
        // returns at once.
        Thread t = new Thread(server::serve);
        t.setName(name);
        t.start();
    }

    public boolean isServing() {
        return server.isServing();
    }

    public static int getFreePort() {
        return GroundControl.getFreePort();
    }
}
