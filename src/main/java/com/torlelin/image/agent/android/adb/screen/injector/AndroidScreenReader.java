/*
 * Captures the device screen by way of a helper program run on the device. deploySocketServer
 * pushes the helper under /data/experitest. connect restarts it on the port, forwards that port
 * and opens a socket. captureScreen then sends a request and turns the reply's 16-bit pixels into
 * an RGB image. Calls must follow that order, because capture uses the socket that connect opens.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.DdmPreferences;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DeviceVersionInfo;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.SilentSyncProgressMonitor;
import com.torlelin.imagestudio.model.StudioModel;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AndroidScreenReader {

	private static final Logger log = Logger.getLogger(AndroidScreenReader.class
			.getName());

	/**
	 * Default path sent in each capture request, used when the constructor gets a null buffer
	 * name.
	 */
	protected String bufferName = "/dev/graphics/fb0";

	protected AndroidDevice device;

	protected int port = 7812;
	private Socket socket = null;
	private PortForwarder portForwarder;

	 

	public AndroidScreenReader(AndroidDevice device,
			PortForwarder portForwarder, String bufferName)  {
		this.portForwarder = portForwarder;
		this.device = device;
		if (bufferName != null) {
			this.bufferName = bufferName;
		}
	}

	/**
	 * Any failure while pushing, including a missing sync service, is rethrown as a
	 * RuntimeException. The shell commands around it only log their output, which is null when a
	 * command failed.
	 */
	public void deploySocketServer() {
		log.debug(runCommand("mkdir /data"));
		log.debug(runCommand("mkdir /data/experitest"));
		log.debug(runCommand("chmod 777 /data/experitest"));

		try {
			if (device.getSyncService() == null) {
				throw new RuntimeException(
						"SyncService is null, ADB crashed ?");
			}
			StudioModel.getInstance();
			File file = new File(new File(new File(
					StudioModel.getApplicationBaseDir(), "bin"), "ass"),
					"socket-server");
			device.getSyncService().pushFile(file.getAbsolutePath(),
					"/data/experitest/socket-server", new SilentSyncProgressMonitor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.debug(runCommand("chmod 777 /data/experitest/socket-server"));
	}

	/**
	 * Kills the first running instance found in the process list and then starts a fresh one in
	 * the background. The process list uses "ps -e" when the device version requires it.
	 */
	public void connect() throws Exception {

		String ans = runCommand(DeviceVersionInfo.forSerial(device.getDeviceSerialNumber(),DeviceVersionInfo.fromDevice(device)).requiresPsAllFlag() ? "ps -e"
				: "ps");
		// The second column of a line ending in socket-server is taken as the pid. For example,
		// "root 1234 1 ... socket-server" gives 1234.
		Pattern p = Pattern.compile("\\S+\\s+(\\d+).*\\s+socket-server");
		Matcher m = p.matcher(ans);
		if (m.find())
			runCommand("kill " + m.group(1));
		ans = runCommand("/data/experitest/socket-server " + port + " &");

		// Shell output containing "not found" is treated as a failed launch.
		if (ans != null && ans.indexOf("not found") >= 0) {
			throw new Exception("fail launch: " + ans);
		}
		int p2 = port;
		// The same number serves as both the local and the device port, and the socket then
		// connects to that port on loopback.
		portForwarder.forward(p2, port, "screenReader");
		socket = new Socket("127.0.0.1", p2);
	}

	/**
	 * The request is a byte of 1, the buffer path, and a terminating zero byte. The reply is a
	 * 16-byte header followed by the pixel data.
	 */
	public BufferedImage captureScreen() throws IOException { 
		BufferedOutputStream bos = new BufferedOutputStream(
				socket.getOutputStream());
		bos.write(1);
		bos.write(bufferName.getBytes());
		bos.write(0);
		bos.flush();
		InputStream is = socket.getInputStream();
		// header: size, format, width, height as little-endian ints
		int[] header = new int[16];
		byte[] data = null;

		for (int i = 0; i < header.length; i++) {
			header[i] = is.read();
			if (header[i] < 0) {
				throw new EOFException("screen server closed the stream");
			}
		}
		// For example, header bytes 0x40,0x01,0x00,0x00 at offset 8 give a width of 320.
		int size = readLittleEndianInt(header, 0);
		int format = readLittleEndianInt(header, 4);
		int width = readLittleEndianInt(header, 8);
		int height = readLittleEndianInt(header, 12);
		if (data == null || data.length < size) {
			data = new byte[size];
		}
		// Reads into the space left in the buffer and stops as soon as at least size - 12 bytes
		// have arrived. For size 100, it stops after 88 or more bytes.
		for (int offset = 0;;) {
			int bytesRead = is.read(data, offset, size - offset);
			if (bytesRead < 0) {
				throw new EOFException("screen server closed the stream");
			}
			offset += bytesRead;
			if (offset >= size - 12) {
				break;
			}
		}

		BufferedImage res = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		PixelReader pixelReader = new PixelReader(data);

		// scale the packed RGB 565 channels (5-bit red and blue, 6-bit green) to 8 bits
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// For example, a red field of 16 scales to (int) (8.2258 * 16) = 131.
				int pixel = pixelReader.getNext();
				int blue = (int) (8.2258 * (pixel & 0x1F));
				int green = (int) (4.0476 * ((pixel >> 5) & 0x3F));
				int red = (int) (8.2258 * ((pixel >> 11) & 0x1F));
				res.setRGB(x, y, (red << 16) | (green << 8) | blue);
			}
		}
		return res;
	}

	/**
	 * IOExceptions are printed and not rethrown. The socket field is kept, not set back to null.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any Throwable is printed and turned into a null return, so callers must allow for null
	 * output.
	 */
	private String runCommand(String string) {
		try {
			return device.executeShellCommand(string, DdmPreferences.getTimeOut());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String... args) {
	}

	/**
	 * Each int in header holds one byte, with the lowest byte first. For example,
	 * 0x00,0x10,0x00,0x00 gives 0x10 << 8 = 4096.
	 */
	private static int readLittleEndianInt(int[] header, int offset) {
		return (header[offset + 3] << 24)
				+ (header[offset + 2] << 16)
				+ (header[offset + 1] << 8)
				+ header[offset];
	}

}
