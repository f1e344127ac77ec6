/*
 * Holds a command's state as plain mutable fields behind accessors, with no locking. A few
 * accessors derive values instead of storing them. The dump node, the automator flag and the
 * element checks all go through foundElement, and the screen image and region go through screen;
 * each yields null or false while its field is unset. finishAction sets two flags in one call,
 * disable sets two, and touch records the time of use.
 */
package com.torlelin.image.agent;

import com.torlelin.device.capture.CapturedImage;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.UiHandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one command: its outcome, texts and values, the screen and the element it acted on,
 * and the marks to draw on the report image. ReportingLogic builds the response and the report step
 * from it.
 */
public class CommandContext {
    /**
     * The command's outcome, false on a new context until setStatus(true).
     */
    private boolean status;
    private String text;
    private String errorMessage;
    private Throwable exception;
    private String logLine;
    /**
     * Starts true, so a new context is logged until setLogEnabled(false) or disable clears it.
     */
    private boolean logEnabled = true;
    private String[] values;
    private String[] items;
    private String[] textLines;
    private String[] smsArray;
    private String[] clientConfiguration;
    private boolean nvProfilesLoaded;
    /**
     * Backs getScreenImage and getScreenRegion; both return null while it is unset.
     */
    private DeviceImageSource screen;
    private CapturedImage captured;
    private boolean suppressed;
    private boolean internal;
    private Object scriptContext;
    /**
     * Backs getSearchElement, isSearchElementFound, hasElementResult and isAutomator; while it is
     * null they return null or false.
     */
    private ElementPosition foundElement;
    private Rectangle highlight;
    private Rectangle elementBounds;
    private Rectangle searchRect;
    private Object zone;
    /**
     * False on a new context, so isNotFound reports true until setFound(true) is called.
     */
    private boolean found;
    private boolean markElement;
    private boolean actionDone;
    private boolean actionResult;
    private Point arrowStart;
    private Point arrowEnd;
    private Point dragStart;
    private Point dragEnd;
    private Point firstPoint;
    private Point secondPoint;
    private boolean zoomOut;
    private Point clickPoint;
    private boolean handledByWebView;
    private boolean webContext;
    private boolean passed;
    private String description;
    private long startTime;
    private long endTime;
    private boolean executed;
    /**
     * Keeps insertion order; putting a key again replaces its value but keeps its first position.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private boolean disabled;
    /**
     * Epoch milliseconds of the last touch, and 0 until touch is first called.
     */
    private long lastUsed;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String getLogLine() {
        return logLine;
    }

