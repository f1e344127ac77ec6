/*
 * Starts a report server on the port given as the first argument, registers one report service
 * with it, then keeps the main thread alive until the server stops serving.
 */
package com.torlelin.saga.server;

import com.torlelin.major.tom.MajorTomManager;
import com.torlelin.major.tom.MajorTomServer;
import com.torlelin.saga.client.ReportService;
import com.torlelin.saga.impl.LibsPrepare;
import com.torlelin.saga.impl.ReportServiceImpl;

import org.apache.thrift.transport.TTransportException;

public class ReportProcess {

    public static void main(String[] args) throws TTransportException, InterruptedException {
        // Only args[0] is read, and any further arguments are ignored.
        if (args.length < 1) {
            throw new IllegalStateException("No port was given");
        }
        System.setProperty("openh264.license", "accept");
        LibsPrepare.createLibsFolder();
        // A non-numeric port makes parseInt throw NumberFormatException before any server is
        // created.
        int port = Integer.parseInt(args[0]);

        MajorTomManager majorTomManager = new MajorTomManager();
        majorTomManager.registerArbitraryService(ReportService.class, new ReportServiceImpl());
        MajorTomServer majorTomServer = new MajorTomServer(port, majorTomManager);

        majorTomServer.startServer("Report Server");
        System.out.println("Server started on port " + port);
        Thread.sleep(3000);

        // Keep the process alive for as long as the server is serving
        while (majorTomServer.isServing()) {
            // The server is checked once a minute, so the exit message can come up to 60 seconds
            // after serving ends.
            Thread.sleep(60000);
        }
        System.out.println("Server exiting");
    }
}
