/*
 * Models an application test object described by a name (package or app name) and/or a file path,
 * plus an optional cloud flag. forNameAndPath turns raw strings into description properties,
 * moving a "cloud:" prefix into the cloud flag. The getAppNameORPath overloads choose between name
 * and path. The FunctionMeta methods are operations exposed on the object: most derive a name,
 * path or package name from the properties, forward it to the ControllerInterface target and
 * return its response map. GetApplicationData instead looks the app up in ApplicationManager and
 * returns its fields as JSON.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DevicePlatform;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.imagestudio.application.ApplicationData;
import com.torlelin.imagestudio.application.ApplicationManager;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Application properties:
 *  * cloud (boolean) is set to true when we have cloud application
 */
@Component
public class MApplication extends AbstractTestableObject {
	private static final Logger log = org.apache.log4j.Logger.getLogger(MApplication.class);

	/**
	 * Fixed at construction. Only Boolean.TRUE counts, so a missing flag, false or the string
	 * "true" all yield false. It is used when matching cloud entries in getApplicationObject.
	 */
	private final boolean cloudApp;

	public MApplication(String id, Collection<Property> descriptionProperties){
		super(id, descriptionProperties, null);
		final Object cloud = getDescriptionPropertyValue("cloud");
		if(Boolean.TRUE.equals(cloud)) {
			cloudApp = true;
		} else  {
			cloudApp = false;
		}
	}

