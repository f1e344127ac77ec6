/*
 * Client side of a Thrift link to a local MajorTom server, with one client and server pair cached
 * per device serial. createService returns a dynamic proxy: each call becomes an Invocation
 * carrying a sequence number, method name, interface name and serialized arguments. The invocation
 * is sent synchronously, and the reply is either rethrown as an exception or deserialized as the
 * return value. getControlForDeviceSn replaces an entry whose client is closed or whose server
 * stopped serving: it picks a free port, starts a server, waits for it, then connects.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.major.tom.rpc.thrift.InvocationResult;
import com.torlelin.major.tom.rpc.thrift.MajorTom;
import com.torlelin.utils.SleepingBeauty;
import com.torlelin.utils.background.DurationInUnit;
import com.google.common.reflect.Reflection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class GroundControl {
    private final TSocket transport;
    private final MajorTom.Client client;
    /**
     * Set true only after the socket opens; close clears it, and isOK then treats the cache entry
     * as stale.
     */
    private final AtomicBoolean alive = new AtomicBoolean(false);
    /**
     * Numbers invocations from 1 upward, shared by every proxy created from this instance.
     */
    private final AtomicLong counter = new AtomicLong(0);

    public GroundControl(int serverPort) throws IOException, TTransportException {
        transport = new TSocket("localhost", serverPort);
        transport.open();
        TProtocol protocol = new TBinaryProtocol(transport);
        client = new MajorTom.Client(protocol);
        alive.compareAndSet(false, true);
    }

    public void close() {
        // Closes the transport only while alive is true, and clears the flag.
        if (alive.compareAndSet(true, false)) {
            transport.close();
        }
    }

    public boolean isAlive() {
        return alive.get();
    }

    synchronized boolean ping() throws Exception {
        return client.ping();
    }

    /**
     * One call at a time: the Thrift client and its socket carry one request and its reply.
     */
    synchronized InvocationResult invoke(Invocation invocation) throws Exception {
        return client.invoke(invocation);
    }

    /**
     * Arguments are serialized only for methods with parameters, and every element must be
     * Serializable. A serialized exception from the server is rethrown as-is to the proxy caller.
     * A reply with no result, as for a void method, yields null.
     */
    private Object handleMethodCall(Method method, Object[] args, String interfaceName) throws Throwable {
        Invocation i = new Invocation();
        i.setNum(counter.incrementAndGet());
        i.setMethodName(method.getName());
        i.setTargetInterface(interfaceName);
        if (method.getParameterCount() > 0) {
            i.setSerializedArguments(SerializationUtils.serialize(args));
        }
        InvocationResult invocationResult = invoke(i);
        if (invocationResult.isSetSerializedException()) {
            throw (Throwable) SerializationUtils.deserialize(invocationResult.getSerializedException());
        }
        if (!invocationResult.isSetSerializedResult()) {
            return null;
        }
        else {
            return SerializationUtils.deserialize(invocationResult.getSerializedResult());
        }
    }

    public <T> T createService(Class<T> interfaceClass) {
        String interfaceName = interfaceClass.getName();
        // Every call on the proxy, including equals, hashCode and toString, is routed to the
        // server under this interface name, which must match the name the server registered.
        return Reflection.newProxy(interfaceClass, (proxy, method, args) -> handleMethodCall(method, args, interfaceName));
    }

    /**
     * Device serial to its client and server pair; accessed only from the synchronized
     * getControlForDeviceSn.
     */
    private static final Map<String, Pair<GroundControl, MajorTomMain>> cache = new HashMap<>();

    static int getFreePort() {
        // Port 0 asks the OS for any free port; the socket is closed so the server can bind that
        // port next.
        try (ServerSocket s = new ServerSocket(0)) {
            int localPort = s.getLocalPort();
            s.close();
            return localPort;
        } catch (IOException e) {
            throw new IllegalStateException("Could not create sample server socket", e);
        }
    }

    private static boolean isOK(Pair<GroundControl, MajorTomMain> data) {
        return data.getLeft().isAlive() && data.getRight().isServing();
    }

    /**
     * Stops the server before closing the client; a null pair or a null half is skipped.
     */
    private static void close(Pair<GroundControl, MajorTomMain> data) {
        if (data != null) {
            MajorTomMain server = data.getRight();
            if (server != null) {
                server.stopServer();
            }
            GroundControl control = data.getLeft();
            if (control != null) {
                control.close();
            }
        }
    }

    /**
     * A failed rebuild wraps the cause in IllegalStateException. The stale entry stays cached in
     * closed form, so the next call fails isOK and tries again.
     */
    public static synchronized GroundControl getControlForDeviceSn(String sn) {
        Pair<GroundControl, MajorTomMain> data = cache.get(sn);
        if (data == null || !isOK(data)) {
            close(data);
            try {
                int port = getFreePort();
                MajorTomMain majorTomMain = MajorTomMain.create(port);
                // Polls isServing once a second until it is true or 10 seconds have passed since
                // the call began.
                SleepingBeauty.sleepWhileNotPassed(System.currentTimeMillis(), DurationInUnit.sec(10), DurationInUnit.sec(1), majorTomMain::isServing);
                // The wait also returns on timeout, so the server state has to be checked again
                // here.
                if (!majorTomMain.isServing()) {
                    throw new IllegalStateException("MajorTom failed to start");
                }
                GroundControl groundControl = new GroundControl(port);
                if (!groundControl.isAlive()) {
                    majorTomMain.stopServer();
                    throw new IllegalStateException("GroundControl failed to connect on port " + port);
                }
                data = Pair.of(groundControl, majorTomMain);
                cache.put(sn, data);
            } catch (Exception e) {
                throw new IllegalStateException("Could not create MajorTom", e);
            }
        }
        return data.getLeft();
    }
}
