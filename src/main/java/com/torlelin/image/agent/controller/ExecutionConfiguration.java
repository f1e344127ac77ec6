/*
 * Holds one client's test-run settings as plain mutable fields, each read through a getter and,
 * for most of them, changed through a setter. Every field starts at a fixed initial value (an
 * explicit default or Java's 0, false or null), and no method checks a range or a null. Whatever a
 * caller stores is therefore returned unchanged. The class has no locking of its own, so any
 * sharing of one instance between threads is up to its callers.
 */
package com.torlelin.image.agent.controller;

/**
 * The settings of one client's test run: OCR and text search, click, key and swipe timing,
 * install and instrumentation flags, speed and the test's pass state.
 */
public class ExecutionConfiguration {
    /**
     * Starts at 70; setSensitivity stores any int, including negatives or values above 100,
     * without a bounds check.
     */
    private int sensitivity = 70;
    private boolean ocrProcessAll;
    /**
     * The String settings in this class start as null, and their getters return null until a value
     * is set.
     */
    private String ocrTrainingPath;
    private String textColor;
    private String textColor2;
    /**
     * Starts at 100 and is used as the click hold time whenever a caller does not give its own.
     */
    private int defaultClickDownTime = 100;
    private String language;
    private String defaultWebViewLocator;
    /**
     * The text delay and the text interval both start at 0, so text is sent with no added pause
     * until a caller changes them.
     */
    private int sendTextDelay = 0;
    private int sendTextInterval = 0;
    private String searchContext;
    private String webDumpMode;
    private String ocrMode;
    private String ocrOptions;
    /**
     * The drag start delay begins at 0 and can be changed through setDragStartDelay.
     */
    private int dragStartDelay = 0;
    /**
     * The home offsets, the install flags and the keystore flags have getters only in this class,
     * so they read 0 or null unless set some other way.
     */
    private int homeOffsetX = 0;
    private int homeOffsetY = 0;
    private int installFlags = 0;
    private String keystoreFlags;
    /**
     * The instrumentation flags and overrides both start at 0 and have setters that store any int
     * as is.
     */
    private int instrumentationFlags = 0;
    private int instrumentationOverrides = 0;
    private boolean ignoreOcrRecommendation;
    private boolean elementSendTextActionFire;
    /**
     * Starts at NORMAL; setSpeed also accepts null, and getSpeed then returns null, so readers of
     * the speed must be ready for that.
     */
    private ExecutionSpeed speed = ExecutionSpeed.NORMAL;
    /**
     * The four swipe values start at 500, 0, 500 and 0 (time, distance, delay, speed), and this
     * class offers no setter for any of them.
     */
    private int swipeTime = 500;
    private int swipeDistance = 0;
    private int swipeDelay = 500;
    private int swipeSpeed = 0;
    /**
     * A run counts as passing from the start; only setPassed(false) marks it failed, and only
     * setPassed(true) marks it passing again.
     */
    private boolean passed = true;
    private boolean ocrIgnoreCase;

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public boolean isOcrProcessAll() {
        return ocrProcessAll;
    }

    public String getOcrTrainingPath() {
        return ocrTrainingPath;
    }

    public void setOcrTrainingPath(String ocrTrainingPath) {
        this.ocrTrainingPath = ocrTrainingPath;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColor2() {
        return textColor2;
    }

    public void setTextColor2(String textColor2) {
        this.textColor2 = textColor2;
    }

    public int getDefaultClickDownTime() {
        return defaultClickDownTime;
    }

    public void setDefaultClickDownTime(int defaultClickDownTime) {
        this.defaultClickDownTime = defaultClickDownTime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDefaultWebViewLocator() {
        return defaultWebViewLocator;
    }

    public void setDefaultWebViewLocator(String defaultWebViewLocator) {
        this.defaultWebViewLocator = defaultWebViewLocator;
    }

    public int getSendTextDelay() {
        return sendTextDelay;
    }

    public void setSendTextDelay(int sendTextDelay) {
        this.sendTextDelay = sendTextDelay;
    }

    public int getSendTextInterval() {
        return sendTextInterval;
    }

    public void setSendTextInterval(int sendTextInterval) {
        this.sendTextInterval = sendTextInterval;
    }

    public String getSearchContext() {
        return searchContext;
    }

    public String getWebDumpMode() {
        return webDumpMode;
    }

    public String getOcrMode() {
        return ocrMode;
    }

    public String getOcrOptions() {
        return ocrOptions;
    }

    public int getDragStartDelay() {
        return dragStartDelay;
    }

    public void setDragStartDelay(int dragStartDelay) {
        this.dragStartDelay = dragStartDelay;
    }

    public int getHomeOffsetX() {
        return homeOffsetX;
    }

    public int getHomeOffsetY() {
        return homeOffsetY;
    }

    public int getInstallFlags() {
        return installFlags;
    }

    public String getKeystoreFlags() {
        return keystoreFlags;
    }

    public int getInstrumentationFlags() {
        return instrumentationFlags;
    }

    public void setInstrumentationFlags(int instrumentationFlags) {
        this.instrumentationFlags = instrumentationFlags;
    }

    public int getInstrumentationOverrides() {
        return instrumentationOverrides;
    }

    public void setInstrumentationOverrides(int instrumentationOverrides) {
        this.instrumentationOverrides = instrumentationOverrides;
    }

    /**
     * Defaults to false like the other boolean flags here, so the OCR recommendation is followed
     * unless a caller sets this.
     */
    public boolean isIgnoreOcrRecommendation() {
        return ignoreOcrRecommendation;
    }

    public void setIgnoreOcrRecommendation(boolean ignoreOcrRecommendation) {
        this.ignoreOcrRecommendation = ignoreOcrRecommendation;
    }

    public boolean isElementSendTextActionFire() {
        return elementSendTextActionFire;
    }

    public void setElementSendTextActionFire(boolean elementSendTextActionFire) {
        this.elementSendTextActionFire = elementSendTextActionFire;
    }

    /**
     * Returns the stored speed, which is NORMAL until setSpeed is called.
     */
    public ExecutionSpeed getSpeed() {
        return speed;
    }

    public void setSpeed(ExecutionSpeed speed) {
        this.speed = speed;
    }

    public int getSwipeTime() {
        return swipeTime;
    }

    public int getSwipeDistance() {
        return swipeDistance;
    }

    public int getSwipeDelay() {
        return swipeDelay;
    }

    public int getSwipeSpeed() {
        return swipeSpeed;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void setOcrIgnoreCase(boolean ocrIgnoreCase) {
        this.ocrIgnoreCase = ocrIgnoreCase;
    }
}
