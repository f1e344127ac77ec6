package com.torlelin.image.agent;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceProperty;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.InstrumentationDevice;
import com.torlelin.device.IosDevice;
import com.torlelin.device.IosPlatformDevice;
import com.torlelin.device.android.LocationService;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.appiphone.NativeReflectionDevice;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.DeviceSettings;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.elements.ElementSearcher;
import com.torlelin.image.elements.VisibilityLevel;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imagestudio.model.StudioPropertyKey;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.StringUtils2;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
    static final Logger log = Logger.getLogger(Controller.class.getName());

    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();

    ReportingLogic reportingLogic;
    private ImageSaver imageSaver;
    private StoredProperties storedProperties;
    boolean hybridClick = false;
    private boolean onDeviceXPath = false;
    private Map<String, Object> desiredCapabilities = null;
    private ManagerHelper managerHelper = new ManagerHelper();

    /**
     * Applies one named setting, matched case-insensitively for most keys, to the current UI
     * handler or to state kept in this controller. Unknown keys throw USER_INPUT_ERROR. When
     * getPrevious is true, the value before the change is recorded per device serial in
     * storedProperties, unless that value is null.
     */
    final void setPropertyInt(CommandResponse st, String key, String value, boolean getPrevious) {
        reportingLogic.reportStep(st, "Set property " + key + " to: " + value);
        String prevProperty = null;
        // With no handler, every key is a no-op, including keys that never touch the device
        // (hybridClick, manager.test.id). Nothing is thrown or stored.
        UiHandler device = getUiHandler();
        if (device == null) {
            log.warn("Can not set property " + key + ", can not get device.");
            return;
        }
        if (key.equalsIgnoreCase("adb.port.forward")) {
            if (getPrevious) {
                // The previous port is read before the new one is set. A non-numeric value throws
                // NumberFormatException directly, not InternalException.
                prevProperty = String.valueOf(DeviceUtils.AdbSettings.getInstance().getPortForward());
            }
            // do not check if port is available
            int port = Integer.parseInt(value);
            DeviceUtils.AdbSettings.getInstance().setPortForward(port);
        } else if (key.equalsIgnoreCase("manager.test.id")) {
            managerHelper.setManagerTestId(value);
        } else if (DeviceProperty.CHROME_LOAD_TIMEOUT.equals(key)) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getChromeLoadTimeout());
            }
            int timeout;
            try {
                timeout = Integer.parseInt(value);
            } catch (Exception ex) {
                log.warn(ex.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative timeouts are clamped to 0 instead of rejected.
            if (timeout < 0) {
                log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
                timeout = 0;
            }
            // Any failure here, including a handler that is not a Device, is reported as an
            // Android-only key.
            try {
                ((Device) device).setChromeLoadTimeout(timeout);
            } catch (Exception ex) {
                throw new InternalException(ex, "The key " + key + " is supported only for Android devices ",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("screen.quality")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getScreenQuality());
            }
            int quality;
            try {
                quality = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Quality is clamped to 1..100. For example, 0 becomes 1 and 150 becomes 100.
            if (quality <= 0) {
                log.warn("change quality parameter from " + quality + " to 1.");
                quality = 1;
            } else if (quality > 100) {
                log.warn("change quality parameter from " + quality + " to 100.");
                quality = 100;
            }
            device.setScreenQuality(quality);
        } else if (key.equalsIgnoreCase("screen.refresh")) {
            // The source of the previous rate depends on the platform. The generic "image.rate"
            // property may be null, and then nothing is stored.
            if (getPrevious) {
                if (device instanceof IosDevice) {
                    prevProperty = String.valueOf(DeviceProperty.IMAGE_RATE_IOS.readAsIntProperty(((Device) device).getDeviceInfo()));
                } else if (device instanceof AndroidDevice) {
                    prevProperty = String.valueOf(DeviceProperty.IMAGE_RATE_OTHER.readAsIntProperty(((Device) device).getDeviceInfo()));
                } else {
                    prevProperty = ((Device) device).getDeviceProperty("image.rate");
                }
            }
            int rate;
            try {
                rate = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative rates are clamped to 0.
            if (rate < 0) {
                log.warn("change quality parameter from " + rate + " to 0.");
                rate = 0;
            }
            device.setScreenRefresh(rate);
        } else if (key.equalsIgnoreCase("window.size")) {
            if (getPrevious) {
                prevProperty = String.valueOf(DeviceProperty.WINDOW_SIZE.readAsIntProperty(((Device) device).getDeviceInfo()));
            }
            int size;
            try {
                size = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Every negative size collapses to -1. For example, -5 becomes -1, while 0 and
            // positive sizes pass through unchanged.
            if (size < 0) {
                log.warn("change windowSize parameter from " + size + " to -1");
                size = -1;
            }
            device.setWindowSize(size);
        } else if (key.equalsIgnoreCase("elementSwipe.partialAppearance")) {
            if (getPrevious) {
                // The previous value is a fixed "false", not read from the searcher.
                prevProperty = "false";
            }
            boolean partial;
            try {
                // Boolean.parseBoolean never throws. Any text other than "true" in any case means
                // false, so the catch only covers the searcher calls.
                partial = Boolean.parseBoolean(value);
                // Enabling only upgrades LEGACY_MODE to CENTER. Other levels are left alone, and
                // "false" changes nothing.
                if (partial) {
                    if (VisibilityLevel.LEGACY_MODE.equals(ElementSearcher.getInstance().getVisibilityLevel())) {
                        ElementSearcher.getInstance().setVisibilityLevel(VisibilityLevel.CENTER);
                    }
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("element.visibility.level")) {
            try {
                // An unrecognised level name is rethrown as user input error quoting the value.
                VisibilityLevel level = VisibilityLevel.getLevel(value);
                ElementSearcher.getInstance().setVisibilityLevel(level);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        value + " is invalid for property key = " + key,
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("assert.element.idle")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).isAssertElementIdle());
            }
            boolean wait;
            try {
                // parseBoolean cannot throw, so an invalid value silently becomes false.
                wait = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            // Any failure of the setter is reported as an Android-only key.
            try {
                ((Device) device).setAssertElementIdle(wait);
            } catch (Exception e) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for Android devices",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("android.swipeWithFlick")) {
            if (getPrevious) {
                prevProperty = "false";
            }
            boolean partial;
            try {
                partial = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null,
                        "The " + key + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            device.setSwipeWithFlick(partial);
        } else if (key.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
            // The type check comes before reading the previous value, so an unsupported device
            // throws with nothing recorded.
            if (!(device instanceof WindowsPhoneDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for WindowsPhone devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = ((WindowsPhoneDevice) device).getNonInstrumentedObjects();
            }
            WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
            wpDevice.setNonInstrumentedObjects(value);
        } else if (key.equalsIgnoreCase("iosDevice.nonInstrumented")) {
            if (!(device instanceof IosDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for ios devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                // The previous value is stored as "enable"/"disable", which getBooleanProperty
                // accepts back.
                prevProperty = ((IosDevice) device).isNonInstrumented() ? "enable" : "disable";
            }
            boolean nonInstrument = getBooleanProperty(value,
                    "iosDevice.nonInstrumented");
            ((IosDevice) device).setNonInstrumented(nonInstrument);
        } else if (key.equalsIgnoreCase("android.native.nonInstrumented")) {
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = String.valueOf(((AndroidDevice) device).isNativeNonInstrumented());
            }
            // The value is validated before the version check, so a bad value is reported first.
            boolean nonInstrument = getBooleanProperty(value,
                    "android.native.nonInstrumented");

            if (!((AndroidDevice) device).supportsNativeNonInstrumented()) {

                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices version 4.1 and higher",
                        InternalException.USER_INPUT_ERROR);
            }
            ((AndroidDevice) device).setNativeNonInstrumented(nonInstrument);
        } else if (key.equalsIgnoreCase("clicks.time.gap")) {
            if (getPrevious) {
                prevProperty = String.valueOf(((Device) device).getClicksTimeGap());
            }
            long time;
            try {
                // A non-numeric value is reported as an illegal time, and a setter failure as an
                // unsupported device.
                time = Long.parseLong(value);
            } catch (Exception e) {
                throw new InternalException(null, "Illegal time value",
                        InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) device).setClicksTimeGap(time);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + key
                        + " is not supported for the selected device",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (key.equalsIgnoreCase("hybridClick")) {
            if (getPrevious) {
                prevProperty = String.valueOf(hybridClick);
            }
            // This is controller state, not device state, but the early return above still
            // requires a handler.
            hybridClick = getBooleanProperty(value, "hybridClick");
        } else if (key.equalsIgnoreCase("screen.latency")) {
            if (getPrevious) {
                prevProperty = String.valueOf(device.getScreenLatency());
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            device.setScreenLatency(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("report.image.width")) {
            if (getPrevious) {
                prevProperty = String.valueOf(imageSaver.getReportImageWidth());
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            imageSaver.setReportImageWidth(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("on.device.xpath")) {
            if (getPrevious) {
                prevProperty = String.valueOf(onDeviceXPath);
            }
            // Any value other than "true" in any case turns it off, without error.
            onDeviceXPath = "true".equalsIgnoreCase(value);
        } else if (key.equalsIgnoreCase("ignore.ocr.recommendation")) {
            if (getPrevious) {
                prevProperty = String.valueOf(executionConfiguration.isIgnoreOcrRecommendation());
            }
            // Any value other than "true" in any case turns it off.
            executionConfiguration.setIgnoreOcrRecommendation(("true".equalsIgnoreCase(value)));
        } else if (key.equalsIgnoreCase("ios.elementsendtext.action.fire")) {
            if (getPrevious) {
                prevProperty = String.valueOf(executionConfiguration.isElementSendTextActionFire());
            }
            executionConfiguration.setElementSendTextActionFire(("true".equalsIgnoreCase(value)));
        } else if (key.equalsIgnoreCase("ios.atomic.sendText")) {
            // On other device types the key is only logged, and no previous value is recorded.
            if (device instanceof NativeReflectionDevice) {
                if (getPrevious) {
                    prevProperty = String.valueOf(((NativeReflectionDevice) device).isAtomicSendText());
                }
                ((NativeReflectionDevice) device).setAtomicSendText(StringUtils2.toBoolean(value, false));
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("ios.native.nonInstrumented")) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    // The previous value is a fixed "false", not read from the device.
                    prevProperty = "false";
                }
                ((IosDevice) device).setNativeNonInstrumented(StringUtils2.toBoolean(value, false));
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("xcelement.type.include")) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    // The previous value is the string "null", which the branch below maps back to
                    // a null setting.
                    prevProperty = "null";
                }
                // A value other than true/false leaves this null and clears the setting. The
                // warning is logged only when getPrevious is set.
                Boolean includeTypeParam = null;
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    includeTypeParam = Boolean.parseBoolean(value);
                } else if (getPrevious) {
                    log.warn("Got inavlid value, value is boolean but got: "
                            + value + " will not use the value");
                }
                ((IosDevice) device).setIncludeElementType(includeTypeParam);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("max.text.size")) {
            if (getPrevious) {
                // The previous value is a fixed "255", not read from the settings.
                prevProperty = "255";
            }
            // A non-numeric value throws NumberFormatException unwrapped.
            DeviceSettings.forSerial(((Device) device).getSerialNumber())
                    .setMaxTextSize(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) {
            if (device instanceof NativeReflectionDevice) {
                // The previous value is read even when getPrevious is false, but it is stored only
                // when getPrevious is true.
                prevProperty = StudioModel.getInstance()
                        .getProperty(StudioPropertyKey.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
                // Setter failures are only logged, so the key still reports success.
                try {
                    NativeReflectionDevice nativeReflectionDevice = (NativeReflectionDevice) device;
                    nativeReflectionDevice.setEscapeDumpAttributes(StringUtils2.toBoolean(value, false));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) {
            if (device instanceof NativeReflectionDevice) {
                // Setter failures are only logged, so the key still reports success.
                try {
                    if (getPrevious) {
                        prevProperty = StudioModel.getInstance()
                                .getProperty(StudioPropertyKey.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
                    }

                    NativeReflectionDevice nativeReflectionDevice = (NativeReflectionDevice) device;
                    nativeReflectionDevice.setDumpParameters(StringUtils2.valueOrDefault(value, ""));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrumentation.security")) {
            if (device instanceof InstrumentationDevice) {
                if (getPrevious) {
                    // The previous value is a fixed "smart", not read from the device.
                    prevProperty = "smart";
                }
                InstrumentationDevice instrDevice = (InstrumentationDevice) device;
                instrDevice.setInstrumentationSecurity(value);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrumentation.camera")) {
            if (device instanceof AndroidDevice) {
                if (getPrevious) {
                    prevProperty = StudioModel.getInstance()
                            .getProperty(StudioPropertyKey.ANDROID_INSTRUMENTATION_CAMERA);
                }
                // Bit 1 of the overrides mask is set whether the value enables or disables the
                // option. Only the flags mask carries the on/off state. For example, flags 0b101
                // with "false" becomes 0b100, and the overrides bit stays set.
                executionConfiguration.setInstrumentationOverrides(executionConfiguration.getInstrumentationOverrides() | 1);
                if (getBooleanProperty(value, "android.instrumentation.camera")) {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() | 1);
                } else {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() & ~1);
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("android.instrument.fingerprint.secure")) {
            if (device instanceof AndroidDevice) {
                if (getPrevious) {
                    prevProperty = StudioModel.getInstance()
                            .getProperty(StudioPropertyKey.ANDROID_INSTRUMENT_FINGERPRINT_SECURE);
                }
                // Same scheme as the camera key, using bit value 4 in both masks.
                executionConfiguration.setInstrumentationOverrides(executionConfiguration.getInstrumentationOverrides() | 4);
                if (getBooleanProperty(value, "android.instrument.fingerprint.secure")) {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() | 4);
                } else {
                    executionConfiguration.setInstrumentationFlags(executionConfiguration.getInstrumentationFlags() & ~4);
                }
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (key.equalsIgnoreCase("js.max.string.size")) {
            // The previous value is read unconditionally and stored only when getPrevious is true.
            prevProperty = String.valueOf(DeviceSettings.forSerial(((Device) device).getSerialNumber()).getMaxTextSize());
            DeviceSettings.forSerial(((Device) device).getSerialNumber())
                    .setMaxTextSize(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase("location.service.gps")) {
            // Location keys record no previous value.
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            boolean enable = getBooleanProperty(value, "location.service.gps");
            ((AndroidDevice) device).setLocationService(LocationService.GPS, enable);
        } else if (key.equalsIgnoreCase("location.service.network")) {
            if (!(device instanceof AndroidDevice)) {
                throw new InternalException(null,
                        "The key " + key
                                + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            }
            boolean enable = getBooleanProperty(value, "location.service.network");
            ((AndroidDevice) device).setLocationService(LocationService.NETWORK, enable);
        } else if ("ios.auto.dismiss.alerts".equalsIgnoreCase(key)) {
            // Same rule for ios.auto.accept.alerts below. The value is passed through as a raw
            // device property, without validation.
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "The key " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "false";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if ("ios.auto.accept.alerts".equalsIgnoreCase(key)) {
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "The key " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "false";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if (key.toLowerCase().startsWith("report:")) {
            String m_key = key.substring("report:".length());
            // The map is created on the first report: key.
            if (desiredCapabilities == null) {
                desiredCapabilities = new HashMap<String, Object>();
            }
            desiredCapabilities.put(m_key, value);
        } else if (StudioPropertyKey.SPLIT_VIEW_DUMP_IOS.toString().equalsIgnoreCase(key)) {
            if (device instanceof IosDevice) {
                if (getPrevious) {
                    prevProperty = "null";
                }
                // Exactly "null" (case-sensitive) clears the setting, and so does any other
                // non-boolean value.
                Boolean includeTypeParam = null;
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    includeTypeParam = Boolean.parseBoolean(value);
                } else if ("null".equals(value)) {
                    includeTypeParam = null;
                } else if (getPrevious) {
                    log.warn("Got invalid value, value is boolean but got: "
                            + value + " will not use the value");
                }
                ((IosDevice) device).setSplitViewDump(includeTypeParam);
            } else {
                log.warn("Property " + key + "is ignored for device type " + device.getDeviceType());
            }
        } else if (StudioPropertyKey.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED.toString().equalsIgnoreCase(key)) {
            // The value is passed through as a raw device property, without validation.
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "Property " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "null";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else if (StudioPropertyKey.IOS_HYBRID_CONSIDER_NAVIGATION_BAR.toString().equalsIgnoreCase(key)) {
            if (!(device instanceof IosPlatformDevice)) {
                throw new InternalException(null, "Property " + key + " is only supported for iOS devices", InternalException.USER_INPUT_ERROR);
            }
            if (getPrevious) {
                prevProperty = "null";
            }
            ((Device) device).setDeviceProperty(key, value);
        } else {
            // Any key not matched above is rejected.
            throw new InternalException(null, "The key "
                    + key + " is not supported", InternalException.USER_INPUT_ERROR);

        }

        // Storing happens only when all three hold. Branches that leave prevProperty null store
        // nothing: manager.test.id, element.visibility.level, location.*, report:* and ignored
        // device types.
        if (getPrevious && device instanceof Device && prevProperty != null) {
            storedProperties.store(
                    ((Device) device).getDeviceInfo().getSerialNumber(),
                    key,
                    prevProperty);
        }
    }

    /**
     * Sets the mocked authentication reply. Failures are returned as an error response, not
     * thrown.
     */
    @Override
    public Map<String, ?> setAuthenticationReply(String _reply, int timeout) {
        CommandResponse st = new CommandResponse();
        disableSt();
        try {
            Device device = (Device) getUiHandler();
            device.setAuthenticationReply(MockAuthenticationResponse.valueOf(_reply), timeout);
        } catch (IllegalArgumentException e){
            st.setStatus(false);
            st.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(st, new InternalException(null, "Illegal argument: " + _reply, InternalException.USER_INPUT_ERROR),
                    "Failed to set authentication reply");
        } catch (Throwable t) {
            st.setStatus(false);
            st.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(st, t, "Failed to set authentication reply");
        }

        st.setStatus(true);
        st.setMessage("Authentication reply is set to " + _reply);
        // Success is built only after the device call returned.
        return buildResponseWithSt(st, 5);
    }

    /**
     * Accepts "true"/"enable" and "false"/"disable", ignoring case. Any other value is logged and
     * throws USER_INPUT_ERROR. A null value throws NullPointerException from equalsIgnoreCase.
     */
    private boolean getBooleanProperty(String value, String key) {
        boolean ret = true;
        if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true")) {
            ret = true;
        } else if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false")) {
            ret = false;
        } else {
            String errorMessage = "The value " + value
                    + " is not supported for property " + key;
            log.error(errorMessage);
            throw new InternalException(null, "The property '" + key
                    + "' can be set only to true/false or enable/disable.",
                    InternalException.USER_INPUT_ERROR);
        }
        return ret;
    }

    /**
     * The delay is not validated, and the response is built before the delay is stored.
     */
    @Override
    public Map<String, ?> setKeyToKeyDelay(int delay) {
        reportingLogic.reportStep(getSt(), "Set the delay between 2 key type to: " + delay);

        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(5);
        executionConfiguration.setKeyToKeyDelay(delay);
        return response;
    }

    /**
     * Delegates to the longer overload with 0 for both added arguments.
     */
    @Override
    public Map<String, ?> pressWhileNotFound(String imageName,
                                             String dir, String dirName, int timeout, int interval) {

        return pressWhileNotFound(imageName, dir, 0, dirName, 0, timeout, interval);
    }
}
