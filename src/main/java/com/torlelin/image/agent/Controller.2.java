package com.torlelin.image.agent;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.ContextSource;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.DeviceState;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.capture.CaptureDispatcher;
import com.torlelin.device.capture.CaptureListener;
import com.torlelin.device.capture.CapturedImage;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceFinder;
import com.torlelin.image.ElementImage;
import com.torlelin.image.ElementObject;
import com.torlelin.image.ElementSource;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ProjectContext;
import com.torlelin.image.ResultBuilder;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.controller.ControllerHost;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.session.SessionTracker;
import com.torlelin.image.agent.events.DeviceFocusEvent;
import com.torlelin.image.agent.events.DeviceSetEvent;
import com.torlelin.image.format.ImageFormats;
import com.torlelin.imagestudio.DeviceRecorderRegistry;
import com.torlelin.imagestudio.RecorderType;
import com.torlelin.imagestudio.display.DeviceMessages;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectLoader;
import com.torlelin.imagestudio.model.ProjectOption;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imagestudio.model.StudioModel2;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.EventDispatcher;
import com.torlelin.utils.ThreadUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, CommandHandler, ControllerHost {

	/* executor for background tasks */
	private final static ThreadPoolExecutor tasksExecutor;

	static final Logger log = Logger.getLogger(Controller.class.getName());

	public static ControllerUi controllerUI = new DefaultControllerUi();
	private static boolean stop = false;

	private final ControllerDeviceRegistry controllerDeviceRegistry = new ControllerDeviceRegistry();

	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();

	ReportingLogic reportingLogic;

	private boolean webAutoScroll = true;

	private boolean currentlyVideoRecording = false;

	Project project = null;

	private String clientID = null;
	DeviceInfo deviceInfo = null;

	private StoredProperties storedProperties;
	private String deviceName;
	private int appWidth = -1;
	private int appHeight = -1;
	private boolean focused = false;
	private int videoFileIndex = 0;
	int currentWindowId = -1;
	Integer opsTimeout = 10000;

	/**
	 * With currentDeviceOnly, this stops the current handler's recorder after its video delay and
	 * returns null when there is no recorder or no path. Otherwise it stops only the first device
	 * that has a recorder and returns its result, which may be null.
	 */
	private String stopVideo(boolean currentDeviceOnly) {
		if (currentDeviceOnly) {
			UiHandler uiHandler = getUiHandler();
			VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry
					.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
			if (device != null) {
				ThreadUtils.sleep(((Device) uiHandler).getVideoDelay());
				String videoPath = device.stopRecording();
				if (videoPath != null) {
					return videoPath;
				}
			}
		} else {
			for (Device device1 : DeviceManager.getInstance().getDevices()) {
				VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry
						.getInstance().getRecorder(device1.getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
				if (device != null) {
					return device.stopRecording();
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + deviceName);
		reportingLogic.addLog(getSt(), "Start video recording on device: " + deviceName);

		UiHandler uiHandler = getUiHandler();
		VideoRecorder device = (VideoRecorder) DeviceRecorderRegistry.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo()
				.getSerialNumber(),RecorderType.VideoCore);
		// A recorder is created on demand only for ContextSource handlers, and then looked up
		// again from the registry.
		if (device == null && uiHandler instanceof ContextSource) {
			((ContextSource) uiHandler).createVideoRecorder();
			device = (VideoRecorder) DeviceRecorderRegistry.getInstance().getRecorder(((Device) uiHandler).getDeviceInfo().getSerialNumber(),RecorderType.VideoCore);
		}
		if (device != null) {
			device.startRecording(null);
			getSt().setStatus(true);
		}
		// This is set even when no recorder could be found or created.
		currentlyVideoRecording = true;
		return buildResponse(5);
	}

	/**
	 * Returns null when the file does not exist. Returns the original path when videos are not
	 * saved or the copy fails. Otherwise it returns the new path in the report video directory,
	 * named video_0.mp4, video_1.mp4 and so on, keeping the source extension.
	 */
	private String copyVideoFile(String videoFilepath) {
		File file = new File(videoFilepath);
		if (file.exists()) {
			if (reportingLogic.shouldSaveVideo()) {
				// move file to report dir
				String videoExt = FilenameUtils.getExtension(file.getAbsolutePath());
				// The index advances even if the move and the copy both fail.
				File newReportFile = new File(reportingLogic.getVideoDirectory(), "video_" + videoFileIndex++ + "." + videoExt);
				// Renaming is tried first. renameTo can fail, for example across file systems, and
				// then the file is copied and the source is left in place.
				boolean moved = file.renameTo(newReportFile);
				if (!moved) {
					try {
						FileUtils.copyFile(file, newReportFile);
					} catch (IOException e) {
						log.error("Could not copy video " + file + " into " + newReportFile, e);
						return videoFilepath;
					}
				}
				return newReportFile.getAbsolutePath();
			} else {
				return videoFilepath;
			}
		}
		return null;
	}

	@Override
	public Map<String, ?> stopVideoRecord() {
		CommandContext ctx = new CommandContext();
		disableSt();
		loginfo("Stop video recording for: " + deviceName);
		reportingLogic.addLog(ctx, "Stop video recording on device: " + deviceName);
		currentlyVideoRecording = false;
		String videoFilepath = stopVideo(true);
		if (videoFilepath != null) {
			videoFilepath = copyVideoFile(videoFilepath);
			ctx.setStatus(true);
			ctx.setText(getRelativePath(videoFilepath));
			addAdditionalHeadlessInfo(ctx, videoFilepath);
		}

		ThreadUtils.sleep(1000L); // wait 1 sec

		return buildResponseWithSt(ctx, 5);

	}

	@Override
	public Map<String, ?> setApplicationTitle(String deviceName) {
		bringAppToFrontOnMac();
		CommandContext ctx = new CommandContext();
		disableSt();
		if (isDuringLockDevice()) {
			ctx.setLogEnabled(false);
		}
		// Asking for the current device again succeeds without rebinding, locking or re-reading
		// the viewport.
		if (deviceName != null && deviceName.equals(this.deviceName)) {
			reportingLogic.addLog(ctx, this.deviceName + " already set");
			ctx.setStatus(true);
			return buildResponseWithSt(ctx, 5);
		}
		loginfo("Set device to: " + deviceName);
		if (getUiHandler() instanceof Device) {
			DeviceMessages.showMessage((Device) getUiHandler(), "This device is no longer in focus");
			showCommandLogLineOnReleasedDevice((Device) getUiHandler());
		}
		UiHandler handler;
		Rectangle viewport;
		String oldDeviceName = this.deviceName;

		Lock lock = null;
		try {
			handler = DeviceFinder.getInstance().getHandler(deviceName);

			if (null == handler) {
				throw new InternalException(null,
						"Failed to identify device " + deviceName, InternalException.DEVICE_INTERACTION);
			}
			// The monitor is the handler itself when it is a Device. Otherwise it falls back to
			// the previous device name, or to a string literal when no device was set before.
			synchronized (handler instanceof Device ? handler : oldDeviceName != null ? oldDeviceName : "") {
				if (handler instanceof Device) {
					Device device = ((Device) handler);
					lock = device.getLock();
					DeviceBinding.getInstance().bind((ControllerInterface) this, device);
					DeviceManager.select(device, false);
				}
				enforceLicense(handler);

				// This is assigned before the connection check below; on any failure the catch
				// block restores oldDeviceName.
				this.deviceName = deviceName;
				if (null == getAppTitle()) {
					throw new InternalException(null,
							"The device: " + deviceName + " is not connected!", InternalException.DEVICE_INTERACTION);
				}
				reportingLogic.addLog(ctx, "Set device to: " + deviceName);
				reportingLogic.setDeviceName(this.deviceName);
				currentWindowId = -1;
				if (handler instanceof Device) {
					final Device device = (Device) handler;
					SessionTracker.track(device);
					if (device.getState() == DeviceState.Open) {
						SwingUtilities.invokeLater(device.getFrame()::toFront);
					}
				}
				getZoneController().setUiHandler(handler);

				/*
				 * clears the error message before the method call
				 */
				ctx.setErrorMessage(null);
				ctx.setException(null);
				winActivate(ctx);

				// The "desktop" title, or a missing title, uses the local screen size as its
				// viewport.
				if (getAppTitle() != null && !getAppTitle().equals("desktop")) {
					try {
						viewport = getUiHandler().getWindowBounds(getAppTitle());
					} catch (Exception e) {
						// A failed bounds lookup gives an empty rectangle. The zero-size check
						// below then fails the command, except for IOS_APP.
						viewport = new Rectangle();
						log.info("No bridge bridge was found on the device next command should be launch - task:...");
					}

				} else {
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					viewport = new Rectangle(0, 0, screenSize.width, screenSize.height);
				}

				// A zero-size viewport means no device window was found. IOS_APP is exempt here,
				// and its error message is also discarded below.
				if (viewport.width == 0 && viewport.height == 0
						&& !DevicePlatform.IOS_APP.equals(getUiHandler().getDeviceType())) {
					if (DeviceManager.getInstance().getDevices().size() < 1) {
						throw new InternalException(null,
								"No device is associated with the project", InternalException.DEVICE_INTERACTION);
					} else {
						throw new InternalException(null,
								"Failed to identify device " + deviceName, InternalException.DEVICE_INTERACTION);
					}
				}
				log.info("SetApplicationTitle, win size:" + viewport);
				if (!setWindowPosition(viewport)) {
					ctx.setStatus(false);
					ctx.setErrorMessage("Failed to find window with title: " + deviceName);
				} else {
					ctx.setStatus(true);
				}
				if (getUiHandler().getDeviceType() == DevicePlatform.IOS_APP) { // discard error message
					ctx.setErrorMessage(null);
					ctx.setException(null);
				}

				if (getUiHandler() instanceof Device) {
					setDeviceInfo(((Device) getUiHandler()).getDeviceInfo());
					ctx.setText(deviceInfo.getDescription());

					// For Android, the sleeping flag is cleared and a WAKE key is sent. A failed
					// wake is only logged and does not fail the command.
					if (getUiHandler().getDeviceType() == DevicePlatform.ANDROID) {
						((AndroidDevice) getUiHandler()).getClient()
								.setSleeping(false);
						try {
							getUiHandler().sendKeys("{WAKE}", null, -1, false, 0, 0);
						} catch (Exception e) {
							log.warn("Failed to wake device " , e);
						}
					}

					ctx.setScreen(getScreen(true));
					if (ctx.getScreen() != null)
						setViewport(new Rectangle(ctx.getScreen().getHeight(), ctx.getScreen().getHeight()));

					EventDispatcher.post(new DeviceSetEvent(((Device) getUiHandler()).getDeviceInfo()));
				}
				// Unlock and clear the reference on the success path so the finally block does not
				// unlock a second time. The finally block releases the lock only when an exception
				// left it held.
				if (lock!=null) {
					lock.unlock();
					lock = null;
				}
				return buildResponseWithSt(ctx, 5);
			}
		} catch (DeviceNeedsRecoveryException e) {
			// Recovery exceptions are rethrown unchanged instead of being turned into a failure
			// response.
			throw e;
		} catch (Throwable t) {
			appWidth = -1;
			appHeight = -1;
			reportingLogic.addLog(ctx, "Set application title to: " + deviceName);
			ctx.setStatus(false);
			ctx.setException(t);
			ctx.setErrorMessage("Failed to set device to: " + deviceName + ", " + t.getMessage());
			// this.deviceName may already hold the requested name if the failure came after it was
			// assigned; otherwise it is still the old name.
			Device device = DeviceManager.getInstance().getDevice(this.deviceName);
			if ((this.deviceName != null) && (device != null) && (device instanceof Device)) {
				// The session is released only for devices that this controller's registry does
				// not hold.
				if (!controllerDeviceRegistry.isRegistered(((Device) device).getDeviceInfo().getSerialNumber())) {
					DeviceSessions.getInstance().release(this.deviceName, false, false);
				}
			}
			// Restore the previous name so a failed switch leaves the controller on the device it
			// had before.
			this.deviceName = oldDeviceName;

			return buildExceptionResponseWithSt(ctx, t, "Failed to set device to " + deviceName);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	private void enforceLicense(UiHandler handler) {
		LicenseManager.getInstance().checkLicense(handler.getDeviceType(), getClientId());
	}

	private void bringAppToFrontOnMac() {
		// The focus event is posted from the background executor, so the command thread does not
		// wait on its listeners.
		tasksExecutor.execute(() -> EventDispatcher.post(new DeviceFocusEvent()));
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());

		try {
			checkStop();
			reportingLogic.addLog(getSt(), "Open device: " + getAppTitle());
			DeviceFinder.getInstance().getHandler(getAppTitle()).openDevice();
			String handlerName = DeviceFinder.getInstance().getHandler(getAppTitle()).toString();
			// This is a one-element array so the lambda can set the flag; a plain local would have
			// to be effectively final.
			boolean[] scItemRecieved = { false };
			String listenerName = "Open Device " + handlerName;
			// wait for item for 40 seconds or less
			CaptureDispatcher.INSTANCE.addListener(getUiHandler(), listenerName, (CaptureListener) capturedItem -> {
				scItemRecieved[0] = true;
			});

			// Poll every 300 ms for up to 40000 ms for the first captured frame. A timeout is only
			// logged, and the command still reports success.
			long timeoutWaitForItem = 40000L;
			long started = System.currentTimeMillis();
			while (!scItemRecieved[0]) {
				ThreadUtils.sleep(300);
				if (System.currentTimeMillis() - started > timeoutWaitForItem) {
					log.warn("Could not get first image from device after open. Timeout: " + timeoutWaitForItem);
					break;
				}
			}
			CaptureDispatcher.INSTANCE.removeListener(getUiHandler(), listenerName);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: " + getAppTitle());
		}

	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			reportingLogic.addLog(getSt(), "Close device: " + getAppTitle());
			getSt().setScreen(getScreen(true));
			if (getUiHandler() instanceof Device) {
				String deviceSerial = ((Device) getUiHandler()).getDeviceInfo().getSerialNumber();
				if (deviceSerial != null) {
					storedProperties.removeDevice(deviceSerial);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			// The response is built before the handler is closed, so it carries the screen
			// captured above while the device was still open.
			Map<String, ?> response = buildResponse(5);
			DeviceFinder.getInstance().getHandler(getAppTitle()).closeDevice();
			ThreadUtils.sleep(1000); // wait 1 sec
			return response;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: " + getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		reportingLogic.addLog(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().closeReflection();
		return buildResponse(5);
	}

	@Override
	public Map<String, Object> setRemoteFileMapping(String remote, String local) {
		try {
			addExternalClientToLocalMachineMapping(remote, local, false);
			getSt().setStatus(true);
			getSt().setInternal(true);
			return buildResponse(5);
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}

	}

	@Override
	public Map<String, ?> setProjectBaseDirectory(String directory) {
		CommandContext ctx = new CommandContext();
		try {
			focused = false;
			disableSt();
			dropWithStat(ctx);
			reportingLogic.setProjectDirectory(directory);
			directory = getLocalPathFromClientPath(directory);
			reportingLogic.setLocalProjectDirectory(directory);
			ctx.setStatus(true);
			File dir = new File(directory);
			// The studio's open project is reused when the directory matches. Any other directory
			// is loaded from disk with its own zone controller.
			if (dir.equals(StudioModel2.getInstance().getProject().getDirectory())) {
				project = StudioModel2.getInstance().getProject();
				setNewZoneController();
			} else {
				project = ProjectLoader.load(dir);
				setNewZoneController(project);
			}
			ProjectContext.getInstance().setProjectDirectory(project.getDirectory());
			String timeOutStr = project.getProperty("default.down.time");
			Map<String, ?> lang = setLanguage(project.getProperty("language"));
			if (lang.get("errorMessage") != null) {
				logwarn(lang.get("errorMessage"));
			}
			if (timeOutStr != null) {
				// A non-numeric default.down.time throws NumberFormatException, which fails the
				// whole command in the catch block.
				executionConfiguration.setDownTime(Integer.parseInt(timeOutStr));
			}
			ctx.setStatus(true);
			ctx.setLogEnabled(false);
			webAutoScroll = true;
			reportingLogic.addLog(ctx, "Project base directory set to: " + directory);
			if (reportingLogic.isShowPassImage()) {
				setShowPassImageInReportInt(true, ctx);
			}
			// This response carries only logLine and status, not the fields added by
			// buildResponse.
			HashMap<String, Object> iResponse = new HashMap<>();
			iResponse.put("logLine", ctx.getLogLine());
			iResponse.put("status", ctx.isStatus());
			return iResponse;
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(ctx, e, "Failed to set project base directory to: " + directory);
		}
	}

	@Override
	public Map<String, ?> capture(String logText) {
		// The dump flags and the device quality are changed only for this capture; the finally
		// block restores both.
		Boolean prevDumpEnabled = reportingLogic.getDumpEnabled();
		Boolean prevDumpStatus = reportingLogic.getDumpStatus();
		boolean qualityChanged = false;
		int currentQuality = 0;
		UiHandler handler = null;
		disableSt();
		final CommandContext ctx = new CommandContext();
		try {
			reportingLogic.setDumpEnabled(true);
			reportingLogic.setDumpStatus(true);
			String dumpPrefix = "Capture with dump";
			reportingLogic.addLog(ctx, logText);
			handler = getUiHandler();
			if (handler instanceof Device) {
				int targetQuality = ((Device) getUiHandler()).getTargetQuality();
				currentQuality = ((Device) getUiHandler()).getCurrentQuality();
				if (currentQuality < targetQuality) {
					handler.setQuality(targetQuality);
					qualityChanged = true;
					// Wait the device's video delay after raising the quality, before reading the
					// screen.
					ThreadUtils.sleep(((Device) getUiHandler()).getVideoDelay());
				}
				ctx.setScreen(getScreen(false));
				// Only log texts starting with "Capture with dump" also attach a clean image taken
				// from the screen's source handler.
				if (logText.startsWith(dumpPrefix)) {
					UiHandler deviceHandlerForCleanCapture = ctx.getScreen().getSource();
					BufferedImage cleanCapture = controllerUI.captureCleanImage(deviceHandlerForCleanCapture);
					ctx.setCaptured(new CapturedImage(cleanCapture, -1, deviceHandlerForCleanCapture));
				}
			}
			ctx.setStatus(true);
			// "End Test" captures keep their suppressed state; all other captures are
			// unsuppressed.
			if (!"End Test".equals(logText)) {
				ctx.setSuppressed(false);
			}

			return respondForCapture(ctx);
		} catch (Exception e) {
			// An "End Test" capture that fails with a DEVICE_INTERACTION error is reported as
			// success. Other "End Test" exceptions respond without setting the status or recording
			// the exception.
			if ("End Test".equals(logText) && e instanceof InternalException) {
				InternalException ie = (InternalException) e;
				if (InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())) {
					ctx.setStatus(true);
				}
				return respondForCapture(ctx);
			}
			ctx.setStatus(false);
			return buildExceptionResponseWithSt(ctx, e, "Capture Failed");
		} finally {
			reportingLogic.setDumpEnabled(prevDumpEnabled);
			reportingLogic.setDumpStatus(prevDumpStatus);
			try {
				if (qualityChanged) {
					handler.setQuality(currentQuality);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}

	private Map<String, ?> respondForCapture(CommandContext ctx) {
		try {
			return buildResponseWithSt(ctx, 25);
		} catch (Throwable e) {
			log.error("Failed to add response of command Capture", e);
			throw e;
		}
	}

	final void loginfo(Object message) {
		log.info(clientID + ": " + message);
	}

	private void logwarn(Object message) {
		log.warn(clientID + ": " + message);
	}

	final void logwarn(Object message, Throwable e) {
		log.warn(clientID + ": " + message, e);
	}

	@Override
	public Map<String, Object> getCoordinateColor(int x, int y) {
		try {
			reportingLogic.addLog(getSt(), "Get color in coordinate (" + x + "," + y + ")");
			getSt().setScreen(getScreen(false));
			int screenWidth = getSt().getScreen().getWidth();
			int screenHeight = getSt().getScreen().getHeight();
			getSt().setStatus(true);
			// Only the upper bounds are checked here. A negative coordinate makes getRGB throw,
			// and the catch block reports color -1.
			if (x >= screenWidth) {
				getSt().setStatus(false);
				getSt().setErrorMessage("X coordinate is out of bounds ");
				throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
			}
			if (y >= screenHeight) {
				getSt().setStatus(false);
				getSt().setErrorMessage("Y coordinate is out of bounds ");
				throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
			}

			// The mask drops alpha, so 0xFF336699 becomes 0x336699. The text then reads "3368601
			// (0x336699 R: 51, G: 102, B: 153)". toHexString adds no leading zeros, so pure blue
			// shows as "FF".
			int rgb = getScreen(false).getImage().getRGB(x, y) & 0x00ffffff;
			Color color = new Color(rgb);
			int red = color.getRed();
			int green = color.getGreen();
			int blue = color.getBlue();
			getSt().setText("The RGB color is: " + rgb + " (0x" + Integer.toHexString(rgb).toUpperCase() + " R: "
					+ red + ", G: " + green + ", B: " + blue + ")");
			getSt().setResult(ResultBuilder.create().location(new Point(x, y)).color(rgb).build());
		} catch (Throwable e) {
			// Any failure, including out-of-bounds input, leaves a result with color -1. A
			// response is still returned.
			log.warn("Cannot get coordinate color ",e);
			getSt().setResult(ResultBuilder.create().location(new Point(x, y)).color(-1).build());
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> captureElement(String element, int x, int y, int width, int height, int quality) {
		String elementNameToCapture = modifyElementNameIfNeeded(element);
		reportingLogic.addLog(getSt(), "Capture element: '" + elementNameToCapture + "'");
		getSt().setScreen(getScreen(false));
		int screenWidth = getSt().getScreen().getWidth();
		int screenHeight = getSt().getScreen().getHeight();
		getSt().setStatus(true);
		if (x >= screenWidth) {
			getSt().setStatus(false);
			getSt().setErrorMessage("X coordinate is out of bounds");
		} else if (y >= screenHeight) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Y coordinate is out of bounds");
		} else {
			// The region is clipped to the screen. For example, with a screen 1080 wide, x=1000
			// and width=200 give 1200, which is clipped to 1080, so the sub-image is 80 wide. A
			// width or height of zero or less fails the command.
			int newWidth = x + width;
			if (width > 0) {
				newWidth = newWidth > screenWidth ? screenWidth : newWidth;
			} else {
				getSt().setStatus(false);
				getSt().setErrorMessage("Width is out of bounds");
			}
			int newHeight = y + height;
			if (height > 0) {
				newHeight = newHeight > screenHeight ? screenHeight : newHeight;
			} else {
				getSt().setStatus(false);
				getSt().setErrorMessage("Height is out of bounds");
			}
			// Quality is capped at 98.
			if (quality >= 99) {
				quality = 98;
			}
			if (getSt().isStatus()) {
				// processing
				BufferedImage image = ImageUtils
						.cloneImage(getScreen(false).getImage().getSubimage(x, y, newWidth - x, newHeight - y));
				ElementImage screen = new ElementImage();
				screen.setImage(image);
				screen.setFormat(ImageFormats.defaultFormat());
				screen.setQuality(quality);
				screen.setHeight(image.getHeight());
				screen.setWidth(image.getWidth());
				getSt().setResult(
						ResultBuilder.create().image(screen).location(new Point(x, y)).width(image.getWidth()).height(image.getHeight()).build());
				// post processing
				ElementSource cloneObjectSource = new ElementSource(screen);
				if (!cloneObjectSource.setName(elementNameToCapture, false, true)) {
					getSt().setStatus(false);
					getSt().setErrorMessage("Invalid object name");
				}
				if (getSt().isStatus()) {
					// Only the last 10 captures are kept; the oldest entry is dropped and its
					// image data released.
					StudioModel.capturedElements.add(cloneObjectSource);
					// keep only the last 10 captured elements
					if (StudioModel.capturedElements.size() > 10) {
						((ElementObject) StudioModel.capturedElements.remove(0).getObjects().get(0)).getImageData().release();
					}
				}
			}
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> capture() {
		return capture("Capture");
	}

	@Override
	public Map<String, ?> drop() {
		disableSt();
		return dropWithStat(new CommandContext());
	}

	private Map<String, ?> dropWithStat(CommandContext ctx) {
		try {
			loginfo("Drop all");
			reportingLogic.addLog(ctx,"Agent drop all zones");
			StudioModel.getInstance().dropAll();
			// Zone images are cleared only when the project enables DROP_IMAGES.
			boolean dropImages = StudioModel2.getInstance().getProject().isOptionEnabled(ProjectOption.DROP_IMAGES);
			if (getZoneController() != null && dropImages) {
				getZoneController().clearImages();
			}
			StudioModel.capturedElements = new ArrayList<>();
			ctx.setStatus(true);
			// stop is static, so dropping clears it for every controller. The window id, the 10000
			// ms timeout and the language are also reset.
			stop = false;
			currentWindowId = -1;
			opsTimeout = 10000;
			focused = false;
			ctx.setLogEnabled(false);
			executionConfiguration.setLanguage(null);
			reportingLogic.resetReporting();
			for (Device device : DeviceManager.getInstance().getDevices()) {
				device.resetState();
			}
		} catch (Exception e) {
			// Errors are only printed, and the response always reports status true.
			e.printStackTrace();
		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("logLine", ctx.getLogLine());
		response.put("status", true);
		return response;
	}


}
