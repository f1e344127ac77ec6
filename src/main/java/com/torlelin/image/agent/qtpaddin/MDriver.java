/*
 * Acts as the single root test object of the mobile hierarchy, and its annotated methods are
 * exposed as commands that take a controller and return a response map. execute first tries the
 * base class dispatch. If that fails because no such method exists, it searches the controller's
 * public methods by case-insensitive name and exact parameter types and invokes the match there.
 * Shared mutable state includes the webAutoScroll and busyTimeout settings and a name-keyed map of
 * temporary appenders attached to the root log4j logger. startLogger, GetLog, stopLogger and
 * removeTempLogAppenders all work through that map.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.imagestudio.execution.ExecutionContext;
import com.torlelin.imagestudio.execution.ExecutionManager;
import com.torlelin.imagestudio.execution.ReturnType;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imagestudio.model.StudioSetting;
import com.google.common.base.Strings;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.stereotype.Component;

/**
 * Root of Mobile objects. Singleton.
 */
@Component
public class MDriver extends AbstractTestableObject {
	
	/**
	 * Volatile, so a value written by SetWebAutoScroll on one thread is visible to readers of
	 * isWebAutoScroll on other threads.
	 */
	private volatile boolean webAutoScroll = true;
	/**
	 * Starts at 3000 and is replaced by SetBusyTimeout; it is package-visible so other classes in
	 * this package can read it directly.
	 */
	volatile int busyTimeout = 3000;
	private static final Logger log = Logger.getLogger(MDriver.class);
	
	/** Constructor (for Singleton) */
	MDriver() {
		// Normally reached only through MDriverSingletonHolder, although package visibility lets
		// other classes in this package call it too.
		super("Driver", getDriverProperties(), null);
	}
	
	/**
	 * Yields an empty set; if creating it throws, the error is logged and null is handed to the
	 * super constructor instead.
	 */
	static Set<AbstractTestableObject.Property> getDriverProperties() {
		Set<AbstractTestableObject.Property> driverProperties;
		try {
			driverProperties = new HashSet<AbstractTestableObject.Property>() {
			};
		} catch (Exception e) {
			log.error("getDriverProperties failed", e);
			return null;
		}
		return driverProperties;
	}

	@Override
	public tagRECT getRectangle() { return null; } //not relevant for MDriver
	/**
	 * The driver has no parent because it sits at the top of the object tree.
	 */
	@Override
	public ITestable getParent() { return null; }
	/** unique ID for this instance */
	@Override
	protected ObjectID generateObjectID() { return driverID; }
	
	public boolean isWebAutoScroll() {
		return webAutoScroll;
	}

	/**
	 * Holder idiom: the JVM initializes this nested class, and so builds the instance, on the
	 * first getInstance call, and class initialization makes that creation thread-safe.
	 */
	private static class MDriverSingletonHolder {
		private static final MDriver driver = new MDriver();
	}
	
	/** Get the one and only instance of the singleton */
	public static MDriver getInstance() {
		return MDriverSingletonHolder.driver;
	}
	
	/**
	 * A fixed ID is returned by generateObjectID, so every MDriver instance reports the same
	 * identity.
	 */
	static final ObjectID driverID = ObjectID.getObjectIDBuilder().setIdType(
			ObjectID.IdType.MDRIVER).setIdName("MobileDriver").build();
	
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();
	static {
		// The map is filled once, during class initialization, with a single String-typed "name"
		// entry.
		propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
	}
	
