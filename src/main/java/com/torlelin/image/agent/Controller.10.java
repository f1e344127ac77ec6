package com.torlelin.image.agent;
import com.torlelin.device.AndroidSupport;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.IosUiHandler;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementType;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiHandler;
import com.torlelin.image.UiOperation;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.wp.WPUiHandler;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Optional;
import org.apache.log4j.Logger;

/**
 * This class performs list selection, element checks, drags and swipes, and records each one as a
 * step in the shared command response.
 */
public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
    static final Logger log = Logger.getLogger(Controller.class.getName());
    com.torlelin.image.agent.controller.ExecutionConfiguration executionConfiguration
            = new com.torlelin.image.agent.controller.ExecutionConfiguration();
    ReportingLogic reportingLogic;
    /**
     * -1 until a window id is set. It is passed unchanged to click and swipe calls.
     */
    int currentWindowId = -1;
    /**
     * This is a timeout in milliseconds. It is used for element waits and for window activation.
     */
    Integer opsTimeout = 10000;

    /**
     * This selects the entry at the given index in a list. It scrolls to the entry and can
     * optionally click it. Any Throwable is turned into an error response.
     */
    @Override
    public Map<String, ?> elementListSelect(String listName, String searchText, int index,
                                            boolean click) {
        try {
            searchText = modifyElementNameIfNeeded(searchText);
            reportingLogic.addStep(getSt(), "Select element in a list " + searchText + "["
                    + index + "] click: " + click);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            UiHandler uiHandler = getUiHandler();
            if (uiHandler.getDeviceType() == DevicePlatform.ANDROID
                    && (listName == null || listName.isEmpty())
                    && uiHandler.supportsDump() && !uiHandler.hasCapability(1L)) {
                // On Android with dump support and without capability 1, an empty list name falls
                // back to any ListView, ScrollView or RecyclerView.
                listName = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class" +
                        "='android.support.v7.widget.RecyclerView']";
            }
            if (listName != null && !listName.isEmpty()) {
                getSt().setResult(waitForElementInt("NATIVE", listName, 0, opsTimeout, getWindow(),
                        ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0045));
                if (getSt().getResult() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + listName + "' could not be identified");
                    throw new InternalException(null, "List could not be identified: " + listName,
                            InternalException.ELEMENT_IDENTIFICATION);
                }
                if (getSt().isAutomator()) {
                    // A "text=" prefix (5 characters) is removed before the value is turned into
                    // an xpath.
                    if (searchText.toLowerCase().startsWith("text=")) {
                        searchText = searchText.substring(5);
                    }
                    if (AndroidSupport.supportsDumpScroll(uiHandler)) {
                        DumpNode rootNode;
                        Rectangle rect = getSt().getSearchElement().getBounds();
                        // The swipe area is the middle 70% of the list, which keeps swipes clear
                        // of the list's edges. For example, a list at y=200 with a height of 1000
                        // gives a swipe area at y=350 with a height of 700.
                        Rectangle swipeRect = new Rectangle(rect.x, (int) (rect.y + rect.height * 0.15),
                                rect.width, (int) (rect.height * 0.7));
                        rootNode = getSt().getResult().getDumpNode();
                        // The text xpath is appended to the list xpath, so the text is searched
                        // only inside the list. Both are stripped of a 6-character "xpath=" prefix
                        // before they are joined.
                        String xpathToSearch = valueToXPath(listName, null).substring("xpath=".length()) +
                                valueToXPath(searchText, null).substring("xpath=".length());
                        DumpNode[] res = ElementSearcher.getInstance().findNodes(xpathToSearch,
                                rootNode, false, true);
                        DumpNode textNode = null;
                        // The index is zero-based and must be less than the number of matches.
                        // Otherwise an identification error is raised.
                        if (res.length > index) {
                            textNode = res[index];
                        } else {
                            throw new InternalException(null, "Unable to identify element: " + xpathToSearch,
                                    InternalException.ELEMENT_IDENTIFICATION);
                        }
                        // Swiping is skipped only when the item's centre lies below the swipe
                        // area's centre and within one area height of it.
                        if (textNode.getBounds().getCenterY() > swipeRect.getCenterY()
                                && textNode.getBounds().getCenterY() < swipeRect.getCenterY() + swipeRect.height) {
                            log.info("No need to swipe");
                        } else {
                            rect = swipeRect;
                            DumpOptions dumpOptions = DumpOptions.builder().includeBounds(true).includeOnScreen(true)
                                    .includeWebViews(false).build();
                            // A node reported at (0,0) is treated as having no usable position.
                            // The list is rewound to its start and then scanned downward until the
                            // text appears.
                            if (textNode.getBounds().x == 0 && textNode.getBounds().y == 0) {
                                String xpath = valueToXPath(listName, null).substring("xpath=".length());
                                DumpNode firstItem = ElementSearcher.getInstance().findNodes(xpath + "/*"
                                        , rootNode, false, false)[0];
                                // If the first child is not at x=0, the list is treated as
                                // horizontal. The on-screen check then tests x instead of y.
                                boolean horizontal = firstItem.getBounds().x != 0;
                                // need to swipe to beginning
                                int swipeCount = 0;
                                // This loop runs for at most 10 rounds, each with four "Up"
                                // swipes, a 1 s pause and a fresh dump. It stops once the first
                                // visible child is the list's first child. If the query matches
                                // nothing, indexing [0] throws, and the outer catch reports a
                                // failure.
                                while (swipeCount < 10 && !firstItem.matches(ElementSearcher.getInstance()
                                        .findNodes(xpath + "/*[@onScreen='true' and @"
                                        + (horizontal ? "x" : "y") + " > 0]", rootNode, false, false)[0], true)) {
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    swipeOperation(rect, "Up", 0, 0);
                                    Thread.sleep(1000);
                                    rootNode = uiHandler.dump(dumpOptions);
                                    checkStop();
                                    swipeCount++;
                                }
                                // The extra "and @y > 0" condition is appended to the text
                                // predicate so that only items with a positive y match.
                                String visibleXpath = valueToXPath(listName, null).substring("xpath=".length())
                                        + valueToXPath(searchText, "and @y > 0").substring("xpath=".length());

                                // The list is swiped down at most 10 times. If the item is found
                                // but lies outside the swipe area, one more swipe brings it in
                                // before the loop ends.
                                for (int i = 0; i < 10; i++) {
                                    swipeOperation(rect, "Down", 0, 1000);
                                    rootNode = uiHandler.dump(dumpOptions);
                                    checkStop();
                                    res = ElementSearcher.getInstance().findNodes(visibleXpath, rootNode, false, true);
                                    if (res.length > 0) {
                                        if (!res[0].getBounds().intersects(rect)) {
                                            swipeOperation(rect, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // The offset is split into whole swipes of the swipe area's height
                                // plus one partial swipe. For example, with a height of 700 and a
                                // centre gap of 1500, there are 2 full swipes and 100 px left
                                // over.
                                int dif = (int) (textNode.getBounds().getCenterY() - rect.getCenterY());
                                // When the target is above the centre, the direction is "Up". An
                                // "Up" line starts near the top of the area and ends near the
                                // bottom.
                                boolean up = dif < 0;
                                dif = Math.abs(dif);
                                int swipeCount = dif / rect.height;
                                for (int i = 0; i < swipeCount; i++) {
                                    swipeOperation(rect, up ? "Up" : "Down", 0, 1000);
                                }
                                dif -= swipeCount * rect.height;
                                if (dif > 0) {
                                    // The amount moves the drag's start point inward, so the drag
                                    // covers about height minus amount. With a height of 700 and
                                    // 100 px left over, the amount is 600 and the finger moves
                                    // about 100 px less the edge margin.
                                    swipeOperation(rect, up ? "Up" : "Down", rect.height - dif, 1000);
                                }
                            }
                        }
                        if (click) {
                            // item is in visible area: now click on it:
                            getSt().setResult(waitForElementInt("NATIVE", xpathToSearch,
                                    index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                                    getTextColor(), null, CodeLoc.CL0046));
                            if (getSt().getResult() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0,
                                        false, 1, executionConfiguration.getDefaultClickDownTime());
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | ReportingLogic.sF | 4);
                    } else {
                        OperationResult result = uiHandler.performOperation(getSt().getSearchElement(),
                                UiOperation.SWIPE_TEXT, searchText);
                        getSt().setStatus(!result.isError());
                        if (click) {
                            searchText = valueToXPath(searchText, null).substring("xpath=".length());
                            getSt().setResult(waitForElementInt("NATIVE", searchText,
                                    0, opsTimeout, getWindow(), ElementType.NATIVE,
                                    0, getTextColor(), null, CodeLoc.CL0047));
                            if (getSt().getResult() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0,
                                        false, 1, executionConfiguration.getDefaultClickDownTime());
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | ReportingLogic.sF | 4);
                    }
                }
            }

            if (uiHandler.getDeviceType() == DevicePlatform.BB) {
                if (getSt().getResult() != null) {
                    BBUIElement elem = (BBUIElement) getSt().getResult().getElement();
                    elem.select(searchText);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                int count = 0;
                // There are up to 3 scroll attempts, 1 s apart. The first success stops the loop.
                while (count < 3) {
                    getSt().setFound(uiHandler.scrollToListElement(listName, searchText, index));

                    if (!getSt().isFound()) {
                        count++;
                        ThreadUtils.sleep(1000);
                    } else {
                        if (!click) {
                            try {
                                // Without a click, the element is looked up once with a zero
                                // timeout. A failed lookup is ignored, because the scroll already
                                // counted as found.
                                getSt().setResult(waitForElementInt("NATIVE", searchText, index, 0,
                                        getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0048));
                            } catch (Exception ignore) {
                                log.debug("pos is null maybe because elementLocator is: " + searchText);
                            }
                        }
                        break;
                    }
                }
                if (!getSt().isFound()) {
                    if (uiHandler instanceof IosUiHandler) {
                        String bundleID = null;
                        IosUiHandler i = (IosUiHandler) uiHandler;
                        if (i.hasActiveApplication()) {
                            bundleID = i.getActiveApplication().getPackageName();
                        }
                        if (bundleID != null && bundleID.equals("com.apple.springboard")) {
                            if (i.getOsMajorVersion() >= 8 && i.execute(CodeLoc.CL0131) != null) {
                                // SpringBoard
                                String elemText = "";
                                if (searchText != null
                                        && searchText.startsWith("xpath=//*[@text='")) {
                                    elemText = searchText.substring(17, searchText.indexOf("']"));
                                }
                                if (!elemText.isEmpty()) {
                                    getSt().setFound(i.selectSpringboardElement(elemText, click));
                                }
                            }
                        }
                    }
                }
                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + searchText + " in the list");
                } else {
                    ThreadUtils.sleep(1000);
                    if (click) {
                        // WP8 tries its own list click first. If that fails, the generic
                        // lookup-and-click below runs.
                        if (uiHandler.getDeviceType() == DevicePlatform.WP8) {
                            getSt().setStatus(((WPUiHandler) uiHandler)
                                    .clickListElement(listName, searchText, index));
                            if (getSt().isStatus()) {
                                return buildResponse(1 | ReportingLogic.sF | 4);
                            }
                        }
                        boolean nativeClick = false;
                        // The "nclick:" prefix (7 characters) is removed and makes internalClick
                        // use the element's own click.
                        if (searchText != null && searchText.toLowerCase().startsWith("nclick:")) {
                            nativeClick = true;
                            searchText = searchText.substring(7);
                        }

                        getSt().setResult(waitForElementInt("NATIVE", searchText,
                                index, opsTimeout, getWindow(), ElementType.NATIVE, 0, getTextColor(), null,
                                CodeLoc.CL0049));
                        if (getSt().getResult() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(searchText, "NATIVE");
                        } else {
                            internalClick(nativeClick, false, 0, 0,
                                    false, 1, executionConfiguration.getDefaultClickDownTime());
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + searchText + "' in list " + listName, 5);
        }
        return buildResponse(1 | ReportingLogic.sF | 4);
    }

    /**
     * x and y are offsets added to the result's top-left corner. taps and clickDownTime are passed
     * to the handler.
     */
    private void internalClick(boolean nativeClick, boolean fastClick, int x, int y,
                               boolean scrollToVisible, int taps, int clickDownTime) {
        UiHandler uiHandler = getUiHandler();
        // The element's click is used when the handler supports it or nativeClick is set, provided
        // fastClick is off and an element exists. Otherwise a coordinate tap is sent.
        if ((uiHandler.supportsElementClick() || nativeClick)
                && !fastClick && getSt().getResult().getElement() != null) {
            getSt().getResult().getElement().click();
        } else {
            // The result's x and y are held within 0..width-1 and 0..height-1 of the window. For
            // example, x=1200 in a 1080-wide window becomes 1079. The offsets are added
            // afterwards, so the tapped point can still fall outside the window.
            if (getSt().getResult().getBounds().x < 0) {
                log.debug("Change x=0");
                getSt().getResult().getBounds().x = 0;
            }
            Rectangle rect = getWindow();

            if (getSt().getResult().getBounds().x >= rect.width) {
                getSt().getResult().getBounds().x = rect.width - 1;
                log.debug("Change x=" + getSt().getResult().getBounds().x);
            }
            if (getSt().getResult().getBounds().y < 0) {
                log.debug("Change y=0");
                getSt().getResult().getBounds().y = 0;
            }
            if (getSt().getResult().getBounds().y >= rect.height) {
                getSt().getResult().getBounds().y = rect.height - 1;
                log.debug("Change y=" + getSt().getResult().getBounds().y);
            }
            getSt().setClickPoint(getSt().getResult().getBounds().x + x, getSt().getResult().getBounds().y + y,
                    uiHandler);
            uiHandler.click(getAppTitle(), currentWindowId,
                    getSt().getResult().getBounds().x + x,
                    getSt().getResult().getBounds().y + y, taps, scrollToVisible, clickDownTime);
        }
    }

    /**
     * This calls winActivate repeatedly with no pause between calls until it succeeds. It returns
     * false once opsTimeout ms have passed.
     */
    final boolean winActiveWait(CommandResponse st) {
        checkStop();
        long startMS = System.currentTimeMillis();
        while (!winActivate(st)) {
            if (System.currentTimeMillis() - startMS > opsTimeout) {
                return false;
            }
        }
        return true;
    }

    /**
     * This returns false if the window cannot be activated. Otherwise it returns whether the
     * element was found.
     */
    final boolean isElementFoundInt(String zone, String elementLocator, int index, CodeLocation codeLocation) {
        ElementType type = checkZoneAndElement(zone, elementLocator);
        boolean ok = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (ok) {
            // Bit 0 is always set. Bit 1 is added only for a WEB element whose locator starts with
            // "nclick:". For other types the prefix stays in the locator.
            int flags = 1;
            if (elementLocator != null && elementLocator.toLowerCase().startsWith("nclick:")) {
                if (type.equals(ElementType.WEB)) {
                    // "nclick:" prefix on a web element is passed on as a flag
                    flags |= 1 << 1;
                    elementLocator = elementLocator.substring(7);
                    log.debug("Will use nclick");
                }
            }
            zone = checkEmptyZoneName(zone);
            // This uses a fixed 3000 ms wait, not opsTimeout.
            getSt().setResult(waitForElementInt(zone, elementLocator, index, 3000, getWindow(), type, flags,
                    getTextColor(), null, codeLocation));
            getSt().setStatus(true);
            return getSt().getResult() != null;
        }
        return false;
    }

    @Override
    public Map<String, ?> isElementFound(String zone, String elementLocator, int index) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.addStep(getSt(), "Check if '" + elementLocator + "' is found in zone '" + zone + "' index " + index);
        try {
            getSt().setStatus(false);
            getSt().setFound(isElementFoundInt(zone, elementLocator, index, CodeLoc.CL0050));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + elementLocator, 5);
        }

        // Special web handler
        if (zone.equals("WEB") && getSt().isFound()) {
            return buildResponse(1 | ReportingLogic.sK | 4);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> isElementBlank(String zone, String elementLocator, int index, int tollerance) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.addStep(getSt(), "Check if '" + elementLocator + "' in zone '" + zone + "' index " + index + " is blank");
        try {
            checkStop();
            ElementType type = checkZoneAndElement(zone, elementLocator);
            getSt().setResult(waitForElementInt(zone, elementLocator, index, 2000, getWindow(), type, 0,
                    getTextColor(), null, CodeLoc.CL0054));
            // The result is looked up first, and the screen is captured only after a 2 s pause.
            ThreadUtils.sleep(2000);
            getSt().setScreen(getScreen(false));
            if (getSt().getResult() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(elementLocator, zone);
            } else {
                getSt().setStatus(true);
                // The tolerance is clamped to 1..100 before the blank test.
                if (tollerance > 100) {
                    tollerance = 100;
                }
                if (tollerance < 1) {
                    tollerance = 1;
                }
                BufferedImage img = getScreen(false).getImage();
                // The crop uses the element's screen position together with its own width and
                // height.
                img = ImageUtils.crop(img, new Rectangle(getSt().getResult().getScreenBounds().x,
                        getSt().getResult().getScreenBounds().y, getSt().getResult().getWidth(),
                        getSt().getResult().getHeight()));
                getSt().setFound(ImageUtils.isBlank(img, tollerance, 50));
                getSt().setText("Is Blank: " + getSt().isFound());
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: " + elementLocator, 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> isElementFound(String zone, String elementLocator) {
        return isElementFound(zone, elementLocator, 0);
    }

    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset) {
        // The default press time is 2000 ms.
        return drag(zone, elementLocator, index, xOffset, yOffset, 2000);
    }

    @Override
    public Map<String, ?> drag(String zone, String elementLocator, int index, int xOffset, int yOffset, int pressureDownTime) {
        elementLocator = modifyElementNameIfNeeded(elementLocator);
        reportingLogic.addStep(getSt(), "Drag '" + elementLocator + "'" + (zone != null ? " in zone " + zone : "") + ", X offset: " + xOffset + ", Y offset: " + yOffset);
        try {
            ElementType type = checkZoneAndElement(zone, elementLocator);
            boolean ok = winActiveWait(getSt());
            if (ok) {
                zone = checkEmptyZoneName(zone);
                getSt().setStatus(true);
                getSt().setResult(waitForElementInt(zone, elementLocator, index, opsTimeout, getWindow(), type, 0,
                        getTextColor(), null, CodeLoc.CL0055));
                if (getSt().getResult() == null) {
                    // When the element is missing, the zone area is stored as the result, so the
                    // report still has a region.
                    getSt().setResult(getZoneController().findZone(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementLocator, zone);
                } else {
                    // The drag starts at the element's top-left corner, not its centre, and ends
                    // at that corner plus the offsets.
                    getSt().setDragStart(new Point(getSt().getResult().getBounds().x, getSt().getResult().getBounds().y));
                    getSt().setDragEnd(new Point(getSt().getResult().getBounds().x + xOffset,
                            getSt().getResult().getBounds().y + yOffset));
                    UiHandler uiHandler = getUiHandler();
                    uiHandler.prepareDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
                    uiHandler.drag(getDragStartDelay(), getSt().getResult().getBounds().x,
                            getSt().getResult().getBounds().y, getSt().getResult().getBounds().x + xOffset,
                            getSt().getResult().getBounds().y + yOffset, pressureDownTime);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to drag: '" + elementLocator + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.sF | 4);
    }

    private void swipeOperation(Rectangle area, String direction, int amount, long pressure) {
        // If the window does not activate, nothing is swiped and the status is not set to true.
        boolean ok = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (!ok) {
            return;
        }
        getSt().setStatus(true);

        UiHandler uiHandler = getUiHandler();
        Optional<FiniteLine> lineOptional = getLineAcrossScreenByDirection(direction, area, amount);

        // A direction that is not recognised produces no line, so the swipe falls back to a
        // whole-window swipe using the configured time and distance.
        if (lineOptional.isPresent()) {
            FiniteLine line = lineOptional.get();
            getSt().setDragStart(line.getStart());
            getSt().setDragEnd(line.getEnd());
            uiHandler.prepareDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
            uiHandler.drag(getDragStartDelay(),
                    line.getStart().x,
                    line.getStart().y,
                    line.getEnd().x,
                    line.getEnd().y,
                    pressure
            );
        } else {
            winActiveWait(getSt());
            uiHandler.swipeWindow(direction, getAppTitle(), currentWindowId,
                    true, executionConfiguration.getSwipeTime(),
                    executionConfiguration.getSwipeDistance());
        }
    }

    /**
     * This clips the given area in place, which changes the caller's rectangle. The bottom edge is
     * also kept above the WP bottom padding.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle area, int amount) {
        UiHandler uiHandler = getUiHandler();
        int bottomPadding = uiHandler instanceof WPUiHandler
                ? ((WPUiHandler) uiHandler).getBottomPadding() : 0;

        int x1, x2, y1, y2;
        Rectangle r = getWindow();
        if (area.x < 0) {
            int aa = area.x;
            area.x = 0;
            area.width -= aa;
        }
        if (area.y < 0) {
            int aa = area.y;
            area.y = 0;
            area.height -= aa;
        }
        if (area.x + area.width > r.width) {
            area.width = r.width - area.x;
        }
        if (area.y + area.height > r.height - bottomPadding) {
            area.height = r.height - bottomPadding - area.y;
        }
        // The direction is matched case-insensitively. For "right" the drag runs from near the
        // right edge to x=10, and for "left" it runs the other way. A larger amount moves the
        // start inward and shortens the drag.
        if ("right".equalsIgnoreCase(direction)) {
            x1 = area.width - 1 - amount;
            x2 = 10;
            y1 = area.height / 2;
            y2 = y1;
        } else if ("left".equalsIgnoreCase(direction)) {
            x1 = amount;
            x2 = area.width - 10;
            y1 = area.height / 2;
            y2 = y1;
        } else if ("up".equalsIgnoreCase(direction)) {
            x1 = area.width / 2;
            y1 = amount;
            x2 = x1;
            y2 = area.height - bottomPadding - 10;
        } else if ("down".equalsIgnoreCase(direction)) {
            x1 = area.width / 2;
            y1 = area.height - 1 - amount;
            x2 = x1;
            y2 = 10 + bottomPadding;
        } else {
            return Optional.empty();
        }
        return Optional.of(FiniteLine.builder()
                .setStartX(area.x + x1)
                .setStartY(area.y + y1)
                .setEndX(area.x + x2)
                .setEndY(area.y + y2)
                .build()
        );
    }

    @Override
    public Map<String, ?> swipe(String direction, int offset) {
        // The default press time is 1000 ms.
        return swipe(direction, offset, 1000);
    }

    @Override
    public Map<String, ?> swipe(String direction, int offset, int pressureDownTime) {
        checkStop();
        reportingLogic.addStep(getSt(), "Swipe '" + direction + "'");
        try {
            swipeOperation(getWindow(), direction, offset, pressureDownTime);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }
        return buildResponse(1 | ReportingLogic.sF | 4);
    }
}