	@Override
	protected ObjectID generateObjectID() {
		// The id name comes only from the name property and the device-name field only from the
		// path property; each is null when its property is absent or empty.
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MAPPLICATION).setIdName(getAppNameORPath(getDescriptionProperties(), true)).setDeviceName(getAppNameORPath(getDescriptionProperties(), false)).build();
	}

	public static MApplication forNameAndPath(String name, String path){
		final Collection<Property> properties = new HashSet<>();
		if(name != null ) {
			// For example, "cloud:com.example.app" yields cloud true and name "com.example.app".
			// The cloud property is added only when a name is given.
			if(name.startsWith("cloud:")) {
				properties.add(new Property("cloud", true, MApplication.class));
				name = name.substring("cloud:".length());
			} else {
				properties.add(new Property("cloud", false, MApplication.class));
			}

			properties.add(new Property("name", name, MApplication.class));
		}
		if(path != null) {
			properties.add(new Property("path", path, MApplication.class));
		}
		// The id is the name if it is non-empty, otherwise the path; it is null when neither is
		// usable.
		return new MApplication(getAppNameORPath(properties), properties);
	}

	public String getAppNameORPath() {
		return getAppNameORPath(descriptionPropMap.values());
	}

	/**
	 * Returns application name or application path if name is missing
	 */
	public static String getAppNameORPath(Collection<Property> properties) {
		return getAppNameORPath(properties, null);
	}

	/**
	 * With preferName null, a non-empty name wins wherever it appears, and the path is returned
	 * only if no name qualifies. With true, only the name is considered; with false, only the
	 * path. Empty strings and non-String values are skipped, so name "" with path "/tmp/a.apk"
	 * gives "/tmp/a.apk". Among several path entries, the last one seen wins.
	 */
	public static String getAppNameORPath(Collection<Property> properties, Boolean preferName) {
		String appPath = null;
		for (Property property : properties) {
			//Prefer name
			if (property.getName().equals("name") && property.getValue() instanceof String && !((String) property.getValue()).isEmpty()
					&& (preferName == null || preferName)) {
				return (String) property.getValue();
			} else if (property.getName().equals("path") && property.getValue() instanceof String && !((String) property.getValue()).isEmpty()
					&& (preferName == null || !preferName)) {
				appPath = (String) property.getValue();
			}
		}
		return appPath;
	}

	public String getPackageName() {
		String packageName = null;
		// Everything from "/." on is cut, so "com.foo/.MainActivity" becomes "com.foo". A null or
		// empty name raises USER_INPUT_ERROR.
		if (getDescriptionProperty("name").getValue() != null && !getDescriptionProperty("name").getValue().toString().isEmpty()) {
			packageName = getDescriptionProperty("name").getValue().toString();
			if (packageName.contains("/.")) {
				packageName = packageName.substring(0, packageName.indexOf("/."));
			}
		}
		if (packageName == null) {
			throw new InternalException(null, "Cannot get package name. Application name is not specified.", InternalException.USER_INPUT_ERROR);
		}
		return packageName;
	}

	/**
	 * Uses only the name property, and names containing ':' are rejected with a generic error.
	 */
	private ApplicationData getApplicationObject() {
		final String appNameOrPath = (String) getDescriptionPropertyValue("name");
		final DevicePlatform deviceType = getDescriptionProperty("name").getDeviceType();
		if(appNameOrPath != null && !appNameOrPath.contains(":")) {
			for(ApplicationData applicationData : ApplicationManager.getInstance().getApplications(true)) {
				DevicePlatform type = applicationData.getType();
				// iOS entries are treated as IOS_APP, so they can match a name whose device type
				// is IOS_APP.
				if (type == DevicePlatform.IOS) {
					type = DevicePlatform.IOS_APP;
				}
				// A null or UNKNOWN type matches any entry. The name must equal the entry's app
				// name or name, or start with its package name with the same cloud flag; the first
				// matching entry wins.
				if((deviceType == null || deviceType == DevicePlatform.UNKNOWN || deviceType == type) &&
					(appNameOrPath.equals(applicationData.getAppName()) || appNameOrPath.equals(applicationData.getName())
					|| (appNameOrPath.startsWith(applicationData.getPackageName()) && cloudApp == applicationData.isCloud()))) {
					return applicationData;
				}
			}
			// Reached when no entry matches; the message reports the OS, name and cloud flag that
			// were searched for.
			String error = String.format("Can't get Application data for: OS: %s, name: %s, cloud: %s. Application not found in Application Manager.", deviceType, appNameOrPath, cloudApp);
			throw new InternalException(null, error, InternalException.USER_INPUT_ERROR);
		}
		throw new InternalException(null, "Can't get Application Object for this type of MApplication.", InternalException.USER_INPUT_ERROR);
	}

	// Properties meta

	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
	static{
		// micclass is required; name, path and cloud are optional.
		propertiesMeta.put("micclass", new PropertyMeta("micclass", Type.VariantType.String, /* optional*/ false));
		propertiesMeta.put("name", new PropertyMeta("name", Type.VariantType.String, /* optional*/ true));
		propertiesMeta.put("path", new PropertyMeta("path", Type.VariantType.String, /* optional*/ true));
		propertiesMeta.put("cloud", new PropertyMeta("cloud", Type.VariantType.Boolean, /* optional*/ true));

	}

	// Functions

	@FunctionMeta(returnType = Type.VariantType.String, description = "Get an application data map, containing the application version, package / bundle name etc.")
	public Map<String, Object> GetApplicationData(ControllerInterface target){
		ApplicationData app = getApplicationObject();
		Map<String,Object> objectMap = new HashMap<String, Object>();
		objectMap.put("version_name", app.getVersionName());
		// Concatenating with "" makes these values strings even when null ("null"), while
		// version_name, bundle_identifier and similar fields can stay null.
		objectMap.put("version_number", app.getVersion() + "");
		objectMap.put("bundle_identifier", app.getBundleIdentifier());
		String mainActivity = app.getMainActivity();
		// A relative activity such as ".Main" is stored as "Main".
		if(mainActivity != null && mainActivity.startsWith("."))
			mainActivity = mainActivity.substring(1);
		objectMap.put("main_activity", mainActivity);
		objectMap.put("package_name", app.getPackageName());
		objectMap.put("instrumentation_file", "" + app.getInstrumentationFile());
		objectMap.put("product_id", app.getProductId());
		objectMap.put("name", app.getName() + "");
		objectMap.put("user_comment", app.getUserComment());
		objectMap.put("file", app.getFile() + "");
		objectMap.put("device_type", app.getType() + "");
		// The whole map becomes one JSON string under "appdata"; Gson leaves out null-valued
		// fields by default.
		return QtpAddinControllerHelper.buildSimpleResponseMap("appdata", new Gson().toJson(objectMap));
	}
	@FunctionMeta(returnType = Type.VariantType.Void, description = "Launch the application or the URL on the focused device")
	public Map<String, Object> launch(
			ControllerInterface target,
			@ArgMeta(name = "Instrumented", isMandatory = false, defaultValue = "true") Boolean instrumented,
            @ArgMeta(name = "StopIfRunning", isMandatory = false, defaultValue = "false") Boolean stopIfRunning
	) {
        // The launch happens first, and the Chrome check below can only replace its response
        // afterwards.
        Map<String, Object> response = (Map<String, Object>) target.launch(getAppNameORPath(), instrumented, stopIfRunning);
        //Check that we're running on a newer version of Chrome

        try {
            // The script pulls the major version from the user agent and the result is read from
            // "text". For example, "38" or "false" returns the error map, while "39" returns the
            // launch response. Any exception during the check, such as a missing or non-numeric
            // text, is logged and the launch response is kept.
            if (getAppNameORPath().startsWith("chrome:")) {
                String script = "function getChromeVersion() {" +
                        "    var raw = navigator.userAgent.match(/Chrom(e|ium)\\/([0-9]+)\\./);" +
                        "    return raw ? parseInt(raw[2], 10) : false;" +
                        "}" +
                        "result = getChromeVersion();";
                Map<String, ?> evalResult = target.hybridRunJavascript("", 0, script);
                String version = (String) evalResult.get("text");
                if (version.equals("false") || Double.parseDouble(version) <= 38) {
                    return QtpAddinControllerHelper.buildErrorMessageMap("Your chrome version is too old. Please install chrome v39 or higher.");
                }
            }
        } catch (Exception e) {
            log.warn("Could not verify chrome version", e);
        }

        return response;
	}

	@FunctionMeta(returnType = Type.VariantType.Void, description = "Install the application by package name or from the path on the focused device.\n"
			+ "If both path and name propertiesBy default, prefer ")
	public Map<String, Object> install(
			ControllerInterface target,
			@ArgMeta(name = "Sign", isMandatory = false, defaultValue = "true") Boolean sign,
			@ArgMeta(name = "Upgrade", isMandatory = false, defaultValue = "false") Boolean upgrade,
			@ArgMeta(name = "FromPath", isMandatory = false, defaultValue = "false") Boolean preferPath
	){
		String appNameORPath;
		// With FromPath only the path property is accepted; otherwise the name is preferred over
		// the path.
		if (preferPath) {
			appNameORPath = getAppNameORPath(getDescriptionProperties(), false);
			if (appNameORPath == null) {
				return QtpAddinControllerHelper.buildErrorMessageMap("Application path property must be specified.");
			}
		} else {
			appNameORPath = getAppNameORPath();
			if (appNameORPath == null) {
				return QtpAddinControllerHelper.buildErrorMessageMap("Application property must be specified (one of path or name).");
			}
		}

		return (Map<String, Object>) target.install(appNameORPath, sign, upgrade);
	}

	@FunctionMeta(returnType = Type.VariantType.Void, description = "Uninstall the application by package name from the focused device")
	public Map<String, Object> uninstall(ControllerInterface target){
        // uninstall, close and clearData all rely on getPackageName, so a path alone raises
        // USER_INPUT_ERROR.
        return (Map<String, Object>) target.uninstall(getPackageName());
	}

	@FunctionMeta(returnType = Type.VariantType.Void, description = "Close the application on the focused device")
	public Map<String, Object> close(ControllerInterface target){
		return (Map<String, Object>) target.applicationClose(getPackageName());
	}

	@FunctionMeta(returnType = Type.VariantType.Void, description = "Clear the application data from the focused device")
	public Map<String, Object> clearData(ControllerInterface target){
        return (Map<String, Object>) target.applicationClearData(getPackageName());
	}

	@Override
	public ITestable getParent() {
		// An application has no parent object and no screen rectangle.
		return null;
	}

	@Override
	public ITestable.tagRECT getRectangle() {
		return null;
	}

	/**
	 * Returns the last dot-separated segment, so "com.foo.MainActivity" gives "MainActivity", and
	 * input without a dot is returned as is. Pattern.quote is needed because split takes a regex,
	 * in which "." matches any character.
	 */
	public static String getActivityFromName(String mainActivity) {
		if (!mainActivity.contains("."))
			return mainActivity;
		return mainActivity.split(Pattern.quote("."))[mainActivity.split(Pattern.quote(".")).length - 1];
	}
}
