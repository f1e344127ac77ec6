package com.torlelin.image.agent;
import com.torlelin.device.DeviceHandler;
import com.torlelin.device.DevicePlatform;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.WebDumpHelper;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ComplexElementSearcher;
import com.torlelin.image.ComplexSearchResult;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementMatch;
import com.torlelin.image.ElementMatchBuilder;
import com.torlelin.image.ElementType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.ZoneElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.model.MultiGesture;
import com.torlelin.image.agent.controller.ControllerCallbacks;
import com.torlelin.image.agent.controller.ExecutionConfiguration;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.search.ElementSearcher;
import com.torlelin.image.search.SearchOptions;
import com.torlelin.imagestudio.model.SearchType;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.Messages;
import com.google.common.collect.Collections2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.python.google.common.collect.Lists;

public class Controller implements ControllerInterface, ControllerActions, ControllerCallbacks {
	static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(Controller.class.getName());
	ExecutionConfiguration executionConfiguration = new ExecutionConfiguration();
	com.torlelin.image.agent.controller.ReportingLogic reportingLogic;

	private boolean nonGestureCommandExecutedDuringGestureBuilding = false;
	private MultiGesture multiGesture;

	com.torlelin.imagestudio.model.Project project = null;
	/**
	 * Offsets added to user coordinates by the coordinate commands. They start at -1.
	 */
	private int appX = -1;
	private int appY = -1;
	/**
	 * Second timeout passed to the wait in getPickerValues, in the same unit as the 10000 used by
	 * touchDown and touchMove.
	 */
	Integer opsTimeout = 10000;

