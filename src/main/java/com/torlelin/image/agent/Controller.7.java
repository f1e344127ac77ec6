package com.torlelin.image.agent;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.WebDumpUtils;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ComplexElement;
import com.torlelin.image.ComplexElementFinder;
import com.torlelin.image.ComplexResult;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiHandler;
import com.torlelin.image.WaitResult;
import com.torlelin.image.WebOperation;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.gesture.EventType;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiGesture;
import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementOffsetEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.FingerEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.wp.WpPointLocator;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.agent.wp.element.UiElement;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.search.ElementSearch;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.position.Direction;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.web.dom.AttributeElement;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * Gesture methods add events to multiGesture, which must already be started. Click and count
 * helpers work on the step state returned by getSt().
 */
public class Controller implements ControllerInterface, DeviceController, ControllerCallbacks {

    static final Logger log = Logger.getLogger(Controller.class
            .getName());

    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
    ReportingLogic reportingLogic;

    /**
     * Defaults to on. getElementCountForInCmd turns it off only while waiting for the reference
     * element.
     */
    private boolean webAutoScroll = true;

    private MultiGesture multiGesture;

    /**
     * Passed to ComplexElementFinder when counting COMPLEX elements.
     */
    Project project = null;

    /**
     * Timeout in milliseconds.
     */
    Integer opsTimeout = 10 * 1000;

    /**
     * When set, a found element is clicked through handleHybridClick instead of the native or
     * offset paths.
     */
    boolean hybridClick = false;

