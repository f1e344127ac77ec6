package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DumpProcessor;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.manager.DeviceManager;
import com.torlelin.format.html.WebDumpSource;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementType;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.IdentifiedElementBuilder;
import com.torlelin.image.UiHandler;
import com.torlelin.image.VisibilityMode;
import com.torlelin.image.agent.android.adb.screen.ui.WebUiDump;
import com.torlelin.image.agent.appium.ElementCountThread;
import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;
import com.torlelin.image.agent.appium.cache.AppiumElement;
import com.torlelin.image.agent.appium.cache.AppiumElementCache;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardsCommand;
import com.torlelin.image.agent.commands.sim.SetSimCardCommand;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.XPathListener;
import com.torlelin.image.agent.controller.XPathListenerException;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.image.search.SearchParameters;
import com.torlelin.imagestudio.model.AppProperty;
import com.torlelin.imagestudio.model.StudioModel2;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.utils.StringUtils2;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {

    static final Logger log = Logger.getLogger(Controller.class.getName());

    ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
    ReportingLogic reportingLogic;

    private boolean inRecovery = false;
    private boolean webAutoScroll = true;
    private DumpNode lastWebDump;
    DumpNode lastDumpKeyboard;
    private DumpNode lastDumpNonInstrumented;
    private String deviceName;

    private int appX = -1;
    private int appY = -1;

    int currentWindowId = -1;

    Integer opsTimeout = 10000;


    private final AppiumElementCache mAppiumCache = new AppiumElementCache();

    private LinkedHashMap<String, XPathListener> xpathListeners =  new LinkedHashMap<>();

    /**
     * Finds all elements matching parentXpath joined with partialXpath. Each match is stored in
     * the Appium cache, and its cache id is returned under "ids". Only by="xpath" is accepted, and
     * zone, by and partialXpath must not be null.
     */
    @Override public Map<String, ?> findElements(final String zone, final String parentXpath, final String by, final String partialXpath) {
        try {
            checkStop();

            if(zone == null) {
                throw new InternalException(null, "'zone' is null", InternalException.USER_INPUT_ERROR);
            }

            if(by == null) {
                throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
            }

            if(!"xpath".equalsIgnoreCase(by)) {
                throw new InternalException(null, "'by' = '" + by + "'. Only by='xpath' syntax supported", InternalException.USER_INPUT_ERROR);
            }

            if(partialXpath == null) {
                throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
            }

            final String xpathLabel = StringUtils.isBlank(parentXpath) ? "parent xpath is empty" : String.format("parent xpath is '%s'", parentXpath);
            loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", zone, xpathLabel, by, partialXpath));

            final String xpath = AppiumElement.joinXpath(parentXpath, partialXpath);

            final String fullXpath = by + "=" + xpath;

            // Counts the matching elements on a separate thread, bounded by the operations timeout.
            final ElementCountThread findTask = new ElementCountThread(this, zone, fullXpath, getWindow(), this.opsTimeout.intValue());
            findTask.start();

            // Block until element count received.
            try {
                findTask.join();
            } catch (final InterruptedException e) {
                // Restore interrupted state.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for element count", e);
            }
            final int partialXpathCount = findTask.getCount();
            // With no matches an empty id list is returned with status true, without checking the
            // zone and element.
            if(0 == partialXpathCount) {
                this.getSt().setValues(new String[0]);
                this.getSt().setStatus(true);
                this.getSt().setMarkElement(false);

                final Map<String, Object> response = this.buildResponse(5);
                response.put("ids", new String[0]);
                return response;
            }

            final ElementType elementType = this.checkZoneAndElement(zone, partialXpath);
            final String[] requestedIds = new String[partialXpathCount];
            final String[] assignedIds = new String[partialXpathCount];

            // The first indexed element is waited for with a timeout of 2, and every later one
            // with 10.
            int timeout = 2;
            for(int i = 1; i <= partialXpathCount; i++) {

                // Select the i-th element matched by the xpath.
                final String indexedXpath = AppiumElement.indexXpath(xpath, i);

                // Index 0, because the indexed xpath already selects a single element.
                IdentifiedElement identifiedElement = this.waitForElementInt(zone, "xpath=" + indexedXpath, 0, 0, getWindow(),  elementType, timeout, this.getTextColor(), null, CodeLoc.CL0010);

                final String newId = this.mAppiumCache.storeElement(zone, indexedXpath, identifiedElement);
                // The step result holds the indexed xpaths, while the response holds the cache ids
                // in the same order.
                requestedIds[i - 1] = indexedXpath;
                assignedIds[i - 1] = newId;
                timeout = 10;
            }
            this.getSt().setValues(requestedIds);

            this.getSt().setStatus(true);
            this.getSt().setMarkElement(false);

            final Map<String, Object> response = this.buildResponse(5);
            response.put("ids", assignedIds);

            return response;
        }
        catch(Throwable e) {
            // Also catches the RuntimeException thrown when the wait for the count is interrupted.
            return this.buildExceptionResponse(e, "Failed to find elements.", 5);
        }
    }

    @ExecutionHook
    @Override
    public Optional<AppiumElement> getById(final String id) {
        return this.mAppiumCache.getById(id);
    }

    @ExecutionHook
    @Override
    public void setAppiumContextForAll(String[] contexts, AppiumBackendContext backendContext) {
        this.mAppiumCache.setContextForAll(contexts, backendContext);
    }

    @Override
    public Map<String, ?> getCurrentBrowserTabId() {
        try {
            checkStop();

            this.reportingLogic.reportStep(this.getSt(), "Get Current Window Handle.");

            UiHandler uiHandler = this.getUiHandler();
            // Browser tab calls require the handler to be a Device.
            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            String currentBrowserTabId = uiHandler.getCurrentBrowserTabId();
            this.getSt().setText(currentBrowserTabId);
            this.getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return this.buildExceptionResponse(e, "Failed to get current Window Handle.");
        }
    }

    @Override
    public Map<String, ?> getBrowserTabIdList() {
        try {
            checkStop();

            this.reportingLogic.reportStep(this.getSt(), "Get Current Window Handles.");

            UiHandler uiHandler = this.getUiHandler();

            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            List<String> windowHandles = uiHandler.getBrowserTabIds();
            this.getSt().setValues(windowHandles.toArray(new String[0]));
            this.getSt().setStatus(true);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get Window Handles.");
        }
    }

    @Override
    public Map<String, ?> switchToBrowserTab(String tabHandle) {
        try {
            checkStop();

            this.reportingLogic.reportStep(this.getSt(), "Switch to Window.");

            UiHandler uiHandler = this.getUiHandler();

            if(!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }

            boolean match = uiHandler.switchToBrowserTab(tabHandle);
            this.getSt().setStatus(match);

            return buildResponse(5);
        }
        catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to Switch to Window.");
        }
    }

    /**
     * Throws only when width and height are both 0. A 0x5 element passes, and so does a null
     * element. If the property cannot be read, the check stays enabled.
     */
    final void assertElementDimension(IdentifiedElement element) {
        boolean assertDimensionEnabled = true;
        try {
            assertDimensionEnabled = StudioModel2.getInstance().getProperties().getBoolean(AppProperty.ASSERT_ELEMENT_DIMENSION);
        } catch (InternalException e) {
            log.debug("Could not parse property, using true a default.", e);
        }

        if (!assertDimensionEnabled) {
            return;
        }

        if (element == null) {
            return;
        }

        if (element.getWidth() == 0 && element.getHeight() == 0) {
            throw new InternalException(
                    null,
                    "Element can't have zero size. " +
                            "To disable this assertion use " + AppProperty.ASSERT_ELEMENT_DIMENSION + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Returns a cached element for this type and zone before any dump is taken, so a cache hit
     * skips the busy wait entirely. Otherwise polls dumps until the element's "busy" property is
     * false or the idle timeout passes.
     */
    final IdentifiedElement getIdleObjPositionByXpath(final String zone, final String type, final int imgMatchRatio, final Rectangle image, final boolean dontRescale, final Rectangle zoneRect, final boolean allowCache, final CodeLocation codeLoc) {

        final IdentifiedElement cachedR = this.mAppiumCache.getCached(type, zone);
        if (cachedR != null) {
            return cachedR;
        }

        // Default idle timeout in milliseconds, kept when the property cannot be read.
        int idleTimeout = 1500;
        boolean assertIdle = false;
        // The UI handler must be a Device here; the cast throws otherwise.
        final Device device = (Device) getUiHandler();

        try {
            idleTimeout = StudioModel2.getInstance().getProperties().getInt(AppProperty.ELEMENT_IDLE_TIMEOUT);
        } catch (final Exception e) {
            log.warn("Using default value: " + idleTimeout, e);
        }
        try {
            assertIdle = device.isAssertIdle();
        } catch (final Exception e) {
            log.warn("Using default value: " + assertIdle, e);
        }

        IdentifiedElement identifiedElementR = null;
        final StopWatch sw = new StopWatch();
        sw.start();
        // Each pass takes or reuses a dump, searches it, and either returns or loops while the
        // element reports busy. The wait between passes is 40 ms and starts from the second pass.
        do {
            if(null != identifiedElementR) {
                log.debug("Element is busy being drawn, waiting for it to complete loading");
                ThreadUtils.sleep(40L);
            }

            DumpNode dump = null;

            // Listeners may throw XPathListenerException, which leaves this method. When they do
            // not, their dump of the requested type is reused below.
            dump = this.checkMobileListeners(image, type, codeLoc, zone);

            if(null == dump) {
                if(ZoneType.NATIVE.is(type)) {
                    dump = getDumpSearch(allowCache,null, codeLoc, zone);
                }
                else if(ZoneType.WEB.is(type)) {
                    // With allowCache the last web dump is reused; otherwise a fresh dump is taken
                    // and replaces it.
                    if(lastWebDump != null && allowCache)
                        dump = lastWebDump;
                    else {
                        final WebUiDump webDump = HybridWebElement.createWebDump(device, this.executionConfiguration.getWebDumpSettings());
                        final WebDumpSource webDetails = new WebDumpSource(null, null);
                        dump = new WebDumpElement(webDetails, webDump, null);
                        DumpProcessor.process(dump, device.getDumpContext());
                        DumpProcessor.finish(dump);
                        lastWebDump = dump;
                    }
                }
            }

            // A type that is neither native nor web leaves the dump null and ends here.
            if(null == dump) {
                throw new InternalException(null, "Can't get dump from Device", InternalException.ELEMENT_IDENTIFICATION);
            }

            IdentifiedElement foundElement = ElementSearcher.getInstance().search(imgMatchRatio, image, dontRescale, zoneRect, zone, dump);

            boolean elementNotVisible = false;
            if (null != foundElement) {
                elementNotVisible = !device.isVisible(foundElement.asRectangle(),
                        new SearchParameters(imgMatchRatio, image, dontRescale, zoneRect),
                        foundElement.getSearchElement().isWeb());
            }

            // Only web elements are scrolled. FORCE_MAKE_VISIBLE is used when the element is off
            // screen, MAKE_VISIBLE when it only needs scrolling.
            if (webAutoScroll
                    && foundElement != null
                    && (elementNotVisible || foundElement.getSearchElement().needsScrolling())
                    && foundElement.getSearchElement() instanceof WebDumpElement) {
                try {
                    if (elementNotVisible) {
                        ((WebDumpElement) foundElement.getSearchElement()).makeVisible(device, VisibilityMode.FORCE_MAKE_VISIBLE);
                    }
                    else {
                        ((WebDumpElement) foundElement.getSearchElement()).makeVisible(device, VisibilityMode.MAKE_VISIBLE);
                    }

                    // Search again in a fresh web dump taken after scrolling.
                    final WebUiDump webDump = HybridWebElement.createWebDump(device, this.executionConfiguration.getWebDumpSettings());
                    final WebDumpSource webDetails = new WebDumpSource(null, null);
                    final WebDumpElement webDumpNode = new WebDumpElement(webDetails, webDump, null);
                    DumpProcessor.process(webDumpNode, device.getDumpContext());
                    DumpProcessor.finish(webDumpNode);

                    // This post-scroll dump is not stored in lastWebDump.
                    foundElement = ElementSearcher.getInstance().search(imgMatchRatio, image, dontRescale, zoneRect, zone, webDumpNode);
                }
                catch (final Exception e) {
                    // If scrolling or the fresh search throws, the element found before scrolling
                    // is kept.
                    log.warn("Failed to scroll the element into view", e);
                }
            }


            // If nothing is found on the first pass the method returns null. If an element was
            // found earlier but is missing now, the earlier element is kept and polling goes on.
            if ((null == foundElement) && (null == identifiedElementR)) {
                return null;
            }
            else if (null != foundElement) {
                identifiedElementR = foundElement;
            }
            else {
                log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
            }

            String val = null;
            try {
                // A busy value of true jumps to the loop condition, so the timeout is checked
                // before the next search.
                val = identifiedElementR.getSearchElement().getPropertyValue("busy");
                if (StringUtils2.toBoolean(val, false)) {
                    // Still busy: search again until the idle timeout is reached.
                    continue;
                }
                if(mAppiumCache.isCacheable(type, zone)) {
                    mAppiumCache.putCached(type, zone, identifiedElementR);
                }
                return identifiedElementR;
            } catch (final InternalException e) {
                log.error("Cannot parse busy property value: '" + val + "'.", e);
                if (mAppiumCache.isCacheable(type, zone)) {
                    mAppiumCache.putCached(type, zone, identifiedElementR);
                }
                return identifiedElementR;
            }
        } while (sw.getTime() < idleTimeout);

        log.debug("Reached idle timeout: " + idleTimeout + "ms");

        // Without the idle assertion, an element that is still busy is returned and cached as if
        // it were idle.
        if (assertIdle) {
            throw new InternalException(
                    null,
                    "The element was found in a busy state. " +
                            "It is still busy after exceeding a timeout of: " + idleTimeout + "[milliseconds].\n" +
                            "To disable the idle assertion use: " + AppProperty.ASSERT_ELEMENT_IDLE + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }


        if(mAppiumCache.isCacheable(type, zone)) {
            mAppiumCache.putCached(type, zone, identifiedElementR);
        }

        return identifiedElementR;
    }

    /**
     * Adds the range to the size and scales the sum, truncating toward zero; for example (200 +
     * 1000) * 0.05 = 60.
     */
    private int getScreenLimitation(final int heightRangeOrWidthRange, final int heighOrWidth, final double ignoredPresentageRate) {
        return (int) ((heightRangeOrWidthRange + heighOrWidth) * ignoredPresentageRate);
    }


    /**
     * Checks every registered xpath listener against the current screen, in insertion order. At
     * most one native and one web dump is taken per call and shared by all listeners. The first
     * listener that matches is thrown inside an XPathListenerException. Otherwise returns the dump
     * of the requested type, or null if none was taken.
     */
    final DumpNode checkMobileListeners(final Rectangle zoneRect, final String type, final CodeLocation codeLoc, final String zone) {
        DumpNode dump = null;
        WebDumpElement webDumpElement = null;
        DumpNode dumpNonInstrumented = null;
        final UiHandler uiHandler = this.getUiHandler();
        boolean htmlFailed = false;

        // During recovery listeners are not checked and no dump is returned.
        if (inRecovery) {
            return null;
        }
        IdentifiedElement nativeSearch = null;

        for (final Map.Entry<String, XPathListener> entry : xpathListeners.entrySet()) {
            final XPathListener xPathListener = entry.getValue();

            String xpath = xPathListener.xpath;
            // Strips a case-insensitive "xpath=" prefix of 6 characters.
            if (xpath.toLowerCase().startsWith("xpath=")) {
                xpath = xpath.substring(6);
            }
            final String xpathType = xPathListener.type;
            try {
                if (ZoneType.NATIVE.is(xpathType) &&  dumpNonInstrumented==null) {
                    // Always a fresh dump; this also overwrites lastDumpKeyboard.
                    dumpNonInstrumented = this.getDumpSearch(false, null, codeLoc,
                            xpath, zone);
                }
                else if (ZoneType.WEB.is(xpathType) && webDumpElement==null && !htmlFailed) {
                    try {
                        final WebUiDump webDump = HybridWebElement.createWebDump((Device)uiHandler, this.executionConfiguration.getWebDumpSettings());
                        final WebDumpSource webDetails = new WebDumpSource(null, null);
                        webDumpElement = new WebDumpElement(webDetails, webDump, null);
                        DumpProcessor.process(webDumpElement,uiHandler.getDumpContext());
                        DumpProcessor.finish(webDumpElement);
                    } catch (final Exception e) {
                        // After one failed web dump, no further web dumps are tried for the rest
                        // of this call.
                        htmlFailed = true;
                    }
                }
            } catch (final Exception e) {
                log.warn("Failed to take "+xpathType+" dump. " + e.getMessage());
            }
            if(ZoneType.WEB.is(xpathType) && webDumpElement != null) {
                nativeSearch = ElementSearcher.getInstance().search(0,zoneRect,false,null, xpath, webDumpElement);
            }
            else if(ZoneType.NATIVE.is(xpathType) && dumpNonInstrumented != null) {
                nativeSearch = ElementSearcher.getInstance().search(0,zoneRect,false,null, xpath, dumpNonInstrumented);
            }
            // nativeSearch is null at the start of each pass, since any non-null result throws.
            if (nativeSearch != null) {
                log.info("xpath listener identified: " + xpath);
                final XPathListenerException ex = new XPathListenerException();
                ex.listener = xPathListener;
                throw ex;
            }
        }

        if (ZoneType.NATIVE.is(type)) {
            dump = dumpNonInstrumented;
        }
        else if (ZoneType.WEB.is(type)) {
            dump = webDumpElement;
        }
        return dump;
    }

    /**
     * Takes a UI dump for the given xpaths and keeps it in lastDumpKeyboard. With lastDump set, a
     * kept dump is returned without asking the device.
     */
    private DumpNode getDumpSearch(final boolean lastDump, UiHandler uiHandler, final CodeLocation codeLoc, final String ... xpath) {

        if(lastDump && lastDumpKeyboard != null){
            return lastDumpKeyboard;
        }
        // A null handler falls back to the controller's own handler, which must be a Device.
        if(uiHandler == null)
            uiHandler = getUiHandler();

        if(!(uiHandler instanceof Device))
            throw new InternalException(null, "Can't get UI dump; No Device is set.", InternalException.USER_INPUT_ERROR);

        lastDumpKeyboard = uiHandler.getDump(codeLoc, xpath);
        return lastDumpKeyboard;
    }



    /**
     * Uses its own cache, lastDumpNonInstrumented, separate from lastDumpKeyboard.
     */
    private DumpNode getDumpSearch(final boolean lastDump,DumpOptions dumpOptions) {
        if(lastDump && lastDumpNonInstrumented != null){
            return lastDumpNonInstrumented;
        }
        lastDumpNonInstrumented = this.getUiHandler().getDumpWithOptions(dumpOptions);
        return lastDumpNonInstrumented;
    }

    @Override
    public Map<String, ?> click(final String zone, final String element, final int index, final int clickCount) {
        return this.click(zone, element, index, clickCount, 0, 0);
    }

    public Map<String, ?> rightClick(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        return this.clickInt(zone, element, index, clickCount, x, y, true,
                executionConfiguration.getDefaultClickDownTime(), CodeLoc.CL0020);
    }

    /**
     * The numeric element is searched as its decimal text.
     */
    @Override
    public Map<String, ?> click(final String zone, final int element, final int index, final int clickCount, final int x,
            final int y) {
        final String text = String.valueOf(element);
        return this.click(zone, text, index, clickCount, x, y);
    }



    @Override
    public Map<String, ?> click(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        return this.clickInt(zone, element, index, clickCount, x, y, false,
                executionConfiguration.getDefaultClickDownTime(), CodeLoc.CL0021);
    }


    /**
     * x and y are offsets from appX and appY, which start at -1.
     */
    @Override
    public Map<String, ?> clickCoordinate(final int x, final int y, final int downTime) {
        this.reportingLogic.reportStep(this.getSt(), "Click at window offset x: " + x + ", y: " + y);
        try {
            final boolean result = this.winActiveWait(this.getSt());
            this.getSt().setScreen(this.getScreen(true));
            // If the window is not active, no click is sent and the status is not set to true.
            if (result) {
                this.getSt().setStatus(true);
                final Point point = new Point(this.appX + x, this.appY + y);
                final IdentifiedElementBuilder builder = IdentifiedElement.builder().withScreen(this.getScreen(true)).withPoint(
                        point).withClickMarker().withHeight(9).withWidth(9).withLocation(
                        new Point(this.appX + x - 4, this.appY + y - 4));
                this.getSt().setIdentifiedElement(builder.build());
                this.getUiHandler().clickAt(this.getAppTitle(), this.currentWindowId,
                        this.appX + x, this.appY + y, downTime, false, executionConfiguration.getDefaultClickDownTime());
            }
        } catch (final Throwable e) {
            return this.buildExceptionResponse(e, "Failed to click at x: " + x + ", y: " + y, 5);
        }

        return this.buildResponse(1 | ReportingLogic.FLAG_CAPTURE | 4);
    }

    @Override
    public Map<String, ?> forceTouch(final String zone, final String element, final int index, final int duration,
            final int force, final int dragDistanceX, final int dragDistanceY, final int dragDuration) {
        final String suffix = zone != null ? " in zone " + zone : "";
        final String forceTouchElement = this.modifyElementNameIfNeeded(element);

        this.reportingLogic.reportStep(this.getSt(), "Force touch on element '" + forceTouchElement + "'" + suffix);
        try {
            checkStop();

            final ElementType elementType = this.checkZoneAndElement(zone, forceTouchElement);
            final IdentifiedElement waitForR = this
                    .waitForElementInt(zone, forceTouchElement, index, 10000, this.getWindow(), elementType, 0, this.getTextColor(), null, CodeLoc.CL0011);

            this.getSt().setIdentifiedElement(waitForR);

            if (this.getSt().getIdentifiedElement() != null) {
                final Point point = this.getSt().getIdentifiedElement().getCenter();

                // Force is a percentage, clamped to 0..100.
                int forceCounter = force;
                if (force > 100) {
                    forceCounter = 100;
                    log.warn("Limited force to max value (100%)");
                } else if (force < 0) {
                    forceCounter = 0;
                    log.warn("Limited force to min value (0%)");
                }

                // The arrow is drawn before the touch is sent.
                this.drawArrowWithinBoundaries(dragDistanceX, dragDistanceY, point);

                // Drag distances go to the device unclamped.
                this.getUiHandler().forceTouch(point.x, point.y, duration, forceCounter, dragDistanceX, dragDistanceY, dragDuration);
                this.getSt().setActionDone(true);
                this.getSt().setStatus(true);
            } else {
                this.getSt().setActionDone(false);
                this.getSt().setStatus(false);
            }
            return this.buildResponse(5 | ReportingLogic.FLAG_CAPTURE);
        }
        catch(Throwable e) {
            return this.buildExceptionResponse(e, "Failed to force touch on element", 5);
        }
    }


    /**
     * Clamps the arrow end to the screen: from x 300, a drag of 900 on a 1080-wide screen ends at
     * 1080, and a drag of -500 ends at 0. Only the drawn arrow is clamped.
     */
    private void drawArrowWithinBoundaries(final int x, final int y, final Point point) {

        final UiHandler uiHandler = this.getUiHandler();
        final int bottomBoundary = (int) uiHandler.getScreenSize().getHeight();
        final int rightBoundary = (int) uiHandler.getScreenSize().getWidth();

        int xDest;
        int yDest;
        if (x > 0) {
            xDest = (point.x + x) <= rightBoundary ? point.x + x : rightBoundary;
        }
        else {
            xDest = (point.x + x) > 0 ? point.x + x : 0;
        }
        if (y > 0) {
            yDest = (point.y + y) <= bottomBoundary ? point.y + y : bottomBoundary;
        }
        else {
            yDest = (point.y + y) > 0 ? point.y + y : 0;
        }
        this.getSt().setArrowStart(new Point(point.x, point.y));
        this.getSt().setArrowEnd(new Point(xDest, yDest));
        uiHandler.drawArrow(this.getSt().getArrowStart(), this.getSt().getArrowEnd(), false, false);
    }

    @Override
    public Map<String, ?> longClick(final String zone, final String element, final int index, final int clickCount,
            final int x, final int y) {
        // The same as click, but with a fixed down time of 2000 instead of the configured default.
        return this.clickInt(zone, element, index, clickCount, x, y, false, 2000, CodeLoc.CL0022);
    }


    @Override
    public Map<String, ?> p2cx(final int percents) {
        this.reportingLogic.reportStep(this.getSt(), "Percentage to pixels");
        this.getSt().setStatus(true);
        final Map<String, Object> map = this.buildResponse(5);
        final Point screenLimitation = this.p2cPoint(percents);
        // On failure a new response is built after setting the status to false, so it has no
        // "pixel" key.
        if (screenLimitation != null) {
            map.put("pixel", screenLimitation.x);
            map.put("text", "Pixels: " + screenLimitation.x);
        } else {
            this.getSt().setStatus(false);
            this.getSt().setErrorMessage("Failed to get screen dimension");
            return this.buildResponse(5);
        }
        return map;
    }

    @Override
    public Map<String, ?> p2cy(final int percents) {
        this.reportingLogic.reportStep(this.getSt(), "Percentage to pixels");
        this.getSt().setStatus(true);
        final Map<String, Object> map = this.buildResponse(5);
        final Point screenLimitation = this.p2cPoint(percents);
        if (screenLimitation != null) {
            map.put("pixel", screenLimitation.y);
            map.put("text", "Pixels: " + screenLimitation.y);
        } else {
            this.getSt().setStatus(false);
            this.getSt().setErrorMessage("Failed to get screen dimension");
            return this.buildResponse(5);
        }
        return map;
    }

    @Override
    public Map<String, ?> getConnectedDevices() {
        this.reportingLogic.reportStep(this.getSt(), "Collect all the connected devices");
        this.getSt().setStatus(true);
        final StringBuilder devices = new StringBuilder();
        // Only devices with status Ready, Open or Unknown are listed.
        for (final Device device : DeviceManager.getInstance().getDevices()) {
            if(device.getStatus() == DeviceStatus.Ready
                    || device.getStatus() == DeviceStatus.Open
                    || device.getStatus() == DeviceStatus.Unknown) {
                devices.append(device.getDeviceInfo().toString()).append("\n");
            }
        }
        final String deviceList = "\nconnected devices:\n" + devices;

        this.getSt().setText(deviceList);

        final Map<String, Object> response = this.buildResponse(5);
        // The response text has no "connected devices" header, while the step text has one.
        response.put("text", devices.toString());
        return response;
    }

    @Override
    public Map<String, ?> getSimCard() {
        return this.executeCommand(new GetSimCardCommand(this.getSt(), 5));
    }


    @Override
    public Map<String, ?> getSimCards(boolean refresh) {
        return this.executeCommand(new GetSimCardsCommand(this.getSt(), refresh, 5));
    }

    @Override
    public Map<String, ?> setSimCard(String simLabel) {
        return this.executeCommand(new SetSimCardCommand(this.getSt(), simLabel, 5));
    }

    /**
     * Looks up the device by deviceName and passes its serial number as both device id and serial.
     * With no device only an error message is set, and the response is still built from the
     * command.
     */
    private Map<String, ?> executeCommand(final AgentCommand command) {
        final Device device = DeviceManager.getInstance().getDevice(this.deviceName);
        if (device != null) {
            try {
                final String serialNumber = device.getDeviceInfo().getSerialNumber();
                command.setDeviceId(serialNumber);
                command.setSerialNumber(serialNumber);
                command.execute();
            }
            catch (final Exception e) {
                command.getSt().setErrorMessage(e.getMessage());
                return this.buildExceptionResponse(e, e.getMessage());
            }
        }
        else {
            command.getSt().setErrorMessage("You must set a device first");
        }

        return this.buildResponseFromCommandAction(command);
    }



}
