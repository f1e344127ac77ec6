/*
 * Wraps one instrumentation client that the constructor picks from the device: a
 * RemoteInstrumentationClient for remote devices whose cloud agent supports instrumentation, or a
 * LocalInstrumentationClient built from adb, port forwarding and device version details. Every
 * handler method forwards to that client and logs the returned text at debug level through
 * logResult. Element lookups return WebElement adapters that keep the lookup command, params and
 * index, so actions are addressed again through the client, while state getters read the ObjInfo
 * snapshot taken at lookup. After closeInstrumentation clears the client, only
 * isInstrumentationMode and closeInstrumentation can still be called without a
 * NullPointerException.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ReflectionSample;
import com.torlelin.device.android.AdbCommandRunner;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DeviceVersionInfo;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.instrumentation.LocalInstrumentationClient;
import com.torlelin.device.android.instrumentation.ObjInfo;
import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.CloudAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidInstrumentationHandlerImpl implements InstrumentationHandler {

	private static Logger _log = Logger
			.getLogger(AndroidInstrumentationHandlerImpl.class);

	com.torlelin.device.android.InstrumentationClient instrumentation = null;

	/**
	 * Chooses the client once, and the choice never changes. A remote device whose agent is
	 * missing or lacks instrumentation support fails at once with OPERATION_FAILURE instead of
	 * producing a handler without a client.
	 */
	public AndroidInstrumentationHandlerImpl(AdbCommandRunner adbCommandRunner,
			PortForwarder portForwarder, String classNames, String instPkg,
			DeviceInfo deviceInfo, int port, String remoteHost,
			Boolean secured, AndroidDevice adbdevice) {
		try {
			if (deviceInfo.isRemote()) {
				CloudAgent agent = ReflectionSample.getCloudAgent(deviceInfo);
				if (agent != null && agent.supportsInstrumentation()) {
					instrumentation = new RemoteInstrumentationClient(deviceInfo, classNames, instPkg,
							port, remoteHost, secured);
				} else {
					throw new InternalException(
							null,
							"Cloud agent version is older than expected. Please upgrade cloud to latest release.",
							InternalException.OPERATION_FAILURE);
				}
			} else {

				// The local client needs version details for this serial number, derived from the
				// adb device, so they are resolved before the client is built.
				DeviceVersionInfo deviceVersionInfo = DeviceVersionInfo
						.forSerial(deviceInfo.getSerialNumber(),DeviceVersionInfo.fromDevice(adbdevice));
				instrumentation = new LocalInstrumentationClient(adbCommandRunner,
						portForwarder, classNames, instPkg, port, remoteHost,
						secured, deviceVersionInfo);
			}
		} catch (IOException e) {
			// An IOException from building either client is logged with its cause and rethrown as
			// OPERATION_FAILURE, so construction fails as a whole.
			String msg = "Failed to init application connectivity";
			_log.warn(msg, e);
			throw new InternalException(null, msg,
					InternalException.OPERATION_FAILURE);
		}
	}
	
	@Deprecated
	private SocketFactory getSocketFactory(DeviceInfo deviceInfo){
		SocketFactory sf = SocketFactory.getDefault();
		if (deviceInfo.isRemote()) {
			String cloudId = deviceInfo.getCloudId();
			CloudAgent agentInfo = AgentRegistry.getInstance().getAgent(cloudId);
			if (agentInfo.hasRemoteEndpoint()) {
				String host = agentInfo.getRemoteHost();
				int port = agentInfo.getRemotePort();
				String agentId = agentInfo.getRemotePath();
				boolean secured = deviceInfo.isAgentSecured();
				sf = AgentManagementClientFactory.getRemoteAgentSocketFactory(
						host, port, agentId, secured);
				
			}
		}
		return sf;
	}

	@Override
	public boolean isInstrumentationMode() {
		return instrumentation != null;
	}

	@Override
	public void closeInstrumentation() {
		// Close failures are only logged, and the field is cleared either way. A second call then
		// does nothing, and isInstrumentationMode reports false.
		if (instrumentation != null) {
			try {
				instrumentation.close();
			} catch (Exception e) {
				_log.warn("Failed to close instrumentation", e);
			}
			instrumentation = null;
		}

	}

	@Override
	public List<Object> identifyElements(final String cmd, final String params) {
		Result result = instrumentation.findElements(cmd, params);
		if (result != null) {
			logResult(result.getMessage());
		}
		List<Object> res = new ArrayList<Object>();
		if (result != null && result.getObjects() != null) {
			for (int i = 0; i < result.getObjects().length; i++) {
				final int index = i;
				final ObjInfo info = result.getObjects()[i];
				// Actions such as click, sendKeys and getAttribute go back to the client with cmd,
				// params and index, so they act on whatever that lookup matches at call time.
				// Size, location, text and flags come from the snapshot and can go stale.
				res.add(new WebElement() {
					public void submit() {
					}

					public void sendKeys(CharSequence... arg0) {
						// Only the first CharSequence is sent, converted with toString. Null or
						// empty varargs send nothing.
						if (arg0 != null && arg0.length > 0) {
							instrumentation.sendKeysToElement(cmd, params, index,
									arg0[0].toString());
						}
					}

					public boolean isSelected() { 
						return info.isSelected();
					}

					public boolean isEnabled() {  
						return info.isEnabled();
					}

					public boolean isDisplayed() { 
						return info.isDispayed();
					}

					public String getText() {  
						return info.getText();
					}

					public String getTagName() {  
						return null;
					}

					public Dimension getSize() {  
						Dimension dim = new Dimension(info.getW(), info.getH());
						return dim;
					}

					public Point getLocation() {  
						return new Point(info.getX(), info.getY());
					}

					// Returns the element id from the snapshot whatever property name is passed.
					public String getCssValue(String arg0) {  
						return info.getId();
					}

					public String getAttribute(String property) {
						String result = instrumentation.getElementAttribute(cmd, params,index, property);
						logResult(result);
						return result;
					}

					public List<WebElement> findElements(By arg0) {
						throw new InternalException(null,
								"Method not supported",
								InternalException.INTERNAL_ERROR);
					}

					public WebElement findElement(By arg0) { 
						throw new InternalException(null,
								"Method not supported",
								InternalException.INTERNAL_ERROR);
					}

					public void click() { 
						instrumentation.clickElement(cmd, params, index);
					}

					// Clearing is done by sending an empty string through sendKeys, which passes
					// the length check because one argument is present.
					public void clear() { 
						sendKeys("");
					}
				});
			}
		}
		return res;
	}

	final void logResult(String result) {
		_log.debug("instrumentation result: " + result); 
	}

	@Override
	public Object identifyElement(final String cmd, final String params,
			final int index) {
		Result result = instrumentation.findElement(cmd, params, index);
		if (result != null && result.getObjects() != null
				&& result.getObjects().length != 0) {
			if (result != null) {
				logResult(result.getMessage());
			}
			// Only the first returned object backs the snapshot, but actions keep the caller's
			// index, so they go back through the same cmd, params and index lookup.
			final ObjInfo info = result.getObjects()[0];
		 
			return new WebElement() {
				public void submit() {
				}

				public void sendKeys(CharSequence... arg0) {
					if (arg0 != null && arg0.length > 0) {
						instrumentation.sendKeysToElement(cmd, params, index,
								arg0[0].toString());
					}
				}

				public boolean isSelected() {  
					return info.isSelected();
				}

				public boolean isEnabled() {  
					return info.isEnabled();
				}

				public boolean isDisplayed() {  
					return info.isDispayed();
				}

				public String getText() {  
					return info.getText();
				}

				public String getTagName() {  
					return null;
				}

				public Dimension getSize() {  
					Dimension dim = new Dimension(info.getW(), info.getH());
					return dim;
				}

				public Point getLocation() {  
					return new Point(info.getX(), info.getY());
				}

				public String getCssValue(String arg0) {
					 
					return info.getId();
				}

				public String getAttribute(String property) {
					String result = instrumentation.getElementAttribute(cmd, params, index, property);
					logResult(result);
					return result;
				}

				public List<WebElement> findElements(By arg0) {
					throw new InternalException(null,
							"Method not supported",
							InternalException.INTERNAL_ERROR);
				}

				public WebElement findElement(By arg0) { 
					throw new InternalException(null,
							"Method not supported",
							InternalException.INTERNAL_ERROR);
				}

				public void click() { 
					instrumentation.clickElement(cmd, params, index);
				}

				public void clear() { 
					sendKeys("");
				}
			};
		} else {
			throw new InternalException(null, "Cannot identify element",
					InternalException.ELEMENT_IDENTIFICATION);
		}
	}

	@Override
	public void setOrientation(boolean railMode) {
		instrumentation.setOrientation(railMode);
	}

	@Override
	public String callReflection(String methodName, int length,
			String params) {
		String result = instrumentation
				.callReflection(methodName, length, params);
		logResult(result);
		return result;
	}

	@Override
	public Result makeElementVisable(String cmd, String params, int index) {
		Result result = instrumentation.makeElementVisible(cmd, params, index);
		if (result != null) {
			logResult(result.getMessage());
		}
		return result;
	}

	@Override
	public String dump(boolean full) {
		String result = instrumentation.dump(full);
		logResult(result);
		return result;
	}
 

	@Override
	public OperationResult sendTest(String byMethod, int width, int height, int x, int y, String text) {
		OperationResult result = instrumentation.runElementOperation(byMethod, width, height, x, y, "SEND_TEXT", text);
		if(result != null){
			logResult(result.getResult());
		}
		return result;
	}

	@Override
	public double getInstrumentationVersion() {
		// The number is logged as text, for example 2.0 becomes "2.0".
		double version = instrumentation.getInstrumentationVersion();
		logResult(String.valueOf(version));
		return version;
	}

	@Override
	public OperationResult getProperty(String byMethod, int width, int height, int x, int y, String text) {
		OperationResult result = instrumentation.runElementOperation(byMethod, width, height, x, y, "GET_PROPERTY", text);
		if(result != null){
			logResult(result.getResult());
		}
		return result;
	}

	@Override
	public void init() {
		instrumentation.init(true);
	}

	@Override
	public void setSecurityMode(String securityMode) {
		instrumentation.setSecurityMode(securityMode);
		
	}

}
