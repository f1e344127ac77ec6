/*
 * Wraps a Netty WebSocket client connection as a blocking input and output stream pair. The
 * constructor builds the pipeline (optional TLS, an HTTP codec, the handshake handler, and
 * optionally an HTTP proxy taken from system properties), connects, finishes the handshake, and
 * ties channel closure to close(). Received data reaches OurInputStream through writeBuffer and is
 * queued as ByteBuffers for blocking reads. Channel reads pause while more than inBufferSize bytes
 * wait. OurOutputStream collects writes and sends each flush through send as one binary frame. The
 * outer closed flag is set once, by close(); after that, writes fail and reads end once the queued
 * data is gone.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import com.torlelin.cloudagent.api.GlobalTrustConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.jboss.netty.handler.ssl.SslContext;
import org.jboss.netty.handler.ssl.util.SimpleTrustManagerFactory;

public class OurWsImpl {

    private static final Logger _log = Logger.getLogger(OurWs.class);
    /**
     * Set only by close(). The output stream and send check this flag, while OurInputStream keeps
     * its own flag of the same name.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    private Channel channel = null;
    private final OurOutputStream outOutput = new OurOutputStream();
    private final OurInputStream inputStream = new OurInputStream();
    private String additionalInfo = "";
    /**
     * Threshold for queued inbound bytes. Above 5,242,880, addData pauses channel reads; above
     * twice that, 10,485,760, it throws BufferOverflowException.
     */
    private final int inBufferSize = 5 * 1024 * 1024;
    /**
     * True while addData has paused channel reads. Because both sides switch it with
     * compareAndSet, only one thread flips readability for each pause and each resume.
     */
    private AtomicBoolean inboundBlocked = new AtomicBoolean(false);
    /**
     * Read wait in milliseconds. Zero or a negative value means a read blocks until data arrives
     * or the stream is closed.
     */
    private int soTimeout = 0;

    /**
     * If connecting or the handshake fails, this calls close() and throws a RuntimeException. An
     * unchecked exception is rethrown as it is; a checked one is replaced by a message naming the
     * uri.
     */
    public OurWsImpl(String additionalInfo, URI uri, ClientBootstrap clientBootstrap) {
        this.additionalInfo = additionalInfo;
        try {

            // TLS is used for both wss and https schemes, ignoring case. Any other scheme, ws
            // included, connects in plain text.
            final boolean ssl = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());


            final SslContext sslCtx;
            if (ssl) {
                // Certificate checks use the trust managers that GlobalTrustConf supplies, through
                // the factory class at the end of this file.
                sslCtx = SslContext.newClientContext(new PreconfiguredTrustManagerFactory());
            } else {
                sslCtx = null;
            }

            // Version 13 handshake with no subprotocol, extensions disallowed and no extra
            // headers.
            WebSocketClientHandshaker handshaker =
                    new WebSocketClientHandshakerFactory().newHandshaker(
                            uri, WebSocketVersion.V13, null, false, Collections.<String, String>emptyMap());

            // uri.getPort() is -1 when the URI has no explicit port: the scheme's default port is
            // taken then (443 with TLS, 80 without).
            final InetSocketAddress remoteAddress = new InetSocketAddress(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : (ssl ? 443 : 80));
            Pair<ProxyHandler, InetSocketAddress> proxyConf = configureProxy(remoteAddress);

            // This factory runs for each channel the bootstrap creates. Handlers are first
            // collected in pipeline order, so they can either be added straight to the pipeline or
            // be handed to ProxyHandler.
            clientBootstrap.setPipelineFactory(() -> {
                LinkedList<Pair<String, ChannelHandler>> handlers = new LinkedList<>();
                ChannelPipeline pipeline = Channels.pipeline();
                if (sslCtx != null) {
                    handlers.add(Pair.of("ssl", sslCtx.newHandler(uri.getHost(), uri.getPort())));
                }
                handlers.add(Pair.of("decoder", new HttpResponseDecoder()));
                // Joins chunked HTTP responses, such as the handshake reply, up to 1,048,576
                // bytes.
                handlers.add(Pair.of("aggregator", new HttpChunkAggregator(1048576)));
                handlers.add(Pair.of("encoder", new HttpRequestEncoder()));
                // writeBuffer is the callback through which this handler's data ends up queued on
                // inputStream.
                handlers.add(Pair.of("ws-handler", new WebSocketClientHandler(handshaker, this::writeBuffer, additionalInfo)));

                // With a proxy, ProxyHandler is the only pipeline entry at first, and it receives
                // the ordered handler list instead.
                if (proxyConf != null) {
                    ProxyHandler key = proxyConf.getKey();
                    key.setHandlers(handlers);
                    pipeline.addLast("proxyHandler", key);
                } else {
                    handlers.forEach(h -> pipeline.addLast(h.getKey(), h.getValue()));
                }
                return pipeline;
            });

            ChannelFuture future = null;
            // Through a proxy, the TCP connect goes to the proxy address. The connection counts as
            // established only when the future that ProxyHandler exposes completes, and the sync
            // below waits on that future.
            if (proxyConf != null) {
                future = clientBootstrap.connect(proxyConf.getRight());
                future.sync();
                future = proxyConf.getLeft().getProxyConnect();
            } else {
                future = clientBootstrap.connect(remoteAddress);
            }

            // sync() rethrows a failed connect, and the catch below turns that into close() plus a
            // RuntimeException.
            ChannelFuture sync = future.sync();
            channel = sync.getChannel();
            // Blocks until the WebSocket upgrade completes, so once the constructor returns, send
            // can write frames.
            handshaker.handshake(channel).sync();

            // Any channel close, local or remote, also closes this wrapper, so readers reach end
            // of stream once they have read what was received.
            channel.getCloseFuture().addListener(future1 -> {
                if (_log.isTraceEnabled()) {
                    _log.trace(additionalInfo + " close of stream detected - closing input stream " + inputStream.code);
                }

                close();
            });

            _log.trace(additionalInfo + "socket connected IN : " + inputStream.code + ", OUT : " + outOutput.code, new Exception());
        } catch (Exception e) {
            // close() checks for a null channel, so a failure before connecting only marks this
            // instance and its input stream as closed.
            close();
            if (e instanceof RuntimeException) {
                throw ((RuntimeException) e);
            } else {
                throw new RuntimeException("Could not connect to " + uri);
            }
        }
    }

    /**
     * Reads the standard JVM proxy properties and returns a ProxyHandler with the proxy address
     * when http.proxyHost is non-blank, otherwise null. If http.proxyPort is missing or unparsable
     * the port stays 8080; for example "abc" keeps 8080 and "3128" gives 3128.
     */
    private Pair<ProxyHandler, InetSocketAddress> configureProxy(InetSocketAddress remoteAddress) {
        //check for network proxy
        String proxyHost = System.getProperty("http.proxyHost");
        int proxyPort = 8080;
        try {
            String proxyPortStr = System.getProperty("http.proxyPort");
            if (proxyPortStr != null) {
                proxyPort = Integer.parseInt(proxyPortStr);
            }
        } catch (Exception ignored) { // NOPMD
        }

        String proxyUser = System.getProperty("http.proxyUser");
        String proxyCred = System.getProperty("http.proxyPassword");

        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            ProxyHandler proxyHandler = new ProxyHandler(remoteAddress, proxyUser, proxyCred,"proxyHandler");
            return Pair.of(proxyHandler, new InetSocketAddress(proxyHost, proxyPort));
        }

        return null;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Collects bytes and turns each flush into one binary frame. Single-byte writes are batched:
     * the 16th buffered byte triggers a flush, so writing 20 bytes one at a time sends a 16-byte
     * frame and keeps 4 bytes until the next flush or array write.
     */
    private class OurOutputStream extends OutputStream {

        /**
         * Identity hash used only to tag log lines.
         */
        int code = System.identityHashCode(this);
        private ByteArrayOutputStream delegate = new ByteArrayOutputStream();


        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if (closed.get()) {

                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }

            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "OUT " + code + " write");
            }
            delegate.write(b);
            if (delegate.size() >= 16) {
                flush();
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {

            if (closed.get()) {
                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "OUT " + code + " write " + len);
            }
            delegate.write(b, off, len);
            flush();
        }

        @Override
        public synchronized void flush() throws IOException {
            if (closed.get()) {
                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "OUT " + code + " flush ");
            }
            // The buffer is copied and cleared before sending, so each byte goes out once.
            // Flushing with nothing buffered still sends an empty binary frame.
            byte[] bytes = delegate.toByteArray();
            delegate.reset();

            send(bytes);
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "OUT " + code + " sent " + bytes.length);
            }
        }
    }

    /**
     * Blocking stream over a queue of received ByteBuffers. A reader takes the head buffer, and a
     * partly read buffer goes back to the head. size counts the unread bytes in queued buffers,
     * excluding any buffer a reader currently holds.
     */
    public class OurInputStream extends InputStream {
        int code = System.identityHashCode(this);

        private final LinkedBlockingDeque<ByteBuffer> data = new LinkedBlockingDeque<>();
        /**
         * Separate from the outer flag of the same name. close() sets it so that reads return -1
         * once the queue is empty, instead of waiting.
         */
        private AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * Zero-length sentinel that close() queues to wake a reader blocked in take() or poll().
         */
        private final ByteBuffer EMPTY_MARKER = ByteBuffer.allocate(0);
        private AtomicInteger size = new AtomicInteger(0);
        private AtomicInteger sizeCheckCounter = new AtomicInteger(0);

        @Override
        public synchronized int read() throws IOException {
            try {
                ByteBuffer take = waitForHeadBuffer();
                if (take == null) {
                    if (closed.get()) {
                        return -1;
                    }
                    if (_log.isTraceEnabled()) {
                        _log.trace(additionalInfo + "IN " + code + " read failed");
                    }
                    throw new IOException(additionalInfo + "IN " + code + "Read timeout");
                } else {
                    byte b = take.get();
                    // Example: taking a 10-byte buffer drops size from 10 to 0. After one byte is
                    // read, the buffer returns to the head with 9 remaining, and size becomes 9.
                    returnBufferIfNotEmpty(take);
                    return b & 0xff;
                }

            } catch (InterruptedException e) {
                if (closed.get()) {
                    return -1;
                }
                throw new IOException(e);
            }
        }

        private void returnBufferIfNotEmpty(ByteBuffer take) {
            if (take.hasRemaining()) {
                data.addFirst(take);
                increaseSize(take);
            }
        }

        private void increaseSize(ByteBuffer take) {
            size.accumulateAndGet(take.remaining(), (left, right) -> left + right);
        }

        private void decreaseSize(ByteBuffer take) {
            if (take != null) {
                size.accumulateAndGet(take.remaining(), (left, right) -> left - right);
            }
        }

        /**
         * Returns the head buffer, waiting for one if the queue is empty. Before waiting, it
         * re-enables channel reads that addData paused; otherwise no further data could ever
         * arrive. Once this stream is closed it still returns the buffers that are queued, then
         * null at once.
         */
        private ByteBuffer waitForHeadBuffer() throws InterruptedException {
            ByteBuffer take = null;
            if (null == (take = data.poll()) && !closed.get()) {
                if (inboundBlocked.compareAndSet(true, false)) {
                    if (_log.isTraceEnabled()) {
                        _log.trace(additionalInfo + "IN  " + code + " setting inbound chanel readable");
                    }
                    channel.setReadable(true);
                }
                if (_log.isTraceEnabled()) {
                    _log.trace(additionalInfo + "IN  " + code + " trying to read for " + soTimeout + " millis");
                }
                // a positive soTimeout bounds the wait, otherwise block until data arrives
                if (soTimeout > 0) {
                    take = data.poll(soTimeout, TimeUnit.MILLISECONDS);
                } else {
                    take = data.take();
                }
            }
            if (take != null) {
                decreaseSize(take);
            }
            // The close marker holds no data: it reads as no buffer, which is end of stream.
            return take == EMPTY_MARKER ? null : take;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // A zero length returns at once without waiting for data, as InputStream requires.
            if (len == 0) {
                return 0;
            }

            try {

                ByteBuffer take = waitForHeadBuffer();

                if (take == null) {
                    if (closed.get()) {
                        return -1;
                    }
                    if (_log.isTraceEnabled()) {
                        _log.trace(additionalInfo + "IN " + code + " read(byte[], int off, int len) failed, len=" + len);
                    }

                    throw new IOException("Read timeout on " + channel);
                }

                int result = 0;
                // Only the first buffer is waited for; later buffers come from a non-blocking
                // poll, so fewer than len bytes may be returned. Example: with queued buffers of 3
                // and 5 bytes and len 6, 3 bytes are copied and len becomes 3. The 5-byte buffer
                // is then polled and size drops by 5. Three more bytes are copied, giving a result
                // of 6, and that buffer goes back with 2 bytes while size rises by 2.
                while (take != null && len > 0) {

                    if (take.remaining() >= len) {
                        take.get(b, off, len);
                        result += len;
                        returnBufferIfNotEmpty(take);
                        take = null;
                    } else {
                        int remaining = take.remaining();
                        take.get(b, off, remaining);
                        off += remaining;
                        len -= remaining;
                        result += remaining;

                        take = data.poll();
                        decreaseSize(take);
                    }
                }

                if (_log.isTraceEnabled()) {
                    _log.trace(additionalInfo + "IN  " + code + " read " + result);
                }

                return result;
            } catch (InterruptedException e) {
                if (closed.get()) {
                    return -1;
                }
                throw new IOException(e);
            }
        }

        @Override
        public int available() {
            return size.get();
        }

        @Override
        public synchronized int read(byte[] b) throws IOException {

            return read(b, 0, b.length);
        }


        @Override
        public synchronized long skip(long n) throws IOException {
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "IN  " + code + " skipping " + n + " bytes");
            }
            long skip = super.skip(n);
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "IN  " + code + " skip");
            }
            return skip;
        }

        @Override
        public void close() {
            closed.set(true);
            if (available() == 0) {
                try {
                    data.offer(EMPTY_MARKER, 50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        /**
         * Called through writeBuffer for each received buffer. The buffer is queued first, and the
         * size checks below then act on the new total.
         */
        public void addData(ByteBuffer buffer) {
            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "IN " + code + " add data " + buffer.remaining());
            }
            data.addLast(buffer);
            increaseSize(buffer);

            if (_log.isTraceEnabled()) {
                _log.trace(additionalInfo + "IN " + code + " data added");
            }

            // Above 5,242,880 queued bytes, the socket stops being read until a reader finds the
            // queue empty in waitForHeadBuffer.
            if (size.get() > inBufferSize) {
                if (inboundBlocked.compareAndSet(false, true)) {
                    _log.warn(additionalInfo + "IN  " + code + " setting inbound chanel not readable");
                    channel.setReadable(false);
                }

                if (_log.isTraceEnabled()) {
                    _log.trace(additionalInfo + "IN " + code + " buffer size if already " + inBufferSize);
                }
            }

            // Sums the queue directly rather than relying on size. Above 10,485,760 bytes it
            // throws, even though the new buffer is already queued.
            int[] sum = {0};
            data.forEach(d -> sum[0] += d.remaining());
            if (sum[0] > inBufferSize * 2) {
                _log.error(additionalInfo + "IN  " + code + " chanel [" + channel + "] - buffer overflow, current size in bytes: " + sum[0]);
                throw new BufferOverflowException();
            }
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outOutput;
    }

    public boolean isConnected() {
        return alive();
    }

    public boolean isClosed() {
        return !alive();
    }


    private void writeBuffer(ChannelBuffer buff) {
        inputStream.addData(buff.toByteBuffer());
    }


    /**
     * channel.write is asynchronous in Netty, so this returns without waiting for the frame to go
     * out.
     */
    public void send(byte[] bytes) {
        if (alive()) {
            ChannelBuffer binaryData = ChannelBuffers.wrappedBuffer(bytes);
            channel.write(new BinaryWebSocketFrame(binaryData));
        } else {
            throw new RuntimeException(additionalInfo + " OUT tows socket is closed");
        }
    }

    public boolean alive() {
        // channel is null until the constructor has connected, so this is false during
        // construction and after a failed connect.
        return !closed.get() && channel != null && channel.isOpen();
    }

    public void close() {
        // compareAndSet makes the body run only once, so when the close listener calls close()
        // again after channel.close(), nothing happens. The input stream is closed first so
        // readers stop waiting. Then a close frame is written, the channel is closed, and this
        // waits for the close to finish.
        if (closed.compareAndSet(false, true)) {

            inputStream.close();

            if (channel != null) {
                try {
                    if (_log.isTraceEnabled()) {
                        _log.trace("closing tows socket from " + channel.getLocalAddress());
                    }
                    channel.write(new CloseWebSocketFrame());
                    channel.close();

                    channel.getCloseFuture().sync();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }


    /**
     * Hands TLS the trust managers from GlobalTrustConf. Both engineInit overrides ignore their
     * key store and parameters.
     */
    private static class PreconfiguredTrustManagerFactory extends SimpleTrustManagerFactory {
        @Override
        protected void engineInit(KeyStore keyStore) {

        }

        @Override
        protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {

        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return GlobalTrustConf.instance().getTrustManagers();
        }
    }
}