    public void setLogLine(String logLine) {
        this.logLine = logLine;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public String[] getValues() {
        return values;
    }

    /**
     * Stores the caller's array itself rather than a copy, so later changes to that array show
     * here; the other array setters do the same.
     */
    public void setValues(String[] values) {
        this.values = values;
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public String[] getTextLines() {
        return textLines;
    }

    public void setTextLines(String[] textLines) {
        this.textLines = textLines;
    }

    public String[] getSmsArray() {
        return smsArray;
    }

    public void setSmsArray(String[] smsArray) {
        this.smsArray = smsArray;
    }

    public String[] getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(String[] clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public void setNvProfilesLoaded(boolean nvProfilesLoaded) {
        this.nvProfilesLoaded = nvProfilesLoaded;
    }

    public DeviceImageSource getScreen() {
        return screen;
    }

    public void setScreen(DeviceImageSource screen) {
        this.screen = screen;
    }

    public CapturedImage getCaptured() {
        return captured;
    }

    public void setCaptured(CapturedImage captured) {
        this.captured = captured;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public Object getScriptContext() {
        return scriptContext;
    }

    public void setScriptContext(Object scriptContext) {
        this.scriptContext = scriptContext;
    }

    public ElementPosition getFoundElement() {
        return foundElement;
    }

    public void setFoundElement(ElementPosition foundElement) {
        this.foundElement = foundElement;
    }

    public Rectangle getHighlight() {
        return highlight;
    }

    public void setHighlight(Rectangle highlight) {
        this.highlight = highlight;
    }

    public Rectangle getElementBounds() {
        return elementBounds;
    }

    public void setElementBounds(Rectangle elementBounds) {
        this.elementBounds = elementBounds;
    }

    public Rectangle getSearchRect() {
        return searchRect;
    }

    public void setSearchRect(Rectangle searchRect) {
        this.searchRect = searchRect;
    }

    public Object getZone() {
        return zone;
    }

    public void setZone(Object zone) {
        this.zone = zone;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public void setMarkElement(boolean markElement) {
        this.markElement = markElement;
    }

    public void setActionDone(boolean actionDone) {
        this.actionDone = actionDone;
    }

    public void setActionResult(boolean actionResult) {
        this.actionResult = actionResult;
    }

    public Point getArrowStart() {
        return arrowStart;
    }

    public void setArrowStart(Point arrowStart) {
        this.arrowStart = arrowStart;
    }

    public Point getArrowEnd() {
        return arrowEnd;
    }

    public void setArrowEnd(Point arrowEnd) {
        this.arrowEnd = arrowEnd;
    }

    public Point getDragStart() {
        return dragStart;
    }

    public void setDragStart(Point dragStart) {
        this.dragStart = dragStart;
    }

    public Point getDragEnd() {
        return dragEnd;
    }

    public void setDragEnd(Point dragEnd) {
        this.dragEnd = dragEnd;
    }

    public Point getFirstPoint() {
        return firstPoint;
    }

    public void setFirstPoint(Point firstPoint) {
        this.firstPoint = firstPoint;
    }

    public Point getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(Point secondPoint) {
        this.secondPoint = secondPoint;
    }

    public void setZoomOut(boolean zoomOut) {
        this.zoomOut = zoomOut;
    }

    public Point getClickPoint() {
        return clickPoint;
    }

    public void setHandledByWebView(boolean handledByWebView) {
        this.handledByWebView = handledByWebView;
    }

    public void setWebContext(boolean webContext) {
        this.webContext = webContext;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public boolean isNotFound() {
        return !found;
    }

    public void setClickPoint(int x, int y, UiHandler handler) {
        this.clickPoint = new Point(x, y);
    }

    /**
     * The dump node of the found element, if it was found in a dump.
     */
    public DumpNode getSearchElement() {
        // Also null when an element was found but its position carries no native node.
        return foundElement != null ? foundElement.getNativeNode() : null;
    }

    public boolean isSearchElementFound() {
        return getSearchElement() != null;
    }

    /**
     * Unlike isSearchElementFound, true for any found element, whether or not it has a dump node.
     */
    public boolean hasElementResult() {
        return foundElement != null;
    }

    /**
     * True when the element was found in a UI automator dump.
     */
    public boolean isAutomator() {
        // Both calls read the same foundElement, so a missing node yields false before isAutomator
        // is asked.
        return getSearchElement() != null && getSearchElement().isAutomator();
    }

    public BufferedImage getScreenImage() {
        // The image is fetched from the screen source on each call, not stored in the context.
        return screen != null ? screen.getImage() : null;
    }

    public Rectangle getScreenRegion() {
        // A new rectangle on each call, at the origin with the screen's size: a 1080 by 1920
        // screen gives (0, 0, 1080, 1920). Changing the returned rectangle leaves the context
        // unchanged.
        return screen != null ? new Rectangle(0, 0, screen.getWidth(), screen.getHeight()) : null;
    }

    public void addProperty(String key, String value) {
        // LinkedHashMap accepts null keys and values, so neither is rejected here.
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        // Returns the live map, so a caller's changes to it alter the context's properties.
        return properties;
    }

    /**
     * Marks the action of the command as done: it ran, and its result is the action result.
     */
    public void finishAction() {
        // actionResult is not touched here; it keeps whatever setActionResult stored, false by
        // default.
        actionDone = true;
        executed = true;
    }

    /**
     * Marks the context as in use by the running command.
     */
    public void touch() {
        // Uses wall-clock time, so the gap between two values can be skewed by a change of the
        // system clock.
        lastUsed = System.currentTimeMillis();
    }

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * The command builds its response from its own context; nothing is reported from this one.
     */
    public void disable() {
        // Also turns logging off. A later setLogEnabled(true) turns logging back on while disabled
        // stays true, since nothing in this class resets it.
        disabled = true;
        logEnabled = false;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
