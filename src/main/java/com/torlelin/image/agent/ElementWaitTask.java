package com.torlelin.image.agent;

import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneController;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.agent.controller.XPathListenerException;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;

/**
 * Waits for an element: looks for it, by its type, until it is found or the timeout passes. Returns where it was
 * found, or null; a failure of the last look is left in the command context.
 */
public class ElementWaitTask {
    private static final long POLL_INTERVAL = 200L;

    private final Controller controller;
    private final String zoneName;
    private final String locatorName;
    private final int locatorIndex;
    private final int timeout;
    private final Rectangle window;
    private final ElementType elementType;
    private final boolean onlyMatchTextBegin;
    private final String fontColor;
    private final boolean fromAndTo;
    private final CommandContext ct;
    private final CodeLocation loc;

    public ElementWaitTask(Controller controller, String zoneName, String locatorName, int locatorIndex, int timeout,
                           Rectangle window, ElementType elementType, boolean onlyMatchTextBegin, String fontColor,
                           boolean alsoFindLinks, boolean fromAndTo, Rectangle toWindow, boolean secondScreen,
                           CommandContext ct, CodeLocation loc) {
        this.controller = controller;
        this.zoneName = zoneName;
        this.locatorName = locatorName;
        this.locatorIndex = locatorIndex;
        this.timeout = timeout;
        this.window = window;
        this.elementType = elementType;
        this.onlyMatchTextBegin = onlyMatchTextBegin;
        this.fontColor = fontColor;
        this.fromAndTo = fromAndTo;
        this.ct = ct;
        this.loc = loc;
    }

    public ElementPosition execute() {
        ct.setSearchRect(window);
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            controller.checkStop();
            ElementPosition found = null;
            try {
                found = find(elementType, locatorName);
            } catch (XPathListenerException e) {
                // A listener's XPath is on the screen: the search ends with it.
                throw e;
            } catch (NoWebInspectorDetected e) {
                // No web view to look in: waiting won't bring one.
                ct.setException(e);
                return null;
            } catch (RuntimeException e) {
                ct.setException(e);
            }
            if (found != null) {
                controller.assertElementDimension(found);
                return found;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            ThreadUtils.sleep(Math.min(POLL_INTERVAL, left));
        }
    }

    private ElementPosition find(ElementType type, String name) {
        UiHandler handler = controller.getUiHandler();
        ZoneController zones = controller.getZoneController();
        switch (type) {
            case OCR:
                if (!LicenseManager.getInstance().isOcrLicensed()) {
                    throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
                }
                DeviceImageSource screen = controller.getScreenInFullQuality();
                Rectangle[] texts = OcrHelper.getInstance().findText(name, screen.getImage(),
                        window != null ? window : handler.getScreenRect(),
                        controller.getExecutionConfiguration().getOcrMode(), controller.getOcrZoom(),
                        controller.isOcrProcessAll(), fontColor != null, controller.getOcrTrainingPath(), fontColor,
                        controller.getSensitivity(), controller.getExecutionConfiguration().getLanguage(), false, null,
                        controller.getExecutionConfiguration().getOcrOptions());
                return locatorIndex < texts.length
                        ? ElementPosition.fromRectangle(texts[locatorIndex]).withScreen(screen).build() : null;
            case NATIVE:
                return findInDump("NATIVE", name, handler);
            case WEB:
                return findInDump("WEB", name, handler);
            case COMPLEX:
                // Through the element's locators where the platform has them, else by its image.
                ZoneElement element = zones.getElement(zoneName, name);
                if (element.hasNativeValues(handler.getDeviceType())) {
                    return find(ElementType.NATIVE, element.getNativeLocator(handler.getDeviceType()));
                }
                if (element.hasWebValues()) {
                    return find(ElementType.WEB, element.getWebProperty() + "=" + element.getWebValue());
                }
                return find(ElementType.ELEMENT, name);
            case COMPOSE:
                // Every part must be on the screen; the element covers them all.
                DeviceImageSource shot = controller.getScreen(false);
                Rectangle all = null;
                for (String part : name.split("\\+")) {
                    ElementPosition p = zones.findElement(shot.getImage(), zoneName, part, 0, window);
                    if (p == null) {
                        return null;
                    }
                    all = all == null ? p.getBounds() : all.union(p.getBounds());
                }
                return ElementPosition.fromRectangle(all).withScreen(shot).build();
            default:
                DeviceImageSource image = controller.getScreen(false);
                ElementPosition p = zones.findElement(image.getImage(), zoneName, name, locatorIndex, window);
                if (p != null) {
                    p.setScreen(image);
                }
                return p;
        }
    }

    /**
     * A native or web element: "xpath=..." is searched in the device's dump (or on the device, when the controller
     * says so); "key=value" and plain text (the text key) are identified on the device.
     */
    private ElementPosition findInDump(String zoneType, String name, UiHandler handler) {
        // A bare path (the Controller searches list items by one) is an XPath too.
        name = name.startsWith("/") ? "xpath=" + name : name;
        String query = XPathUtils.toXPath(name, onlyMatchTextBegin);
        int i = name.indexOf('=');
        String key = name.toLowerCase().startsWith("xpath=") ? "xpath" : i >= 0 ? name.substring(0, i) : "text";
        String value = name.toLowerCase().startsWith("xpath=") ? query : name.substring(i + 1);
        if (!controller.isOnDeviceIdentification(name, query)) {
            // The first match is the first within the window; the searcher applies the window after the index.
            return controller.getIdleObjPositionByXpath(locatorIndex == 0 ? "xpath=" + query
                    : "xpath=(" + query + ")[" + (locatorIndex + 1) + "]", zoneType,
                    0, controller.fixWindowByLegacyMode(window), false, null, false, loc);
        }
        if ("WEB".equals(zoneType)) {
            try {
                return controller.getObjPositionByKVP(zoneName, name, locatorIndex, window, onlyMatchTextBegin,
                        fromAndTo, handler, key, value, loc);
            } catch (InternalException e) {
                if (!InternalException.ELEMENT_IDENTIFICATION.equals(e.getCauseId())) {
                    throw e;
                }
                return null;
            }
        }
        handler.waitForNativeElement(key, value, locatorIndex, 0, null, false, window);
        return handler.getElementResult();
    }
}
