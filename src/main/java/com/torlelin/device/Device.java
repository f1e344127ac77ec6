/*
 * Holds what every device handler shares and leaves hardware work to platform subclasses through
 * the abstract methods at the end. Identity, platform and string properties are read from and
 * written to the DeviceInfo given at construction. All screen geometry, whether a dimension,
 * width, height or bounds, derives from getScreenSize. Quality is kept twice: setScreenQuality
 * sets both target and current, setQuality changes only current, and resetState copies target back
 * into current. Screen refresh and window size are not kept in fields; they go as strings into the
 * DeviceInfo properties.
 */
package com.torlelin.device;

import com.torlelin.image.UiHandler;
import com.torlelin.imagestudio.DeviceRecorderRegistry;
import com.torlelin.imagestudio.RecorderType;
import com.torlelin.image.search.SearchParameters;
import com.torlelin.mock.auth.MockAuthenticationResponse;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A device handler: what every device has (its info, state, settings and properties); the
 * platform handlers reach the device itself.
 */
public abstract class Device implements UiHandler, ContextSource {

    /**
     * Shared with whoever built the handler, so property changes made here are seen through any
     * other reference to the same DeviceInfo.
     */
    private final DeviceInfo deviceInfo;
    /**
     * Handed out by getLock for callers to coordinate access to this device; no method here
     * acquires it.
     */
    private final Lock lock = new ReentrantLock();
    protected DeviceState state = DeviceState.Unknown;
    /**
     * Target is the quality asked for; current may be lowered for a while by setQuality. Both
     * start at 100.
     */
    private int targetQuality = 100;
    private int currentQuality = 100;
    /**
     * Read by both getVideoDelay, widened to long, and getScreenLatency, so one setter drives
     * both.
     */
    private int screenLatency;
    private int chromeLoadTimeout;
    private boolean assertElementIdle;
    private long clicksTimeGap;
    private boolean redToBlue;
    private boolean swipeWithFlick;
    /**
     * Stored together with its timeout by setAuthenticationReply.
     */
    private MockAuthenticationResponse authenticationReply;
    private int authenticationReplyTimeout;