    @Override
    public Map<String, ?> multiTouchDown(String zoneName, String elementName,
                                         int index, int finger) {
        checkStop();
        // Every gesture method needs a started gesture. Without one the step fails and no event is
        // added.
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add touch down with finger " + finger + ", on element "
                        + elementName + ", in zone " + zoneName);

        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, finger, EventType.TOUCH_DOWN)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        // The point is checked against the screen size before any step is reported, so an
        // off-screen point never reaches the gesture.
        if (!isPointOnScreenDimension(x, y)) {
            String errorMessage = "The screen dimension doesn't contain the X, Y point";
            log.error(errorMessage);
            return buildExceptionResponse(null, errorMessage);
        }

        reportingLogic.reportStep(getSt(),
                "Add touch down with finger " + finger + ", on x: " + x
                        + ", y:" + y);

        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, finger, EventType.TOUCH_DOWN)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchMove(String zoneName, String elementName,
                                         int index, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add touch move with finger " + finger + ", on element "
                        + elementName + ", in zone " + zoneName);

        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, finger, EventType.TOUCH_MOVE)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add touch move with finger " + finger + ", to x: " + x
                        + ", y:" + y);

        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, finger, EventType.TOUCH_MOVE)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiTouchUp(int finger) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add touch up with finger " + finger);

        executeAndSetStatus(() -> multiGesture.addEvent(new FingerEvent(finger, EventType.TOUCH_UP)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClick(String zoneName, String elementName,
                                     int index, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add click with finger " + fingers + ", on element "
                        + elementName + ", in zone " + zoneName);
        executeAndSetStatus(() -> multiGesture.addEvent(new ElementEvent(zoneName, elementName, index, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClickOffset(String zoneName, String elementName,
                                           int index, int offsetX, int offsetY, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add click with finger " + fingers + "in offset x: " + offsetX +
                        ", y: " + offsetY + " , on element "
                        + elementName + ", in zone " + zoneName);
        executeAndSetStatus(() -> multiGesture.addEvent(new ElementOffsetEvent(zoneName, elementName, index, offsetX, offsetY, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiClickCoordinate(int x, int y, int fingers) {
        checkStop();
        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        if (!isPointOnScreenDimension(x, y)) {
            String errorMessage = "The screen dimension doesn't contain the X, Y point";
            log.error(errorMessage);
            return buildExceptionResponse(null, errorMessage);
        }

        reportingLogic.reportStep(getSt(),
                "Add click with finger " + fingers + ", to x: " + x + ", y:"
                        + y);
        executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateEvent(x, y, fingers, EventType.CLICK)));
        return buildResponse(0);
    }

    /**
     * Rectangle(Dimension) starts at 0,0 and contains() excludes the far edges. On a 1080x1920
     * screen, x 0..1079 and y 0..1919 pass, while x = 1080 fails.
     */
    private boolean isPointOnScreenDimension(int x, int y) {
        Point point = new Point(x, y);
        return new Rectangle(getUiHandler().getScreenSize()).contains(point);
    }

    @Override
    public Map<String, ?> multiSwipe(String direction, int offset,
                                     int timeMilli, int finger) {

        checkStop();

        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }
        Direction swipeDirection;

        try {
            // Any parse failure lands in the catch below, which lists the four valid directions.
            // Inside parses as a Direction but is rejected here because it has no swipe line.
            swipeDirection = Direction.valueOfIgnoringCaseOrThrow(direction);

            if (Direction.Inside.equals(swipeDirection)) {
                String message = "Unsupported direction for swupe - " + direction;
                log.error(message);
                getSt().setStatus(false);
                return buildExceptionResponse(new InternalException(null, message, InternalException.USER_INPUT_ERROR), message);
            }
        } catch (Exception e) {
            String message = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
            log.error(message);
            getSt().setStatus(false);
            getSt().setErrorMessage(message);
            return buildExceptionResponse(e, message);
        }

        // Zero is allowed for both values. Only negative offset or time is rejected.
        if (offset < 0 || timeMilli < 0) {
            String message = "Offset and swipe time must no be negative.";
            log.error(message);
            getSt().setStatus(false);
            getSt().setErrorMessage(message);
            return buildExceptionResponse(new IllegalArgumentException(message), message);
        }

        String msg = "Add swipe with finger " + finger + " from offset " + offset + ", in direction: "
                + direction + ", for " + timeMilli + "ms.";
        log.debug(msg);
        reportingLogic.reportStep(getSt(), msg);

        // If no line can be built, the InternalException thrown here leaves the method uncaught.
        // In that case status is not set and nothing is added to the gesture.
        FiniteLine line = getLineAcrossScreenByDirection(direction, getWindow(), offset)
                .orElseThrow(() -> new InternalException(null, "Failed to prepare swipe operation.", InternalException.UNKNOWN));

        multiGesture.addSwipe(timeMilli, finger, line);

        // The swipe is added directly rather than through executeAndSetStatus, so success is
        // recorded here.
        getSt().setStatus(true);

        return buildResponse(0);
    }

    @Override
    public Map<String, ?> multiWait(int timeMilli, int finger) {
        checkStop();

        if (null == multiGesture) {
            log.error("Gesture must be started before adding events");
            getSt().setStatus(false);
            return buildExceptionResponse(new GestureNotStartedException(),
                    "Gesture must be started before adding events");
        }

        reportingLogic.reportStep(getSt(),
                "Add wait of " + timeMilli + "ms for finger " + finger);

        executeAndSetStatus(() ->  multiGesture.addEvent(new WaitEvent(finger, timeMilli)));
        return buildResponse(0);
    }

    private int getElementCountForInCmd(String zoneName, String elementName,
                                        String positionZoneName, String secondZoneName, String secondElementName,
                                        int dx, int dy, int index) {
        int count = 0;
        // The caller's webAutoScroll is saved so it can be switched off while the reference
        // element is waited for and then put back. The catch block restores it as well, so a
        // failure inside the wait cannot leave auto scroll disabled.
        boolean originalWebAutoScroll = webAutoScroll;
        try {
            checkStop();
            ElementType et1, et2;

            et1 = checkZoneAndElement(zoneName, elementName);

            webAutoScroll = false;
            getSt().setWaitResult(waitForElementInt(zoneName, elementName, index, 10, getWindow(), et1, 0, getTextColor(), null, CodeLoc.CL0018));
            webAutoScroll = originalWebAutoScroll;

            // The reference element must be found before positions are computed. Otherwise the
            // count is abandoned and 0 is returned.
            if (getSt().getFoundElement() == null)
                throw new Exception("Element was not found");

            calcPosition1(positionZoneName, dx, dy, 0, 0, false);

            et2 = checkZoneAndElement(secondZoneName, secondElementName);
            UiHandler uiHandler = getUiHandler();

            // COMPOSE elements are not counted, so this always returns 0.
            if (et2 == ElementType.COMPOSE) {
                return count;
            } else if (et2 == ElementType.OCR) {

                boolean winActiveWaitRes = winActiveWait(getSt());
                getSt().setScreen(getScreen(false));

                // OCR counting needs both an active window and an OCR licence. If either is
                // missing, the exception yields a count of 0.
                if (!winActiveWaitRes || !LicenseManager.getInstance().isOcrLicensed())
                    throw new Exception("Failed to operate OCR");

                count = OcrHelper.getInstance().findText(secondElementName,
                        getScreenInFullQuality().getImage(), getWindow(),
                        executionConfiguration.getOcrEngine(),
                        getOcrZoom(), isOcrProcessAll(), (getTextColor() != null),
                        getOcrTrainingPath(), getTextColor(),
                        getSensitivity(), executionConfiguration.getLanguage(),
                        false, null, executionConfiguration.getOcrSettings()).length;
            } else if (et2 == ElementType.NATIVE) {
                // A second element name is treated as XPath when it starts with "/" or with
                // "xpath=" in any case. substring(6) removes the six-character prefix, so
                // "XPATH=//a" becomes "//a".
                if (secondElementName != null
                        && (secondElementName.startsWith("/") || secondElementName
                        .toLowerCase().startsWith("xpath="))) {
                    if (secondElementName.toLowerCase().startsWith("xpath="))
                        secondElementName = secondElementName.substring(6);

                    DumpNode dump = uiHandler.getDump(CodeLoc.CL0123,
                            new String[]{secondElementName});
                    DumpNode[] nodes = ElementSearch.getInstance()
                            .findByXPath(secondElementName, dump, false, true);
                    List<DumpNode> list = getElementsIn(nodes);
                    return list.size();
                }

                // Elements that are not XPath are counted only when their bounds fall inside the
                // current search rectangle. A null result counts as 0.
                List<WebElement> list1 = uiHandler.findElements(null, secondElementName);
                List<WebElement> list = new ArrayList<>();

                if (list1 != null) {
                    for (WebElement webElement : list1) {
                        Rectangle newRect = new Rectangle(webElement.getLocation().getX(), webElement.getLocation().getY()
                                , webElement.getSize().getWidth(), webElement.getSize().getHeight());
                        if (ElementSearch.getInstance().isInside(getSt().getSearchRect(), newRect, false))
                            list.add(webElement);
                    }
                }

                return list.size();
            } else if (et2 == ElementType.WEB) {
                String key = "text";
                String value = secondElementName;
                if (secondElementName != null
                        && (secondElementName.startsWith("/") || secondElementName
                        .toLowerCase().startsWith("xpath="))) {
                    if (secondElementName.toLowerCase().startsWith("xpath="))
                        secondElementName = secondElementName.substring(6);

                    WebDump dump = HybridWebElement.createWebDump((Device) uiHandler, this.executionConfiguration.getWebSettings());
                    AttributeElement attrElement = new AttributeElement(null, null);
                    WebDumpElement parent = new WebDumpElement(attrElement, dump, null);
                    WebDumpUtils.populate(parent, uiHandler.getWebContext());
                    WebDumpUtils.normalize(parent);
                    DumpNode[] nodes = ElementSearch.getInstance()
                            .findByXPath(secondElementName, parent, false, true);
                    List<DumpNode> list = getElementsIn(nodes);
                    return list.size();
                }

                // This assert runs only when assertions are enabled. Otherwise a null name reaches
                // indexOf, and the resulting exception is caught below, giving a count of 0.
                assert secondElementName != null;
                // The name is split at the first '=' only. "id=btn" searches key "id" for value
                // "btn", "text=a=b" searches key "text" for "a=b", and a name with no '=' keeps
                // the default key "text".
                int pos1 = secondElementName.indexOf('=');
                if (pos1 >= 0) {
                    key = secondElementName.substring(0, pos1);
                    value = secondElementName.substring(pos1 + 1);
                }

                HybridWebElement.createWebDump((Device) uiHandler, this.executionConfiguration.getWebSettings());
                // Web elements are counted inside the bounds of the found reference element, not
                // the search rectangle.
                Rectangle windowRect = new Rectangle(getSt().getFoundElement().getLocation().x,
                        getSt().getFoundElement().getLocation().y, getSt().getFoundElement().getWidth(),
                        getSt().getFoundElement().getHeight());
                count = uiHandler.countWebElements(this.executionConfiguration.getWebSettings(), 0, key, value, windowRect);
                return count;
            } else if (et2 == ElementType.COMPLEX) {
                DevicePlatform dt = uiHandler.getDeviceType();
                ComplexElement q = getZoneController()
                        .getComplexElement(secondZoneName, secondElementName);
                if (q != null && q.hasNativeLocator(dt)
                        && q.getNativeLocator(dt) != null) {
                    // The native locator is given up to 2000 ms to appear before the complex
                    // search. A failure here is only logged, and the search runs anyway.
                    try {
                        waitForElementInt("NATIVE", q.getNativeLocator(dt), 0, 2000, getWindow(),
                                ElementType.NATIVE, 1, getTextColor(), null, CodeLoc.CL0019);
                    } catch (Throwable t) {
                        logwarn("exception during waitForElementInt", t);
                    }
                }
                ComplexResult complexRet = new ComplexElementFinder().find(getZoneController(), uiHandler, secondZoneName,
                        secondElementName, getScreen(false).getImage(), getSt()
                                .getSearchRect(), 0, true, 0L, false, true, executionConfiguration.getLanguage(), false, null, project, this.executionConfiguration.getWebSettings(), this);
                // The complex count is the largest of the image, native and OCR counts. -1 is
                // mapped to 0, so all three at -1 returns 0 rather than -1.
                count = Math.max(
                        Math.max(complexRet.imageCount, complexRet.nativeCount),
                        complexRet.ocrCount);
                if (count == -1)
                    count = 0;
                return count;
            } else {// Image
                boolean winActiveWaitRes = winActiveWait(getSt());
                getSt().setScreen(getScreen(false));
                if (!winActiveWaitRes)
                    throw new Exception("Failed to init device");
                count = getZoneController().countElements(getScreen(false).getImage(),
                        secondElementName, secondZoneName, getSt().getSearchRect());
            }
        } catch (Exception e) {
            // Any Exception ends up here and the method returns count as it stood. Every branch
            // assigns count only as its last step, so a failure anywhere returns 0.
            webAutoScroll = originalWebAutoScroll;
        }

        return count;
    }

    /**
     * Keeps only the nodes whose bounds lie inside the current search rectangle. A null array
     * gives an empty list.
     */
    private List<DumpNode> getElementsIn(DumpNode[] nodes) {
        List<DumpNode> list = new ArrayList<>();
        if (nodes != null) {
            for (DumpNode node : nodes) {
                Rectangle nodeRect = new Rectangle(node.getBounds().x,
                        node.getBounds().y, node.getBounds().width, node.getBounds().height);
                if (ElementSearch.getInstance().isInside(getSt().getSearchRect(), nodeRect, false))
                    list.add(node);
            }
        }
        return list;
    }

    /**
     * If the search rectangle is still null, it is set to the full window before filtering. This
     * changes the step state seen by later calls.
     */
    private List<WebElement> getElementsIn(List<WebElement> list) {
        List<WebElement> retList = new LinkedList<>();
        if (list != null) {
            for (WebElement webElement : list) {
                Rectangle newRect = new Rectangle(webElement.getLocation().x, webElement.getLocation().y, webElement
                        .getSize().getWidth(), webElement.getSize().getHeight());
                if (getSt().getSearchRect() == null) {
                    getSt()
                            .setSearchRect(getWindow());
                }
                if (ElementSearch.getInstance().isInside(getSt().getSearchRect(), newRect, false))
                    retList.add(webElement);
            }
        }
        return retList;
    }

    private Map<String, ?> clickInt(String zoneName, String _elementName,
                                    int index, int clickCount, int horizontalDelta,
                                    int verticalDelta, boolean discardClickLocation,
                                    int clickTime, CodeLocation codeLoc) {
        // A click counts as a long click only when clickTime is exactly 2000. Any other value is
        // reported as a plain click.
        boolean isLongClick = 2000 == clickTime;

        String elementName = modifyElementNameIfNeeded(_elementName);
        // A delta of 0 is left out of the step description. Deltas 0 and 15 give only ", y: 15".
        String deltaX = horizontalDelta == 0 ? "" : ", x: " + horizontalDelta;
        String deltaY = verticalDelta == 0 ? "" : ", y: " + verticalDelta;
        String description = (isLongClick ? "Long click '" : "Click '") + elementName + "'"
                + (zoneName != null ? " in zone " + zoneName : "") + ", index: " + index
                + ", click count: " + clickCount + deltaX + deltaY;
        reportingLogic.reportStep(getSt(), description);
        try {
            ElementType et1 = checkZoneAndElement(zoneName, elementName);

            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setStatus(true);

                ElementNameEx elementNameEx = new ElementNameEx(this, elementName).resolve(clickTime, et1);
                boolean forceNative = elementNameEx.isForceNative();
                boolean isInnerWeb = elementNameEx.isInnerWeb();
                elementName = elementNameEx.getElementName();

                // Flag 2 is passed only for an inner web name on a WEB element type. Every other
                // case waits with flag 0.
                int flags = isInnerWeb && et1.equals(ElementType.WEB)
                        ? 2
                        : 0;

                WaitResult waitResult = waitForElementInt(zoneName, elementName, index, opsTimeout, getWindow(), et1,
                        flags, getTextColor(), null, codeLoc);
                getSt().setWaitResult(waitResult);

                if (getSt().getFoundElement() == null) {
                    // NoWebInspectorDetected is rethrown so the caller gets an exception response.
                    // Any other "not found" outcome records the zone and a false status, and
                    // returns the normal response.
                    if (getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected) {
                        throw getSt().getException();
                    }

                    getSt().setZone(getZoneController().getZone(zoneName,
                            getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName, zoneName);
                } else if (hybridClick) {
                    handleHybridClick();
                } else {
                    UiHandler uiHandler = getUiHandler();
                    // Operator precedence makes this (!hybrid && !innerWeb) || forceNative, so
                    // forceNative always takes the native internalClick path, even on a hybrid
                    // handler or for an inner web element.
                    if (!uiHandler.isHybrid() && !isInnerWeb
                            || forceNative) {
                        internalClick(false, forceNative, horizontalDelta, verticalDelta, discardClickLocation, clickCount, clickTime);
                    } else {
                        // On Android without web instrumentation the click goes to the element
                        // center through a "clicknative:x,y" command, after waiting up to 1000 ms
                        // for an android.view.View. horizontalDelta and verticalDelta are not
                        // applied on this path.
                        if (uiHandler instanceof AndroidDevice && !((AndroidDevice) uiHandler).isWebInstrumented()) {
                            Point pt = getSt().getFoundElement().getCenter();
                            uiHandler.waitForNativeElement("class", "android.view.View", 0, 1000L, null, false, null);
                            uiHandler.sendCommand("clicknative:" + pt.x + "," + pt.y, null);
                        } else {
                            if (getSt().getFoundElement().getElement() != null) {
                                // This must run before the click point is recorded and click() is
                                // called. On WP8 it may replace the found element with the one
                                // located at the offset point.
                                fixClickPosForWP(horizontalDelta, verticalDelta, uiHandler);
                                getSt().setClickPoint(getSt().getFoundElement().getCenter().x
                                                + horizontalDelta, getSt().getFoundElement().getCenter().y + verticalDelta,
                                        uiHandler);
                                getSt().getFoundElement().getElement().click();
                            } else if (uiHandler.getDeviceType() == DevicePlatform.WP8
                                    && getSt().getSearchElement() != null
                                    && !(getSt().getSearchElement() instanceof WebDumpElement)
                                    && !"web".equalsIgnoreCase(zoneName)) {
                                UiElement el = ((WpUiHandler) uiHandler)
                                        .findElement(getSt().getSearchElement(), Integer.valueOf(0));
                                el.getAttribute(
                                        "set.click.offset:" + horizontalDelta + "," + verticalDelta);
                                el.click();
                            } else {
                                internalClick(false, false, horizontalDelta, verticalDelta, discardClickLocation, clickCount, clickTime);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Every Throwable, including the rethrown NoWebInspectorDetected, becomes an exception
            // response for this click.
            return buildExceptionResponse(e, "Failed to click '" + elementName + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.REPORT_FLAG | 4);
    }

    /**
     * Does nothing when both deltas are 0. Off WP8 the offset is passed as a
     * "set.click.offset:dx,dy" attribute. On WP8 the element under center plus offset is located
     * first, and the attribute is used only if none is found.
     */
    private void fixClickPosForWP(int horizontalDelta, int verticalDelta,
                                  UiHandler uiHandler) {
        if (horizontalDelta != 0 || verticalDelta != 0) {

            if (uiHandler.getDeviceType() != DevicePlatform.WP8) {
                getSt().getFoundElement().getElement().getAttribute(
                        "set.click.offset:" +
                                horizontalDelta + "," + verticalDelta);
            } else {
                WpUiHandler wpHandler =
                        (WpUiHandler) uiHandler;

                DumpNode rootNode = wpHandler.getDump(CodeLoc.CL0135, new String[0]);
                HybridWebElement le =
                        new WpPointLocator((WpUiHandler) uiHandler,
                                new Point(getSt().getFoundElement().getCenter().x + horizontalDelta,
                                        getSt().getFoundElement().getCenter().y + verticalDelta), false)
                                .locate(wpHandler.convertDump(rootNode));

                if (le != null) {
                    getSt().getFoundElement().setElement(le);
                } else {
                    getSt().getFoundElement().getElement().getAttribute(
                            "set.click.offset:" +
                                    horizontalDelta + "," + verticalDelta);
                }
            }
        }
    }

    /**
     * If the found element carries no element, the search element is cast to WebDumpElement. A
     * search element of any other type throws ClassCastException, which clickInt turns into an
     * exception response.
     */
    private void handleHybridClick() {
        if (getSt().getFoundElement().getElement() != null) {
            getSt().getFoundElement().getElement().click();
        } else {
            OperationResult res = ((WebDumpElement) getSt().getSearchElement())
                    .perform((Device) getUiHandler(), WebOperation.WEB_CLICK);
            getSt().setStatus(!res.isError());
        }
    }

    @Override
    public Map<String, ?> elementSendText(String zoneName, String _elementName,
                                          int index, String text) {
        // All work, including reporting and status, happens in SendTextCommand.
        return new SendTextCommand(this, zoneName, _elementName, index, text).execute();
    }

}
