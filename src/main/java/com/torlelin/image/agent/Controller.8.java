package com.torlelin.image.agent;

import com.torlelin.config.Config;
import com.torlelin.device.Device;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.PropertyRequest;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementMatch;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ElementType;
import com.torlelin.image.ErrorResult;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.agent.appiphone.uinative.NativeTextExtractor;
import com.torlelin.image.agent.commands.ElementCommand;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Runs element and web commands. Each one opens a report step, waits for an active window, records
 * its outcome in the getSt() state and returns a response map. Throwables are turned into
 * exception responses rather than propagated.
 */
public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
    static final Logger log = Logger.getLogger(Controller.class.getName());

    ReportingLogic reportingLogic;

    /**
     * One timeout is shared by every element search and script call, and it is reused unchanged on
     * each attempt of the retry loops.
     */
    Integer opsTimeout = 10000;

    @Override
    public Map<String, ?> elementGetText(String zoneName, String element, int index) {
        try {
            element = modifyElementNameIfNeeded(element);
            reportingLogic.startStep(getSt(), "Get text from element " + zoneName + ":" + element + "[" + index + "]");
            ElementType elementType = checkZoneAndElement(zoneName, element);
            // When the window never becomes active, nothing is set and the response carries the
            // step's current state.
            if (winActiveWait(getSt())) {
                String zName = checkEmptyZoneName(zoneName);
                UiHandler uiHandler = getUiHandler();
                if (elementType == ElementType.COMPLEX) {
                    ZoneElement uiElement = getZoneController().getElement(zName, element);
                    DevicePlatform platform = uiHandler.getDeviceType();
                    if (uiElement.hasNativeValues(platform)) {
                        // A complex element is searched through its native property=value pair for
                        // this platform, for example "id=login". It falls back to the web pair
                        // only when no native values exist.
                        getSt().setFoundElement(waitForElementInt("NATIVE", uiElement.getNativeProperty(platform) + "=" + uiElement.getNativeValue(platform), index, opsTimeout,
                                getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0028));
                    } else if (uiElement.hasWebValues()) {
                        getSt().setFoundElement(waitForElementInt("WEB", uiElement.getWebProperty() + "=" + uiElement.getWebValue(), index, opsTimeout,
                                getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0029));
                    } else {
                        throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
                    }
                    // Text from the dump search element is preferred. Otherwise the found
                    // element's textContent, then its value, then its visible text are tried in
                    // turn.
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            getSt().setText(getSt().getFoundElement().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getFoundElement().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getFoundElement().getElement().getText());
                            }
                        }
                        // A null text is turned into an empty string before status is set to true.
                        if (getSt().getText() == null) {
                            getSt().setText("");
                        }
                        getSt().setStatus(true);
                    }
                } else if (elementType == ElementType.NATIVE) {
                    getSt().setFoundElement(waitForElementInt("NATIVE", element, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                            getTextColor(), null, CodeLoc.CL0030));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        } else {
                            getSt().setScreen(uiHandler.captureScreen());
                            getSt().setText(uiHandler.getElementText());
                            getSt().setStatus(true);
                        }
                    }
                } else if (elementType == ElementType.WEB) {
                    getSt().setFoundElement(waitForElementInt("WEB", element, index, opsTimeout, getWindow(), ElementType.WEB, 0,
                            getTextColor(), null, CodeLoc.CL0031));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            if (getSt().getText() != null) {
                                getSt().setStatus(true);
                            } else {
                                // When the dump has no "text", textContent is read from the
                                // device, and value is read if textContent is empty. Status
                                // follows the error flag of the last operation run.
                                OperationResult result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.GET_PROPERTY,
                                        "textContent");
                                if (!result.isError()) {
                                    getSt().setText(result.getResult());
                                    if (getSt().getText().isEmpty()) {
                                        result = ((WebDumpElement) getSt().getSearchElement())
                                                .execute((Device) uiHandler, ElementOperation.GET_PROPERTY, "value");
                                        if (!result.isError()) {
                                            getSt().setText(result.getResult());
                                        }
                                    }
                                } else {
                                    getSt().setErrorMessage(result.getResult());
                                }
                                getSt().setStatus(!result.isError());
                            }
                        } else {
                            getSt().setText(getSt().getFoundElement().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getFoundElement().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getFoundElement().getElement().getText());
                            }
                            getSt().setStatus(true);
                        }
                    }
                } else {
                    throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);
                }
                // Every branch leaves the found element null on a miss. The zone is captured for
                // the report before the not-identified message is built.
                if (getSt().getFoundElement() == null) {
                    getSt().setScreen(getZoneController().captureZone(zName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get text from '" + element + "'", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> hybridGetHtml(String frame, int timeout) {
        try {
            reportingLogic.startStep(getSt(), "Get HTML content of: " + frame);
            boolean winActive = winActiveWait(getSt());
            // The screen is captured before the window check, so the report has an image even when
            // the script is not run.
            getSt().setScreen(getScreen(true));
            if (winActive) {
                UiHandler uiHandler = getUiHandler();
                JSResult result = JSResult
                        .createJSResult(uiHandler.runJavascript(frame, timeout, "result = document.body.parentNode.innerHTML;", opsTimeout));
                getSt().setText(result.getResult());
                getSt().setScreen(uiHandler.captureScreen());
                getSt().setStatus(result.isSucceed());
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get HTML content '" + frame + "'");
        }
        return buildResponse(5);
    }

    private Map<String, ?> hybridGet(String url, boolean isFromAddressBar, boolean isDstLoggedIn) {
        try {
            checkStop();
            // A null url throws here and is reported through the catch.
            url = url.trim();
            reportingLogic.startStep(getSt(), "Launch URL: " + url);
            UiHandler uiHandler = getUiHandler();
            // Navigation needs a Device. Any other handler gets an error response without
            // navigating.
            if (!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }
            boolean result = uiHandler.navigate(url, isFromAddressBar, isDstLoggedIn);
            getSt().setStatus(result);
            if (!result) {
                getSt().setErrorMessage("Failed to navigate to " + url);
            }
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to launch URL: " + url);
        }
    }

    private Map<String, ?> hybridSelect(ElementCommand command, String value) {
        String locator = command.getElementName();
        String how;
        if (locator.startsWith("//*") || locator.startsWith("xpath=")) {
            how = "xpath";
        } else {
            if (locator.startsWith("name=")) {
                how = "name";
                locator = locator.replace("name=", "");
            } else if (locator.startsWith("id=")) {
                how = "id";
                locator = locator.replace("id=", "");
            } else if (locator.startsWith("css")) {
                throw new RuntimeException("css identifier not supported for Set Picker values");
            } else {
                how = "xpath";
                locator = valueToXPath(locator, null);
            }
        }
        return hybridSelect(null, 0, how, locator, value);
    }

    @Override
    public Map<String, ?> hybridSelect(String frame, int timeout, String how, String locator, String value) {
        try {
            reportingLogic.startStep(getSt(), "Select " + value + " in WebView " + how + ":" + locator);
            boolean winActive = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            // Status starts false. It only becomes true on the xpath path if WEB_SELECT succeeds
            // on a dump element.
            getSt().setStatus(false);
            if (winActive) {
                UiHandler uiHandler = getUiHandler();
                if (how.toLowerCase().equals("xpath")) {
                    // The prefix is stripped and then re-added, so both "//a" and "xpath=//a" are
                    // searched as "xpath=//a".
                    if (locator.startsWith("xpath=")) {
                        locator = locator.substring("xpath=".length());
                    }
                    getSt().setFoundElement(waitForElementInt("WEB", "xpath=" + locator, 0, opsTimeout,
                            getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0032));
                    if (getSt().getFoundElement() != null) {
                        if (getSt().getSearchElement() != null) {
                            OperationResult result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.WEB_SELECT,
                                    value);
                            getSt().setStatus(!result.isError());
                        }
                    }
                } else {
                    uiHandler.htmlSelect(frame, timeout, how, locator, value, opsTimeout);
                    getSt().setScreen(uiHandler.captureScreen());
                    getSt().setStatus(true);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to HTML select '" + frame + "'", 5);
        }
        // This command returns different response flags from the 5 used by the other commands.
        return buildResponse(1 | ReportingLogic.RESPONSE_FLAG | 4);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String frame, int timeout, String js) {
        try {
            reportingLogic.startStep(getSt(), "Run javascript on WebView");
            boolean winActive = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (winActive) {
                // A trailing semicolon is appended when missing, so "return 1" becomes "return
                // 1;".
                if (!js.endsWith(";")) {
                    js += ";";
                }
                UiHandler uiHandler = getUiHandler();
                String json = uiHandler.runJavascript(frame, timeout, js, opsTimeout);
                JSResult result = JSResult.createJSResult(json);
                getSt().setStatus(result.isSucceed());
                // On failure the JS message fills both the text and the error message. On success
                // the error message is cleared.
                getSt().setText(getSt().isStatus() ? result.getResult() : result.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : result.getMessage());
                getSt().setScreen(uiHandler.captureScreen());
                Map<String, Object> result_map = buildResponse(5);
                // The "type" and "jslog" keys are only added when the script actually ran. An
                // inactive window yields the plain response below.
                result_map.put("type", result.getResultType());
                result_map.put("jslog", result.getConsoleLog());
                if (Config.debugLogging) {
                    log.debug("json=" + json);
                }
                return result_map;
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to run javascript '" + frame + "'");
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetProperty(String zoneName, String element, int index, String prop) {
        // A "text" request on a non-xpath locator goes to elementGetText, which falls back from
        // textContent to value to visible text. Xpath locators stay here and use the property
        // lookup below.
        if ("text".equalsIgnoreCase(prop) && !(element.startsWith("xpath="))) {
            return elementGetText(zoneName, element, index);
        }
        element = modifyElementNameIfNeeded(element);
        try {
            reportingLogic.startStep(getSt(), "Get " + prop + " from element " + zoneName + ":" + element + "[" + index + "]");
            ElementType elementType = checkZoneAndElement(zoneName, element);
            boolean winActive = winActiveWait(getSt());
            UiHandler uiHandler = getUiHandler();
            if (winActive) {
                String zName = checkEmptyZoneName(zoneName);
                if (elementType == ElementType.COMPLEX) {
                    ZoneElement uiElement = getZoneController().getElement(zName, element);
                    DevicePlatform platform = uiHandler.getDeviceType();
                    if (uiElement.hasNativeValues(platform)) {
                        boolean useNClick;
                        // An "nclick:" prefix on the element name selects the alternative search mode
                        if (element != null && element.toLowerCase().startsWith("nclick:")) {
                            useNClick = true;
                            // Strips the 7 characters of "nclick:". The stripped name only feeds
                            // later messages. The search itself uses the zone element's native
                            // property and value, with mode 2 instead of 0.
                            element = element.substring(7);
                            log.debug("Will use nclick");
                        } else {
                            useNClick = false;
                        }
                        // Each attempt re-runs the search from scratch. Not finding the element
                        // ends the loop at once, an error result sleeps 500 ms and retries, and
                        // any success ends it. In the worst case there are 5 searches and 2.5 s of
                        // sleeping.
                        int numOfAttempts = 5;
                        for (int i = 0; i < numOfAttempts; i++) {
                            getSt().setFoundElement(waitForElementInt("NATIVE", uiElement.getNativeProperty(platform) + "=" + uiElement.getNativeValue(platform), index,
                                    opsTimeout, getWindow(), ElementType.NATIVE, useNClick ? 2 : 0, getTextColor(), null, CodeLoc.CL0033));
                            if (getSt().getFoundElement() == null) {
                                break;
                            }
                            if (getSt().getSearchElement() != null) {
                                OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.GET_PROPERTY, prop);
                                // A null result counts as an unknown property. It becomes an error
                                // so the loop retries instead of reporting success with null text.
                                if (result.getResult() == null) {
                                    result = new ErrorResult("Wrong property '" + prop + "'");
                                }
                                getSt().setText(result.getResult());
                                getSt().setStatus(!result.isError());
                                if (result.isError()) {
                                    ThreadUtils.sleep(500L);
                                } else {
                                    break;
                                }
                            } else {
                                getSt().setScreen(uiHandler.captureScreen());
                                getSt().setText(uiHandler.getElementProperty(prop, null));
                                getSt().setStatus(true);
                                break;
                            }
                        }
                    } else {
                        throw new InternalException(null, "No native values for element: " + element, InternalException.USER_INPUT_ERROR);
                    }
                } else if (elementType == ElementType.NATIVE) {
                    int numOfAttempts = 3;
                    for (int i = 0; i < numOfAttempts; i++) {
                        getSt().setFoundElement(waitForElementInt("NATIVE", element, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                                getTextColor(), null, CodeLoc.CL0034));
                        if (getSt().getFoundElement() == null) {
                            break;
                        }
                        if (getSt().getSearchElement() != null) {
                            OperationResult result = null;
                            PropertyRequest req = PropertyRequest.of(prop);
                            // A value already present in the dump, matched case-insensitively, is
                            // used in preference to a GET_PROPERTY round trip to the device.
                            for (DumpProperty item : getSt().getSearchElement().getProperties(req)) {
                                String type = item.getType();
                                if (type.equalsIgnoreCase(prop)) {
                                    result = new OperationResult(getSt().getSearchElement().getPropertyValue(type), false);
                                    break;
                                }
                            }
                            if (result == null) {
                                result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.GET_PROPERTY, prop);
                                if (result.getResult() == null) {
                                    result = new ErrorResult("Wrong property '" + prop + "'");
                                }
                            }
                            getSt().setText(result.getResult());
                            getSt().setStatus(!result.isError());
                            if (result.isError()) {
                                ThreadUtils.sleep(500L);
                            } else {
                                break;
                            }
                        } else {
                            getSt().setScreen(uiHandler.captureScreen());
                            getSt().setText(uiHandler.getElementProperty(prop, null));
                            getSt().setStatus(true);
                            break;
                        }
                    }
                } else if (elementType == ElementType.WEB) {
                    int numOfAttempts = 3;
                    for (int i = 0; i < numOfAttempts; i++) {
                        getSt().setFoundElement(waitForElementInt("WEB", element, index, opsTimeout, getWindow(), ElementType.WEB, 0,
                                getTextColor(), null, CodeLoc.CL0035));
                        // A miss does not break here, so the search is repeated up to 3 times.
                        // This differs from the native branch, which stops on the first miss.
                        if (getSt().getFoundElement() != null) {
                            if (getSt().getSearchElement() != null) {
                                getSt().setWebContext(true);
                                OperationResult result = null;
                                // value and textContent are requested as well, because either one
                                // is accepted as the answer for "text".
                                PropertyRequest req = PropertyRequest.of(prop, "text", "value", "textContent");
                                for (DumpProperty item : getSt().getSearchElement().getProperties(req)) {
                                    String type = item.getType();
                                    if (type.equalsIgnoreCase(prop) || (prop.equalsIgnoreCase("text")
                                            && (type.equalsIgnoreCase("value") || type.equalsIgnoreCase("textContent")))) {
                                        result = new OperationResult(getSt().getSearchElement().getPropertyValue(type), false);
                                        break;
                                    }
                                }
                                if (result == null) {
                                    // "locationSize" is built from the dump as "x,y,width,height",
                                    // for example "10,20,100,40".
                                    if ("locationSize".equals(prop)) {
                                        result = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + "," + getSt().getSearchElement().getPropertyValue("y") + "," + getSt().getSearchElement().getPropertyValue("width") + "," + getSt().getSearchElement().getPropertyValue("height"), false);
                                    } else {
                                        result = ((WebDumpElement) getSt().getSearchElement()).execute((Device) uiHandler, ElementOperation.GET_PROPERTY, prop);
                                    }
                                }
                                getSt().setStatus(!result.isError());
                                getSt().setText(result.getResult());
                                if (result.isError()) {
                                    ThreadUtils.sleep(500L);
                                } else {
                                    break;
                                }
                            } else {
                                // For hybrid elements, x, y, width and height come from the
                                // element's location and size. Any other property is read through
                                // JavaScript, and its failure message goes into the text with
                                // status false.
                                if (getSt().getFoundElement().getElement() instanceof HybridWebElement) {
                                    if ("x".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getLocation().x);
                                        getSt().setStatus(true);
                                    } else if ("y".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getLocation().y);
                                        getSt().setStatus(true);
                                    } else if ("width".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getSize().width);
                                        getSt().setStatus(true);
                                    } else if ("height".equalsIgnoreCase(prop)) {
                                        getSt().setText("" + getSt().getFoundElement().getElement().getSize().height);
                                        getSt().setStatus(true);
                                    } else {
                                        JSResult result = ((HybridWebElement) getSt().getFoundElement().getElement()).getProperty(prop);
                                        if (result.isSucceed()) {
                                            getSt().setText(result.getResult());
                                            getSt().setStatus(true);
                                        } else {
                                            getSt().setText(result.getMessage());
                                            getSt().setStatus(false);
                                        }
                                    }
                                } else {
                                    getSt().setText(getSt().getFoundElement().getElement().getAttribute(prop));
                                    getSt().setStatus(true);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    throw new InternalException(null, "The ElementGetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                if (getSt().getFoundElement() == null) {
                    getSt().setScreen(getZoneController().captureZone(zName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get property from '" + element + "'", 5);
        }
        // A failed property read leaves its failure message in the text. The message is moved into
        // an exception response, and the text is cleared so it is not returned as the property
        // value.
        if (!getSt().isStatus() && getSt().getText() != null) {
            String eMsg = getSt().getText();
            getSt().setText(null);
            return buildExceptionResponse(null, eMsg, 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetTableValue(String ElementRow, int index, String ElementCol) {
        try {
            reportingLogic.startStep(getSt(), "Get table value for '" + ElementRow + "' / '" + ElementCol + "'");
            if (winActiveWait(getSt())) {
                ElementMatch row = waitForElementInt("NATIVE", ElementRow, index, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                        getTextColor(), null, CodeLoc.CL0036);
                if (row != null) {
                    // The column is always looked up at index 0. Only the row uses the caller's
                    // index.
                    ElementMatch col = waitForElementInt("NATIVE", ElementCol, 0, opsTimeout, getWindow(), ElementType.NATIVE, 0,
                            getTextColor(), null, CodeLoc.CL0037);
                    if (col != null) {
                        // The cell takes its x and width from the column and its y and height from
                        // the row. With a row at y=300, height 40 and a column at x=120, width 80,
                        // the cell is (120,300) sized 80x40.
                        getSt().setFoundElement(ElementMatch.builder().location(new Point(col.getLocation().x, row.getLocation().y)).width(col.getWidth())
                                .height(row.getHeight()).build());
                        // When this list is null no text is set, but the status is still set to
                        // true below.
                        List out = getUiHandler().getNativeElements((String) null, (String) null);
                        if (out != null) {
                            // Text is extracted from the cell padded by 5 px on each side. The
                            // 80x40 cell at (120,300) becomes (115,295) sized 90x50.
                            getSt().setText(NativeTextExtractor.extractText(out, new Rectangle(getSt().getFoundElement().getLocation().x - 5, getSt().getFoundElement().getLocation().y - 5, getSt().getFoundElement().getWidth() + 10,
                                    getSt().getFoundElement().getHeight() + 10), false, null));
                            getSt().setStatus(true);
                        }
                        getSt().setStatus(true);
                    } else {
                        getSt().setErrorMessage("Column location wasn't found: " + ElementCol);
                        getSt().setStatus(false);
                    }
                } else {
                    getSt().setErrorMessage("Row location wasn't found: " + ElementRow + "[" + index + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get table value from '" + ElementRow + "' / '" + ElementCol + "'", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> elementGetTableRowsCount(String element, int index, boolean visibleRowsOnly) {
        // This overload always searches in the "NATIVE" zone.
        return elementGetTableRowsCount("NATIVE", element, index, visibleRowsOnly);
    }

    @Override
    public Map<String, ?> elementGetTableRowsCount(String zoneName, String element, int index, boolean visibleRowsOnly) {
        try {
            reportingLogic.startStep(getSt(), "Get table rows count for '" + element + "'");
            if (winActiveWait(getSt())) {
                ElementType elementType = checkZoneAndElement(zoneName, element);
                String zName = checkEmptyZoneName(zoneName);
                getSt().setFoundElement(waitForElementInt(zName, element, index, opsTimeout, getWindow(), elementType, 0, getTextColor(), null,
                        CodeLoc.CL0038));
                if (getSt().getFoundElement() != null) {
                    UiHandler uiHandler = getUiHandler();
                    int count;
                    // A dump search element is queried by operation. Otherwise the handler counts
                    // rows by element name and index.
                    if (getSt().getSearchElement() != null) {
                        OperationResult result = uiHandler.executeOperation(getSt().getSearchElement(), ElementOperation.TABLE_GET_ROWS,
                                Boolean.toString(visibleRowsOnly));
                        if (result.isError()) {
                            getSt().setStatus(false);
                            getSt().setErrorMessage(result.getResult());
                            // Returns at once, so the "Count" text and the "count" key are only
                            // present on success.
                            return buildResponse(5);
                        }
                        // The TABLE_GET_ROWS result must be a decimal integer string. Anything
                        // else throws NumberFormatException, which is reported through the catch
                        // below.
                        count = Integer.parseInt(result.getResult());
                    } else {
                        count = uiHandler.getTableRowsCount(element, index, visibleRowsOnly);
                    }
                    getSt().setStatus(true);
                    getSt().setText("Count: " + count);
                    Map<String, Object> result = buildResponse(5);
                    result.put("count", count);
                    return result;
                } else {
                    getSt().setErrorMessage("Table wasn't found: " + element + "[" + index + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get table rows count from '" + element + "' [" + index + "]", 5);
        }
        return buildResponse(5);
    }
}