    protected Device(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public static String getLogFileName(Device device) {
        return device.getDeviceInfo().getSerialNumber().replaceAll("[^A-Za-z0-9._-]", "_") + "_device.log";
    }

    /**
     * The device's name (a device given as "" is named by its handler).
     */
    @Override
    public String toString() {
        return getFullName();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    @Override
    public void createVideoRecorder() {
        DeviceRecorderRegistry.getInstance().register(getSerialNumber(), RecorderType.VideoCore, new VideoRecorder(this));
    }

    public String getFullName() {
        return deviceInfo.getName();
    }

    @Override
    public DevicePlatform getDeviceType() {
        return deviceInfo.getDeviceType();
    }

    public DeviceState getState() {
        return state;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * The device's window; this agent shows none, so a device is never Open.
     */
    public Window getFrame() {
        return null;
    }

    public void resetState() {
        // Undoes any temporary setQuality change by returning current to the last target.
        currentQuality = targetQuality;
    }

    /**
     * How long a new screen takes to reach the agent, in ms.
     */
    public long getVideoDelay() {
        return screenLatency;
    }

    public int getTargetQuality() {
        return targetQuality;
    }

    public int getCurrentQuality() {
        return currentQuality;
    }

    public int getScreenQuality() {
        // Reports the target, not the current value, so a temporary lowering is not seen here.
        return targetQuality;
    }

    @Override
    public void setScreenQuality(int quality) {
        // Both are set, so a later resetState keeps this value.
        targetQuality = quality;
        currentQuality = quality;
    }

    @Override
    public void setQuality(int quality) {
        // Target is untouched, so resetState brings back the earlier quality.
        currentQuality = quality;
    }

    @Override
    public int getScreenLatency() {
        return screenLatency;
    }

    @Override
    public void setScreenLatency(int latency) {
        screenLatency = latency;
    }

    @Override
    public void setScreenRefresh(int refresh) {
        // The key depends on the platform, IMAGE_RATE_IOS for IOS and IMAGE_RATE_OTHER for all
        // others, and the rate is stored as decimal text, e.g. 30 becomes "30".
        setDeviceProperty(getDeviceType() == DevicePlatform.IOS ? DeviceProperty.IMAGE_RATE_IOS.getKey()
                : DeviceProperty.IMAGE_RATE_OTHER.getKey(), String.valueOf(refresh));
    }

    @Override
    public void setWindowSize(int size) {
        // Stored only as a property string; no field here tracks the window size.
        setDeviceProperty(DeviceProperty.WINDOW_SIZE.getKey(), String.valueOf(size));
    }

    @Override
    public void setRedToBlue(boolean redToBlue) {
        this.redToBlue = redToBlue;
    }

    @Override
    public void setSwipeWithFlick(boolean swipeWithFlick) {
        this.swipeWithFlick = swipeWithFlick;
    }

    public int getChromeLoadTimeout() {
        return chromeLoadTimeout;
    }

    public void setChromeLoadTimeout(int chromeLoadTimeout) {
        this.chromeLoadTimeout = chromeLoadTimeout;
    }

    public boolean isAssertElementIdle() {
        return assertElementIdle;
    }

    public void setAssertElementIdle(boolean assertElementIdle) {
        this.assertElementIdle = assertElementIdle;
    }

    public long getClicksTimeGap() {
        return clicksTimeGap;
    }

    public void setClicksTimeGap(long clicksTimeGap) {
        this.clicksTimeGap = clicksTimeGap;
    }

    public String getDeviceProperty(String key) {
        // Properties.getProperty returns null for a key never set.
        return deviceInfo.getProperties().getProperty(key);
    }

    public void setDeviceProperty(String key, String value) {
        // Properties rejects a null key or value with a NullPointerException.
        deviceInfo.getProperties().setProperty(key, value);
    }

    public void setAuthenticationReply(MockAuthenticationResponse reply, int timeout) {
        this.authenticationReply = reply;
        this.authenticationReplyTimeout = timeout;
    }

    @Override
    public Dimension getScreenDimension() {
        return getScreenSize();
    }

    @Override
    public Dimension getDimension() {
        return getScreenSize();
    }

    @Override
    public int getScreenWidth() {
        return getScreenSize().width;
    }

    @Override
    public int getScreenHeight() {
        return getScreenSize().height;
    }

    @Override
    public Rectangle getScreenRect() {
        // A Rectangle built from a Dimension sits at origin 0,0, so this spans from (0,0) to
        // (width,height).
        return new Rectangle(getScreenSize());
    }

    @Override
    public Rectangle getScreenBounds() {
        return getScreenRect();
    }

    @Override
    public Rectangle getDefaultBounds() {
        return getScreenRect();
    }

    @Override
    public Rectangle getWindowBounds(String title) {
        // The title is ignored; every window is taken to fill the whole screen.
        return getScreenRect();
    }

    @Override
    public Rectangle getWindowBounds(String title, int windowId) {
        return getScreenRect();
    }

    /**
     * Whether the rectangle lies wholly on the screen; a web element's within the searched zone when one is given.
     */
    public boolean isVisible(Rectangle rect, SearchParameters parameters, boolean web) {
        // parameters is read only when web is true, so it may be null otherwise. The zone replaces
        // the screen only for web elements with a zoneRect set.
        Rectangle bounds = web && parameters.zoneRect != null ? parameters.zoneRect : getScreenRect();
        // contains needs the rectangle wholly inside, e.g. on a 1080-wide screen a rect at x=1000
        // with width 100 reaches 1100 and is not visible.
        return bounds.contains(rect);
    }

    // ---- what each platform does on its device

    public abstract String getLog() throws Exception;

    public abstract void closeSession();

    public abstract boolean isOnline();

    public abstract boolean isUsbConnected();

    public abstract boolean isKeyboardOpen();

    public abstract boolean isTouchActive();

    public abstract void startMonitoring(String monitor);

    public abstract boolean isAudioPlaying();

    public abstract void startAudioPlay(String file);

    public abstract void stopAudioPlay();

    public abstract boolean isVideoPlaying();

    public abstract void stopVideoPlay();

    public abstract void startAudioRecording(String file);

    public abstract String stopRecording();

    public abstract void activateVoiceAssistance(String text);
}