	/**
	 * Commands not declared here fall through to the controller, so a script can call any public
	 * controller method with matching argument types.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> execute(String methodName, Object[] args,
			QtpAddinControllerInterface qaci) {
		
		try {
			return super.execute(methodName, args, qaci);
		} catch (InternalException ie) {
			// The fallback is tried only for a missing-method cause; any other InternalException
			// propagates unchanged.
			if (ie.getCause() instanceof NoSuchMethodException) {
				//if method does not exist in this class, try to invoke it in Controller
				try {
					log.debug("Method does not exist in MDriver class, trying to invoke on Controller.");
					// Parameter types come from the runtime classes of the arguments, with Integer
					// and Boolean mapped to int and boolean. For example, args {5, "a", true}
					// become {int, String, boolean}, so a controller method declared (Integer,
					// String, boolean) will not match. A null argument throws here, the last catch
					// logs it, and the original exception is rethrown.
					Class[] paramTypes = new Class[args.length];
					for (int i = 0; i < args.length; ++i) {
						paramTypes[i] = args[i].getClass();
						if (paramTypes[i] == Integer.class) {
							paramTypes[i] = int.class;
						} else if (paramTypes[i] == Boolean.class) {
							paramTypes[i] = boolean.class;
						}
					}
					// To get the correct method, we iterate over all methods until we find one with the right name
					// (ignoring case) and parameters.
					Method controllerMethod = getControllerMethod(qaci, methodName,
							paramTypes);
					
					// Map results get "retKey" set from the execution context named after the
					// method, but only when one exists and its return type is not VOID. Any other
					// result is wrapped under "retVal".
					if (controllerMethod.getReturnType() == Map.class) {
						Map retMap = (Map) controllerMethod.invoke(qaci, args);
						ExecutionContext executionContext = ExecutionManager
								.getInstance().getExecutionContext(methodName);
						if (executionContext != null && executionContext.getReturnType() != ReturnType.VOID) {
							retMap.put("retKey", executionContext.getReturnValue());
						}
						return retMap;
					} else {
						return QtpAddinControllerHelper.buildSimpleResponseMap(
								"retVal", controllerMethod.invoke(qaci, args));
					}
				} catch (NoSuchMethodException e) {
					// Reflection failures are only logged; control then reaches the rethrow of the
					// original InternalException.
					log.warn("Reflective Controller method invocation failed.", e);
				} catch (SecurityException e) {
					log.warn("Reflective Controller method invocation failed.", e);
				} catch (IllegalAccessException e) {
					log.warn("Reflective Controller method invocation failed.", e);
				} catch (IllegalArgumentException e) {
					log.warn("Reflective Controller method invocation failed.", e);
				} catch (InvocationTargetException e) {
					// An exception thrown inside the controller method itself is unwrapped and
					// returned as an error map rather than rethrown.
					return QtpAddinControllerHelper.buildErrorMessageMap(e.getCause());
				} catch (Exception e) {
					log.warn("Controller method invocation failed.", e);
				}
			}
			throw ie;
		}
	}

	/**
	 * Scans all public methods, inherited ones included, and returns the first match. Matching
	 * needs exact type equality, so an argument of class String does not match a parameter
	 * declared as Object. Name case is ignored, so "GETDEVICES" finds getDevices.
	 */
	@SuppressWarnings("rawtypes")
	private Method getControllerMethod(QtpAddinControllerInterface qaci,
			String methodName, Class[] paramTypes) throws NoSuchMethodException {
		for (Method m : qaci.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase(methodName) && Arrays.equals(paramTypes, m.getParameterTypes())) {
				return m;
			}
		}
		throw new NoSuchMethodException();
	}
	
	@FunctionMeta(description = "Set focus on the specified device", returnType=VariantType.Void, hide=true)
	@SuppressWarnings("unchecked")
	public Map<String,Object> setDevice(
			ControllerInterface ci,
			@ArgMeta(name = "DeviceName") String deviceName) {
		return (Map<String, Object>) ci.setDevice(deviceName);
	}
	
	@FunctionMeta(description = "Wait for device by xpath query within given timeout in milliseconds. \n"
			+ "Use GetDevicesInformation command to get xml with all available devices\n"
			+ "If cloud device was found, command reserves it. Use ReleaseDevice command in the end of the test.\n"
			+ "Example query: @os='windows phone' AND @remote='true'",
			returnType=VariantType.String)
	public Map<String,Object> waitForDevice(
			ControllerInterface ci,
			@ArgMeta(name = "Query") String query,
			@ArgMeta(name = "Timeout") String timeout) {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@FunctionMeta(description = "Lock device by query", returnType=VariantType.String, hide=true)
	public Map<String,Object> lockDevice(
			ControllerInterface ci,
			@ArgMeta(name = "Query") String query) {
		return (Map<String, Object>) ci.lockDevice(query);
	}
	
	@FunctionMeta(description = "Get the name of the current focused device, or an empty string if no device is in focus.", returnType=VariantType.String)
	public Map<String, Object> getFocusedDeviceName(
			ControllerInterface ci) {
		// A null title and "desktop" both mean no device is in focus, and both are reported as an
		// empty string.
		String ret = ci.getAppTitle();
		if (ret == null || ret.equals("desktop")) {
			ret = "";
		}
		return QtpAddinControllerHelper.buildSimpleResponseMap("dev_name", ret);
	}
	
	/**
	 * Buffers formatted log events in memory: ISO8601 time, level padded to 5 characters, and the
	 * logger's last name segment padded or cut to 15 characters.
	 */
	private static class TempAppender extends WriterAppender {
		private StringWriter sw = new StringWriter();
		
		TempAppender() {
			setWriter(sw);
			PatternLayout layout = new PatternLayout(
					"%d{ISO8601} %5p %15.15c{1}: %m\n");
			setLayout(layout);
		}

		public String getLog() {
			return sw.toString();
		}
	}
	
	/**
	 * Holds one appender per logger name, and each one is also attached to the root logger until
	 * it is removed.
	 */
	private Map<String, TempAppender> temporaryAppenders = new HashMap<String, MDriver.TempAppender>();	

	/**
	 * Detaches every registered appender from the root logger, then empties the map so no stale
	 * names remain.
	 */
	void removeTempLogAppenders() {
		for (TempAppender appender : temporaryAppenders.values()) {
			Logger.getRootLogger().removeAppender(appender);
		}
		temporaryAppenders.clear();
	}

	@FunctionMeta(description = "Sets the timeout for comunication between UFT and the Add-On.", returnType=VariantType.Void)
	public Map<String,Object> SetGlobalTimeout(
			ControllerInterface ci,
			@ArgMeta(name = "Timeout") Integer timeout) {
		return null;
	}

	@FunctionMeta(description = "Let the Add-On handle the reporter object. Pass UFT's reporter.", returnType=VariantType.Void)
	public Map<String,Object> HandleReporter(
			ControllerInterface ci,
			@ArgMeta(name = "Reporter") Object reporter) {
		return null;
	}
	
	@FunctionMeta(description = "Instruct the Add-On to stop handling the UFT's reporter.", returnType=VariantType.Void)
	public Map<String,Object> StopHandleReporter(
			ControllerInterface ci) {
		return null;
	}

	@FunctionMeta(description = "Sets the timeout to wait for a busy element to become not busy", returnType=VariantType.Void)
	public Map<String,Object> SetBusyTimeout(
			ControllerInterface ci,
			@ArgMeta(name = "Timeout") Integer timeout) {
		// The Integer is unboxed, so a null timeout throws NullPointerException; on success the
		// stored value is echoed back.
		this.busyTimeout = timeout;
		return QtpAddinControllerHelper.buildSimpleResponseMap("timeout", busyTimeout);
	}

	@FunctionMeta(description = "Setting WebAutoScroll property will cause web elements to automatically be scrolled into view when operating on them.", returnType=VariantType.Void)
	public Map<String,Object> SetWebAutoScroll(
			ControllerInterface ci,
			@ArgMeta(name = "WebAutoScroll", defaultValue="true") Boolean enabled) {
		// The Boolean is unboxed on assignment, so null throws; otherwise the new flag is echoed
		// under "scroll".
		this.webAutoScroll = enabled;
		return QtpAddinControllerHelper.buildSimpleResponseMap("scroll", enabled);
	}
	
	@FunctionMeta(description = "Add a temporary Logger to MDriver.\n"
			+ "Get the logged messages later using GetLog with the same name.\n"
			+ "Logger will be removed when test stops or when StopLogger is called.", returnType=VariantType.Void)
	public Map<String,Object> startLogger(
			ControllerInterface ci,
			@ArgMeta(name = "LoggerName") String loggerName) {
		// Attached to the root logger, the appender captures output from every logger that reaches
		// the root, not only from MDriver, starting from this call.
		TempAppender appender = new TempAppender();
		temporaryAppenders.put(loggerName, appender);
		Logger.getRootLogger().addAppender(appender);
		return QtpAddinControllerHelper.buildSimpleResponseMap("name", loggerName);
	}
	
	@FunctionMeta(description = "Get a log for a Logger name previously started using StartLogger.", returnType=VariantType.String)
	public Map<String,Object> GetLog(
			ControllerInterface ci,
			@ArgMeta(name = "LoggerName") String loggerName) {
		// Returns everything captured since startLogger; the buffer is never cleared, so repeated
		// calls return ever longer text.
		return QtpAddinControllerHelper.buildSimpleResponseMap("log", temporaryAppenders.get(loggerName).getLog());
	}
	
	@FunctionMeta(description = "Stop a previously started Logger by it's name.", returnType=VariantType.Void)
	public Map<String,Object> stopLogger(
			ControllerInterface ci,
			@ArgMeta(name = "LoggerName") String loggerName) {
		// Removal from the map comes first so that the same instance can then be detached from the
		// root logger.
		TempAppender appender = temporaryAppenders.remove(loggerName);
		Logger.getRootLogger().removeAppender(appender);
		return QtpAddinControllerHelper.buildSimpleResponseMap("name", loggerName);
	}
	@SuppressWarnings("rawtypes")
	@FunctionMeta(description = "Collect Support Data.")
	public Map<String,?> collectSupportData(
			ControllerInterface ci,
			@ArgMeta(name="ZipDest") String zipDest,
			@ArgMeta(name="AppFile") String appFile,
			@ArgMeta(name="DeviceName") String deviceName,
			@ArgMeta(name="Scenario")String scenario,
			@ArgMeta(name="Expected") String expected,
			@ArgMeta(name="Actual") String actual,
			@ArgMeta(isMandatory = false, name="WithCloudData", defaultValue = "true") boolean withCloudData,
			@ArgMeta(isMandatory = false, name="OnlyLatestLogs", defaultValue = "true") boolean onlyLatestLogs) {	
		return ci.collectSupportData(zipDest, appFile, deviceName, scenario, expected, actual, 
				withCloudData, onlyLatestLogs);
	}
	
	@FunctionMeta(description = "Programmatically add a new device by serial number to the device manager. Device's name will be as specified by DeviceName.",
			returnType=VariantType.Void)
	@SuppressWarnings("unchecked")
	public Map<String,Object> addDevice(
			ControllerInterface ci,
			@ArgMeta(name="DeviceSerial") String deviceSerial,
			@ArgMeta(name="DeviceName") String deviceName) {
		return (Map<String,Object>) ci.addDevice(deviceSerial, deviceName);
	}
	
	@FunctionMeta(description = "Release the cloud reservation of the device, and optionally remove it from the device manager.")
	@SuppressWarnings("unchecked")
	public Map<String,Object> releaseDevice(
			ControllerInterface ci,
			@ArgMeta(name="DeviceName") String deviceName,
			@ArgMeta(isMandatory=false, name="RemoveFromDeviceList", defaultValue = "false") Boolean removeFromDeviceList) {
		return (Map<String,Object>) ci.releaseDevice(deviceName, false, removeFromDeviceList, true);
	}
	
	@FunctionMeta(description = "Get an XML format containing information on available devices.", returnType=VariantType.String)
	@SuppressWarnings("unchecked")
	public Map<String, Object> getDevicesInformation(ControllerInterface ci) {
		// Adds "retKey" the same way as the fallback in execute, but reads the context for this
		// command name directly, without a null or VOID check.
		Map<String,Object> ret = ci.getDevicesInformation();
		ret.put("retKey", ExecutionManager.getInstance().getExecutionContext("getDevicesInformation").getReturnValue());
		return ret;
	}
	
	@FunctionMeta(description = "Get an list of connected devices.", returnType=VariantType.String)
	@SuppressWarnings("unchecked")
	public Map<String, Object> getConnectedDevices(ControllerInterface ci) {
		Map<String,Object> ret = ci.getConnectedDevices();
		ret.put("retKey", ExecutionManager.getInstance().getExecutionContext("getConnectedDevices").getReturnValue());
		return ret;
	}
	
	@FunctionMeta(description = "Restart USB communication service by device type ('IOS': AppleMobileDeviceService, 'ANDROID': AndroidDeviceBridge or '': both).")
	@SuppressWarnings("unchecked")
	public Map<String,Object> resetDeviceBridge(
			ControllerInterface ci,
			@ArgMeta(isMandatory=false, name="DeviceType") String deviceType) {
		// An empty string is turned into null, so the controller receives null for the "both
		// device types" case.
		if (Strings.isNullOrEmpty(deviceType)) {
			deviceType = null;
		}
		return (Map<String,Object>) ci.resetDeviceBridge(deviceType);
	}
	
	@FunctionMeta(description = "Northwind NV integration - Set a proxy host for Network Virtualization\n(See Northwind NV documentation)")
	public Map<String,Object> setNVProxy(
			ControllerInterface ci,			
			@ArgMeta(name="Host") String host) {
		// Stores the host as the studio's network server setting and echoes it back.
		StudioModel.getInstance().set(StudioSetting.NETWORK_SERVER, host);
		return QtpAddinControllerHelper.buildSimpleResponseMap("host", host);
	}
	@FunctionMeta(description = "Set configuration property in app.property file.")
	public Map<String,Object> setAppProperty(
			ControllerInterface ci,
			@ArgMeta(name="PropName") String propName,
			@ArgMeta(name="Value") String value) {
		// Any property name is written as given, and the reply always reports "true".
		StudioModel.getInstance().set(propName, value);
		return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
	}
	@FunctionMeta(description = "Report images will be scaled to fit a rectangle of this size (in pixels). Use 0 for no scaling.")
	public Map<String, Object> setReportImageSize(
			ControllerInterface ci,
			@ArgMeta(name="Size", isMandatory=false, defaultValue = "500") Integer size) {
		// Zero is accepted and means no scaling, while negatives get an error map. For example, 0
		// sets the shared static field to 0 and returns "0", and -1 leaves the field untouched.
		// The field is static, so the new size applies to every later report image.
		if (size >= 0) {
			QtpAddinControllerHelper.imageScaleInto = size;
			return QtpAddinControllerHelper.buildSimpleResponseMap("size", size + "");
		} else {
			return QtpAddinControllerHelper.buildErrorMessageMap("Only 0 or positive size is allowed.");
		}
	}
}
