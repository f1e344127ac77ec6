/*
 * Tunnels a Netty 3 channel through an HTTP proxy by sending a CONNECT request for the target
 * address as soon as the channel connects, and holding back the connected event until the proxy
 * answers. While the tunnel is being set up, the handler moves itself behind a temporary HTTP
 * response decoder and request encoder. When a reply arrives it removes them and itself, then
 * appends the handler list given to setHandlers. The proxyConnect future, created in channelOpen,
 * carries the outcome: success on a 200 reply, failure on any other reply, a failed write, an
 * exception or an early close.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.PrematureChannelClosureException;
import org.jboss.netty.handler.codec.base64.Base64;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.NetUtil;

class ProxyHandler extends SimpleChannelUpstreamHandler {
	
	private static final Logger _log = Logger.getLogger(ProxyHandler.class);

	/**
	 * Log prefix; the constructor appends a space so messages read as the name followed by the
	 * event.
	 */
	private String name;

	private String proxyUser;
	private String proxyPass;
	private InetSocketAddress targetAddress;
	/**
	 * Stays false until a proxy reply has been processed; until then channelConnected,
	 * messageReceived and channelClosed treat events as part of the handshake.
	 */
	private boolean finished;
	/**
	 * Guards the codec swap so adding and removing each happen at most once.
	 */
	private boolean proxyHttpCodedConfigured = false;
	/**
	 * Outcome of the tunnel setup, created in channelOpen; callers wait on it through
	 * getProxyConnect.
	 */
	private ChannelFuture proxyConnect;
	/**
	 * Name/handler pairs appended to the pipeline, in list order, once the proxy codec is removed;
	 * this must be set before the proxy reply arrives.
	 */
	private LinkedList<Pair<String, ChannelHandler>> handlers;

	public ProxyHandler(InetSocketAddress target, String proxyUser, String proxyCred, String name) {
		super();
		this.targetAddress = target;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyCred;
		this.name = name + " ";
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		_log.trace(name + "channelOpen " + e.getChannel());
		// Created before connecting, so the future exists for getProxyConnect and for every later
		// failure path.
		this.proxyConnect = Channels.future(e.getChannel());
		super.channelOpen(ctx, e);
	}
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		_log.trace(name + "channelConnected " + e.getChannel());
		if (!finished) {
			// The connected event goes upstream only after the proxy reports success, so
			// downstream handlers never see a channel whose tunnel is not open; on failure the
			// event is dropped.
			proxyConnect(ctx, e).addListener(future -> {
				if (future.isSuccess()) {
					ctx.getPipeline().sendUpstream(e);
				}
			});
		} else {
			super.channelConnected(ctx, e);
		}
	}
	

	/**
	 * Returns proxyConnect rather than the write future, because a finished write only means the
	 * request was sent, not that the proxy accepted it.
	 */
	private ChannelFuture proxyConnect(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// The codec must be in place before writing, since the encoder is what turns the
		// HttpRequest object into bytes.
		addProxyHttpCodec(ctx.getPipeline());
		final String host = toSocketAddressString(targetAddress);
		HttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, host);
		req.headers().set(HttpHeaders.Names.HOST, host);
		if (proxyUser != null) {
			final ChannelBuffer channelBuffer = ChannelBuffers.copiedBuffer(proxyUser + ':' + proxyPass,
					CharsetUtil.UTF_8);
			final ChannelBuffer encode = Base64.encode(channelBuffer, false);
			String auth = "Basic " + encode.toString(CharsetUtil.US_ASCII);
			req.headers().set(HttpHeaders.Names.PROXY_AUTHORIZATION, auth);
		}
		Channel channel = ctx.getChannel();
		ChannelFuture future = channel.write(req);
		// Only a write failure is copied to proxyConnect; success waits for the proxy's reply in
		// finishProxyConnect.
		future.addListener(f -> {
			if (!f.isSuccess()) {
				proxyConnect.setFailure(f.getCause());
			}
		});
		return proxyConnect;
	}

	public static String toSocketAddressString(InetSocketAddress addr) {
		final String port = String.valueOf(addr.getPort());
		final StringBuilder sb;

		if (!addr.isUnresolved()) {
			final InetAddress address = addr.getAddress();
			if(!address.isAnyLocalAddress()) {
				final String hostString = NetUtil.toAddressString(address);
				sb = newSocketAddressStringBuilder(hostString, port, address instanceof Inet4Address);
			} else {
				final String hostString = addr.getHostString();
				sb = newSocketAddressStringBuilder(hostString, port, !NetUtil.isValidIpV6Address(hostString));
			}
		} else {
			final String hostString = addr.getHostString();
			sb = newSocketAddressStringBuilder(hostString, port, !NetUtil.isValidIpV6Address(hostString));
		}

		return sb.append(':').append(port).toString();
	}

	/**
	 * Returns a builder sized for the finished string, with the host bracketed unless ipv4 is
	 * true; the caller appends the colon and port.
	 */
	private static StringBuilder newSocketAddressStringBuilder(String host, String port, boolean ipv4) {
		final int hostLen = host.length();
		if (ipv4) {
			// Need to include enough space for hostString:port.
			return new StringBuilder(hostLen + 1 + port.length()).append(host);
		}

		// Need to include enough space for [hostString]:port.
		final StringBuilder stringBuilder = new StringBuilder(hostLen + 3 + port.length());
		if (hostLen > 1 && host.charAt(0) == '[' && host.charAt(hostLen - 1) == ']') {
			// If the input IPv6 address is already escaped, there is no need to re-add escape chars.
			return stringBuilder.append(host);
		}
		return stringBuilder.append('[').append(host).append(']');
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		_log.trace(name + "WebSocket Client closed! " + ctx.getChannel());
		// Closing before the handshake finishes fails the future, so anyone waiting on it is
		// released with an error.
		if (!finished) {
			proxyConnect.setFailure(new PrematureChannelClosureException());
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Before the handshake finishes, the first inbound message is taken as the proxy's reply
		// and is not forwarded.
		if (!finished) {
			finishProxyConnect(ctx, e);
		} else {
			super.messageReceived(ctx, e);
		}
	}

	/**
	 * A 407 reply fails the future and throws while finished stays false and the codec stays in
	 * place. Any other HTTP reply first marks the handshake finished and rebuilds the pipeline; a
	 * 200 then succeeds and any other status fails. A message that is not an HttpResponse also
	 * fails. Netty reports each thrown exception through exceptionCaught, which closes the
	 * channel.
	 */
	private void finishProxyConnect(ChannelHandlerContext ctx, MessageEvent e) {
		if (e.getMessage() instanceof HttpResponse) {
			final HttpResponse message = (HttpResponse) e.getMessage();
			final HttpResponseStatus status = message.getStatus();
			if (status.equals(HttpResponseStatus.PROXY_AUTHENTICATION_REQUIRED)) {
				final IllegalStateException illegalStateException = new IllegalStateException(
						"unexpected proxy response (status=" + message.getStatus() + ", content="
								+ message.getContent().toString(CharsetUtil.UTF_8) + ')');
				proxyConnect.setFailure(illegalStateException);
				throw illegalStateException;
			}
			// Set before the pipeline is rebuilt, so no later message on this channel is taken for
			// a proxy reply.
			finished = true;
			removeProxyHttpCodec(ctx.getPipeline());
			if (!status.equals(HttpResponseStatus.OK)) {
				final IllegalStateException illegalStateException = new IllegalStateException(
						"unexpected proxy response (status=" + message.getStatus() + ", content="
								+ message.getContent().toString(CharsetUtil.UTF_8) + ')');
				proxyConnect.setFailure(illegalStateException);
				throw illegalStateException;
			} else {
				proxyConnect.setSuccess();
			}
		} else {
			final IllegalStateException illegalStateException = new IllegalStateException(
					"unexpected response type " + e.getMessage());
			proxyConnect.setFailure(illegalStateException);
			throw illegalStateException;
		}
	}

	/**
	 * After this runs, the channel carries raw tunnelled bytes straight to the saved handlers.
	 */
	private void removeProxyHttpCodec(ChannelPipeline pipeline) {
		if (proxyHttpCodedConfigured) {
			proxyHttpCodedConfigured = false;
			pipeline.remove("proxyDecoder");
			pipeline.remove("proxyEncoder");
			pipeline.remove(this);
			handlers.forEach(h -> {
				pipeline.addLast(h.getKey(), h.getValue());
			});
		}
	}

	/**
	 * This handler is re-added at the tail, after the decoder, so it receives decoded HttpResponse
	 * objects upstream, while its CONNECT write passes through the encoder on the way down.
	 */
	private void addProxyHttpCodec(final ChannelPipeline pipeline) {
		if (!proxyHttpCodedConfigured) {
			pipeline.remove(this);
			pipeline.addLast("proxyDecoder", new HttpResponseDecoder());
			pipeline.addLast("proxyEncoder", new HttpRequestEncoder());
			pipeline.addLast("proxyHandler", this);
			proxyHttpCodedConfigured = true;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// The null check covers an exception that arrives before channelOpen has created the
		// future.
		if (!finished && proxyConnect != null) {
			proxyConnect.setFailure(e.getCause());
		}
		// A closed-channel exception is dropped without logging or closing, since the channel is
		// already closed.
		if (e.getCause() != null && e.getCause() instanceof ClosedChannelException) {
			return;
		}
		_log.warn(name + "exception in ws connection " + e.getChannel(), e.getCause());
		e.getChannel().close();
	}

	public void setHandlers(LinkedList<Pair<String, ChannelHandler>> handlers) {
		this.handlers = handlers;
	}

	/**
	 * Null until channelOpen has run.
	 */
	public ChannelFuture getProxyConnect() {
		return proxyConnect;
	}
}
