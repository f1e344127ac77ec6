/*
 * Builds Spring HTTP invoker client proxies for an agent's remote services, and raw sockets that
 * reach an agent directly, through a TOWS tunnel, or through a TCP forwarder. Each service method
 * builds a URL from scheme, host, port, optional path, "/remoting/" and a service name. It then
 * gives the proxy factory a request executor backed by its own pooled Apache HttpClient, and
 * registers that client with ReleaseResourcesOnFinalize against the proxy so closeClient can
 * release it. All clients share one static retry handler. Forwarder sockets begin with a six-byte
 * header of 'F', 'W' and the target port.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.tcpoverws.TowsSocketFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.apache.log4j.Logger;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.MyHttpComponentsHttpInvokerRequestExecutor;

public class AgentManagementClientFactory {

	private static final Logger log = Logger.getLogger(AgentManagementClientFactory.class);

	/**
	 * Read at call time by the overloads that take no timeout, so changing it affects only proxies
	 * created afterwards. It becomes the pooled sockets' read timeout in milliseconds.
	 */
	public static int defaultReadTimeout = 60_000;

	public static AgentManagementService create(String remoteHost, int remotePort, boolean secured) {
		return create(remoteHost, remotePort, defaultReadTimeout, secured);
	}

	public static AgentManagementService create(String remoteHost, int remotePort, String path, boolean secured) {
		return create(remoteHost, remotePort, path, defaultReadTimeout, secured);
	}

	public static AgentManagementService create(String remoteHost, int remotePort, int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AgentService",
				AgentManagementService.class);
	}

	public static AgentManagementService create(String remoteHost, int remotePort, String path, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "AgentService",
				AgentManagementService.class);
	}

	public static AndroidMinicapService createMinicap(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "MinicapService",
				AndroidMinicapService.class);
	}

	public static AndroidMinicapService createMinicap(String remoteHost, int remotePort, String path, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "MinicapService",
				AndroidMinicapService.class);
	}

	public static AndroidDevicesService createAndroidService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AndroidServices",
				AndroidDevicesService.class);
	}

	public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AndroidEmulatorServices",
				AndroidEmulatorService.class);
	}

	public static AndroidDevicesService createAndroidService(String remoteHost, int remotePort, String path,
			int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "AndroidServices",
				AndroidDevicesService.class);
	}
	
	public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost, int remotePort, String path,
			int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "AndroidEmulatorServices",
				AndroidEmulatorService.class);
	}

	private static <T extends Closeable> T getServiceExporter(String remoteHost, int remotePort, int soTimeout,
			boolean secured, String path, String serviceName, Class<T> interfaceClass) {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		String scheme = secured ? "https" : "http";
		// A null path is treated like an empty one, so the URL becomes host:port followed directly
		// by "/remoting/".
		if (path == null) {
			path = "";
		}
		// Only a missing leading slash is added; a trailing slash is kept, so "x/" yields
		// "/x//remoting/...".
		if (path != null && !path.isEmpty() && !path.startsWith("/")) {
			path = "/" + path;
		}
		factory.setServiceUrl(scheme + "://" + remoteHost + ":" + remotePort + path + "/remoting/" + serviceName);
		factory.setServiceInterface(interfaceClass);
		configureService(soTimeout, factory);
		return (T) factory.getObject();
	}

	public static IosDevicesService createIosService(String remoteHost, int remotePort, String path, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "IosServices",
				IosDevicesService.class);
	}

	public static IosDevicesService createIosService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "IosServices",
				IosDevicesService.class);
	}

	public static IosDevicesService createIosService(String remoteHostWithPort, int soTimeout, boolean secured) {
		// Expects exactly "host:port", for example "h:8080" gives host "h" and port 8080. Input
		// with no colon throws ArrayIndexOutOfBoundsException at tokens[1], and a non-numeric port
		// throws NumberFormatException.
		String tokens[] = remoteHostWithPort.split(":");
		int remotePort = Integer.parseInt(tokens[1]);
		return createIosService(tokens[0], remotePort, soTimeout, secured);
	}

	public static IosAutomationService createIosAutomationService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return createIosAutomationService(remoteHost, remotePort, "", soTimeout, secured);
	}

	public static IosAutomationService createIosAutomationService(String remoteHost, int remotePort, String path,
			int soTimeout, boolean secured) {
		// Repeats the URL and client setup of getServiceExporter inline, with the fixed service
		// name IosAutomationService.
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		String scheme = secured ? "https" : "http";
		if (path == null) {
			path = "";
		}
		if (path != null && !path.isEmpty() && !path.startsWith("/")) {
			path = "/" + path;
		}
		factory.setServiceUrl(scheme + "://" + remoteHost + ":" + remotePort + path + "/remoting/IosAutomationService");
		factory.setServiceInterface(IosAutomationService.class);
		Closeable closable = configureTimeout(soTimeout, factory);
		// The executor must be set before afterPropertiesSet so the proxy it builds uses the
		// pooled client. The proxy from getObject is the registration key that closeClient later
		// uses.
		factory.afterPropertiesSet();
		ReleaseResourcesOnFinalize.register(factory.getObject(), closable);
		return (IosAutomationService) factory.getObject();
	}

	public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(String remoteHost, int remotePort,
			int soTimeout, boolean secured) {
		return createIosSimulatorLifeCycleService(remoteHost, remotePort, "", soTimeout, secured);
	}

	public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(String remoteHost, int remotePort,
			String path, int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "IosSimulatorLifeCycleService",
				IosSimulatorLifeCycleService.class);
	}

	public static DeviceControlService createDeviceControlService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "DeviceControlService",
				DeviceControlService.class);
	}

	public static WPDevicesService createWPService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "WPServices", WPDevicesService.class);
	}

	public static IosScreenStreamService createIosScreenStreamService(String remoteHost, int remotePort, int soTimeout,
			boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "IosScreenService",
				IosScreenStreamService.class);
	}

	public static IosScreenStreamService createIosScreenStreamService(String remoteHost, int remotePort, String path,
			int soTimeout, boolean secured) {
		return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "IosScreenService",
				IosScreenStreamService.class);
	}

	/**
	 * The order matters: the executor is installed first, afterPropertiesSet then builds the
	 * proxy, and the proxy is registered as owner of the client so the client can be released with
	 * it.
	 */
	private static void configureService(int soTimeout, HttpInvokerProxyFactoryBean factory) {
		Closeable closable = configureTimeout(soTimeout, factory);
		factory.afterPropertiesSet();
		Object object = factory.getObject();
		ReleaseResourcesOnFinalize.register(object, closable);
	}

	private static CloseableHttpClient configureTimeout(int soTimeout, HttpInvokerProxyFactoryBean factory) {
		// The connect timeout is fixed at 30,000 ms, while soTimeout controls reads. The client is
		// returned so the caller can tie its lifetime to the proxy.
		CloseableHttpClient defaultHttpClient = createDefaultHttpClient(30_000, soTimeout);
		HttpComponentsHttpInvokerRequestExecutor httpInvokerRequestExecutor = new MyHttpComponentsHttpInvokerRequestExecutor(
				defaultHttpClient);
		factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
		return defaultHttpClient;
	}

	/**
	 * A single instance is shared by every client this class builds, so a change to it affects all
	 * proxies. retryRequest is fully overridden, and the constructor values matter only to
	 * inherited helpers.
	 */
	static DefaultHttpRequestRetryHandler noHttpResponseRetryhandler = new DefaultHttpRequestRetryHandler(2, true) {

		// Failures of these types, including subclasses, are never retried. For example,
		// SocketTimeoutException extends InterruptedIOException and stops at once.
		private List<Class<? extends IOException>> nonRetriableClasses = Arrays.asList(InterruptedIOException.class,
				UnknownHostException.class, ConnectException.class, SSLException.class);

		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			Args.notNull(exception, "Exception parameter");
			Args.notNull(context, "HTTP context");
			log.trace("noHttpResponseRetryhandler called for: " + exception.getClass());
			// executionCount counts attempts made so far. Failures at counts 1 and 2 may be
			// retried, while count 3 returns false, so a request runs at most three times.
			if (executionCount > 2) {
				return false;
			}

			// The exact-class check is a fast path; the loop below catches subclasses of the
			// listed types.
			if (nonRetriableClasses.contains(exception.getClass())) {
				return false;
			} else {
				for (Class<? extends IOException> rejectException : nonRetriableClasses) {
					if (rejectException.isInstance(exception)) {
						return false;
					}
				}
			}

			final HttpClientContext clientContext = HttpClientContext.adapt(context);
			final HttpRequest request = clientContext.getRequest();
			if (requestIsAborted(request)) {
				return false;
			}
			// The inherited idempotency check comes first, so any request it accepts is retried
			// regardless of the exception, as long as it is not aborted.
			if (handleAsIdempotent(request)) {
				return true;
			}

			// A missing response is retried even after the request was sent, with a warning for
			// each occurrence.
			if (exception instanceof NoHttpResponseException) {
				log.warn("NoHttpResponseException unexpectedly received. Retry number " + executionCount, exception);
				return true;
			}

			// Any other IOException is retried only when the request never left the client; a sent
			// request is not repeated.
			if (!clientContext.isRequestSent()) {
				return true;
			}

			return false;
		}

	};

	private static CloseableHttpClient createDefaultHttpClient(int connectionTimeout, int soTimeout) {

		// HTTPS trust and hostname checks follow the JVM-wide HttpsURLConnection defaults at the
		// time the client is built.
		HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier)).build();

		SocketConfig sc = SocketConfig.custom().setSoTimeout(soTimeout).build();

		// Each call makes a new pool, so every proxy gets its own connections: up to 100 in total
		// and 15 per host:port route.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);

		connectionManager.setMaxTotal(100);
		connectionManager.setDefaultMaxPerRoute(15);
		connectionManager.setDefaultSocketConfig(sc);

		RequestConfig rc = RequestConfig.custom().setConnectTimeout(connectionTimeout).build();

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(rc).setRetryHandler(noHttpResponseRetryhandler);

		// Proxy settings are applied to the builder before build, because later builder changes do
		// not reach an already built client.
		AgentConnections.configureProxySettings(httpClientBuilder);

		return httpClientBuilder.build();
	}

	public static WPDevicesService createWPService(String remoteHostWithPort, int soTimeout, boolean secured) {
		// Same "host:port" parsing as the iOS overload, with the same exceptions for a missing
		// colon or a non-numeric port.
		String tokens[] = remoteHostWithPort.split(":");
		int remotePort = Integer.parseInt(tokens[1]);
		return createWPService(tokens[0], remotePort, soTimeout, secured);
	}

	public static void closeClient(Object service) {
		// A null service is ignored. Otherwise the proxy returned by a create method is passed on
		// so the HttpClient registered for it is closed.
		if (service == null) {
			return;
		}
		ReleaseResourcesOnFinalize.activelyClose(service);
	}

	/***
	 * The same as getRemoteAgentSocketFactory<br/>
	 * For remote access without UDID
	 */
	public static SocketFactory getRemoteAgentSocketFactory(String host, int port, String path, boolean isSecured) {
		// An empty UDID selects remote access without a specific device.
		return getRemoteAgentSocketFactory(host, port, path, isSecured, "");
	}

	/***
	 * The same as getRemoteAgentSocketFactory<br/>
	 * Remote access for a specified UDID
	 */
	public static SocketFactory getRemoteAgentSocketFactory(String host, int port, String path, boolean isSecured,
			String udid) {
		if (path != null && !path.isEmpty()) {

			URI uri = URI.create((isSecured ? "https" : "http") + "://" + host + ":" + port + path);

			return new TowsSocketFactory(uri, isSecured, udid);
		}
		return new AgentTargetedSocketFactory(host, port, isSecured, udid);
	}

	/***
	 * The same as configureForwarderSocket
	 * 
	 * @param serverHost    address of the TCPforwarder itself (master)
	 * @param serverPort    port of the TCPforwarder itself (master)
	 * @param forwardedPort port to eventually forward data (node)
	 */
	public static Socket createForwarderSocket(String serverHost, int serverPort, int forwardedPort, boolean secured)
			throws IOException {
		return createForwarderSocket(serverHost, serverPort, "", forwardedPort, secured);
	}

	/***
	 * The same as configureForwarderSocket
	 * 
	 * @param serverHost    address of the TCPforwarder itself (master)
	 * @param serverPort    port of the TCPforwarder itself (master)
	 * @param serverPath    path in case of TOWS communication
	 * @param forwardedPort port to eventually forward data (node)
	 */
	public static Socket createForwarderSocket(String serverHost, int serverPort, String serverPath,
			int forwardedPort, boolean secured) throws IOException {
		Socket result;
		// Through TOWS the socket is requested for forwardedPort, not serverPort. Without a path,
		// a plain or default-SSL connection goes straight to the forwarder's own host and port.
		if (serverPath != null && !serverPath.isEmpty()) {
			result = getRemoteAgentSocketFactory(serverHost, serverPort, serverPath, secured).createSocket(serverHost,
					forwardedPort);
		} else {
			if (secured) {
				SocketFactory sf = SSLSocketFactory.getDefault();
				result = sf.createSocket(serverHost, serverPort);
			} else {
				result = new Socket(serverHost, serverPort);
			}
		}
		// The header is 'F', 'W', then the port as a big-endian int. Port 8080 becomes bytes 46 57
		// 00 00 1F 90.
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.put((byte) 'F');
		buff.put((byte) 'W');
		buff.putInt(forwardedPort);
		try {
			result.getOutputStream().write(buff.array());
		} catch (IOException e) {
			result.close();
			throw e;
		}
		return result;
	}
	
	
	
	/***
	 * Creates command-trigger (array of bytes) meant to be sent over targeted socket to TCPforwarder.
	 * 
	 * @param forwardedPort proper port for target device
	 * @return the trigger bytes
	 */
	public static byte[] composeForwarderTrigger(int forwardedPort) {
		// Produces the same six bytes that createForwarderSocket writes, for callers that open the
		// forwarder connection themselves.
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.put((byte) 'F');
		buff.put((byte) 'W');
		buff.putInt(forwardedPort);
		return buff.array();
	}

	@SuppressWarnings("unused")
	public static void nonImplementedCloseSubstitute(Object obj) {
		String msg = "Resource of type " + obj.getClass().getCanonicalName()
				+ " was not properly closed, causing potential MEMORY LEAK.";
		String unclosedCloseableFields = FieldUtils.getAllFieldsList(obj.getClass()).stream().filter(
				field -> Closeable.class.isAssignableFrom(field.getType())).filter(field -> {
					try {
						return (FieldUtils.readField(field, obj, true) != null);
					} catch (IllegalAccessException ex) {
						return true;
					}
				}).map(field -> field.getType().getName() + " " + field.getName()).collect(Collectors.joining(", "));
		if (!StringUtils.isEmpty(unclosedCloseableFields)) {
			msg += " Some of the potential leaks are in: " + unclosedCloseableFields;
		}
		// The RuntimeException is never thrown. It only attaches the caller's stack trace to the
		// logged error.
		log.error(msg, new RuntimeException("Proper close() needs to be implemented"));
	}

}
