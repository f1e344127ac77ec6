/*
 * Drives ProxyHandler through a local CONNECT proxy stub that requires the user "bob" and a
 * password. The client pipeline starts with only the ProxyHandler. Once the tunnel to the echo
 * service is up, the handlers passed to setHandlers see the connection, so the probe's "hello"
 * comes back as an echo. A wrong password makes the proxy-connect future fail with a cause that
 * mentions 407.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.torlelin.stubs.cloud.ConnectProxy;
import com.torlelin.stubs.cloud.EchoService;

public class ProxyHandlerTest {
	private EchoService target;
	private ConnectProxy proxy;
	private ClientBootstrap bootstrap;
	/**
	 * Filled on Netty I/O threads and drained by the test thread with a timed poll, hence a
	 * blocking queue.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception {
		target = new EchoService(0);
		// The password contains ':' and '@'; the success test shows that ProxyHandler passes such
		// a password through to the proxy unchanged.
		proxy = new ConnectProxy(0, "bob", "p@ss:word");
		// Both cached thread pools are released in stop through releaseExternalResources.
		bootstrap = new ClientBootstrap(
				new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
	}

	@After
	public void stop() throws Exception {
		// Releases the client's channel factory and its executors before the servers close.
		bootstrap.releaseExternalResources();
		proxy.close();
		target.close();
	}

	/** Connects through the proxy; the handler behind ProxyHandler says "hello" once connected. */
	private ChannelFuture connect(String password) throws Exception {
		// The address the proxy is asked to tunnel to: the echo service.
		ProxyHandler proxyHandler = new ProxyHandler(new InetSocketAddress("127.0.0.1", target.getPort()), "bob",
				password, "test");
		LinkedList<Pair<String, ChannelHandler>> handlers = new LinkedList<>();
		// Writes "hello" on channelConnected and queues every received buffer as UTF-8 text for
		// the assertions.
		handlers.add(Pair.of("probe", new SimpleChannelUpstreamHandler() {
			@Override
			public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
				e.getChannel().write(ChannelBuffers.copiedBuffer("hello", StandardCharsets.UTF_8));
			}

			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				received.add(((ChannelBuffer) e.getMessage()).toString(StandardCharsets.UTF_8));
			}
		}));
		proxyHandler.setHandlers(handlers);
		// Each new channel's pipeline starts with the one ProxyHandler built above.
		bootstrap.setPipelineFactory(() -> {
			return Channels.pipeline(proxyHandler);
		});
		// sync waits only for the TCP connection to the proxy; the tunnel's outcome comes from
		// getProxyConnect.
		bootstrap.connect(new InetSocketAddress("127.0.0.1", proxy.getPort())).sync();
		// awaitUninterruptibly returns whether the proxy accepted or refused, so the tests inspect
		// isSuccess or getCause.
		return proxyHandler.getProxyConnect().awaitUninterruptibly();
	}

	@Test
	public void connectionGoesOnThroughTheProxy() throws Exception {
		assertTrue(connect("p@ss:word").isSuccess());
		assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
		// The proxy stub records each tunnel as host:port, here the echo service's address.
		assertEquals("127.0.0.1:" + target.getPort(), proxy.tunnels.get(0));
	}

	@Test
	public void refusedProxyCredentialsFailTheConnect() throws Exception {
		ChannelFuture connect = connect("wrong");
		// A refusal shows up as the future's cause, whose text carries the proxy's 407 status.
		assertTrue(String.valueOf(connect.getCause()).contains("407"));
	}
}
