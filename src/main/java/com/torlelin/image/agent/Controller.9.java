package com.torlelin.image.agent;

import com.torlelin.device.DevicePlatform;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.PlatformChecks;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementAction;
import com.torlelin.image.ElementType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.AgentCommand;
import com.torlelin.image.agent.commands.ElementCommand;
import com.torlelin.image.agent.commands.support.PickerCommand;
import com.torlelin.image.agent.commands.support.PickerValueParser;
import com.torlelin.image.agent.commands.support.TextInputHelper;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.utils.ThreadUtils;
import java.awt.Rectangle;
import java.util.Map;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
    ReportingLogic reportingLogic;
    Integer opsTimeout = 10000;

    @Override
    public Map<String, ?> elementScrollToTableRow(String zoneName, String elementName, int elementIndex, int index) {
        try {
            reportingLogic.log(getSt(), "Scroll table '" + elementName + "[" + elementIndex + "]' to row " + index);
            if (winActiveWait(getSt())) {
                ElementType type = checkZoneAndElement(zoneName, elementName);
                // The zone check above runs with the caller's zone name, and only after it is an
                // empty name turned into null for the wait.
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setWaitResult(waitForElementInt(zoneName, elementName, elementIndex, opsTimeout, getWindow(), type, 0, getTextColor(), null, CodeLoc.CL0039));
                if (getSt().getFoundResult() != null) {
                    UiHandler h = getUiHandler();
                    OperationResult result;
                    // When a dump node is present, the scroll goes through performAction with the
                    // row as a string. Otherwise it falls back to the handler using the found
                    // element.
                    if (getSt().getSearchElement() != null) {
                        result = h.performAction(getSt().getSearchElement(), ElementAction.TABLE_SCROLL_TO_ROW, Integer.toString(index));
                    } else {
                        result = h.scrollTableToRow(elementName, elementIndex, index, getSt().getFoundResult().getElement());
                    }
                    if (result.isError()) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage(result.getResult());
                        return buildResponse(1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4);
                    }
                    getSt().setStatus(true);
                } else {
                    getSt().setErrorMessage("Table wasn't found: " + elementName + "[" + elementIndex + "]");
                    getSt().setStatus(false);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get table rows count from '" + elementName + "' [" + elementIndex + "]", 5);
        }
        // This is also reached when the window never became active. The status is then left as the
        // wait set it.
        return buildResponse(1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4);
    }

    @Override
    public Map<String, ?> elementScrollToTableRow(String elementName, int elementIndex, int index) {
        return elementScrollToTableRow("NATIVE", elementName, elementIndex, index);
    }

    @Override
    public Map<String, ?> runNativeAPICall(String zoneName, String elementName, int elementIndex, String script) {
        // Uses its own response object instead of the shared one, which disableSt() switches off.
        // Every later call in this method takes st explicitly, so mixing in getSt() here would
        // write to the wrong response.
        CommandResponse st = new CommandResponse();
        disableSt();
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            reportingLogic.log(st, "Run native API call, element '" + elementName + "'" + (zoneName != null ? " in zone " + zoneName : "") + ", index: " + elementIndex +
                    " script: " + script.split("[\\r\\n]+")[0]);
            if (winActiveWait(st)) {
                UiHandler h = getUiHandler();
                DumpNode node = h.getDumpNode(CodeLoc.CL0130, new String[0]);
                // This check runs once, before the retry loop, so the dump is read only once per
                // call.
                if (h.isInstrumentedApp() && node != null && !node.isWeb() && node.isAutomator()) {
                    throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.",
                            InternalException.USER_INPUT_ERROR);
                }
                // Retry the script a few times while the call reports an error
                int retries = 0;
                // Up to five attempts. Each attempt runs a full element wait, and a failed call
                // adds a 500 sleep. After the fifth error the loop ends with status false and the
                // last error text, and a normal response is built rather than an exception
                // response.
                while (retries < 5) {
                    st.setWaitResult(waitForElementIntWithSt(zoneName, elementName, elementIndex, opsTimeout, getWindow(), ElementType.NATIVE, false, getTextColor(), false, false, null, false, st, CodeLoc.CL0040));
                    if (st.isSearchElementFound()) {
                        OperationResult er = h.performAction(st.getSearchElement(), ElementAction.GET_PROPERTY, "jsExe:" + script);
                        st.setStatus(true);
                        // The text is set before the error check, so a caller whose retries all
                        // fail still receives the result of the last failed call.
                        st.setText(er.getResult());
                        if (er.isError()) {
                            st.setStatus(false);
                            ThreadUtils.sleep(500L);
                            retries++;
                        } else {
                            break;
                        }
                    } else {
                        // A missing element ends the loop at once with no retry. The thrown
                        // exception is turned into an error response, with st, by the catch below.
                        st.setWaitResult(getZoneController().findZoneResult(zoneName, getWindow()));
                        st.setStatus(false);
                        buildElementNotIdentifiedErrorMessageWithSt(st, elementName, null, null);
                        throw new ElementNotFoundException(st.getErrorMessage());
                    }
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponseWithSt(st, t, "Failed to perform native API call", 5);
        }
        return buildResponseWithSt(st, 5);
    }

    @Override
    public Map<String, ?> setPickerValues(String zoneName, String elementName, int elementIndex, int columnIndex, String element_value) {
        int responseFlags = 1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4;
        try {
            if (winActiveWait(getSt())) {
                ElementCommand command = generateCommandProperties(zoneName, elementName, elementIndex, responseFlags);
                return setPickerValues(command, columnIndex, element_value);
            } else {
                getSt().setText("");
            }

        } catch (Throwable t) {
            return buildExceptionResponse(t, t.getMessage(), 5);
        }
        return buildResponse(responseFlags);
    }

    private Map<String, ?> setPickerValues(ElementCommand command, int columnIndex, String valueToSelect) {
        // On iOS, web pickers go through hybridSelect. Elsewhere the value is split by the parser,
        // and its first two entries become the property name and the value, so the parser must
        // return at least two.
        if (command.getElementType() == ElementType.WEB) {
            if (DevicePlatform.IOS.equals(command.getUiHandler().getDeviceType())) {
                return hybridSelect(command, valueToSelect);
            } else {
                String[] pickerValues = PickerValueParser.parse(valueToSelect);
                return executeWebCommand(command, pickerValues[0], pickerValues[1]);
            }
        }

        // The native picker path always waits in the "NATIVE" zone, whatever zone the command
        // carries. The PickerCommand is built after the wait, so it sees its result.
        getSt().setWaitResult(waitForElementInt("NATIVE", command.getLocator(), command.getIndex(), opsTimeout,
                getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0041));

        AgentCommand agentCommand = new PickerCommand(getSt(), command, valueToSelect, columnIndex).build();
        return executeCommand(agentCommand);
    }


    @Override
    public Map<String, ?> elementSetProperty(String zoneName, String elementName, int elementIndex, String propertyName,
                                             String propertyValue) {

        int responseFlags = 1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4;
        try {
            // The command is built from the modified element name, but the log line gets the
            // caller's raw zone and element names.
            ElementCommand command = generateCommandProperties(zoneName, elementName, elementIndex, responseFlags);
            setCommandLogLine(zoneName, elementName, elementIndex, propertyName, propertyValue);
            UiHandler uiHandler = command.getUiHandler();

            // The order matters. Validation comes first, then "uiautomation", which is resolved
            // without waiting for the window or an element, and only then the active-window wait.
            if (!validateProperty(propertyName, propertyValue)) {
                return buildResponse(responseFlags);
            } else if (propertyName.equals("uiautomation")) {
                getSt().setText(uiHandler.resolveProperty(propertyName, propertyValue));
                getSt().setStatus(true);
                return buildResponse(responseFlags);
            } else if (!winActiveWait(getSt())) {
                getSt().setText("");
                return buildResponse(responseFlags);
            }

            if (command.getElementType() == ElementType.WEB) {
                return executeWebCommand(command, propertyName, propertyValue);
            }

            // Same retry rule as the native API call: at most five SET_PROPERTY attempts, with 500
            // between failed ones. Once they are exhausted, status stays false.
            int retries = 0;
            while (retries < 5) {
                getSt().setWaitResult(waitForElementInt("NATIVE", command.getLocator(), command.getIndex(), opsTimeout,
                        getWindow(), ElementType.NATIVE, 0, getTextColor(), null, CodeLoc.CL0042));

                if (getSt().getFoundResult() != null) {
                    if (getSt().getSearchElement() != null) {
                        getSt().setStatus(true);
                        DumpNode searchElementNode = getSt().getSearchElement();

                        // Text on elements without text input support is typed in instead
                        if (propertyName.equalsIgnoreCase("text") && !TextInputHelper.supportsTextInput(searchElementNode)
                                && (!PlatformChecks.isInstrumented(uiHandler) || !getSt().isAutomator())) {
                            return elementSendText(zoneName, elementName, elementIndex, propertyValue);
                        }

                        OperationResult operationResult = uiHandler.performAction(searchElementNode, ElementAction.SET_PROPERTY, propertyName, propertyValue);
                        if (operationResult.isError()) {
                            getSt().setStatus(false);
                            ThreadUtils.sleep(500L);
                            retries++;
                        } else {
                            break;
                        }
                    } else {
                        // A result was found but no dump node exists, so the property is resolved
                        // through the handler and no action is performed on an element.
                        getSt().setWaitResult(uiHandler.getElementResult());
                        getSt().setText(uiHandler.resolveProperty(propertyName, propertyValue));
                        getSt().setStatus(true);
                        break;
                    }
                }
                // Unlike the native API call, a missing element here sets an error message and
                // leaves the loop without throwing.
                if (getSt().getFoundResult() == null) {
                    getSt().setWaitResult(getZoneController().findZoneResult(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(elementName);
                    break;
                }
            }
            getSt().setText("");
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to set property for '" + elementName + "'");
        }
        return buildResponse(responseFlags);
    }

    /**
     * The name is modified before the zone check, so the check and the locator both see the final
     * name. The zone check gets the raw zone name, and an empty zone becomes null only afterwards.
     */
    private ElementCommand generateCommandProperties(String zoneName, String elementName, int elementIndex, int responseFlags) {
        elementName = modifyElementNameIfNeeded(elementName);
        UiHandler uiHandler = getUiHandler();
        ElementType elementType = checkZoneAndElement(zoneName, elementName);
        zoneName = checkEmptyZoneName(zoneName);

        String locator = getLocator(zoneName, elementName, uiHandler, elementType);
        return new ElementCommand(uiHandler, zoneName, elementName, elementType, locator, elementIndex, responseFlags);
    }

    /**
     * COMPLEX elements map to their native key=value locator, and WEB and NATIVE use the name
     * itself. Any other type is refused as a user input error.
     */
    private String getLocator(String zoneName, String elementName, UiHandler uiHandler, ElementType type) {
        switch (type) {
            case COMPLEX: {
                return getComplexNativeLocator(zoneName, elementName, uiHandler);
            }
            case WEB:
            case NATIVE: {
                return elementName;
            }
        }
        throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.",
                InternalException.USER_INPUT_ERROR);
    }

    private void setCommandLogLine(String zoneName, String elementName, int elementIndex, String propertyName, String propertyValue) {
        reportingLogic.log(getSt(), "Set " + propertyName + "=" + propertyValue + " from element " + zoneName + ":" + elementName + "[" + elementIndex + "]");
    }

    /**
     * An empty zone name becomes null. Null and non-empty names pass through unchanged.
     */
    final String checkEmptyZoneName(String zoneName) {
        if (zoneName != null && zoneName.isEmpty()) {
            return null;
        }
        return zoneName;
    }

    /**
     * The locator takes the form "key=value". For example, a native key "id" with value "login"
     * gives "id=login". An element with no native values for the device platform is a user input
     * error.
     */
    private String getComplexNativeLocator(String zoneName, String elementName, UiHandler uiHandler) {
        ZoneElement zone = getZoneController().getZoneElement(zoneName, elementName);
        DevicePlatform platform = uiHandler.getDeviceType();
        if (!zone.hasNativeValues(platform)) {
            throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
        }
        return zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
    }

    /**
     * Three outcomes are possible: a dump element is acted on through the device, a hybrid element
     * found only as a result gets setProperty, or an error response is built.
     */
    private Map<String, ?> executeWebCommand(ElementCommand command, String propertyName, String valueToSelect) {
        getSt().setDescription("Set picker " + command.getElementName() + " in WebView to" + propertyName + ":" + valueToSelect);
        getSt().setWaitResult(waitForElementInt("WEB", command.getElementName(), command.getIndex(), opsTimeout,
                getWindow(), ElementType.WEB, 0, getTextColor(), null, CodeLoc.CL0043));
        if (getSt().isSearchElementFound()) {
            WebDumpElement el = (WebDumpElement) getSt().getSearchElement();
            OperationResult operationResult = el.performAction(command.getDevice(), ElementAction.SET_PROPERTY, propertyName, valueToSelect);
            if (operationResult.isError()) {
                getSt().setStatus(false);
            } else {
                getSt().setHandledByWebView(true);
                getSt().setStatus(true);
            }
        } else if (getSt().hasElementResult()) {
            HybridWebElement hybridElement = (HybridWebElement) getSt().getFoundResult().getElement();
            hybridElement.setProperty(command.getElementName(), propertyName, valueToSelect);
            getSt().setHandledByWebView(true);
            getSt().setStatus(true);
        } else {
            getSt().setStatus(false);
           return buildExceptionResponse(null, "Element " + command.getElementName() + "was not found", 5);
        }
        return buildResponse(command.getResponseFlags());
    }

    @Override
    public Map<String, ?> elementSwipe(String zrl, String locator, int imgIndex, String direction, int width, int height) {
        try {
            locator = modifyElementNameIfNeeded(locator);
            reportingLogic.log(getSt(), "Element swipe " + zrl + ":" + locator + "[" + imgIndex + "] direction " + direction);
            ElementType type = checkZoneAndElement(zrl, locator);
            if (winActiveWait(getSt())) {
                zrl = checkEmptyZoneName(zrl);
                getSt().setWaitResult(waitForElementInt(zrl, locator, imgIndex, opsTimeout, getWindow(), type, 0, getTextColor(), null, CodeLoc.CL0044));
                getSt().setStatus(true);
                if (getSt().getFoundResult() == null) {
                    getSt().setWaitResult(getZoneController().findZoneResult(zrl, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(locator);
                } else {
                    // The swipe area is the found element's bounds. The width and height arguments
                    // are passed on separately and are not these bounds.
                    Rectangle obgRect = new Rectangle(getSt().getFoundResult().getLocation().x,
                            getSt().getFoundResult().getLocation().y,
                            getSt().getFoundResult().getWidth(),
                            getSt().getFoundResult().getHeight());
                    swipeOperation(obgRect, direction, width, height);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to swipe element '" + locator + "'", 5);
        }
        return buildResponse(1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4);
    }


    @Override
    public Map<String, ?> elementListVisible(String elementName, String listName, int listIndex) {
        // Same as a list pick without the final click.
        return elementListSelect(elementName, listName, listIndex, false);
    }


    @Override
    public Map<String, ?> elementListPick(String containingZone, String elementZone, String element, String dropDownName,
                                          int dropDownIndex, boolean click) {
        try {
            dropDownName = modifyElementNameIfNeeded(dropDownName);
            reportingLogic.log(getSt(), "Select element in a list " + dropDownName + (element != null ? " in zone " + element : "") + " [" + dropDownIndex + "] click: " + click );
            ElementType listPickType;
            ElementType type;

            // When both the containing zone and the element zone are empty, the list is taken as
            // NATIVE without a zone lookup.
            if ((containingZone == null || containingZone.length() == 0) && (elementZone == null || elementZone.length() == 0)) {
                listPickType = ElementType.NATIVE;
                type = checkZoneAndElement(element, dropDownName);
            } else {
                listPickType = checkZoneAndElement(containingZone, elementZone);
                type = checkZoneAndElement(element, dropDownName);
            }

            if (winActiveWait(getSt())) {
                // The element zone is not normalised here, so an empty element zone is passed on
                // as an empty string.
                containingZone = checkEmptyZoneName(containingZone);
                element = checkEmptyZoneName(element);
                DevicePlatform platform = getUiHandler().getDeviceType();

                if (listPickType == ElementType.COMPLEX && elementZone != null && !elementZone.isEmpty()) {
                    ZoneElement zone = getZoneController().getZoneElement(containingZone, elementZone);
                    if (!zone.hasNativeValues(platform)) {
                        throw new InternalException(null, "No native values for element: " + elementZone,
                                InternalException.USER_INPUT_ERROR);
                    }
                    elementZone = zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
                }

                if (type == ElementType.COMPLEX) {
                    ZoneElement zone = getZoneController().getZoneElement(element, dropDownName);
                    if (!zone.hasNativeValues(platform)) {
                        throw new InternalException(null, "No native values for element: " + dropDownName,
                                InternalException.USER_INPUT_ERROR);
                    }
                    dropDownName = zone.getNativeKey(platform) + "=" + zone.getNativeValue(platform);
                }

                // Only NATIVE and COMPLEX pass this check. It runs after the COMPLEX translation,
                // so a COMPLEX element without native values fails earlier with its own message.
                if ((listPickType != ElementType.NATIVE && listPickType != ElementType.COMPLEX)
                        || (type != ElementType.NATIVE && type != ElementType.COMPLEX)) {
                    throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.",
                            InternalException.USER_INPUT_ERROR);
                }
                return elementListSelect(elementZone, dropDownName, dropDownIndex, click);
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to list select '" + dropDownName + "' in list " + elementZone, 5);
        }
        // Reached only when the window is not active.
        return buildResponse(1 | ReportingLogic.REPORTING_REPORTING_LEVEL | 4);
    }

}
