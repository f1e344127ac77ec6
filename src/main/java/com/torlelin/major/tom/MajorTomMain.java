package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.MajorTomDelegate;
import com.torlelin.major.tom.rpc.thrift.MajorTom;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class MajorTomMain {

	static Logger log;
	private TServer server;
	private final ManagerTom context;

	/**
	 * Called from both main and the constructor, so log is set even when only the constructor is
	 * used.
	 */
	static void setup() {
		log = Logger.getLogger(MajorTomMain.class);
	}

	public MajorTomMain(int port) throws TTransportException {
		setup();
		context = new ManagerTom();
		context.bootstrap();
		MajorTom.Processor<MajorTomDelegate> processor = null;
		MajorTomDelegate handler = new MajorTomDelegate(context.getInvocationDispatch());
		processor = new MajorTom.Processor<>(handler);

		try {
			// Binding to loopback makes the server reachable only from the same machine.
			TServerSocket serverTransport = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
			server = new TSimpleServer(new TServer.Args(serverTransport).processor(processor));
			log.info("Starting the server on port " + port);
		} catch (Exception e) {
			log.error("Exception during setting up the server", e);
			e.printStackTrace();
			throw e;
		}

		// serve() blocks until stopServer is called, which is why it runs on its own thread.
		final Thread t = new Thread(server::serve);

		t.setName("MajorTom-" + port);
		t.start();
	}

	public static MajorTomMain create(int port) throws TTransportException {
		return new MajorTomMain(port);
	}

	public void stopServer() {
		server.stop();
	}

	public boolean isServing() {
		return server != null && server.isServing();
	}

	public static void main(String[] args) throws TTransportException {
		if (args.length < 1) {
			System.out.println("No listening port was given. Exiting");
			System.exit(1);
		}

		// A non-numeric argument throws NumberFormatException out of main.
		int port = Integer.parseInt(args[0]);

		setup();

		MajorTomMain.create(port);
	}

}