	@Override
	public Map<String, ?> getPickerValues(String zone, String element, int timeout, int index) {
		// The element name is adjusted before reporting, so the report shows the adjusted name.
		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Get Picker Values for" + element);

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element,
					timeout, opsTimeout, getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0012));
			if (getSt().getFoundElement() != null) {
				DumpNode element1 = getSt().getSearchElement();
				getSt().setElementFound(true);
				// Picker values are read from the dump node of the last search, not from the match
				// object.
				getSt().setValues(getUiHandler().getPickerValues(element1, index));
				getSt().setStatus(true);

			} else {
				getSt().setElementFound(false);
				getSt().setStatus(false);
				getSt().setErrorMessage("Picker element " + element + "from zone" + zone + "was not found");
			}
			return buildResponse(5);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to execute get picker values", 5);
		}
	}

	@Override
	public Map<String, ?> getElementCount(String zone, String element) {

		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Count the number of times '" + element + "' is found");

		try {
			checkStop();
			int elementCount = getElementCountInt(zone, element, getWindow());
			getSt().setStatus(true);

			Map<String, Object> output = buildResponse(5);
			output.put("count", elementCount);
			output.put("text", "Count: " + elementCount);

			return output;
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to execute get element count", 5);
		}
	}

	@Override
	public Map<String, ?> getAllValues(String zone, String element, String property) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Get all values with property - " + property + " - for " +
				element + "'" + (zone != null ? " in zone " + zone : ""));
		// The screen grab and checkZoneAndElement run before the try, so anything they throw
		// reaches the caller instead of becoming an exception response.
		DumpNode[] nodes = null;
		getSt().setScreen(getScreen(true));
		checkZoneAndElement(zone, element);

		try {
			winActiveWait(getSt());
			String[] search = getXPath(zone, element);
			if (search == null) {
				throw new InternalException(null, Messages.getString("message.non.zone.support.error"),
						InternalException.USER_INPUT_ERROR);
			}
			String xpath = search[1];
			UiHandler uiHandler = getUiHandler();
			if (search[0].equals("WEB")) {
				if (xpath != null) {
					// The prefix is matched in any case, so "XPath=//a" becomes "//a".
					if (xpath.toLowerCase().startsWith("xpath=")) {
						xpath = xpath.substring("xpath=".length());
					}
					WebDump webDump = HybridWebElement.createWebDump((DeviceHandler) uiHandler,
							executionConfiguration.getWebDumpMode());
					com.torlelin.web.dump.WebDumpContext v1 = new com.torlelin.web.dump.WebDumpContext(null, null);
					WebDumpElement webDumpElement = new WebDumpElement(v1, webDump, null);
					Rectangle scaleDimension = null;
					// Screen bounds are passed only when the expression mentions "onscreen" in any
					// case. Otherwise no bounds are given to the search.
					if (xpath.toLowerCase().contains("onscreen")) {
						scaleDimension = uiHandler.getScreenRect();
					}
					nodes = ElementSearcher.getInstance().search(xpath, webDumpElement,
							SearchOptions.create(true).withBounds(scaleDimension));

				}
			} else {
				// The dump is taken before fixElementName runs and uses the unfixed xpath as its
				// argument.
				DumpNode father = uiHandler.getDump(CodeLoc.CL0122, new String[]{xpath});
				xpath = fixElementName(uiHandler, SearchType.NATIVE, xpath);
				// The first six characters are cut off whether or not they spell "xpath=", so
				// fixElementName must return a value with that prefix here.
				xpath = xpath.substring("xpath=".length());
				nodes = ElementSearcher.getInstance().find(xpath, father, false, true);
			}

			List<DumpNode> theNodes = new ArrayList<>();
			List<String> xpaths = Lists.newArrayList();
			// No matching nodes leaves the list empty and the status false. Nodes found with no
			// descendant holding the property give the single row "NULL", with status true.
			if (nodes != null && nodes.length > 0) {
				for (DumpNode node : nodes) {
					theNodes.addAll(getAllElementsWithProperty(property, node));
				}
				if (theNodes.size() > 0) {
					xpaths.addAll(Collections2.transform(theNodes, node -> getAllValuesElement(property, node)));
				} else {
					xpaths.add("NULL");
				}
			}

			getSt().setStatus(xpaths.size() > 0);
			// The array is sized to the list, so toArray fills it in place.
			getSt().setValues(new String[xpaths.size()]);
			getSt().setValues(xpaths.toArray(getSt().getValues()));
			StringBuilder builder = new StringBuilder();
			for (String row : getSt().getValues()) {
				builder.append(row).append("\n");
			}
			// The text begins with a newline, and every row, the last one included, ends with one.
			getSt().setText("\n" + builder.toString());

			return buildResponse(5);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to get All values with property of '" + element + "'", 5);
		}
	}

	/**
	 * Walks the node and all its descendants depth first, parent before children. A node and its
	 * ancestors are both listed when each has the property.
	 */
	private List<DumpNode> getAllElementsWithProperty(String property, DumpNode node) {

		List<DumpNode> nodeWithProperty = Lists.newArrayList();
		Object value = node.getPropertyValue(property);
		if (value != null) {
			nodeWithProperty.add(node);
		}
		for (DumpNode child : node.getChildren()) {
			nodeWithProperty.addAll(getAllElementsWithProperty(property, child));
		}
		return nodeWithProperty;
	}

	/**
	 * Returns {type, xpath}. It returns null for OCR, COMPOSE and ELEMENT, and for COMPLEX
	 * elements with neither locator; getAllValues turns null into a user input error.
	 */
	private String[] getXPath(String zone, String element) {
		ElementType elementType = checkZoneAndElement(zone, element);

		winActiveWait(getSt());
		switch (elementType) {
			case NATIVE:
				return new String[]{"NATIVE", valueToXPath(element, null)};
			case WEB:
				return new String[]{"WEB", valueToXPath(element, null)};
			case OCR:
				return null;
			case COMPOSE:
				return null;
			case ELEMENT:
				return null;
			case COMPLEX:
				DevicePlatform deviceType = getUiHandler().getDeviceType();
				ZoneElement z = getZoneController().getElement(zone, element);
				// For COMPLEX elements the native locator wins over the web one when both exist.
				if (z != null && z.hasNative(deviceType) && z.getNativeLocator(deviceType) != null) {
					String name = valueToXPath(z.getNativeLocator(deviceType), null);
					return new String[]{"NATIVE", name};
				}

				if (z != null && z.hasWeb()) {
					String text = valueToXPath(z.getWebProperty() + "=" + z.getWebValue(), null);
					return new String[]{"WEB", text};
				}
				return null;

		}
		return null;
	}

	private String valueToXPath(String text, String filter) {
		if (text == null) {
			return null;
		}
		if (filter == null) {
			filter = "";
		}
		String lowText = text.toLowerCase();
		if (lowText.startsWith("xpath=")) {
			return text;
		}
		// The '=' test comes before the '/' test, so a path without '=' is matched as text instead
		// of being returned unchanged.
		int index = text.indexOf('=');
		if (index == -1) {
			return "xpath=//*[@text=" + com.torlelin.imagestudio.model.XPathUtils.generateConcatForXPath(text) + " " + filter + "]";
		}
		if (lowText.startsWith("/")) {
			return text;
		}
		String value = text.substring(index + 1);
		String key = text.substring(0, index);
		// Only the key "text" goes through generateConcatForXPath. Other values are placed between
		// single quotes as they are.
		if ("text".equals(key)) {
			return "xpath=" + "//*[@" + key + "=" + com.torlelin.imagestudio.model.XPathUtils.generateConcatForXPath(value) + " " + filter + "]";
		}
		return "xpath=" + "//*[@" + key + "=" + "'" + value + "' " + filter + "]";
	}

	@Override
	public int getElementCountInt(String zone, String element, Rectangle window) {
		return getElementCountInt(zone, element, window, 1);
	}

	@Override
	public int getElementCountInt(String zone, String element, Rectangle window, int flag) {
		// Bit 0 is forced on for every caller, so a flag of 0 still reaches waitForElementInt as
		// 1. The one-argument overload passes 1 anyway.
		flag |= 1;

		int returnVal = -1;
		ElementType elementType = checkZoneAndElement(zone, element);
		getSt().setScreen(getScreen(false));
		UiHandler handler = getUiHandler();
		// COMPOSE is the only type that returns -1 here. getElementCountIn treats -1 as "no
		// status", so it never marks success for it.
		if (elementType == ElementType.COMPOSE) {
			return -1;
		} else if (elementType == ElementType.OCR) {
			// OCR counting needs both an active window and an OCR licence. Either missing raises
			// INTERNAL_ERROR.
			if (winActiveWait(getSt()) && LicenseManager.getInstance().isOcrEnabled()) {
				returnVal = OcrHelper.getInstance().findText(element, getScreenInFullQuality().getImage(), window, executionConfiguration.getOcrMode(),
						getOcrZoom(), isOcrProcessAll(), getTextColor() != null, getOcrTrainingPath(),
						getTextColor(), getSensitivity(), executionConfiguration.getLanguage(), false, null, executionConfiguration.getOcrOptions()).length;
			} else {
				throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
			}
		} else if (elementType == ElementType.NATIVE) {
			winActiveWait(getSt());
			returnVal = 0;
			String name = fixElementName(handler, SearchType.NATIVE, element);
			if (name != null && name.toLowerCase().startsWith("xpath=")) {
				if (name.toLowerCase().startsWith("xpath=")) {
					name = name.substring("xpath=".length());
				}
				DumpNode father = handler.getDump(CodeLoc.CL0125, new String[0]);
				if (father != null) {
					returnVal = com.torlelin.image.search.ElementSearcher.getInstance().find(name, father, false, true).length;
				}
			} else {
				// The return value is not used. The count comes from findElements below and is 0
				// when that returns null.
				waitForElementInt("NATIVE", name,
						0, 2000, getWindow(), ElementType.NATIVE, flag, getTextColor(), null, CodeLoc.CL0013);

				List<DumpNode> nodes = handler.findElements(null, name);
				if (nodes != null) {
					returnVal = getElementsIn(nodes).size();
				}
			}
		} else if (elementType == ElementType.COMPLEX) {
			DevicePlatform deviceType = handler.getDeviceType();
			ZoneElement z = getZoneController().getElement(zone, element);
			if (z != null && z.hasNative(deviceType) && z.getNativeLocator(deviceType) != null) {
				// A failed wait is only logged, so the combined search still runs and can count
				// through image, OCR or web.
				try {
					waitForElementInt("NATIVE", z.getNativeLocator(deviceType),
							0, 2000, getWindow(), ElementType.NATIVE, flag, getTextColor(), null, CodeLoc.CL0014);
				} catch (Throwable e) {
					logwarn("Exception during waitForElementInt", e);
				}
			}

			ComplexSearchResult rect = new ComplexElementSearcher().search(getZoneController(), handler,
					zone, element, getScreen(false).getImage(), window, 0, true, 6000L, false,
					true, executionConfiguration.getLanguage(), false, null, project, executionConfiguration.getWebDumpMode(), this);
			// Takes the highest of the four channel counts. For example, image 2, native -1, ocr 0
			// and web 3 give 3. The result is -1 only when all four are -1, and the next check
			// turns that into 0.
			returnVal = Math.max(Math.max(Math.max(rect.imageCount, rect.nativeCount), rect.ocrCount), rect.webCount);
			if (returnVal == -1) {
				returnVal = 0;
			}
		} else if (elementType == ElementType.WEB) {
			// A name without '=' is searched by text. "id=login" gives key "id" and value "login",
			// and only the first '=' splits.
			String key = "text";
			String name = fixElementName(handler, SearchType.WEB, element);
			if (name != null && name.toLowerCase().startsWith("xpath=")) {
				String xpath = name.substring("xpath=".length());
				WebDump webDump = HybridWebElement.createWebDump((DeviceHandler) handler, executionConfiguration.getWebDumpMode());
				com.torlelin.web.dump.WebDumpContext v1 = new com.torlelin.web.dump.WebDumpContext(null, null);
				WebDumpElement webDumpElement = new WebDumpElement(v1, webDump, null);
				// Bounds are applied and the dump normalised before the xpath runs, so the search
				// sees screen-scaled nodes.
				WebDumpHelper.applyBounds(webDumpElement, handler.getScreenRect());
				WebDumpHelper.normalize(webDumpElement);
				returnVal = com.torlelin.image.search.ElementSearcher.getInstance().find(xpath, webDumpElement, false, true).length;

			} else {
				String text = name;

				assert (name != null);
				int index = name.indexOf('=');
				if (index >= 0) {
					key = name.substring(0, index);
					text = name.substring(index + 1);
				}

				returnVal = handler.countWebElements(executionConfiguration.getWebDumpMode(), 0, key, text);
			}
		} else {
			// Any other element type is counted on a fresh screenshot and needs an active window.
			if (winActiveWait(getSt())) {
				returnVal = getZoneController().countElements(getScreen(false).getImage(), element, zone, getWindow());
			} else {
				throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
			}
		}

		return returnVal;
	}

	@Override
	public Map<String, ?> getElementCountIn(String zone, String element, int timeout,
	                                        String location, String findElement, String attribute, int index, int flags) {

		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Count the number of times '" + attribute + " : "
				+ findElement + "' is found " + location.toLowerCase()
				+ " relative to '" + element + " : " + zone + "'");

		int elementCount = getElementCountForInCmd(zone, element, location, findElement,
				attribute, index, flags, timeout);
		// A count of -1 leaves the status untouched, so success is reported only for a real count,
		// 0 included.
		if (elementCount > -1) {
			getSt().setStatus(true);
		}

		Map<String, Object> output = buildResponse(5);
		output.put("count", elementCount);
		output.put("text", "Count: " + elementCount);
		return output;

	}

	@Override
	public Map<String, ?> touchDown(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "Hold Touch on element '" + element + "'" + (zone != null ? " in zone " + zone : ""));

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element, timeout, 10000,
					getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0015));
			if (getSt().getFoundElement() != null) {
				Point touchPoint = getSt().getFoundElement().getCenter();
				getUiHandler().touchDown(touchPoint.x, touchPoint.y);
				getSt().setElementFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setElementFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | ReportingLogic.ACTION_FLAG);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch down on element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchMove(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		reportingLogic.reportCommand(getSt(), "TouchMove to element '" + element + "'" + (zone != null ? " in zone " + zone : ""));

		try {
			checkStop();
			ElementType elementType = checkZoneAndElement(zone, element);
			getSt().setFoundElement(waitForElementInt(zone, element, timeout, 10000,
					getWindow(), elementType, 0, getTextColor(), null, CodeLoc.CL0016));
			if (getSt().getFoundElement() != null) {
				Point touchPoint = getSt().getFoundElement().getCenter();
				// touchMove requires an open touchDown. Without one the user input error is caught
				// and returned as an exception response, not thrown.
				if (getUiHandler().isTouchDown()) {
					getUiHandler().touchMove(touchPoint.x, touchPoint.y);
				} else {
					throw new InternalException(null, "TouchDown should be performed before touchMove",
							InternalException.USER_INPUT_ERROR);

				}
				getSt().setElementFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setElementFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | ReportingLogic.ACTION_FLAG);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to TouchMove to element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchUp() {
		reportingLogic.reportCommand(getSt(), "Touch Up from last coordinate touched down.");

		try {
			// touchUp is refused when no touch is down, so it cannot be sent twice in a row.
			if (getUiHandler().isTouchDown()) {
				getUiHandler().touchUp();
				getSt().setElementFound(true);
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "TouchDown should be performed before touchUp",
						InternalException.USER_INPUT_ERROR);
			}
			return buildResponse(5 | ReportingLogic.ACTION_FLAG);
		} catch (Throwable throwable) {
			return buildExceptionResponse(throwable, "Failed to Touch Up from last coordinate touched down.", 5);
		}
	}


	@Override
	public Map<String, ?> touchDownCoordinate(int x, int y) {
		reportingLogic.reportCommand(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
		try {
			boolean winActive = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (winActive) {
				Point point = new Point(appX + x, appY + y);
				// Containment is tested on the point after appX/appY are added, not on the raw x,
				// y.
				if (new Rectangle(getUiHandler().getScreenDimension()).contains(point)) {
					// Builds a 9x9 cross mark centred on the offset point. With appX=appY=0 and
					// x=100, y=200, the top-left is (96,196) and the mark covers 96..104 by
					// 196..204.
					ElementMatchBuilder res = ElementMatch.builder()
							.screen(getScreen(true))
							.location(point)
							.crossMark()
							.width(9)
							.height(9)
							.topLeft(new Point(appX + x - 4, appY + y - 4));
					getSt().setFoundElement(res.build());
					getUiHandler().touchDown(x, y);
					getSt().setStatus(true);

				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",
							InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait",
						InternalException.UNKNOWN);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch down at x: " + x + ", y: " + y);
		}
		return buildResponse(1 |
				ReportingLogic.ACTION_FLAG | 4);
	}

	@Override
	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		reportingLogic.reportCommand(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
		try {
			boolean winActive = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (winActive) {
				Point point = new Point(appX + x, appY + y);
				if (new Rectangle(getUiHandler().getScreenDimension()).contains(point)) {
					ElementMatchBuilder res = ElementMatch.builder()
							.screen(getScreen(true))
							.location(point)
							.crossMark()
							.width(9)
							.height(9)
							.topLeft(new Point(appX + x - 4, appY + y - 4));
					getSt().setFoundElement(res.build());
					if (getUiHandler().isTouchDown()) {
						getUiHandler().touchMove(point.x, point.y);
					} else {
						throw new InternalException(null, "TouchDown should be performed before touchMove",
								InternalException.USER_INPUT_ERROR);
					}
					getSt().setStatus(true);

				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point", InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to touch move to x: " + x + ", y: " + y);
		}

		return buildResponse(1 |
				ReportingLogic.ACTION_FLAG | 4);
	}

	@Override
	public Map<String, ?> startMultiGesture(String name) {

		checkStop();

		// Only one gesture can be pending at a time. A second start is rejected until the current
		// one is performed.
		if (null != multiGesture) {
			getSt().setStatus(false);
			String error = "A previous multi gesture has not been performed yet.\nPlease finish previous multi gesture before starting a new one.";
			log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");

			return buildExceptionResponse(new InternalException(null, error, InternalException.USER_INPUT_ERROR),
					error);
		}

		// A null or empty name becomes "Unnamed gesture".
		name = (null == name || name.isEmpty()) ? "Unnamed gesture" : name;

		multiGesture = new MultiGesture(name);
		reportingLogic.reportCommand(getSt(), "Start gesture steps - " + name);
		getSt().setStatus(true);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> performMultiGesture() {

		checkStop();

		if (null == multiGesture) {
			getSt().setStatus(false);
			String error = "Gesture can't be performed, since it was not started!";
			reportingLogic.reportCommand(getSt(), error);
			getSt().setErrorMessage(error);
			log.error(error);
			return buildExceptionResponse(new GestureNotStartedException(), "Gesture should be started before it's performed.");
		}

		// The flag is reset before failing, so a later perform call is not blocked by it again.
		// multiGesture is not cleared here, so the same gesture stays pending.
		if (nonGestureCommandExecutedDuringGestureBuilding) {
			nonGestureCommandExecutedDuringGestureBuilding = false;
			getSt().setStatus(false);
			reportingLogic.reportCommand(getSt(), "Gesture not performed");
			String error = "Gesture not performed - non-gesture commands are not allowed between start- and perform- gesture commands.";
			getSt().setErrorMessage(error);
			return buildExceptionResponse(new InternalException(null, error, InternalException.USER_INPUT_ERROR), error);
		}

		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");

		try {
			// buildGestures runs before multiGesture is cleared, so the gesture stays pending if
			// building throws, and startMultiGesture keeps refusing a new one. Once it is built,
			// the field is cleared before performGestures, so a failure on the device still ends
			// the pending gesture.
			List gestures = multiGesture.buildGestures(this::getElementCenterFromLastDump);
			String gestureName = multiGesture.getName();
			multiGesture = null;
			getUiHandler().performGestures(gestures);
			reportingLogic.reportCommand(getSt(), "Perform gesture: " + gestureName);
			getSt().setStatus(true);
		} catch (Throwable e) {
			String error = "Error encountered while building gesture" +
					(null != e.getMessage() ? " : " + e.getMessage() : "");
			log.error(error, e);
			reportingLogic.reportCommand(getSt(), "Failed to perform gesture. " + error);
			getSt().setErrorMessage(error);
			getSt().setException(e);
			getSt().setStatus(false);
			return buildExceptionResponse(e, error);
		}

		return buildResponse(1 | ReportingLogic.ACTION_FLAG | 4);
	}

	/**
	 * Resolves steps that were given by element instead of coordinates. A missing element throws
	 * instead of returning null, which aborts buildGestures.
	 */
	private Point getElementCenterFromLastDump(String zone, String element, int timeout) {
		ElementMatch foundElement = waitForElementInt(zone, element, timeout, 1000,
				getWindow(), checkZoneAndElement(zone, element), 8, getTextColor(), null, CodeLoc.CL0017);
		if (null == foundElement) {
			String errorMessage = "Unable to find element " + element + " from zone " + zone;
			log.error(errorMessage);
			throw new ElementNotFoundException(errorMessage);
		}
		return foundElement.getCenter();
	}

}
